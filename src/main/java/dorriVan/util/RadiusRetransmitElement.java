/*
 * Represents one pending RADIUS request: its packet, the socket to resend it on, its call ID, its
 * due time and the state it was sent in. For interim updates, construction records the due time
 * with RadiusInterimUpdateSender; for other requests it records the state in the retransmitter's
 * stateBySessionID. The retransmitter thread calls requiresRetransmit, then retransmit, then
 * setTimeOut before it requeues the element.
 */
package dorriVan.util;

import dorriVan.accounting.RadiusInterimUpdateSender;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

import util.ByteArray;

public class RadiusRetransmitElement 
{
	
	public enum RADIUS_STATE 
	{
		RADIUS_AUTH_SEND,
		RADIUS_AUTH_RESP_RECEIVED,
		
		RADIUS_ROUTING_SEND,
		RADIUS_ROUTING_RESP_RECEIVED,
		

		RADIUS_INTERIM_UPDATE_SEND,
		RADIUS_ACCOUNTING_SEND,
		RADIUS_ACCOUNTING_RESP_RECEIVED
	}
	

	static Logger logger	        = Logger.getLogger(RadiusRetransmitElement.class);
	public ByteArray callID;
	public DatagramPacket packet;
	public DatagramSocket m_senderSocket;
	long timeOutTime;
	public RADIUS_STATE state;
	/**
	 * Starts at 1 for the first send; with the limit of 5, the element is resent at counts 1 to 4
	 * and dropped when the count reaches 5.
	 */
	int retransmissionCount = 1;
	
	public RadiusRetransmitElement(DatagramPacket p_Packet,DatagramSocket p_socket,ByteArray p_CallID,long p_timeOut,RADIUS_STATE curState )
	{
		packet 					=  p_Packet;
		m_senderSocket			=  p_socket;
		callID					=  p_CallID;			
		timeOutTime				=  p_timeOut;
		state					=  curState;
		
		// A compareTo result of 0 means the same constant. Interim-update elements do not register
		// their state in stateBySessionID.
		if(state.compareTo(RADIUS_STATE.RADIUS_INTERIM_UPDATE_SEND) == 0)
		{
			RadiusInterimUpdateSender.getInstance().nextUpdateSendingTimeByCallID.put(callID,timeOutTime);
		}
		else
		{
			RadiusRequestRetransmitter.getInstance().stateBySessionID.put(p_CallID,curState);
		}
	}
	

	public long getTimeOut()
	{
		return timeOutTime;
	}
	
	/**
	 * Each time false is returned the packet goes back to the free pool, so the caller must not
	 * use it again.
	 */
	public boolean requiresRetransmit()
	{
		RADIUS_STATE curState = RadiusRequestRetransmitter.getInstance().stateBySessionID.get(callID);

		if(curState != null && curState == state)	// the session is still waiting for the answer to this request
		{
			if (retransmissionCount < RadiusPacketUtil.numberOfTimesToRetransmitMessage)	// at most five sends in total
			{
				return true;
			}
			RadiusRequestRetransmitter.getInstance().stateBySessionID.remove(callID);			//after max number of retransmission removing sessionID
		}

		RadiusRequestRetransmitter.getInstance().addToFreeQueue(packet);
		return false;
	}

	public void setTimeOut(long newTimeOut)
	{
		timeOutTime = newTimeOut;
	}
	
	/**
	 * Always returns true, even when the send throws, so a failing socket still uses up the
	 * remaining attempts.
	 */
	public boolean retransmit()
	{
		retransmissionCount++;	
		logger.debug("retranmission count :"+retransmissionCount+" for call id:"+callID.toString());
		try
		{
			m_senderSocket.send(packet);
		}
		catch(Exception e)
		{
			logger.fatal("Exception at sending packet:",e);
		}
		
         return true;
	}

}
