/*
 * Holds process-wide configuration as static members of one class. The public static final String
 * fields are key names, and the non-final public static fields hold working values with built-in
 * defaults. Any code can reassign those values, and every reader then sees the change. Keys match
 * by their string text, which can differ from the constant's name, as with BYTE_SAVER_HEADER,
 * whose key is lorreNoHeader. Nothing here ties a key to its field, so each pair must be kept in
 * step by whatever code reads the file.
 */
package core;

import java.net.InetAddress;

public class ConfigurationConstants {
	/**
	 * A relative path and not final, so a different file can be chosen by assigning a new value.
	 */
	public static String configFile = "config/server.cfg";
	public static final String ORG_BIND_IP = "orgBindIP";
	public static final String ORG_BIND_PORT = "orgBindPort";
	public static final String TER_BIND_IP = "terBindIP";
	public static final String TER_BIND_PORT = "terBindPort";
	public static final String MEDIA_NODE = "mediaNode";
	public static final String MEDIA_PROXY_PUBLIC_IP = "mediaProxyPublicIP";
	public static final String MEDIA_NODE_PORT = "mediaNodePort";
	public static final String MEDIA_LISTEN_PORT = "mediaListenPort";
	public static final String MEDIA_LISTEN_IP = "mediaListenIP";
	public static final String EXPIRES = "registrationExpires";
	public static final String DO_AUTHENTICATION = "doAuthentication";
	public static final String DO_PROXY_AUTHENTICATION = "doProxyAuthentication";
	public static final String RTP_START = "rtpStartPort";
	public static final String RTP_END = "rtpEndPort";
	public static final String RTP_TIMEOUT = "rtpTimeout";
	public static final String DIAL_TIMEOUT = "dialTimeout";
	public static final String MAX_TALK_TIME = "maxTalkTime";
	public static final String WRITE_CDR_FILE = "writeCDRFile";
	public static final String CDR_FILE_PATH = "cdrFilePath";
	public static final String TEMP_CDR_FILE_PATH = "tempCDRFilePath";
	public static final String CDR_FILE_ROTATION_TIME = "cdrFileRotationTimeInMin";
	public static final String DEBUG = "debug";
	public static final String MESSGAGE_LOG_KEEPING_TIME_IN_DAYS = "keepLogForDays";
	public static final String SEND_NOTIFY_MESSAGE = "sendNotify";
	public static final String RECORD_MEDIA = "recordMedia";
	public static final String SEND_CHALLENGE_FOR_REGISTERD_USER =  "sendChallengeForRegisterdUser";
	public static final String REGISTRATION_SENDER_BIND_PORT = "registraionSenderBindPort";
	public static final String REGISTRATION_RECEIVER_IP_LIST = "registrationReceiverIPList";
	public static final String IMEI_VERIFICATION = "imeiVerification";
	public static final String IVR_NUMBER = "ivrNumber";
	public static final String BYTE_SAVER_HEADER = "lorreNoHeader";
	public static final String STRING_TO_REMOVE_FROM_CALLER_ID = "stripFromCallerID";
	public static final String PLAY_MINUTES = "playRemainingMinutes";
	public static final String IVR_LANGUAGE = "ivrLanguage";
	public static final String IVR_CURRENCY = "ivrCurrency";
	public static final String CALL_BACK_SERVER_PORT = "callBackBindPort";
	public static final String CALL_BACK_SERVER_IP = "callBackBindIP";
	public static final String SS7_CONVERTER_IP_AND_PORT = "SS7ConverterIPAndPort";
	public static final String LOCAL_SS7_COMMUNICATOR_IP = "localSS7ConverterIP";
	public static final String LOCAL_SS7_COMMUNICATOR_LISTEN_PORT = "localSS7ConverterListenPort";
	public static final String RECHARGE_SERVER_LISTEN_PORT = "rechargeServerListenPort";
	public static final String RECHARGE_SERVER_LISTEN_IP = "rechargeServerListenIP";
	public static final String RECHARGE_ACCESS_NUMBER = "rechargeAccessNumber";
	public static final String SIGNALING_KEYS = "signalingKeys";
	public static final String REALM = "realm";
	public static final String IVR_ANNOUNCE_SECOND = "ivrAnnounceSecond";
	public static final String IVR_ANNOUNCE_FRACTION_MONEY = "ivrAnnounceFractionMoney";
	public static final String SET_DISPLAYNAME_AS_CLI = "setDisplayNameAsCallerID";
	public static final String ALLOW_CALLING_CARD_FOR_REGISTERD_USER = "allowCallingCardForRegisteredUser";
	public static final String ENABLE_PASSWWORD_AUTH_FOR_CALLING_CARD = "enablePasswordAuthForCallingCardUser";
	public static final String CALLBACK_REGISTRATION_NUMBER = "callBackRegistrationNumber";
	public static final String CALLBACK_ACCESS_NUMBER = "callBackAccessNumber";
	public static final String GATEWAY_USER_AS_CALLER_ID = "setGatewayUserAsCallerID";
	public static final String LEASETIME_ATONCE = "leaseTimeAtOnce";
	public static final String CHECK_CALLERID_FROM_ASSERTED_IDENTITY = "checkCallerIDFromAssertedIdentity";
	public static final String CALLBACK_INVITE_DELAY_TIME = "callBackInviteDelayTime";
	public static final String DTMF_TIME_OUT_IN_SEC = "dtmfTimeOut";
	
