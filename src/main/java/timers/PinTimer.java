/*
 * Handles INVITE retransmission timeouts for pin calls. Each instance takes TimeOutElements from
 * the queue TimerManager returns for its interval and sleeps until the element's deadline. Once
 * the pin-call invite timeout has passed in an invite state, it ends the attempt through
 * SIPProcessor. Otherwise it sends a push when one is due, retransmits where the route has no push
 * URL, and passes the element to the queue for a longer interval. timerNumber counts the
 * retransmissions already made, so the chain ends at the instance numbered
 * maxNumberOfRestransmissionForPinCall. The packet and buffers are scratch space for every message
 * this thread sends.
 */
package timers;

import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import presence.MessageInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import obnenia.SdpMedia;

import state.Dialog;

import util.ByteArray;
import util.logger.PacketLoggerDTO;

public class PinTimer extends Thread
{
	public int timeOutInterval;
	LinkedBlockingQueue<TimeOutElement> queue;
	TimeOutElement element;
	private boolean running;
	static Logger logger=Logger.getLogger(PinTimer.class);
	private DatagramPacket  packet;
	private byte sdpBuffer[];
	private byte mediaProxyMessageBuffer[];
	ArrayList<String> mediaFilePlayList;
	int timerNumber=0;
	public PinTimer(int p_TimeOutInterval,int numberOfTimer)
	{
		super("PinTimer:"+numberOfTimer);
		logger.debug("Starting timer with timeoutInterval :"+p_TimeOutInterval);
		timeOutInterval=p_TimeOutInterval;
		packet=new DatagramPacket (new byte[2048], 2048);
		sdpBuffer=new byte [1024];
		mediaProxyMessageBuffer=new byte [512];
		mediaFilePlayList=new ArrayList<String>();
		timerNumber=numberOfTimer;
	}
	public void run()
	{
		running=true;
		// The queue is looked up once by this timer's interval, and every element taken from it
		// shares that interval.
		queue=TimerManager.getPinTimerQueue(timeOutInterval);
		while (running)
		{
			try
			{
				element=queue.take();
				if(element==null)
				{
					continue;
				}
				long curTime=System.currentTimeMillis();
				// Elements are handled in queue order, and the thread sleeps until this element's
				// deadline.
				if(element.getTimeOut()>curTime)
				{
					this.sleep(element.getTimeOut()-curTime);
					curTime=System.currentTimeMillis();
				}
				// Only retransmission timeouts are acted on, and other element types are dropped
				// after take.
				if(element.m_TimeOutType.compareTo(TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT)==0)
				{
					if(element.requiresRetransmit())
					{
						
						// For example, forwarded at 1,000 with a 30,000 ms limit and now at 32,000
						// gives -1,000, so the invite timeout is handled.
						long inviteTimeOutDelay=element.m_Dialog.inviteForwardTime+ConfigurationConstants.inviteRouteTimeOutForPinCall-curTime;
						logger.debug(" at timer :"+timerNumber+" invite timeout time and current time diff is:"+inviteTimeOutDelay);
						
						if(inviteTimeOutDelay<=0)
						{
							// Also covers a call that has sent IVR progress on a route with a push
							// URL.
							if((element.m_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_SENT)==0)||
									(element.m_Dialog.m_CurState.compareTo(Dialog.ProxyState.IVR_PROGRESS_SENT)==0 && element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).pushURL!=null))
							{
								logger.debug("for  registerd user call invite timeout has occured");
								hadleInviteTimeOut();
								continue;
							}
						}
						
						//send a push if it is due, then requeue the element while retransmissions remain
						long timeSinceLastPush=curTime-element.lastPushSendTime;
						// Sends at most two pushes, and only while the INVITE is unanswered, the
						// setting is positive and more time than that setting has passed since the
						// last push.
						if(element.m_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_SENT)==0 && ConfigurationConstants.pushSendTimeForNoResponseCallInSec>0 && timeSinceLastPush>ConfigurationConstants.pushSendTimeForNoResponseCallInSec  && element.pushCount<2)
						{
							sendPushCall(element.m_Dialog,packet);
							element.lastPushSendTime=System.currentTimeMillis();
							element.pushCount++;
						}
						// Backoff grows with the timer number, capped at the maximum. For example,
						// timer 3 with an increase of 1,000 gives 3,000. With no increase, the
						// value is 500 raised to at least the configured minimum.
						int newTimeOut=timerNumber*ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission;
						if(ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission>0)
						{
							
							if((newTimeOut>ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall))
							{
								newTimeOut=ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall;
							}
						}
						else
						{
							newTimeOut+=500;
							if(newTimeOut<ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall)
							{
								newTimeOut=ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall;
							}
						}
						// The next queue is chosen by this interval plus the backoff, while the
						// deadline is the backoff from now.
						int timeout=timeOutInterval+newTimeOut;
						element.setTimeOut(curTime+newTimeOut);
						// Routes with a push URL are not retransmitted and only get pushes.
						if(element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).pushURL==null)
							element.retransmit();
						if(timerNumber!=ConfigurationConstants.maxNumberOfRestransmissionForPinCall)
						{
							//the timer number counts the retransmissions done so far
							TimerManager.getPinTimerQueue(timeout).offer(element);
						}
						
					
					}
				 
				}
			}
			catch (Exception ex)
			{
				logger.fatal("Exception:",ex);
			}
		}
	}
	/**
	 * Acts only on a valid route that has not responded and is still in an invite state. A gateway
	 * route (routeID > 0) loses one ranking step in m_GateWayTable, so a ranking of 3 becomes 2
	 * and a ranking of 1 stays. The final flag tells SIPProcessor whether the dialog's overall
	 * invite timeout has also passed.
	 */
	private void hadleInviteTimeOut()
	{
		long curTime=System.currentTimeMillis();
		if(element.isRouteValid() && !element.routeResponsed() && (element.m_State.compareTo(Dialog.ProxyState.INVITE_SENT)==0 ||
				(element.m_Dialog.m_CurState.compareTo(Dialog.ProxyState.IVR_PROGRESS_SENT)==0 && element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).pushURL!=null)))
		{
			RouteInfoDTO routeInfoDTO=element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute);
			if(routeInfoDTO.routeID>0)
			{
				Integer gateWayRanking=QueueManager.m_GateWayTable.get(element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).TerminatingIP);
				if(gateWayRanking!=null && gateWayRanking.intValue()>1)
				{
					int gRanking=gateWayRanking.intValue()-1;
					QueueManager.m_GateWayTable.put(element.m_Dialog.m_Routes.get(element.m_Dialog.m_CurrentRoute).TerminatingIP,new Integer(gRanking));
				}
			}
			if(element.m_Dialog.inviteTimeout<=curTime)
				SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,true);
			else
				SIPProcessor.getInstance().inviteTimeOutEvent(element.m_Dialog,packet,sdpBuffer,mediaProxyMessageBuffer,false);
		}
	}
	/**
	 * Builds a push of the form "mediaIP:mediaPort:codecs:fromTag". The codecs are the first SDP
	 * media line's payloads, read as offset and length pairs in m_data and joined by spaces. The
	 * push is queued for PushNotificationSenderThread, and in debug mode a readable summary goes
	 * to the packet log with direction 3.
	 */
	private void sendPushCall(Dialog p_Dialog,DatagramPacket p_packet)
	{
		MessageInfoDTO messageDTO=new MessageInfoDTO();
		messageDTO.srcUser=new ByteArray(p_Dialog.m_UserName.getBytes());
		messageDTO.terUser=new ByteArray(p_Dialog.m_orgDialedNumber.getBytes());
		messageDTO.tertableKey=p_Dialog.m_TerCallID;
		messageDTO.type=0;
		
		ByteArray message=new ByteArray();
		message.append(p_Dialog.m_TerMediaProxyIP);
		message.append(':');
		message.append(p_Dialog.m_TerMediaProxyPort);
		
		message.append(':');
		SdpMedia sdpMedia=p_Dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(0);
		int arrSize=sdpMedia.m_payloadList.size();
		String codec="";
		for(int i=0;i<arrSize;i++)
		{
			int[] couple=sdpMedia.m_payloadList.get(i);
			message.append(p_Dialog.m_SipDTO.m_data,couple[0],couple[1]);
			codec+=new String(p_Dialog.m_SipDTO.m_data,couple[0],couple[1]);
			if(i<arrSize-1)
			{
				message.append(' ');
				codec+=" ";
			}
		}
		message.append(':');
		message.append(p_Dialog.m_TerFromTag);
		String pushMessage=message.toString();
		messageDTO.message=pushMessage.getBytes();
		logger.debug("pushing to queue for push notification with message:"+new String(messageDTO.message));
		PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
		if(ConfigurationConstants.debug)
		{
			PacketLoggerDTO pdto=new PacketLoggerDTO ();
			String logMessage="Push Message";
			logMessage+="\nFrom :"+messageDTO.srcUser.toString();
			logMessage+="\nTo :"+messageDTO.terUser.toString();
			logMessage+="\nCall-ID:"+p_Dialog.m_TerCallID.toString();
			logMessage+="\nMedia IP:"+new String(p_Dialog.m_TerMediaProxyIP);
			logMessage+="\nMedia Port:"+new String(p_Dialog.m_TerMediaProxyPort);
			logMessage+="\nCodec:"+codec;
			logMessage+="\n From Tag:"+new String(p_Dialog.m_TerFromTag);
			logMessage+="\n Push URL:"+PushNotificationRepository.getInstance().getPushNotificationURLByUser(messageDTO.terUser.toString());
			pdto.m_callId= p_Dialog.acctSessionID;
			pdto.m_content=logMessage.getBytes();
			pdto.m_direction=3;
			pdto.m_timeStamp=System.currentTimeMillis();
			pdto.m_remoteIP=ConfigurationConstants.orgBindIPStr;
			pdto.m_remotePort=iTelSwitchApplication.orgPort;
			pdto.m_switchPort=iTelSwitchApplication.orgPort;
			pdto.m_switchIP=ConfigurationConstants.orgBindIPStr;
			QueueManager.m_packetQueue.offer(pdto);
		}
	}
	/**
	 * The loop ends only after the blocking take returns and the current element is handled.
	 */
	public void shutDown()
	{
		running=false;
	}
}
