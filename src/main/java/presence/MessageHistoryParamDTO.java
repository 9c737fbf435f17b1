/*
 * Public-field query parameters; times and IDs default to -1, and lastMessageOnly starts false.
 */
package presence;

public class MessageHistoryParamDTO 
{
	public long fromTime=-1;
	public long toTime=-1;
	public long messageHistoryOfClientID=-1;
	public long requestByClientID;
	public long groupID=-1;
	public boolean lastMessageOnly=false;
	public String imei;
}
