/*
 * Public-field record that SendToEmail fills and queues, one per voicemail to be emailed.
 */
package voicemail;

public class MailWaitingDTO {
	public long startTime;
	public long sender;
	public long receiver;
	public String fileName;
}
