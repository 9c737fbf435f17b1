/*
 * Mutable bean for one voicemail inbox entry, read and written through getters and setters. The
 * fields are package-private, so classes in the voicemail package can also reach them directly.
 * MailboxRepository fills the ID, sender, receiver, file name and read time from vbVmInbox
 * columns.
 */
package voicemail;

public class VmMailboxDTO {
	long viID;
	long viSender;
	long viReceiver;
	long viReceivedTime;
	int viStatus;
	/**
	 * Deletion flag kept as a String rather than a number.
	 */
	String viIsDeleted;
	String viFileName;
	String viMessageType;
	String viReadTime;
	String viLastUpdate;
	public long getViID() {
		return viID;
	}
	public void setViID(long viID) {
		this.viID = viID;
	}
	public long getViSender() {
		return viSender;
	}
	public void setViSender(long viSender) {
		this.viSender = viSender;
	}
	public long getViReceiver() {
		return viReceiver;
	}
	public void setViReceiver(long viReceiver) {
		this.viReceiver = viReceiver;
	}
	public long getViReceivedTime() {
		return viReceivedTime;
	}
	public void setViReceivedTime(long viReceivedTime) {
		this.viReceivedTime = viReceivedTime;
	}
	public int getViStatus() {
		return viStatus;
	}
	public void setViStatus(int viStatus) {
		this.viStatus = viStatus;
	}
	public String getViIsDeleted() {
		return viIsDeleted;
	}
	public void setViIsDeleted(String viIsDeleted) {
		this.viIsDeleted = viIsDeleted;
	}
	public String getViFileName() {
		return viFileName;
	}
	/**
	 * The parameter is named as a path, but it is stored as the file name. SendToEmail later
	 * prefixes such names with the store location.
	 */
	public void setViFileName(String viFilePath) {
		this.viFileName = viFilePath;
	}
	public String getViMessageType() {
		return viMessageType;
	}
	public void setViMessageType(String viMessageType) {
		this.viMessageType = viMessageType;
	}
	public String getViReadTime() {
		return viReadTime;
	}
	public void setViReadTime(String viReadTime) {
		this.viReadTime = viReadTime;
	}
	public String getViLastUpdate() {
		return viLastUpdate;
	}
	public void setViLastUpdate(String viLastUpdate) {
		this.viLastUpdate = viLastUpdate;
	}
	
}
