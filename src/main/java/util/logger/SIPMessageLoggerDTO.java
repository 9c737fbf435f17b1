/*
 * Mutable public-field record with no behaviour; callers set and read every field directly.
 */
package util.logger;

public class SIPMessageLoggerDTO {
	public long m_timeStamp;
	public String fromUser;
	public String toUser;
	public int messageType;
	public String reason;
}
