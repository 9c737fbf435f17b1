package presence;

/**
 * Contract for a sender that pushes one message of a given type to a device token and reports
 * success as a boolean, plus constants for the type codes and platform names.
 */
public interface PushNotification 
{
	public static final byte TYPE_CALL=0;
	public static final byte TYPE_MESSAGE=1;
	public static final byte TYPE_NOTIFICATION=3;
	public static final byte TYPE_NOTIFICATION_OTP = 4;
	
	public static final String WINDOWS="Windows";
	public static final String IOS="IOS";
	public static final String ANDROID="Android";
	public static final String BLACKBERRY="Black Berry";
	
	public boolean sendMessage(byte type,String terCallID ,String deviceToken, String message,String msisdn);
	
}
