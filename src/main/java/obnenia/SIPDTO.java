package obnenia;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

public abstract class SIPDTO {
	
	
	static Logger logger = Logger.getLogger(SIPDTO.class);
	
	//Placeholder RecordRoute with no header set.
	public static final RecordRoute NULL_RECORD_ROUTE = new RecordRoute();

	public SdpMessage m_SdpMessage;
	public SdpMedia m_SdpMedia;
	
	public EndPointHeader m_HeaderFrom;
	public EndPointHeader m_HeaderTo;
	public Contact m_HeaderContact;
	public Via m_HeaderVia;
	public Vector<Via> m_ListOfVia;
	public Status m_Status;
	public CSEQ m_HeaderCseq;
	public Header m_HeaderCallId;
	public Header m_HeaderTimeStamp;
	public Header m_HeaderContentType;
	public Header m_HeaderContentLength;
	public int m_ContentLength;
	public Header m_HeaderUserAgent;
	public Header m_HeaderExpires;
	public Header m_HeaderMaxForwards;
	public Header m_HeaderEvent;
	public Header m_HeaderSipIfMatch;
	public Header m_HeaderPushNotification;
	
	public Header m_HeaderXiTelSwitchPlusAdditionalToList;
	
	public RequestLine m_HeaderRequestLine;
	/**
	 * Protected, unlike the other headers, so only subclasses and this package reach it directly.
	 */
	protected RecordRoute m_HeaderRecordRoute;
	public Authorization m_HeaderAuthorization;
	public ProxyAuthorization m_HeaderProxyAuthorization;
	public ProxyAuthenticate m_HeaderProxyAuthenticate;
	public WWWAuthenticate m_HeaderWWWAuthenticate;
	
	public PAssertedIdentityHeader m_PAssertedIdentityHeader;
	public PidfInformationHeader m_pidfInfoHeader;
	
	public byte[] m_data;
	public InetAddress m_IpAddress;
	public int m_PortNo;
	/**
	 * If the sender is using byte saver mode then this parameter will be true
	 * Otherwise it will false
	 */
	public boolean m_lorreNo;
	public String m_imeiNumber;
	public int rtpTransportType = 0;
	public int sendDuplicateRTP = 0;
	public int sendRandRTPPacket = 0;
	
	public ReferedByHeader m_HeaderReferedBy;
	public ReferToHeader m_HeaderReferTo;
	
	
	public boolean recordCall = false;
	public long queuePushTime;
	
	public long m_FromTime = -1;
	public long m_ToTime = -1;
	//variable to record IDENTITIES of ISUP request
	public ISUPInfo isupInfo;
	public int xiTelEditCount = 0;
	public int groupType = 1; 
	
	public Header m_IMBodyHeader;
	/**
	 * Diversion header, used for call forwarding
	 */
	public Header m_HeaderDiversion;
	
	protected static SIPDTO sipsDTOMain;
	static Class SIPDTOMainClass;

	
	
	/**
	 * Returns a new SIPDTOImplementation on each call and loads the class on first use. Any
	 * failure, including a class that could not be loaded, is logged and yields null, so callers
	 * must check.
	 */
	public static SIPDTO getInstance()
	{
		try
		{
			if (SIPDTOMainClass == null)
				getClassReference();

			return (SIPDTO) SIPDTOMainClass.newInstance();
			
		}	catch(Exception e)
		{
			logger.fatal("Exception at getting object for SIPDTO");
		}
		
		return null;
	}

	protected static synchronized void getClassReference()
	{
		// The loop body runs once. Success returns; any exception is logged and breaks, leaving
		// SIPDTOMainClass null.
		while(true)
		{
			try
			{
				ClassLoader classLoader = new Classloader();
				// The named class must extend SIPDTO and have an accessible no-argument
				// constructor, or newInstance or the cast in getInstance fails.
				SIPDTOMainClass = classLoader.loadClass("obnenia.SIPDTOImplementation");
				return;
			}	catch(Exception e)
			{
				logger.error("Unable to create obnenia.SIPDTOImplementation", e);
				break;
			}
		}
	}
	
	public abstract void init(byte[] data, int length, InetAddress ipAddress, int port,DatagramSocket receiverSocket,Socket receiverTCPSocket,boolean lorreNoForSockets);
 	public byte[] lorreNoSenderHeader;
 	public Vector<RecordRoute> m_ListOfRecordRoute;
 	public boolean newLorreNoKey;
 	public boolean dynamicKey;
 	public boolean xAMRPresent;
	//Two parts of large Message called parts
	public Header m_HeaderXiTelMultipart;
    public long messageFutureTimeStamp;
    public long messageOldTimeStamp;
    public int messageBurnAfter;
    
    
    public DatagramSocket receiverSocket;
    public Socket receiverTcpSocket;
	public String orgSrcIP;
	public int orgSrcPort;
	public byte[] m_OrgIM;
	
	/**
	 * Any info which the calling party wants to pass to the called party.
	 */
	public String itelInfo = null;
	/**
	 * The intended receiver of the message. Only this party if present 
	 * in the call can pick up the call.
	 */
	public String xReceiver;
	
	/*******************************************************Group Comment Feature**********************************************/
	public Header m_HeaderSubject;	
	public Header m_HeaderMembers;
	public Header m_HeaderGroupId;
	public Header m_HeaderMemberStatus;	
	/**********************************************************End Comment Feature*******************************************/
		
	/********************For Location based service**********************/
	public Header m_LocationHeader;
	
}
