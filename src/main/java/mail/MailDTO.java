package mail;

// one mail to send through MailSend
public class MailDTO {
	public String mailSubject;
	// the recipients, comma separated
	public String toList;
	public boolean isHtmlMail;
	public String msgText;
	// the file to attach; null or "" for none
	public String attachmentPath;
}
