/*
 * Public-field holder pairing two long IDs with event type, status and time.
 */
package util;

public class PendingNotificationDTO {
	public long fromClientID;
	public long buddyID;
	public int eventType;
	public int status;
	public long eventTime;
}