	public static final String YES_STR = "yes";
	public static final String DEBUG_LOG_AND_CDR_CSV_FILE_PATH = "debugAndCDRcsvPath";	
	public static final String SUCCESSFUL_CDR_CSV_FILE_PATH = "successfulSQLPath";	

	
	/**
	 * The byte[] and String forms of each bind IP are separate fields with no initializer. They
	 * stay null until assigned, and nothing here keeps orgBindIP matching orgBindIPStr or
	 * terBindIP matching terBindIPStr.
	 */
	public static byte[] orgBindIP;
	public static String orgBindIPStr;
	public static byte[] orgBindPort;
	public static byte[] terBindIP;
	public static String terBindIPStr;
	public static byte[] terBindPort;
	public static final String defaultExpires = "60";
	/**
	 * Encoded once at class initialization with the platform default charset, which gives the two
	 * bytes of "60"; assigning a new expires value leaves defaultExpires as it is.
	 */
	public static byte[] expires = defaultExpires.getBytes();
	public static boolean doAuthentication = false;
	public static boolean doProxyAuthentication = false;
	/**
	 * Defaults are 3600000 (60 × 60 × 1000) for maxTalkTime and 60000 (60 × 1000) for
	 * accountingUpdateInterval, both held as long.
	 */
	public static long maxTalkTime = 3600000L;
	public static long accountingUpdateInterval = 60000L;
	public static boolean logCDRInFile = false;
	public static String CDRFilePath = "bill";
	public static String TempCDRFilePath = "tempcdr";
	// one day
	public static long CDRFileRotationTimeInMillis = 86400000L;
	public static boolean debug = false;	
	public static boolean sendChallengeForRegisterdUser = false;
	public static boolean sendNotify = false;
	public static boolean recordMedia = false;
	public static String noStr = "No";
	public static boolean playMinutes = false;
	public static String zero = "0";
	/**
	 * Has no initializer, so it starts as false by Java's default for boolean fields.
	 */
	public static boolean imeiVerification;
	public static String ivrNumber = "***";
	/**
	 * Both header defaults are 16 bytes long: lorreNoSenderHeader ends in a lone carriage return,
	 * while lorreNoHeader ends in a carriage return followed by a line feed.
	 */
	public static byte[] lorreNoSenderHeader = "HTTP/1.1 200 OK\r".getBytes();
	public static byte[] lorreNoHeader = "GET / HTTP/1.1\r\n".getBytes();
	public static String stripFromCallerID = "";
	public static byte[] ivrLanguage = "en".getBytes();
	public static byte[] ivrCurrency = "USD".getBytes();
	public static String callBackServerBindIPStr;
	/**
	 * Like callBackServerBindIPStr above it, this has no initializer, so the port is 0 and the IP
	 * string is null until assigned.
	 */
	public static int callBackServerBindPort;
	/**
	 * The default of 420 is 14 times minimumLeaseTime. minimumLeaseTimeInMillis is written as 30 *
	 * 1000 instead of being computed from minimumLeaseTime, so both lines must change together to
	 * stay equal.
	 */
	public static int leaseTimeAtonce = 420;
	public static final int minimumLeaseTime = 30;
	public static final int minimumLeaseTimeInMillis = 30 * 1000;
	/**
	 * Start as null and 0 until a server address and port are assigned.
	 */
	public static InetAddress SMSServerIP = null;
	public static int SMSServerPort = 0;
	public static String rechargeAccessNumber = "123";
	/**
	 * The default is the bytes of the ten-character text, not a parsed hexadecimal number.
	 */
	public static byte[] lorreNoKeys = "0x12345678".getBytes();
	public static byte[] realm = "iTelSwitchPlus".getBytes();
	public static boolean announceSecond = true;
	public static boolean announceFractionalMoney = true;
	public static boolean setFromUserFromDisplayName = false;
	public static boolean allowCallingCardForRegisterdUser = false;
	public static boolean enablePasswordAuthForCallingCard = false;
	public static String callBackRegistraionNumber = "111";
	public static boolean setGatewayUserNameAsCallerID = false;
	public static boolean checkCallerIDfromPAssertedIdentity = false;
	public static int messageLogKeepingTimeIndays = 7;
	public static String callForwardedShortCode = "*22";
	public static String packageDialingShortCode = "*23";
	public static String rechargeShortCode = "*24";
	public static boolean delayFailedCDRWriting = false;
	public static boolean delaySuccessfulCDRWriting = false;
	public static String debugAndCdrCSVFolder = "debugAndCdrCSV";
	public static String debugAndCdrCSVProcessedFolderExtension = "_Processed";
	/**
	 * 30 * 1000 gives 30000 for both CSV flush intervals, and 100 * 1024 gives 102400 for both
	 * buffer sizes. The successful-CDR values are separate fields and can be set apart from the
	 * others.
	 */
	public static int csvSqlFileFlashTimeInMillis = 30*1000;
	public static int successfulCSVSqlFileFlashTimeInMillis = 30*1000;
	public static int csvFileBufferSize = 100*1024;
	public static int successfulCSVFileBufferSize = 100*1024;
	/**
	 * 50 * 1000 gives 50000, matching the InMillis in the name.
	 */
	public static int ringWaitTimeInMillis = 50*1000;
	/**
	 * Pin-call retransmission defaults: at most 16 retransmissions, timeouts between 100 and 1000
	 * changing by 200 per step, and 16000 for the invite route. The keys for the first four, which
	 * say milliseconds, follow below.
	 */
	public static int maxNumberOfRestransmissionForPinCall = 16;
	public static int maxInviteRetransmissionTimeOutTimeForPinCall = 1000 ;
	public static int minInviteRetransmissionTimeOutTimeForPinCall = 100;
	public static int increaseRetransmissionTimeAtEachRetransmission = 200;
	public static int inviteRouteTimeOutForPinCall = 16000;
	public static final String	MAX_NUMBER_OF_INVITE_RETRASMISSION_OF_PIN_CALL = "maxNumberOfInviteRetransmissionForPinCall";	
	public static final String MAX_INVITE_RETRANSMISSION_TIMEOUT_FOR_PIN_CALLl_IN_MS = "maxInviteRetransmissionTimeOutForPinCallInMS";
	public static final String MIN_INVITE_RETRANSMISSION_TIMEOUT_FOR_PIN_CALLl_IN_MS = "minInviteRetransmissionTimeOutForPinCallInMS";
	public static final String INCREASE_TIME_AT_EACH_RETRANSMISSION = "timeToIncreaseDecreaseForEachRetransmissionInMS";
	public static int pushSendTimeForNoResponseCallInSec = 5000;
	public static final String PUSH_SEND_TIME_FOR_NO_REPOSNE_CALL_IN_SEC = "pushSendTimeForNoResponseCallInSec";
	public static final String MAX_NUMBER_OF_MESSAGE_RETRANSMISSION = "maxNumberOfMessageRetransmissionTimes";
	public static int numberOfTimesToRetransmitMessage = 10;
	public static final String REGISTER_DEBUG = "registrationDebug";
	public static final String SEND_RINGING_FOR_PUSH_CALL = "sendRingingForPushCall";
	public static boolean enableRegisterDebug = false;
	public static boolean sendRigingForPushCall = true;
	public static final String DIALED_NUMBER_FROM_REQUEST_URI = "dialedNumberFromReqURI";
	public static boolean dialedNumberFromRequestURI = false;
	public static String successfulCdrCSVFolder = "successfulSQLCSV";
	public static final String IM_APP_NOTIFICATION_NAME = "appInstallNotificationMessage";
	public static String imAppInstallNotificationMessage = "";	
	public static boolean sendAutomaticOnlineOfflineNotification = true;
	public static final String SEND_ONLINE_OFFLINE_NOTIFICATION_TO_ALL = "sendAutomaticOnlineOfflineNotification";
	public static final String EXTERNAL_AUTH_TYPE = "externalAuthType";
	public static final String SIGNALING_PUBLIC_IP = "signalingPublicIP";
	public static final String SEND_BROADCAST_MESSAGE = "sendBroadCastMessage";
	
