/*
 * Extends the authorized talk time of active calls one lease at a time, working on the dialog heap
 * that TimerManager.heapOperation exposes. Each pass fetches the head dialog with operation 0. A
 * head whose forced end time is negative goes through operation 1 and is skipped. A head whose end
 * time has passed gets a new lease, capped by the configured maximum talk time, and goes back
 * through operation 2 with a later end time. A lease under 30 seconds, or a lease that the amount
 * calculation leaves without a duration, ends the call: it is removed from
 * QueueManager.m_ActiveCall and a 703 BYE is sent to both ends.
 */
package timers;

import billing.AuthorizationProcessor;

import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import core.ConfigurationConstants;

import java.net.DatagramPacket;
import java.util.ArrayList;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import state.Dialog;

public class CallAuthorizationTimer extends Thread
{
	private int timeCheckInterval ;
	private boolean running;
	private DatagramPacket packet;
	private byte mediaProxyMessageBuffer[];
	
	AuthorizationProcessor authAndroute=null;
	
	public CallAuthorizationTimer(int p_TimeCheckInterVal)
	{
		timeCheckInterval=p_TimeCheckInterVal;
		// This scratch packet and buffer are reused for every BYE this thread sends.
		packet=new DatagramPacket (new byte[2048], 2048);
		mediaProxyMessageBuffer=new byte [512];
		authAndroute=AuthorizationProcessor.getInstance();
	}
	static Logger logger=Logger.getLogger(CallAuthorizationTimer.class);
	public void run()
	{
		running=true;
		long leaseTime=0;
		Dialog p_Dialog=null;
		while(running)
		{
			try
			{
				p_Dialog=TimerManager.heapOperation(null, 0);
				long currentTime=System.currentTimeMillis();
				if(p_Dialog!=null && p_Dialog.m_ForcedEndTime<0)
				{
					p_Dialog=TimerManager.heapOperation(null, 1);
					continue;
				}
				if(p_Dialog!=null && p_Dialog.m_ForcedEndTime<=currentTime )
				{
						leaseTime=0;
						
						// In auth type 2 the lease seconds arrive in didBuyingRateID and are used
						// once, because the field is zeroed. A later pass with no new value gets a
						// lease of 0, which ends the call.
						if(ConfigurationConstants.externalAuthType==2)
						{
							leaseTime=(p_Dialog.didBuyingRateID*1000);
							p_Dialog.didBuyingRateID=0;
						}
						else
						{//get lease Time of this call
							leaseTime =authAndroute.getLeaseTimeForCall(p_Dialog)*1000;
						}
						long maxtalkTime=ConfigurationConstants.maxTalkTime;
						ArrayList<RateAndLeaseDetailsDTO> rateDetailDTOList=AuthorizationProcessor.rateInfoByOriginatingKey.get(p_Dialog.orgTableKey);
						// Scales the talk-time cap when the plan's minute is not 60 seconds. For
						// example, a cap of 3,600,000 ms with minInSecond 30 becomes 1,800,000 ms.
						if(rateDetailDTOList!=null && rateDetailDTOList.size()>0 && rateDetailDTOList.get(0).seltaRaPlanID>0) 
						{
							if(rateDetailDTOList.get(0).minInSecond!=60)
							{
								maxtalkTime=(maxtalkTime*rateDetailDTOList.get(0).minInSecond)/60;
							}
							
						}
						
						// Trims the lease to the time left under the cap. For example, with
						// actualDuration 3,500,000, a lease of 300,000 and a cap of 3,600,000, the
						// lease becomes 100,000.
						if((p_Dialog.actualDuration+leaseTime)>maxtalkTime)
						{
							leaseTime=maxtalkTime-p_Dialog.actualDuration;
						}
						// Any lease below 30 s, including zero or a negative value from the trim,
						// is not granted.
						if(leaseTime<30000)
						{
							if(leaseTime==0)
							{
								logger.debug("Got Lease Time from auth:"+leaseTime+" for session ID:"+p_Dialog.acctSessionID+" And current state is:"+p_Dialog.m_CurState);
								// An end time of -1 marks the dialog so that the negative-time
								// check at the top of the loop skips it when it next reaches the
								// head.
								p_Dialog.m_ForcedEndTime=-1;
								TimerManager.heapOperation(p_Dialog, 2);
								QueueManager.m_ActiveCall.remove(p_Dialog.orgTableKey);
							}
							// For transferred calls the BYE goes to the referred-to dialog found
							// in m_TerTable. Nothing is sent if that dialog is absent.
							if(p_Dialog.transferType>0)
							{
								if(p_Dialog.m_referedCallID!=null)
								{
									Dialog referedToTransaction=QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
									if(referedToTransaction!=null)
									{
										QueueManager.m_ActiveCall.remove(referedToTransaction.orgTableKey);
										SIPProcessor.getInstance().sendBYEtoBothEnd(referedToTransaction, 703, packet, mediaProxyMessageBuffer);
									}
								}
							}
							else
							{
								QueueManager.m_ActiveCall.remove(p_Dialog.orgTableKey);
								SIPProcessor.getInstance().sendBYEtoBothEnd(p_Dialog, 703, packet, mediaProxyMessageBuffer);							
							}
							continue;
						}
						//check the lease time and lease duration
						p_Dialog.currentLeaseDuration=(int)(leaseTime/1000);
						// The lease starts at the previous forced end time rather than now, so
						// consecutive leases follow on without a gap.
						p_Dialog.leaseEffectiveTime=p_Dialog.m_ForcedEndTime;
						// currentLeaseDuration is read again after this call, and if it is not
						// positive the call is ended below.
						authAndroute.calculateLeaseAmount(p_Dialog,false);
						//if time is found update the forcedEndTime
						if(p_Dialog.currentLeaseDuration>0)
						{
							if(p_Dialog.m_ForcedEndTime>-1)
							{
								// For example, an end time of 1,000,000 with a 60,000 ms lease
								// moves to 1,060,000, and the accumulated duration grows by the
								// same amount.
								p_Dialog.m_ForcedEndTime=p_Dialog.m_ForcedEndTime+leaseTime;
								p_Dialog.actualDuration=p_Dialog.actualDuration+leaseTime;
								TimerManager.heapOperation(p_Dialog, 2);
							}
						}
						else
						{
							if(p_Dialog.transferType>0)
							{
								if(p_Dialog.m_referedCallID!=null)
								{
									Dialog referedToTransaction=QueueManager.m_TerTable.get(p_Dialog.m_referedCallID);
									if(referedToTransaction!=null)
									{
										QueueManager.m_ActiveCall.remove(referedToTransaction.orgTableKey);
										SIPProcessor.getInstance().sendBYEtoBothEnd(referedToTransaction, 703, packet, mediaProxyMessageBuffer);
									}
								}
							}
							else
							{
								QueueManager.m_ActiveCall.remove(p_Dialog.orgTableKey);
								SIPProcessor.getInstance().sendBYEtoBothEnd(p_Dialog, 703, packet, mediaProxyMessageBuffer);
							}
						}
						
				}
				else
				{
					sleep(timeCheckInterval);
				}
			}
			catch(Exception e)
			{
				// Exceptions are only logged, so one failing dialog does not stop the thread.
				logger.debug("Exception at CallAuthorizationTimer",e);
			}
		}
	}
	/**
	 * The loop exits at its next check, after any sleep in progress.
	 */
	public void shutDown()
	{
		running=false;
	}
}
