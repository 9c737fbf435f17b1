/*
 * Carries one queued presence NOTIFY job: subscriber and target names, status, dialog tags, call
 * ID and display name.
 */
package registrar;

import util.ByteArray;

public class NotifySendingDTO
{
	public ByteArray subscriberUserName;
	public ByteArray toUserName;
	public byte notificationStatus;
	public byte[] m_toTag;
	public byte[] m_fromTag;
	public byte publishUserStatus;
	public byte notifySendingDirection = 2;
	public byte[] notifyCallID;
	public byte[] subscribedToDisplayName;
}
