/*
 * A singleton worker thread that drains a queue of SMSDTO requests and turns each one into a
 * single UDP packet through SMSPacketSender. Producers call addtoQueue, and run blocks on take,
 * then calls sendSMS for each item in arrival order. The constructor creates SMSPacketSender
 * before starting the thread, so its settings, including the static operator code, are loaded
 * before the first message is built.
 */
package smssender;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import util.MediaUtils;

public class SMSSenderThread extends Thread {
	
	static SMSSenderThread processor                                  = null;
	public boolean         running	                                      = false;
	LinkedBlockingQueue<SMSDTO> smsQueue                                    = null;
	SMSDTO smsDTO                                                           = null;
	
	static Logger logger	= Logger.getLogger(SMSSenderThread.class);
	byte		        	sendBuffer[]	= null;	 		
	
	private SMSSenderThread(){
		super("SMSSender Processor");
		smsQueue  = new LinkedBlockingQueue<SMSDTO>();
		sendBuffer  = new byte[500];
		SMSPacketSender.getInstance();
		running   = true;
		// Starting from the constructor means getInstance always returns a thread that is already
		// running.
		start();
	}
	
	public synchronized void addtoQueue(SMSDTO smsDTO){
		// The queue has no capacity bound, so offer never rejects an item for lack of room.
		try{smsQueue.offer(smsDTO);}catch(Exception e){}
	}
	
	public static SMSSenderThread getInstance(){
		if(processor == null){
			createSMSSenderThread();
		}
		return processor;
	}
	
	private static synchronized void createSMSSenderThread(){
		if(processor == null){
			processor = new SMSSenderThread();
		}
	}
	
	
	@Override
	public void run(){
		logger.debug("sms sender started...");
		running = true;
		while(running){					
			try{
				smsDTO = smsQueue.take();
				sendSMS(smsDTO);				
			}catch(Exception ee){
				logger.fatal("Exception at sending sms to user:"+smsDTO.toUser,ee);				
			}
		}	
	}
	
	
	public void sendSMS(SMSDTO p_smsDTO){
		logger.debug("sending sms to number:"+p_smsDTO.toUser);
		try{
			// 257 is the SMS message type; 258-267 are its attribute codes
			int length  = MediaUtils.prepareMessage(sendBuffer, 257);
			if(p_smsDTO.senderPIN == null){
				p_smsDTO.senderPIN = p_smsDTO.callerID;
			}
			String smsCallerID = SMSPacketSender.getInstance().getSMSCallerID();
			// length is reassigned by each addAttribute call, and only its last value goes to
			// sendPacket. One round-robin caller ID fills both attributes 262 and 261.
			length = MediaUtils.addAttribute(262 , smsCallerID, sendBuffer);
			length = MediaUtils.addAttribute(261 , smsCallerID, sendBuffer);
			length = MediaUtils.addAttribute(258 , p_smsDTO.toUser, sendBuffer);
			length = MediaUtils.addAttribute(259 , p_smsDTO.messageContent, sendBuffer);
			length = MediaUtils.addAttribute(260 , SMSPacketSender.smsServerOpCode, sendBuffer);
			// smsType is sent as decimal text; for example, SMS_TYPE_SIGNUP_OTP goes out as "3".
			length = MediaUtils.addAttribute(267 , ""+p_smsDTO.smsType, sendBuffer);
			SMSPacketSender.getInstance().sendPacket(sendBuffer, length);
		}catch(Exception e){
			logger.fatal("Exception at Sending SMS request packet.",e);			
		} 
	}
	
	
	
	/**
	 * This only clears the flag; run sees it once its current take returns.
	 */
	public void shutDown(){
		running = false;
	}


}
