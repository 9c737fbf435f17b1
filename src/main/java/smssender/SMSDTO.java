/*
 * Carries one outgoing SMS request to SMSSenderThread.addtoQueue. sendSMS reads toUser and
 * messageContent from it and sends smsType as decimal text. Fields start as null or 0, and the
 * type constants are plain ints with a gap between 5 and 11.
 */
package smssender;

public class SMSDTO {
	public static final int SMS_TYPE_WEB_LOGIN_OTP                                            = 1;
	public static final int SMS_TYPE_PACKAGE_BUY_OTP                                      = 2;
	public static final int SMS_TYPE_SIGNUP_OTP                                            = 3;
	public static final int SMS_TYPE_WEB_SIGNUP_OTP                                       = 4;
	public static final int SMS_TYPE_RECHARGE_CONFIRMATION                          = 5;
	public static final int SMS_TYPE_INVITE_SMS                                                 = 11;
	public static final int SMS_TYPE_PROMO                                                           =12;
	
	public String toUser                 = null;
	public String callerID               = null; 
	public String messageContent         = null;
	/**
	 * sendSMS overwrites a null senderPIN with callerID on this same object.
	 */
	public String senderPIN              = null;
	public  int     smsType              = 0;	
}
