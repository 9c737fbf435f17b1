/*
 * Carries one group chat operation: actionType picks one of the byte codes below, and the other
 * fields hold the group, its topic bytes, members, sender and timing data.
 */
package presence;

import java.math.BigInteger;
import java.util.ArrayList;

public class GroupChatDTO 
{
	public static final byte GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE =0;
	public static final byte GROUP_CHAT_GROUP_CREATE			=1;
	public static final byte GROUP_CHAT_MEMBER_ADD			=2;
	public static final byte GROUP_CHAT_MEMBER_DELETE		=3;
	public static final byte GROUP_CHAT_MEMEMBER_LIST		=4;
	public static final byte GROUP_CHAT_TOPIC_UPDATE			=5;
	public static final byte GROUP_CHAT_EVENT_RESPONSE		=6;
	public static final byte GROUP_CHAT_PENDING_EVENT		=7;
	public static final byte GROUP_CHAT_UPDATE_TYPING_NOTIFICATION		=8;
	/**
	 * Starts at -1, which matches none of the action codes, until a caller sets it.
	 */
	public byte actionType=-1;
	public byte[] groupChatTopicName;
	
	public ArrayList<String> memberList;
	public long groupID;
	public String fromUser;
	public long timeStamp;
	public int groupType=1;
	public int e2e=0;
	public BigInteger privateKey,publicKey,randomSeed;
	public String fromUserImei = null;
}
