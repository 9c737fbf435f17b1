/*
 * Parses a received Diameter packet from raw bytes and applies it to the call dialog that has the
 * same session id. processReceivedData reads the 20-byte header and then walks the AVP list,
 * keeping the values it recognizes in local variables. It then looks up the Dialog in
 * QueueManager.m_OrgTable and refreshes its lease from the granted time. For a request type of 1,
 * the nested result code is passed to processResultCode. processResultCode either authorizes the
 * call, building routes from the shared DiameterPacketUtil.routeList and then sending an INVITE or
 * queuing the dialog for an RTP port, or fails the call with accounting, an event record and a 403
 * error.
 */
package renvaRex.util;

import billing.RouteInfoDTO;

import client.ClientRepository;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import renvaRex.cca.DiameterCCRUpdate;

import java.net.DatagramPacket;
import java.util.Arrays;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import obnenia.DeclareHeaderValue;
import obnenia.SdpConnection;
import obnenia.SdpMedia;

import state.Dialog;

import util.ByteArray;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

public class ProcessDiameterPacket
{	      
    /**
     * Number of units taken off every granted time before it becomes the dialog's lease, so a
     * dialog is refreshed before its grant runs out.
     */
    public static int sleepTime     = 2;
    public static int sleepTimeMillis     = 1000;
	
