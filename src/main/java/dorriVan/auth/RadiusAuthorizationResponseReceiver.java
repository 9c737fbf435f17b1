/*
 * Receives RADIUS answers to authorization requests on a socket bound to the configured local
 * address and port, and also sends the requests through that same socket. A background thread
 * started in the constructor receives each answer into one reused 1024-byte packet and processes
 * it before receiving the next. Processing checks the identifier, the source address and port, and
 * the authenticator against what the sender stored, then walks the attributes to collect a call
 * id, a session time and routes. It then finds the Dialog in QueueManager.m_OrgTable and either
 * fails the call on reject, or on accept stores the routes and lease and sends an INVITE or asks
 * for media ports.
 */
package dorriVan.auth;

import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import dorriVan.util.RadiusPacketUtil;
import dorriVan.util.RadiusRequestRetransmitter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Vector;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import state.Dialog;

import util.ByteArray;
import util.logger.EventLoggerDTO;

public class RadiusAuthorizationResponseReceiver extends Thread
{

	static RadiusAuthorizationResponseReceiver instance=null;
	static Logger logger = Logger.getLogger(RadiusAuthorizationResponseReceiver.class);	

	boolean running=false;
	/**
	 * The same buffer backs every receive, so the previous answer is overwritten; anything beyond
	 * 1024 bytes is cut off.
	 */
	byte[] data = new byte[1024];
	DatagramPacket packet=null;
	public DatagramSocket socket = null;
	byte[] sdpBuffer = null;
	private RadiusAuthorizationResponseReceiver()
	{
		try{
			// If binding fails the process ends with System.exit(0), since no authorization could
			// be sent or received.
			socket = new DatagramSocket(RadiusPacketUtil.radiusAuthBindPort, RadiusPacketUtil.radiusLocalIP);
			logger.debug("Authorization Sender started at " + RadiusPacketUtil.radiusLocalIP+":"+RadiusPacketUtil.radiusAuthBindPort);
			packet = new DatagramPacket(data,data.length);
			sdpBuffer = new byte[1024];
			start();
		} catch (Exception e) {
			logger.fatal("Exception at creating socket to send authentication request at Port:"+RadiusPacketUtil.radiusAuthBindPort, e);
			System.exit(0);
		}
	}
	public static RadiusAuthorizationResponseReceiver getInstance()
	{
		if (instance==null)
			createInstance();
		return instance;
	}
	
	private static synchronized void createInstance()
	{
		if (instance==null)
			instance=new RadiusAuthorizationResponseReceiver();
		
	}
	
	
	public void run(){
		running=true;
		while(running){
			try{
				socket.receive(packet);
				processReceivedPacket(packet);
			}catch(Exception ee){
				logger.fatal("Exception at receiving Authorization Response:",ee);
			}
		}
	}
	
