/*
 * Represents one pending retransmission: a copy of the sent packet, the socket and direction to
 * resend it with, the state the message or notify is expected to still be in, a deadline and a
 * send counter. ImAndPresenceRetransmitter calls requiresRetransmit and then retransmit on each
 * due element. The first compares the expected state with the live one in
 * IMProcessor.terMessageMap or NotifyMessageSender.notifyDToByCallID; the second resends to the
 * target's current published address. When the element stops for a state change, the limit or a
 * missing target, its packet goes back to NotifyMessageSender's free queue.
 */
package presence;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import registrar.NotifyMessageSender;
import registrar.Registrar;

import util.ByteArray;

public class IMTimeOutElement {
	
	public enum IM_STATE {
		IM_RECEIVED,
		TRYING_SEND,
		IM_SEND, 
		IM_OK_RECEIVED, 
		IM_ACK_SEND, 
		IM_OK_SEND, 
		IM_ACK_RECEIVED,
		IM_READ_RECEIVED,
		IM_READ_OK_SEND,
		IM_READ_SEND,
		IM_READ_OK_RECEIVED,
		
		IM_FAILED,
		IM_NOTIFY_SEND;
		 
	}
	static  Logger logger = Logger.getLogger(IMTimeOutElement.class);
		 ByteArray toUser;
		 
		 DatagramSocket m_senderSocket;
		 
		 DatagramPacket packet;
		 /**
		  * Counts the first send, so with a limit of 3 the packet is resent twice: 1 to 2, 2 to 3,
		  * and then the check at 3 stops it.
		  */
		 int retransmissionCount=1;
		 short retransmitDirection;
		 ByteArray callID;
		 
		 IM_STATE state;
		 
		 long timeOutTime;
		 
		 String imei=null;
		 
		 public long getTimeOut()
		 {
			 return timeOutTime;  
		 }
		 
		 public IMTimeOutElement(DatagramPacket p_Packet, DatagramSocket p_SenderSocket, short p_retransmitDirection, ByteArray p_CallID, long p_timeOut, IM_STATE curState,ByteArray p_toUser)
		 {
			 
				// An IM_NOTIFY_SEND packet is kept as given; any other packet is copied into a
				// buffer of exactly its length, so later changes to the caller's buffer leave the
				// stored bytes unchanged.
				if(curState.compareTo(IM_STATE.IM_NOTIFY_SEND) == 0)
				{
					packet = p_Packet;
				}
				else
				{
					packet = new DatagramPacket(new byte[p_Packet.getLength()], p_Packet.getLength(), p_Packet.getAddress(), p_Packet.getPort());
					System.arraycopy(p_Packet.getData(), p_Packet.getOffset(), packet.getData(), 0, p_Packet.getLength());	
				}
			 
			 
			 m_senderSocket = p_SenderSocket;
			 retransmitDirection = p_retransmitDirection;
			 callID = p_CallID;
			 timeOutTime = p_timeOut;
			 
			 state=curState;
			 toUser=p_toUser;
		 }
		 
		public IMTimeOutElement(DatagramPacket p_Packet, DatagramSocket p_SenderSocket, short p_retransmitDirection, long p_timeOut, IM_STATE curState, MessageInfoDTO messageDTO)
		{
			if(curState.compareTo(IM_STATE.IM_NOTIFY_SEND) == 0)
			{
				packet = p_Packet;
			}
			else
			{
				packet = new DatagramPacket(new byte[p_Packet.getLength()], p_Packet.getLength(), p_Packet.getAddress(), p_Packet.getPort());
				System.arraycopy(p_Packet.getData(), p_Packet.getOffset(), packet.getData(), 0, p_Packet.getLength());	
			}
			m_senderSocket = p_SenderSocket;
			retransmitDirection = p_retransmitDirection;
			// Call ID, target user and imei all come from the message, so the lookups below match
			// the message's entry in terMessageMap.
			callID = messageDTO.tertableKey;
			timeOutTime = p_timeOut;
			 
			state=curState;
			toUser=messageDTO.terUser;
			imei=messageDTO.terIMEI;
		}
		 