	public static Logger logger = Logger.getLogger(ProcessDiameterPacket.class);
	/**
	 * Returns 0 for a packet that is too short or has request type 3, the granted time for request
	 * type 2, and the top-level result code otherwise, including after type 1 has been processed.
	 */
	public int processReceivedData(byte[] data)
	{
		logger.debug("Diameter Packet Received.");
		// Twenty bytes is the fixed header read below, so anything shorter cannot be parsed.
		if(data == null || data.length < 20)
		{
			logger.debug("Data Error.");
			return 0;
		}
		
		int index = 0;
		byte version				=	data[index++];
		int totalLength				=	DiameterPacketUtil.bytesToInt(data,index,3);	index += 3;	
		// Each flag is kept as the masked bit, not as a boolean, so request is 128 or 0 and
		// proxiable is 64 or 0.
		int request				=	(data[index]&0x80);
		int proxiable			=	(data[index]&0x40);
		int error				=	(data[index]&0x20);
		int reTransmit			=	(data[index]&0x10);
				
		index++;		
		int commandCode			=	DiameterPacketUtil.bytesToInt(data,index,3);	index += 3;
		int appid				=	DiameterPacketUtil.bytesToInt(data,index,4);	index += 4;
		int h2hid				=	DiameterPacketUtil.bytesToInt(data,index,4);	index += 4;
		int e2eid				=	DiameterPacketUtil.bytesToInt(data,index,4);	index += 4;		
		
		String sessionID			=	"";
		int resultCode				=	0;
		int msccResultCode          =   0;
		int authApplicationId		=	0;
		String serviceContextId		=	"";
		
		//CCR Parameters
		int ccRequestType			=   0;
		int ccRequestNumber			=   0;
		int timeStamp				=	0;
		int sessionFallOver         =   0;
        String subscriptionIdData	=	"";
        int subscriptionIdType		=	0;
        int multipleSeviceIndicator	=	0;
        int serviceIdentifier		=	0;		
		int serviceParameterType	=	0;
		String serviceParameterValue=	"";
        int requestedCCTime			=	0;
		int grantedCCTime			=	0;
		int validityTime			=	0;
		int usedCCTime				=	0;
		int reportingReason       	=	0;
		
		int avpCode=0,avpLen=0;
		byte[] avpValue = new byte[1024];
		int avpValueLen=0;
		int avpValueIndex = 0;
		boolean isGroupedAvp = false;

		int paddingLength=0;
		// Clamping to the received length stops a header that claims more bytes than arrived from
		// driving reads past the end of the array.
		if(totalLength > data.length)
		{
			totalLength = data.length;
		}
		while(index<totalLength)
		{
			paddingLength=0;
	
			// An AVP header needs 8 bytes: a 4-byte code, a flags byte and a 3-byte length.
			if(totalLength - index < 8)
			{
				logger.debug("Data Error.");
				break;
			}
			avpCode			=	DiameterPacketUtil.bytesToInt(data,index,4);
			int vendorFlag	=	data[index+4]&0x40;
			avpLen			=	DiameterPacketUtil.bytesToInt(data,index+5,3);
			
			// AVPs sit on 4-byte boundaries, so the next one starts after the padding. For
			// example, avpLen 13 gives padding 3 and moves index forward by 16.
			if(avpLen%4 != 0)
			{
				paddingLength = 4 - (avpLen%4);
			}

			avpValueIndex	=	index+8;
			avpValueLen=avpLen-8;
			// The index is moved past the whole AVP before the switch runs, so every case skips
			// the AVP by default. Grouped cases pull the index back to avpValueIndex so that the
			// loop then reads their children.
			index += avpLen;
			index += paddingLength;
			
			// Parsing stops on a zero code, on a length smaller than the header, or on a value
			// that would run past totalLength.
			if(avpCode==0 || avpLen<8 || avpValueLen > totalLength - avpValueIndex)
			{
				logger.debug("Data Error.");
				break;
			}
			// The scratch buffer starts at 1024 bytes and is replaced by a larger one only when a
			// value needs more room.
			if(avpValueLen > avpValue.length)
			{
				avpValue = new byte[avpValueLen];
			}
			// Values shorter than 4 bytes at the very end of the data are skipped, so the 4-byte
			// integer reads below stay inside the array.
			if(avpValueIndex + 4 > data.length)
			{
				continue;
			}
			
			switch(avpCode)
			{
			case 263:
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				ByteArray key = new ByteArray(avpValue,0,avpValueLen);
				sessionID = key.toString();			

				//This code block handles if
				//session-id followed by ";12345;12345" format
				int indexOfLastSemicolon = sessionID.lastIndexOf(";");
				// Only the text after the last semicolon is dropped. For example, "host;111;222"
				// becomes "host;111", and that is the string later used as the dialog key.
				if(indexOfLastSemicolon > -1)
				{
					String updatedSessionID = sessionID.substring(0, indexOfLastSemicolon);
					key = new ByteArray(updatedSessionID.getBytes());
					sessionID = updatedSessionID;
				}
				break;
			case 258:
			    authApplicationId = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				break;
			case 264:
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				key = new ByteArray(avpValue,0,avpValueLen);
				break;
			case 268:
				if(isGroupedAvp)
				{
					// Once a 456 AVP has been seen, every later 268 is read as the nested result
					// code, because isGroupedAvp is never cleared within the packet.
					msccResultCode = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
					logger.debug("MSCC ResultCode : "+msccResultCode);
				}
				else
				{
					resultCode = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
					logger.debug("ResultCode : "+resultCode);
				}
				break;
			case 296:
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				key = new ByteArray(avpValue,0,avpValueLen);
				break;
			case 461:
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				key = new ByteArray(avpValue,0,avpValueLen);				
				serviceContextId = key.toString();
				break;
			case 283: //Destination Realm
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				key = new ByteArray(avpValue,0,avpValueLen);	
				break;
			case 415:
				ccRequestNumber = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				break;
			case 431: //grouped
				// Setting the index to the start of the value makes the loop read this grouped
				// AVP's children as ordinary AVPs.
				index=avpValueIndex;//move to the next position
				break;
			case 55:
				timeStamp = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				break;
			case 441:
				serviceParameterType = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				break;
			case 439:
				serviceIdentifier = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
                break;

			case 440: //grouped
				index=avpValueIndex;//move to the next position
				break;

			case 416:

				ccRequestType = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				break;
			case 418: 
				sessionFallOver = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4); 
				break;
			case 443:				
				index=avpValueIndex;//move to the next position
				break;
			case 444: 
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				key = new ByteArray(avpValue,0,avpValueLen);
				subscriptionIdData = key.toString();				
				break;
			case 450:
				subscriptionIdType = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4); 
				break;
			case 455:
				multipleSeviceIndicator = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4); 
				break;
			case 456:
				// Marks that later result codes belong inside this group, and then steps into its
				// children like the other grouped codes.
				isGroupedAvp = true;
				index=avpValueIndex;//move to the next position
				break;				
			case 442:
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				key = new ByteArray(avpValue,0,avpValueLen);
				serviceParameterValue = key.toString();				
				break;
			case 420:
				grantedCCTime = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				logger.debug("Granted CCTime : "+grantedCCTime);
				break;
			case 448:
				validityTime = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				logger.debug("validityTime : "+validityTime);
				break;
			case 872:
				reportingReason = DiameterPacketUtil.bytesToInt(data,avpValueIndex,4);
				break;
			default:
				