	public static final String ENABLE_CODEC_CONVERSION = "enableCodecConversion";
	public static final String MEDIA_SWITCHING_RATIO = "switchMediaAtSendReciveRatioBelow";
	/**
	 * Default threshold of 50; its key text reads switchMediaAtSendReciveRatioBelow.
	 */
	public static int switchMediaBelowSendReceiveRatio = 50;
	public static boolean sendBroadCastMessage = true;
	
	public static String signalingPublicIP = null;
	/**
	 * Meant to hold one of the three EXTERNAL_AUTH_ values below, and its default of 0 equals
	 * EXTERNAL_AUTH_NONE.
	 */
	public static int externalAuthType = 0;
	public static final int EXTERNAL_AUTH_NONE = 0;
	public static final int EXTERNAL_AUTH_RADIUS = 1;
	public static final int EXTERNAL_AUTH_DIAMETER = 2;
	
	public static boolean enableCodecConversion = false;

	
	/**
	 * Unlike the *22, *23 and *24 short codes above, the voicemail default has no leading star.
	 */
	public static String voicemailShortCode = "124";
	
	
	public static final String VOICE_MAIL_EXTENSION = "voiceMailExtension";
	public static final String VOICE_MAIL_RECORDING_TIME = "voiceMailRecordingTime";
	
