/*
 * Holds shared SIP constants: integer codes for request methods, numeric response status codes,
 * and two lookup tables that are filled once when the class loads. CauseCodetoSIPMap turns a cause
 * number into a response code, and SIPResponseCodetoCauseCodeMap goes the other way. The two
 * tables are not inverses of each other. 17 maps to 486 and 486 maps back to 17, but 3 maps to 404
 * while 404 maps back to 1. Convert through each table separately rather than expecting a round
 * trip to return the starting value.
 */
package obnenia;

import java.util.HashMap;

public class Status {
	
	/**
	 * Method codes are consecutive from 0 to 13, and each is distinct. A value reused here would
	 * make two methods indistinguishable to any code that compares these ints.
	 */
	public static final int METHOD_REGISTER			= 0;
	public static final int METHOD_INVITE			= 1;
	public static final int METHOD_BYE				= 2;
	public static final int METHOD_ACK				= 3;
	public static final int METHOD_INFO				= 4;
	public static final int METHOD_OPTION			= 5;
	public static final int METHOD_NOTIFY			= 6;
	public static final int METHOD_UPDATE			= 7;
	public static final int METHOD_CANCEL			= 8;
	public static final int METHOD_REFER			= 9;
	public static final int METHOD_PUBLISH			= 10;
	public static final int METHOD_SUBSCRIBE		= 11;
	public static final int METHOD_MESSAGE			= 12;
	public static final int METHOD_MERGE            = 13;
	
	/**
	 * Response codes follow the SIP numeric classes: 1xx provisional, 2xx success, 3xx
	 * redirection, 4xx client failure, 5xx server failure and 6xx global failure.
	 */
	public static final int STATUS_CODE_TRYING                          = 100; 
	public static final int STATUS_CODE_RINGING                         = 180; 
	public static final int STATUS_CODE_CALL_FORWARD                    = 181;
	public static final int STATUS_CODE_QUEUED                          = 182;
	public static final int STATUS_CODE_SESSION_PROGRESS                = 183;
	public static final int STATUS_CODE_OK                              = 200;
	public static final int STATUS_CODE_MULTIPLE_CHOICES	            = 300;
	public static final int STATUS_CODE_MOVED_PERMANENTLY	            = 301;
	public static final int STATUS_CODE_MOVED_REMPORARILY	            = 302;
	public static final int STATUS_CODE_USE_PROXY		                = 305;
	public static final int STATUS_CODE_ALTERNATIVE_SERVICE	            = 380;
	public static final int STATUS_CODE_BAD_REQUEST		                = 400;
	public static final int STATUS_CODE_UNAUTHORIZED	                = 401;
	public static final int STATUS_CODE_PAYMENT_REQUIRED	            = 402;
	public static final int STATUS_CODE_FORBIDDEN		                = 403;
	public static final int STATUS_CODE_NOTFOUND		                = 404;
	public static final int STATUS_CODE_METHOD_NOT_ALLOWED	            = 405;
	public static final int STATUS_CODE_NOT_ACCEPTABLE	                = 406;
	public static final int STATUS_CODE_PROXY_AUTHENTICATE_REQUIRED	    = 407;
	public static final int STATUS_CODE_TIMEOUT		                    = 408;
	public static final int STATUS_CODE_GONE		                    = 410;
	public static final int STATUS_CODE_ENTITY_LARGE	                = 413;
	public static final int STATUS_CODE_REQUEST_URI_LARGE	            = 414;
	public static final int STATUS_CODE_UNSUPPORTED_MEDIA_TYPE	        = 415;
	public static final int STATUS_CODE_UNSUPPORTED_URI	                = 416;
	public static final int STATUS_CODE_TEMPORARY_UNAVAILABLE	        = 480;
	public static final int STATUS_CODE_TRANSACTION_DOES_NOT_EXISTS	    = 481;
	public static final int STATUS_CODE_ADDRESS_IMCOMPLETE              = 484;
	public static final int STATUS_CODE_BUSY_HERE		                = 486;
	public static final int STATUS_CODE_REQUEST_TERMINATED	            = 487;
	public static final int STATUS_CODE_NOT_ACCEPTABLE_HERE	            = 488;
	public static final int STATUS_CODE_BAD_EVENT				        = 489;

	/**
	 * From here on the codes are declared out of numeric order, so scan the whole list for an
	 * existing value before adding one.
	 */
	public static final int STATUS_CODE_DECLINED			            = 603;

	public static final int STATUS_CODE_ACCEPTED						= 202;
	public static final int STATUS_CODE_CONDITIONAL_REQUEST_FAILED		= 412 ;
	public static final int NOT_IMPLEMENTED         = 501;
	public static final int STATUS_CODE_BAD_GATEWAY						= 502;
	public static final int STATUS_CODE_INTERNAL_SERVER_ERROR           = 503;

	
	/**
	 * Instance fields start at 0. m_statusName has no initializer, and as an int field it also
	 * starts at 0.
	 */
	public int m_statusLine             = 0;
	public int m_statusLineLength		= 0;
	public int m_statusName;
	
	
	
