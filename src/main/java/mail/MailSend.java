package mail;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Sends mails through the SMTP server named in config/mail.properties (host, port, from).
 */
public class MailSend {

	static Logger logger = Logger.getLogger(MailSend.class);
	public static String configFile = "config/mail.properties";
	static MailSend mailSend = null;
	private Properties sessionProperties = new Properties();
	private String fromAddress;

	public static MailSend getInstance() {
		if (mailSend == null) {
			createInstance();
		}
		return mailSend;
	}

	private static synchronized void createInstance() {
		if (mailSend == null) {
			mailSend = new MailSend();
		}
	}

	private MailSend() {
		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream(configFile);
			prop.load(in);
			in.close();
		}
		catch (Exception e) {
			logger.fatal("Can't read " + configFile + ": " + e);
		}
		sessionProperties.put("mail.smtp.host", prop.getProperty("host", "127.0.0.1").trim());
		sessionProperties.put("mail.smtp.port", prop.getProperty("port", "25").trim());
		sessionProperties.put("mail.smtp.connectiontimeout", "10000");
		sessionProperties.put("mail.smtp.timeout", "30000");
		fromAddress = prop.getProperty("from", "voicemail@localhost").trim();
	}

	public void sendMailWithContentAndSubject(MailDTO mailDTO) throws Exception {
		Session session = Session.getInstance(sessionProperties);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(fromAddress));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailDTO.toList));
		message.setSubject(mailDTO.mailSubject, "UTF-8");
		message.setSentDate(new Date());

		String text = mailDTO.msgText == null ? "" : mailDTO.msgText;
		if (mailDTO.attachmentPath != null && mailDTO.attachmentPath.length() > 0) {
			Multipart multipart = new MimeMultipart();
			MimeBodyPart textPart = new MimeBodyPart();
			if (mailDTO.isHtmlMail) {
				textPart.setContent(text, "text/html; charset=UTF-8");
			}
			else {
				textPart.setText(text, "UTF-8");
			}
			multipart.addBodyPart(textPart);
			MimeBodyPart attachmentPart = new MimeBodyPart();
			attachmentPart.attachFile(new File(mailDTO.attachmentPath));
			multipart.addBodyPart(attachmentPart);
			message.setContent(multipart);
		}
		else if (mailDTO.isHtmlMail) {
			message.setContent(text, "text/html; charset=UTF-8");
		}
		else {
			message.setText(text, "UTF-8");
		}

		Transport.send(message);
		logger.debug("Mail '" + mailDTO.mailSubject + "' sent to " + mailDTO.toList);
	}
}