	public static final String VOICEMAIL_RECORDED_MEDIA_LOCATION = "voiceMailStoreLocation";
	public static String voiceMailStoreLocation = null;

	public static boolean insertRegHistoryWithoutLocation = false;
	
	public static final String INSERT_REG_HISTORY_WITHOUT_LOCATION = "insertRegHistoryWithoutLocation";
	
	public static int voiceMailDuration = 60;
	
	public static boolean enableIMEIRestriction = false;
	public static final String ENABLE_IMEI_RESTRICTION = "enableIMEIRestriction";
	public static final String ADD_PREFIX_BEFORE_PORTABLE_NUMBER = "addPrefixBeforePortableNumber";
	public static String addPrefixBeforePortableNumber = "";
	
	public static final String EXTERNAL_REGISTRAR_IP = "externalRegistrarIP";
	public static final String EXTERNAL_REGISTRAR_PORT = "externalRegistrarPort";
	/**
	 * Off by default, with externalRegistrarIP null and externalRegistrarPort 0. The flag is kept
	 * apart from the address fields, so assigning an IP and port does not change it.
	 */
	public static boolean forwardRegistrationToOtherServer = false;
	public static String externalRegistrarIP = null;
	public static int externalRegistrarPort = 0;
	

	/**
	 * Has no initializer, so it is 0 until assigned; its key is LOCAL_CONFIG_LISTENING_PORT below.
	 */
	public static int localConfigListeningPort;
	
	
	public static final String LOCAL_CONFIG_LISTENING_PORT = "localConfigListeningPort";
}
