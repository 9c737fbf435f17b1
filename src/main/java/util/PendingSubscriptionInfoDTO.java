/*
 * Public-field holder of a subscriber ID, an slID and a contact name.
 */
package util;

public class PendingSubscriptionInfoDTO {
	public long subscriberID;
	public long slID;
	public String nameInSubscriberContact;
}