				System.arraycopy(data, avpValueIndex, avpValue, 0, avpValueLen);
				key = new ByteArray(avpValue,0,avpValueLen);
				logger.debug("Avp Value : "+key.toString());
				logger.debug("AVP Code Not Supported.");
				break;
			
			}
            
		}
        
        
        
        // The key is rebuilt from the trimmed session string, so a semicolon suffix never takes
        // part in the table lookup.
        ByteArray key = new ByteArray(sessionID.getBytes());
		Dialog dialog = QueueManager.m_OrgTable.get(key);
        
        if(dialog != null)
		{
            // For example, a grant of 60 with sleepTime 2 gives a lease of 58 and an
            // actualDuration of 58000. A grant of 0 gives -2.
            dialog.currentLeaseDuration = grantedCCTime - ProcessDiameterPacket.sleepTime;
            dialog.actualDuration = (grantedCCTime - ProcessDiameterPacket.sleepTime) * 1000;
		}
        else
		{
            logger.debug("Dialog not found.");
        }
        
        if(ccRequestType == 1)
		{
		    // Only the nested result code decides the outcome of a type 1 request. If no 456 group
		    // carried a 268 AVP, the value stays 0 and processResultCode takes the reject path.
		    byte[] sdpbuffer = new byte[1024]; 
            
		    if(dialog != null)
		    {
		    	processResultCode(msccResultCode, dialog, sdpbuffer);
		    }
		}
		else if(ccRequestType == 2)
		{
			logger.debug("Update Request.");
			
			if(dialog != null)
			{
				logger.debug("Granted Time : "+grantedCCTime);
				if(dialog.currentLeaseDuration > 0)	// a grant not above sleepTime would be updated at once, again and again
				{
					// The dialog goes to DiameterCCRUpdate only when the lease just computed is
					// positive.
					DiameterCCRUpdate.getInstance().fixPriorityQueue(dialog);
					dialog.didBuyingRateID = grantedCCTime - ProcessDiameterPacket.sleepTime;
				}
			}			
            
            return grantedCCTime;
		}
		else if(ccRequestType == 3)
		{
			return 0;
		}
				
		return resultCode;
	}
	
	/**
	 * Branches on resultCode: 1000 to 1999 only logs, 2001 and 2002 authorize the call, and any
	 * other value, including 0, rejects it. The packet built here is the buffer handed to
	 * sendInvite and sendErrorMessage.
	 */
	public void processResultCode(int resultCode, Dialog dialog, byte[] sdpBuffer)
	{
		byte[] bytes=new byte[1024];
		DatagramPacket packet=new DatagramPacket(bytes, 1024);
		
		logger.debug("Result Code : "+resultCode);
		if((resultCode>=1000) && (resultCode<=1999))
		{
			logger.debug("got informational  code");
		}
		else if(resultCode == 2001 || resultCode == 2002)
		{
			dialog.authResult = 1;
			
			// On authorization, the terminating-side sender address, port and socket are taken
			// from the originating bind settings.
			dialog.terminatingSenderIP          =   ConfigurationConstants.orgBindIP;
		    dialog.terminatingSenderPort        =   ConfigurationConstants.orgBindPort;
		    dialog.terminatingSenderIpStr       =   ConfigurationConstants.orgBindIPStr;
		    dialog.terminatingSenderPortInt     =   iTelSwitchApplication.orgPort;
		    dialog.terSenderSocket              =   iTelSwitchApplication.orgSocket;     
			
            logger.debug("Next Lease Duration :"+dialog.currentLeaseDuration);
			dialog.currentLeaseDuration = dialog.currentLeaseDuration ;
			dialog.actualDuration = dialog.currentLeaseDuration * 1000;
            
			//Build routes
			
			if(DiameterPacketUtil.routeList != null &&  DiameterPacketUtil.routeList.size() > 0)
			{
				logger.debug("Dialed route list size:"+DiameterPacketUtil.routeList.size());
				// Every route in the shared DiameterPacketUtil.routeList is appended to the dialog
				// with the dialog's dialed number. The current route is then reset to the first
				// entry.
				for(int i=0;i<DiameterPacketUtil.routeList.size();i++)
				{
					DiameterRouteDTO diameterRouteInfo = DiameterPacketUtil.routeList.get(i);
					RouteInfoDTO routeInfoDTO = new RouteInfoDTO();
					routeInfoDTO.TerminatingIP = diameterRouteInfo.ip;
					routeInfoDTO.TerminatingPort = diameterRouteInfo.port;
					
					routeInfoDTO.dialedNumber = dialog.m_orgDialedNumber;
					
					dialog.m_Routes.add(routeInfoDTO);
				}
				dialog.m_CurrentRoute = 0;
			}

			// Accounting with type 3 is sent only when the dialog has not set up accounting
			// already.
			if( !dialog.m_accountingSetUp){
				SIPProcessor.getInstance().sendAccounting( dialog, 3, -1, false );
			}
			if(dialog.m_Routes.size() > 0)
			{				
				logger.debug("route list size: "+dialog.m_Routes.size());
				// Only the first route's isProxy flag decides whether the INVITE is sent here or
				// the dialog is queued for an RTP port.
				if(dialog.m_Routes.get(0).isProxy == false) //for non proxy routes
				{
					
					//originating IP
					SdpConnection sdpConn  = dialog.m_SipDTO.m_SdpMessage.m_headerSdpConnectionList.get(0);
					// The originating media IP comes from the first SDP connection entry and is
					// copied out of the raw SIP data by offset and length.
					dialog.orginatingMediaIP    =   MessageUtil.copy(dialog.m_SipDTO.m_data, sdpConn.m_Address, sdpConn.m_AddressLength);
					//originating Audio and video port	                        
					for( int ii =0; ii < dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size(); ii++ )
					{
						
						SdpMedia sdpMedia	=	dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(ii);
						byte[] mediaType = MessageUtil.copy(dialog.m_SipDTO.m_data, sdpMedia.m_mediaType, sdpMedia.m_mediaTypeLength);
						// Audio always sets the audio port. Video and message media count only
						// when m_orgRTPThreadType is 1. The video port also needs a client id
						// other than -1 whose client has video enabled, and message media fills
						// the audio port field.
						if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaAudio))
						{
							dialog.orginatingAudioPort  =   MessageUtil.copy(dialog.m_SipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
						}
						else if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaVideo)
								&& dialog.m_orgRTPThreadType == 1)
						{
							if ( dialog.m_orgClientID != -1L ){
								if ( ClientRepository.getInstance().getClient( dialog.m_orgClientID ).isVideoEnabled() )
									dialog.orginatingVideoPort  =   MessageUtil.copy(dialog.m_SipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
							}
						}
						else if(Arrays.equals(mediaType, DeclareHeaderValue.m_sdpMediaMessage)
								&& dialog.m_orgRTPThreadType == 1)
						{
								dialog.orginatingAudioPort  =   MessageUtil.copy(dialog.m_SipDTO.m_data, sdpMedia.m_mediaPort, sdpMedia.m_mediaPortLength);
						}
					}
					try
					{
						SIPProcessor.getInstance().sendInvite(dialog, packet, sdpBuffer);
					}
					catch(Exception e)
					{
						// A failure while sending the INVITE is logged and not rethrown, so the
						// dialog keeps its authorized state.
						logger.fatal("Exception at sending non proxy invite to onnet calls",e );
					}
				}
				else //for proxy invite
				{
					logger.debug("putting to queue to get rtp port");
					QueueManager.m_rtpPortRequest.offer(dialog);
				}
			}
			else
			{
				logger.fatal("did not found route list");
			}
		}
		else
		{
			logger.debug("Access Reject for acct session id:"+dialog.acctSessionID);
			// The reject path marks the call failed with authResult 801, sends accounting type 2
			// carrying that code, and sets m_accountingStop. It then queues an event with call
			// status 4, updates both clearing-time states and sends a 403 error to the caller.
			int errorcode=403;
			dialog.m_CurState		=	Dialog.ProxyState.CALL_FAILED;
			dialog.authResult = 801;
			
			//accounting
			SIPProcessor.getInstance().sendAccounting( dialog, 2, dialog.authResult, false );
			
			dialog.m_accountingStop = true;
			
			EventLoggerDTO eventDTO	=	new EventLoggerDTO();
			eventDTO.m_SessionID = dialog.acctSessionID;
			eventDTO.m_OriginatingClientID = dialog.m_orgClientID;
			eventDTO.m_dialedNumber = dialog.m_orgDialedNumber;
			eventDTO.m_callStatus	=	4;
			
			eventDTO.m_Message	=	dialog.authFailedReason;
			eventDTO.m_eventResellerID	=	dialog.eventsResellerID;
			eventDTO.m_eventCause	=	dialog.authResult;	    
			QueueManager.m_eventQueue.offer(eventDTO);
			
			dialog.updateOrgClearingTimeState();
			dialog.updateTerClearingTimeState();
			
			
			SIPProcessor.getInstance().sendErrorMessage(dialog, errorcode, packet);
		
		}
	}

}
