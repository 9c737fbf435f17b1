/*
 * Holds one subscriber-to-buddy relation: the two IDs, a status code from the constants below, the
 * contact name and three notification switches; BuddyListRepository fills and caches these
 * objects.
 */
package presence;

public class BuddyInfoDTO 
{
	public static final int BUDDY_STATUS_PENDING		=1;
	public static final int BUDDY_STATUS_ACTIVE			=2;
	public static final int BUDDY_STATUS_BLOCK			=3;
	public static final int BUDDY_STATUS_DELETED				=-1;
	public static final int BUDDY_STATUS_BLOCK_AND_DELETED		=4;
	
	/**
	 * New entries start pending with every notification enabled; reload overwrites these values
	 * from the table.
	 */
	public BuddyInfoDTO()
	{
		subscriberToBuddyStatus=BUDDY_STATUS_PENDING;
		sendSeenNotification=true;
		sendProfileUpdateNotification=true;
		sendOnlineOfflineNotification=true;
	}
	public long subscriberID;
	
	public long buddyID;
	
	public int subscriberToBuddyStatus;
	public String buddyNameInContact;
	
	public boolean sendSeenNotification;
	public boolean sendProfileUpdateNotification;
	public boolean sendOnlineOfflineNotification;
}
