/*
 * Emails recorded voicemails to their receivers after a delay, using one background thread.
 * sendVoicemailToEmail timestamps a request and queues it. The thread, started by the singleton's
 * constructor, takes requests in order and waits until voiceMailDuration seconds have passed since
 * each was queued. processSendMail then converts the stored file, fills in a mail template and
 * sends it with the converted file attached. A mail goes out only when conversion yields a path,
 * the sender has a pin and the receiver's address passes the pattern check.
 */
package voicemail;

import core.ConfigurationConstants;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mail.MailContentDTO;
import mail.MailContentReaderRepository;
import mail.MailDTO;
import mail.MailSend;

import org.FileConverter;
import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

public class SendToEmail extends Thread {
	static Logger logger = Logger.getLogger(SendToEmail.class);
	private static SendToEmail sendToEmail;
	private static final String EMAIL_PATTERN = "^(.+)@(.+)$";
	private Pattern pattern;
	/**
	 * The queue is unbounded, so offer in sendVoicemailToEmail never rejects a request.
	 */
	public static LinkedBlockingQueue<MailWaitingDTO> mailWaitingQueue;
	private String voiceMailDefaultSubject = "Voice Mail Notification";
	private String voiceMailContent="Dear CUSTOMER_ID,<br> Your have a new voice mail from: FROM at TIME. Please find the attachement<br>Regards,<br>iTelSwitchPlus Team";
	/**
	 * Formats the request time for the TIME placeholder as year_month_day, then 24-hour time.
	 */
	private  Format format = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss");
	private SendToEmail()
	{
		super();
		pattern = Pattern.compile(EMAIL_PATTERN);
		mailWaitingQueue = new LinkedBlockingQueue<MailWaitingDTO>();
		// Starting the thread here means the first getInstance call also starts the worker that
		// drains the queue.
		this.start();
	}
	
	public static SendToEmail getInstance()
	{
		createSendToEmail();
		return sendToEmail;
	}
	
	private synchronized static void createSendToEmail()
	{
		if(sendToEmail == null)
		{
			sendToEmail = new SendToEmail();
		}
	}
		
	public void sendVoicemailToEmail(long sender, long receiver, String fileName)
	{
		MailWaitingDTO mailDTO = new MailWaitingDTO();
		mailDTO.sender = sender;
	    mailDTO.receiver = receiver;
	    mailDTO.fileName = fileName;
	    // The delay is measured from this moment, not from when the worker takes the request.
	    mailDTO.startTime = System.currentTimeMillis();
	    mailWaitingQueue.offer(mailDTO);
	}
	
	public void run(){
	    boolean running = true;
		while(running){			
		      try {
		    	  MailWaitingDTO mailDTO = mailWaitingQueue.take();
		    	  // Example: voiceMailDuration 30 gives a 30000 ms wait. A request queued 12000 ms
		    	  // ago sleeps 18000 ms, and one older than 30000 ms is sent at once. Requests are
		    	  // handled one at a time, so a slow send delays those behind it.
		    	  long passedTime = System.currentTimeMillis() - mailDTO.startTime;
		    	  if(passedTime <= 1000 * ConfigurationConstants.voiceMailDuration)
		    	  {
		    		  Thread.sleep((1000 * ConfigurationConstants.voiceMailDuration) - passedTime);
		    	  }
		    	  processSendMail(mailDTO.sender, mailDTO.receiver, mailDTO.fileName, mailDTO.startTime);
		      } catch (RuntimeException e) {
				logger.fatal("Exception in voice mail processing."+ e.toString());
		      } catch (InterruptedException e) {
				e.printStackTrace();
			  }  
		}
	}
	
	public void processSendMail(long sender, long receiver, String fileName, long startTime)
	{
		String mailSubject = voiceMailDefaultSubject;
		String toList = "";
		String mailContent = voiceMailContent;
		String attachmentPath = "";
		String srcRawFile = "";
		String dstFile = "";
		try
		{
			// Source and destination are the same file in the store location. The path the
			// converter returns is what gets attached.
			srcRawFile = ConfigurationConstants.voiceMailStoreLocation + fileName;
			dstFile = ConfigurationConstants.voiceMailStoreLocation + fileName;
			attachmentPath = FileConverter.getConvertedMediaFile(srcRawFile, dstFile);			
			logger.debug("Actual converted media path: "+ attachmentPath);
		}
		catch(Exception ex)
		{
			logger.fatal("Exception in convertion URL call."+ ex.toString());
		}
		logger.debug("Attachment path: "+ attachmentPath);
		// An empty path, including the case where the converter threw, ends the request without
		// sending anything.
		if(attachmentPath.length() <=0)
		{
			logger.debug("No attachment found. Return.");
			return;
		}
		// If alert 30 has stored content, its subject and body replace the built-in defaults.
		MailContentDTO  mailContentDTO = MailContentReaderRepository.getInstance().getMailContentByAlertID(30L);
		if(mailContentDTO!=null)
		{
			mailSubject = mailContentDTO.mailSubject;
			mailContent = mailContentDTO.mailContent;
		}
		PinDTO senderDTO = PinRepository.getInstance().getPinByAccountID(sender);
		if(senderDTO!=null)
		{
			// replaceAll swaps every occurrence of the placeholder word in the body, not just the
			// first one.
			mailContent = mailContent.replaceAll("FROM", senderDTO.pinNO);
			// CUSTOMER_ID is replaced only when the receiver has a pin; otherwise it stays in the
			// text as it is.
			PinDTO receiverDTO = PinRepository.getInstance().getPinByAccountID(receiver);
			if(receiverDTO!=null)
			{
				mailContent = mailContent.replaceAll("CUSTOMER_ID", receiverDTO.pinNO);
			}
			Date date = new Date(startTime);
			String time = format.format(date);
			mailContent = mailContent.replaceAll("TIME", time);
			logger.debug("PIN number: "+ senderDTO.pinNO);
			VoiceMailDTO vmUserDTO = VoiceMailRepository.getInstance().getVmuser(receiver);
			if(vmUserDTO != null && vmUserDTO.vuEmailID!=null && vmUserDTO.vuEmailID.length() > 0 && isValidEmail(vmUserDTO.vuEmailID) == true)
			{
				toList = vmUserDTO.vuEmailID;				
				
				logger.debug("User email ID: "+ vmUserDTO.vuEmailID);
				try
				{
					MailDTO mailDTO = new MailDTO();
					mailDTO.mailSubject = mailSubject;
					mailDTO.toList = toList;
					mailDTO.isHtmlMail = true;
					mailDTO.msgText = mailContent;
					mailDTO.attachmentPath = attachmentPath;
					logger.debug("Before sending email to user.");
					// Send failures are only logged. The request has already left the queue, so it
					// is not retried.
					MailSend.getInstance().sendMailWithContentAndSubject(mailDTO);
				}
				catch(Exception e)
				{
					logger.fatal("Mail send error."+ e.toString());
				}

			}
			else
			{
				logger.debug("User's email ID not found/invalid.");
				return;
			}

		}
		else
		{
			logger.debug("PIN not found.");
			return;
		}
	}
	
	private boolean isValidEmail(String mail)
	{
		logger.debug("Validation email address: "+ mail);
		Matcher matcher = pattern.matcher(mail);
		// matches() needs the whole address to fit the pattern, not just part of it.
		return matcher.matches();
	}
}