	/**
	 * Filled once by the static block below when the class is first loaded. A lookup with get
	 * returns null for a number that has no entry, such as 0 or 6. Unboxing that null into an int
	 * throws NullPointerException, so callers must check for null first.
	 */
	public static final HashMap<Integer,Integer> CauseCodetoSIPMap;
	static
	{
		
		CauseCodetoSIPMap = new HashMap<Integer,Integer>();
		
	
		// Several causes share one response: 1 through 5 all yield 404. A response taken from this
		// table therefore cannot identify the cause it came from.
		CauseCodetoSIPMap.put(1, 404);
		CauseCodetoSIPMap.put(2, 404);
		CauseCodetoSIPMap.put(3, 404);
		CauseCodetoSIPMap.put(4, 404);
		CauseCodetoSIPMap.put(5, 404);
		CauseCodetoSIPMap.put(8, 488);
		CauseCodetoSIPMap.put(9, 488);
		CauseCodetoSIPMap.put(10, 488);
		CauseCodetoSIPMap.put(16, 16);
		CauseCodetoSIPMap.put(17, 486);
		CauseCodetoSIPMap.put(18, 408);
		CauseCodetoSIPMap.put(19, 480);
		CauseCodetoSIPMap.put(20, 480);
		CauseCodetoSIPMap.put(21, 403);
		CauseCodetoSIPMap.put(22, 410);
		CauseCodetoSIPMap.put(23, 410);
		CauseCodetoSIPMap.put(26, 404);
		CauseCodetoSIPMap.put(27, 502);
		CauseCodetoSIPMap.put(28, 484);
		CauseCodetoSIPMap.put(29, 501);
		CauseCodetoSIPMap.put(31, 480);
		CauseCodetoSIPMap.put(34, 503);
		CauseCodetoSIPMap.put(38, 503);
		CauseCodetoSIPMap.put(41, 503);
		CauseCodetoSIPMap.put(42, 503);
		CauseCodetoSIPMap.put(44, 503);
		CauseCodetoSIPMap.put(47, 503);
		CauseCodetoSIPMap.put(55, 403);
		CauseCodetoSIPMap.put(57, 403);
		CauseCodetoSIPMap.put(58, 503);
		CauseCodetoSIPMap.put(63, 503);
		CauseCodetoSIPMap.put(65, 488);
		CauseCodetoSIPMap.put(69, 488);
		CauseCodetoSIPMap.put(70, 488);
		CauseCodetoSIPMap.put(79, 501);
		CauseCodetoSIPMap.put(87, 403);
		CauseCodetoSIPMap.put(88, 503);
		CauseCodetoSIPMap.put(95, 503);
		CauseCodetoSIPMap.put(102, 408);
		CauseCodetoSIPMap.put(111, 503);
		CauseCodetoSIPMap.put(127, 503);
	
	
		
	}
	
	
	/**
	 * Built by its own static block, which runs after the block above because static initializers
	 * run in textual order. Codes without an entry, such as 200 or 412, return null. Entries such
	 * as 409 and 411 are present and map to 0, so to a caller a result of 0 and a result of null
	 * mean different things.
	 */
	public  static final HashMap<Integer,Integer> SIPResponseCodetoCauseCodeMap;
    static {
   	 SIPResponseCodetoCauseCodeMap = new HashMap<Integer,Integer>();
   	 SIPResponseCodetoCauseCodeMap.put(400,41);
   	 SIPResponseCodetoCauseCodeMap.put(401,21);
   	 SIPResponseCodetoCauseCodeMap.put(402,21);
   	 SIPResponseCodetoCauseCodeMap.put(403,21);
   	 SIPResponseCodetoCauseCodeMap.put(404,1);
   	 SIPResponseCodetoCauseCodeMap.put(405,63);
   	 SIPResponseCodetoCauseCodeMap.put(406,79);
   	 SIPResponseCodetoCauseCodeMap.put(407,21);
   	 SIPResponseCodetoCauseCodeMap.put(408,102);
   	 SIPResponseCodetoCauseCodeMap.put(409,0);
   	 SIPResponseCodetoCauseCodeMap.put(410,22);
   	 SIPResponseCodetoCauseCodeMap.put(411,0);
   	 SIPResponseCodetoCauseCodeMap.put(413,127);
   	 SIPResponseCodetoCauseCodeMap.put(414,127);
   	 SIPResponseCodetoCauseCodeMap.put(415,79);
   	 SIPResponseCodetoCauseCodeMap.put(416,127);
   	 SIPResponseCodetoCauseCodeMap.put(420,127);
   	 SIPResponseCodetoCauseCodeMap.put(421,127);
   	 SIPResponseCodetoCauseCodeMap.put(423,127);
   	 SIPResponseCodetoCauseCodeMap.put(480,19);
   	 SIPResponseCodetoCauseCodeMap.put(481,41);
   	 SIPResponseCodetoCauseCodeMap.put(482,25);
   	 SIPResponseCodetoCauseCodeMap.put(483,25);
   	 SIPResponseCodetoCauseCodeMap.put(484,28);
   	 SIPResponseCodetoCauseCodeMap.put(485,1);
   	 SIPResponseCodetoCauseCodeMap.put(486,17);
   	 SIPResponseCodetoCauseCodeMap.put(487,0);
   	 SIPResponseCodetoCauseCodeMap.put(488,0);
   	 SIPResponseCodetoCauseCodeMap.put(500,41);
   	 SIPResponseCodetoCauseCodeMap.put(501,79);
   	 SIPResponseCodetoCauseCodeMap.put(502,38);
   	 SIPResponseCodetoCauseCodeMap.put(503,41);
   	 SIPResponseCodetoCauseCodeMap.put(504,102);
   	 SIPResponseCodetoCauseCodeMap.put(505,127);
   	 SIPResponseCodetoCauseCodeMap.put(513,127);
   	 SIPResponseCodetoCauseCodeMap.put(600,17);
   	 SIPResponseCodetoCauseCodeMap.put(603,41);
   	 SIPResponseCodetoCauseCodeMap.put(604,1);
     SIPResponseCodetoCauseCodeMap.put(606,0);
     // 488 was already put above with value 0. HashMap.put replaces that value, so after this
     // block a lookup of 488 returns 16.
     SIPResponseCodetoCauseCodeMap.put(488,16);
   	 
   	 
    }


}
