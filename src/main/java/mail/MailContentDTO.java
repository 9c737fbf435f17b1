package mail;

// a row of vbMailContent: the subject and content template of the mails of one alert
public class MailContentDTO {
	public long alertID;
	public String mailSubject;
	public String mailContent;
}
