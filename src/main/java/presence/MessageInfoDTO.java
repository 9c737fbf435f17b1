/*
 * Mutable record for one instant message: source and terminating identifiers, payload bytes,
 * delivery state and timestamps, with a shallow clone for copying. Callers set the fields
 * directly, and the constructor only fills in defaults.
 */
package presence;

import java.net.InetAddress;

import util.ByteArray;

public class MessageInfoDTO implements Cloneable
{
	/**
	 * 1*60*1000 = 60,000 ms, so updateClearingTime sets the deadline one minute ahead.
	 */
	public static final int MESSAGE_CLEARING_TIME_IN_MILLIS=1*60*1000;
	/**
	 * Integer codes 1 to 6, one for each named operation. Nothing in this class branches on them.
	 */
	public static final int INSERT_NEW_MESSAGE_TO_DB=1;
	public static final int UPDATE_STATUS_IN_DB=2;
	public static final int UPDATE_BROADCAST_STATE=3;
	public static final int GET_MESSAGE_INFO_FROM_DB=4;
	public static final int UPDATE_MESSAGE=5;
	public static final int DELETE_FUTURE_MESSAGE=6;
	
	public byte type;
	public ByteArray srcCallID;	
	public byte[] srcFromTag;
	public ByteArray srcHeader;
	public ByteArray srcUser;
	public InetAddress srcAddress;
	public int srcPort;
	public byte[] terFromTag;
	public long messageReceivedTime;
	public long messageClearingTime;
	public String sessionID;
	public IMTimeOutElement.IM_STATE state;
	public ByteArray tertableKey;
	public byte[] timeStamp;
	public byte[] terCSeq;
	public byte[] multipart;
	public byte[] groupID;
	public byte[] terBranch;
	
	public ByteArray terUser;	
	public byte[] message;	
	public long imbroadcastInfoID;
	public String deviceToken;
	public short deliveryStatus; 
	public long orgClientID;
	public long terClientID;
	public int actionType;
	public long messageHistoryId;
	public int messageEditCount;
	public String oldmessage;	
	public long srcTimeStamp;
	public long messagefutureTimeStamp;
	public long messageOldTimestamp;
	public int burnAfterReadInSec;
	public String itelInfo  = null;
	public long messageDeliveryTime;
	public long messageSeenTime ;
	public String srcIMEI = null;
	public String terIMEI = null;
	public byte[] messageOwn;
	
	
	/**
	 * Type and action type start at 1, the broadcast and client IDs at -1, and delivery status at
	 * 0. All other fields stay null or zero.
	 */
	public MessageInfoDTO()
	{		
		type=1;
		imbroadcastInfoID=-1;
		orgClientID=-1;
		terClientID=-1;
		actionType=1;
		state=IMTimeOutElement.IM_STATE.IM_RECEIVED;
		deliveryStatus=0;
	}

	public void updateClearingTime()
	{
		// This is an absolute wall-clock time, so each call moves the deadline to one minute from
		// now.
		messageClearingTime=System.currentTimeMillis()+MESSAGE_CLEARING_TIME_IN_MILLIS;
	}
	
	@Override
	public MessageInfoDTO clone()
	{
		MessageInfoDTO t_Object = null;
	    try
	    {
	        // Object.clone copies shallowly, so the arrays, ByteArray and InetAddress fields are
	        // shared with the original.
	        t_Object = (MessageInfoDTO) super.clone();

	    } catch(CloneNotSupportedException e)
	    {
	        // The class implements Cloneable, so this path is not expected. If it is reached, null
	        // is returned.
	        e.printStackTrace();
	    }
	    return t_Object;
	}
	
}