	/**
	 * Runs on the receive thread for each datagram; any exception, for example from a malformed
	 * number, ends this answer and is logged by run.
	 */
	public void processReceivedPacket(DatagramPacket packet) {
		
		byte[] authResponseData = packet.getData();

		Dialog dialog = null;
		Vector<RouteInfoDTO> routeInfoDTOList = null;
		String h323CallID = null;

		int datai = 0;
		// The header is code, identifier and a big-endian two-byte length; for example, bytes 0x00
		// 0x5A give a length of 90.
		int response = authResponseData[datai++] & 0xFF;
		byte indentifier = authResponseData[datai++];//for filling identifier
		int Length = authResponseData[datai++] & 0xFF;
		Length = (Length<<8) | (authResponseData[datai++] & 0xFF);
		// only the RADIUS server's answer to a request of ours, signed with the shared secret, is taken
		byte[] requestAuthenticator = RadiusAuthorizationRequestSender.requestAuthenticatorByIdentifier.get(indentifier);
		if(requestAuthenticator==null || !packet.getAddress().equals(RadiusPacketUtil.radiusServerAuthIPAddress)
				|| packet.getPort()!=RadiusPacketUtil.radiusServerAuthPort || !RadiusPacketUtil.isValidAuthenticator(authResponseData, Length, requestAuthenticator)){
			return;
		}
		// datai moves from 4 to 20, the first attribute.
		datai += 16;//skip the 16-byte authenticator

		int sessionTime = 0;
		
		// Each attribute is type, length (counting its own 2 header bytes) and value; the walk
		// stops at the header length, not at the datagram length.
		while(datai < Length)
		{
			byte [] vendorID = new byte[4];
			int attributeType = authResponseData[datai++] & 0xFF;
			int attributeLength = authResponseData[datai++] & 0xFF;
			// A vendor-specific attribute holds a 4-byte vendor id, then a vendor type and a
			// vendor length counting its own 2 bytes; only the vendor type picks the handling
			// below.
			if(attributeType == 26)//vendor-specific attribute
			{
				for(int index = 0;index<vendorID.length;index++)
					vendorID[index] = authResponseData[datai++];
				int VSAttributeType = authResponseData[datai++] & 0xFF;
				int VSAttributeLength =authResponseData[datai++] & 0xFF;

				// For example, a vendor length of 20 gives an 18-byte value, and datai skips
				// exactly that far.
				attributeLength = VSAttributeLength-2;
				String attributeValue = new String(authResponseData, datai, attributeLength);
				datai+=attributeLength;
				logger.debug("vsa attribute type : " + VSAttributeType);
				switch(VSAttributeType){

					case 1:
						if(252==VSAttributeType)
						{
							logger.debug("attribute value : " + attributeValue);
						}else if(attributeValue.startsWith("h323-call-id"))
						{
							// The id is the text after the first '='.
							h323CallID = attributeValue.substring(attributeValue.indexOf("=")+1);
							logger.debug("h323CallID = " + h323CallID);
						}
						break;
					case 24://h323-conf-id
						h323CallID = attributeValue.substring(attributeValue.indexOf("=")+1);
						logger.debug("h323ConfID = " + h323CallID);
						break;
					case 102://h323-credit-time, the credit time of RadiusServerApp
						// Credit time in whole seconds; non-numeric text throws
						// NumberFormatException and the answer is abandoned.
						sessionTime = Integer.parseInt(attributeValue.substring(attributeValue.indexOf("=")+1));
						break;
					case 103://h323-return-code
						if(attributeValue.startsWith("h323-return-code")){
							String h323ReturnCode = attributeValue.substring(attributeValue.indexOf("=")+1);
							logger.debug("h323ReturnCode : " + h323ReturnCode);
						}
						break;
					case 252://route information
						String []routesSplit;
						// A route needs exactly seven '/'-separated fields: field 4 is the
						// outgoing caller id, field 5 the called number, and field 6 "host:port".
						// For example, "a/b/c/d/123/456/gw:5060" gives a proxy route to gw port
						// 5060 with caller id 123 and number 456. Routes keep the order in which
						// they arrive.
						routesSplit = attributeValue.split("/");
						if(routesSplit.length==7) {
							String callerIDOut = routesSplit[4];
							String calledStationIDOut = routesSplit[5];
							if(routesSplit.length>=0){
								String ipPort[] = routesSplit[routesSplit.length-1].split(":");
								if(ipPort.length==2){
									RouteInfoDTO routeInfoDTO = new RouteInfoDTO();
									routeInfoDTO.TerminatingIP = ipPort[0];
									routeInfoDTO.TerminatingPort = Integer.parseInt(ipPort[1]);
									routeInfoDTO.gatewayUserName = callerIDOut;
									routeInfoDTO.randomCallerID = true;	
									routeInfoDTO.dialedNumber = calledStationIDOut;
									routeInfoDTO.isProxy = true;
									if(routeInfoDTOList==null){
										routeInfoDTOList = new Vector<RouteInfoDTO>();
									}
									routeInfoDTOList.add(routeInfoDTO);
								}
							}
						}else{
							logger.debug("Invalid value found:");
						}
						logger.debug("attribute value : " + attributeValue);
						break;
					default :						
				}
			}else
			{
				// Only types 27 and 85 carry a 4-byte big-endian integer; for any other type
				// attrValue stays 0.
				int attrValue=0;
				//27: Session-Timeout, 85: Acct-Interim-Interval
				if (attributeType== 85 || attributeType== 27) {
					// A separate offset is used so that datai still points at the value start for
					// the common skip below.
					int offset=datai;
					attrValue+=authResponseData[offset++]&0xFF;
					attrValue=(attrValue<<8)|(authResponseData[offset++]&0xFF);
					attrValue=(attrValue<<8)|(authResponseData[offset++]&0xFF);
					attrValue=(attrValue<<8)|(authResponseData[offset++]&0xFF);
				}
				
				logger.debug("attribute type : " + attributeType);
				switch (attributeType) {
				case 27:
					sessionTime = attrValue;
	                logger.debug("session time : " + sessionTime);
					break;
				case 85:

					int interimInterval = attrValue;
					logger.debug("interim interval : " + interimInterval);
					break;
				case  44://Acct-Session-Id
					// The whole value is the call id; a later call-id attribute replaces an
					// earlier one.
					h323CallID = new String(authResponseData, datai, attributeLength-2);
					logger.debug("h323 call id : " + h323CallID);
					break;
				default:
					//TODO:What to do here logic for other attribute			
					logger.debug("UNIMPLEMENTED Normal Attribute Type:"+attributeType);
				}
				datai+= (attributeLength-2);
			}
		}
		// The identifier's session is removed whether or not it is used; an id carried in the
		// answer wins over it.
		ByteArray requestSession = RadiusAuthorizationRequestSender.sessionByIdentifier.remove(indentifier);
		if(h323CallID==null && requestSession!=null){
			h323CallID = requestSession.toString();
		}
		if(h323CallID!=null){
			logger.debug("call id for m_OrgTable : " + h323CallID);
			// The key is the call id's bytes in the default charset, the same form the sender took
			// from orgTableKey.
			dialog = QueueManager.m_OrgTable.get(new ByteArray(h323CallID.getBytes()));
			if(dialog!=null){
				
				// Any answer for the session clears its pending authorization state.
				RadiusRequestRetransmitter.getInstance().stateBySessionID.remove(dialog.orgTableKey);
				// On reject, the call is marked failed with result 801, accounting is sent with
				// type 2 and stopped, a status-4 event is queued, both clearing times are updated,
				// and a 403 goes back to the caller.
				if(response == 3){//Access-Reject
					logger.debug("Access Reject for acct session id:"+dialog.acctSessionID);
					int errorcode = 403;
					dialog.m_CurState=Dialog.ProxyState.CALL_FAILED;				
					dialog.authResult = 801;
					SIPProcessor.getInstance().sendAccounting(dialog,2,dialog.authResult,false);
					dialog.m_accountingStop=true;
					EventLoggerDTO eventDTO = new EventLoggerDTO();
					eventDTO.m_SessionID=dialog.acctSessionID;
					eventDTO.m_OriginatingClientID=dialog.m_orgClientID;
					eventDTO.m_dialedNumber=dialog.m_orgDialedNumber;
					eventDTO.m_callStatus=4;
					eventDTO.m_Message=dialog.authFailedReason;
					eventDTO.m_eventResellerID=dialog.eventsResellerID;
					eventDTO.m_eventCause=dialog.authResult;
					QueueManager.m_eventQueue.offer(eventDTO);
					dialog.updateOrgClearingTimeState();
					dialog.updateTerClearingTimeState();
					SIPProcessor.getInstance().sendErrorMessage(dialog,errorcode,packet);
					return;
				}
				else{
					if(response == 2)//Access-Accept
					{				
						dialog.authResult = 1;
						dialog.terminatingSenderIP = ConfigurationConstants.orgBindIP;
						dialog.terminatingSenderPort = ConfigurationConstants.orgBindPort;
						dialog.terminatingSenderIpStr = ConfigurationConstants.orgBindIPStr;
						dialog.terminatingSenderPortInt = iTelSwitchApplication.orgPort;
						dialog.terSenderSocket = iTelSwitchApplication.orgSocket;
						// Without route attributes, routes come from RadiusPacketUtil for the
						// original dialed number.
						if(routeInfoDTOList==null){
							routeInfoDTOList = RadiusPacketUtil.routes(dialog.m_orgDialedNumber);
						}
						if(routeInfoDTOList!=null){
							for(int i=0;i<routeInfoDTOList.size(); i++){
								dialog.m_Routes.add(routeInfoDTOList.get(i));
							}
						}
						// The lease is capped at maxTalkTime; for example, 7200 with a maximum of
						// 3600 gives 3600 s and an actualDuration of 3,600,000 ms. With no time
						// attribute the lease is 0.
						if(sessionTime > ConfigurationConstants.maxTalkTime) {
							sessionTime = (int)ConfigurationConstants.maxTalkTime;
						}
						dialog.currentLeaseDuration = sessionTime;
						logger.debug("Next Lease Duration :" + dialog.currentLeaseDuration);
						dialog.actualDuration = dialog.currentLeaseDuration * 1000; //in milliseconds so convert
	
						// Accounting type 3 is sent only if it has not already been set up.
						if(!dialog.m_accountingSetUp){
							SIPProcessor.getInstance().sendAccounting(dialog,3,-1,false);
						}
						// Only the route at m_CurrentRoute decides the path, and RTP thread type
						// 31 skips the INVITE here; routes parsed from type 252 are always proxy
						// routes.
						if(dialog.m_Routes.size() > 0 && dialog.m_orgRTPThreadType != 31){						
							if(!dialog.m_Routes.get(dialog.m_CurrentRoute).isProxy){
								//non-proxy call
								logger.debug("call is non proxy for this route");
								dialog.m_TerMediaProxyIP = dialog.orginatingMediaIP;
								dialog.m_TerMediaProxyPort = dialog.orginatingAudioPort;
								dialog.m_TerVideoPort = dialog.orginatingVideoPort;
								try{
									SIPProcessor.getInstance().sendInvite(dialog, packet, sdpBuffer);
								}catch(Exception e){
									logger.fatal("Exception at sending non proxy invite to onnet calls", e);
								}
								return;
							}
							else{
								//proxy call
								if(dialog.callOriginatingMediaProxyIP != null && dialog.callOriginatingMediaProxyAudioPort != null){
									logger.debug("call is proxy in this route");
									dialog.m_TerMediaProxyIP = dialog.callTerminatingMediaProxyIP;
									dialog.m_TerMediaProxyPort = dialog.callTerminatingMediaProxyAudioPort;
									dialog.m_TerVideoPort = dialog.callTerminatingMediaProxyVideoPort;
									try{
										SIPProcessor.getInstance().sendInvite(dialog, packet, sdpBuffer);
									}catch(Exception e){
										logger.fatal("Exception at sending non proxy invite to onnet calls", e);
									}
								}
								else{
									logger.debug("sending request for media port ");
									QueueManager.m_rtpPortRequest.offer(dialog);
									return;
								}
							}
						}
					}else if(response == 11){//Access-Challenge
						//TODO: handle challenges from radius server
						logger.debug("found access challenge...ignoring it.");
					}				
				}
				// Reached on accept paths that do not return, on challenge, and on other codes.
				logger.debug("Found Response:"+new String(packet.getData(),0,packet.getLength()));
			}else{			
				logger.debug("did not found for dialer for call id:"+h323CallID);
			}
		}else{			
			logger.debug("h323 call id is null..");
		}
		return;
	}	
	/**
	 * The server address and port are set on each send; a send error is only logged, and the
	 * retransmission entry queued beforehand stays.
	 */
	public void sendData(DatagramPacket packet){
		try{
			logger.debug("sendind data:"+new String(packet.getData(),0,packet.getLength()));
			packet.setAddress(RadiusPacketUtil.radiusServerAuthIPAddress);
			packet.setPort(RadiusPacketUtil.radiusServerAuthPort);
			socket.send(packet);
		}catch (Exception ee) {
			logger.fatal("Exception at sending  Authorization Request:",ee);
		}
	}
	
	/**
	 * The flag is cleared before closing, so the receive that the close interrupts makes the loop
	 * log once and exit; the sender is told to stop too.
	 */
	public void shutdown(){
		running = false;
		if(socket!=null){
			try{
				socket.close();
				socket=null;
			}catch(Exception e){}
		}
		RadiusAuthorizationRequestSender.getInstance().shutdown();
	}
}