		 public boolean requiresRetransmit()
		 {
			 ByteArray terCallID=callID;
			 
			 // Messages with an imei are keyed by call ID, ':' and the imei; for call ID abc and
			 // imei X the key is abc:X.
			 if(imei!=null)
			 {
				 String cloneCallID=terCallID.toString();
				 ByteArray callIDWithIMEI=new ByteArray(cloneCallID.getBytes());
				 callIDWithIMEI.append(':').append(imei.getBytes());
				 terCallID=callIDWithIMEI;
			 }
			 logger.debug("ter call id at requires retransmit:"+terCallID.toString());
			 MessageInfoDTO dto=IMProcessor.getInstance().terMessageMap.get(terCallID);
			 if(dto!=null)
			 {
				 logger.debug("found message dto at retranmist check");
				 logger.debug("current message state is:"+dto.state);
				// The same state means no reply has advanced the message yet; a different state
				// means it moved on, so the packet is released.
				if(dto.state.compareTo(state)==0)
				{
					if(dto.state.compareTo(IM_STATE.IM_SEND)==0)
					{
						logger.debug("state is same as im send now checking to restanmist or not");
						// At the limit, a waiting IM_SEND turns into a push notification. With no
						// published entry the push is queued; otherwise it is queued only when
						// sendNonDeliveredMessage was false. Setting the flag to true keeps later
						// expiries for that entry from pushing again.
						if(retransmissionCount>=ConfigurationConstants.numberOfTimesToRetransmitMessage)
						{		
							logger.debug("Number of retranmission excceded max retransmission for call id:"+callID+"....sending push "+" to user:"+toUser.toString());
							PublishInfoDTO publishDTO=Registrar.getInstance().getPublishInfo(toUser, dto.terIMEI);
							if(publishDTO==null)
								PushNotificationSenderThread.pushNotificationQueue.offer(dto);
							else
							{
								if(!publishDTO.sendNonDeliveredMessage)
								{
									logger.debug("sending push "+" to user:"+toUser.toString());
									PushNotificationSenderThread.pushNotificationQueue.offer(dto);
								}
								publishDTO.sendNonDeliveredMessage=true;
									
							}
							NotifyMessageSender.getInstance().addToFreeQueue(packet);
							return false;
						}
					}
					return true;
				}
				else
				{
					
					NotifyMessageSender.getInstance().addToFreeQueue(packet);
					return false;
				}
			 }
			 else
			 {
				// With no message entry, the element is treated as a notify and looked up by the
				// bare call ID, without the imei. It keeps going only while under the limit and in
				// the same state; otherwise its entry is removed.
				IM_STATE curState=NotifyMessageSender.notifyDToByCallID.get(callID);
				if(curState!=null)
				 {
					 if(!(retransmissionCount<ConfigurationConstants.numberOfTimesToRetransmitMessage) || !(state.compareTo(curState)==0))
					 {
					 NotifyMessageSender.notifyDToByCallID.remove(callID);
					 
					 }
					 else
					 {
						 return true;
					 }
				 }
			}
			NotifyMessageSender.getInstance().addToFreeQueue(packet);
			return false;
		 }
		 public void setTimeOut(long newTimeOut)
		 {
			 timeOutTime = newTimeOut;
		 }
		 public boolean retransmit()
		 {
			 
			 ByteArray terCallID=callID;
			 
			 if(imei!=null)
			 {
				 String cloneCallID=terCallID.toString();
				 ByteArray callIDWithIMEI=new ByteArray(cloneCallID.getBytes());
				 callIDWithIMEI.append(':').append(imei.getBytes());
				 terCallID=callIDWithIMEI;
			 }
			 
			 logger.debug("checking with call id:"+terCallID.toString());
			 
			 
			 // Returns false when the message entry is gone.
			 MessageInfoDTO dto=IMProcessor.getInstance().terMessageMap.get(terCallID);
			 if(dto==null)
			 {
				 logger.debug("did not found message in map..returnning");
				 return false;
			 }
			 PublishInfoDTO publishDTO=null;

			 // Without an imei, the user's first published entry is the target; with one, only the
			 // entry for that imei is.
			 if(this.imei==null)
			 {
				 ArrayList<PublishInfoDTO> publishDTOList=Registrar.getInstance().getPublishInfoList(toUser);
				 if(publishDTOList!=null && publishDTOList.size()>0)
				 {
					publishDTO=  publishDTOList.get(0);
				 }
			 }
			 else
			 {
				publishDTO=Registrar.getInstance().getPublishInfo(toUser, this.imei);
			 }
			 
			 if(publishDTO==null)
			 {
				logger.debug("Found publish dto null for the target user while retransmitting message:"+toUser +" and  imei:"+this.imei);
				NotifyMessageSender.getInstance().addToFreeQueue(packet);
				 return false;
			 }
			 
				// Checked here as well, since requiresRetransmit applies the limit only to IM_SEND
				// messages and to notifies.
				if(retransmissionCount>=ConfigurationConstants.numberOfTimesToRetransmitMessage)
				{
					logger.debug("max number of retransmission excceded so stopping retransmission to:"+toUser);
					if(NotifyMessageSender.notifyDToByCallID.containsKey(callID))
						NotifyMessageSender.notifyDToByCallID.remove(callID);
					NotifyMessageSender.getInstance().addToFreeQueue(packet);
					return false;
				}
			 
				retransmissionCount++;
				logger.debug("retransmission count :"+retransmissionCount+" for call id:"+callID.toString());
			 
			 // The destination is refreshed from the current publish entry before each resend, so
			 // an address or port registered since the last send is used.
			 packet.setPort(publishDTO.m_publishPort);
			 packet.setAddress(publishDTO.m_publishIP);
				
				
			 iTelSwitchApplication.sendSignalMessage(m_senderSocket, packet, null, retransmitDirection);
		     return true;
		 }
}
