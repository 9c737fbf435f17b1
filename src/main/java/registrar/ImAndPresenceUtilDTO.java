/*
 * Carries one queued buddy or subscription request: an action code plus the two numbers, a text
 * value and a status byte. BuddyAndSubscriptionProcessor dispatches on the action code.
 */
package registrar;

public class ImAndPresenceUtilDTO 
{
	
	public static final int ACTION_ADD_BUDDY=1;
	public static final int ACTION_REMOVE_BUDDY=2;
	public static final int ACTION_UPDATE_PUSH_URL=3;
	public static final int ACTION_ADD_TO_PENDING_SUBSCRIBER=4;
	public static final int ACTION_UPDATE_PENDING_SUBSCRIBER=5;
	public static final int ACTION_REMOVE_PENDING_SUBSCRIBER=6;
	public static final int ACTION_UPDATE_BUDDY_STATUS=7;
	public static final int ACTION_UPDATE_BUDDY_PROFILE_PICUTRE_CHANGE=8;
	public static final int ACTION_HANDLE_UNINSTALL_DIALER=9;
	public static final int ACTION_SEND_PENDING_NOTIFICATION=10;
	public static final int ACTION_HANDLE_UNINSTALLED_RESPONSE=11;
	public static final int ACTION_UPDATE_BUDDY_NAME=12;
	
	public int actionType;
	public String srcUser;
	public String terUser;
	/**
	 * Holds the push URL, the buddy name or the pending subscription value, depending on the
	 * action.
	 */
	public String urlOrName;
	/**
	 * Read only by the buddy status update action.
	 */
	public byte status;
}
