/*
 * Builds RADIUS Access-Request packets for dialogs that other threads queue, and sends them to the
 * authorization server. A single background thread, started in the private constructor, takes each
 * Dialog from the blocking queue and fills a datagram borrowed from the retransmitter. It then
 * registers the datagram for retransmission, records the identifier's session and request
 * authenticator in the shared static maps, and sends it through the receiver's socket. The
 * receiver looks up those maps by the identifier in each answer to verify the answer and match it
 * to its call.
 */
package dorriVan.auth;

import billing.ForwardInfo;

import did.DIDRepository;

import dorriVan.util.RadiusPacketUtil;
import dorriVan.util.RadiusRequestRetransmitter;
import dorriVan.util.RadiusRetransmitElement;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import state.Dialog;

import util.ByteArray;

public class RadiusAuthorizationRequestSender  extends Thread{

	/**
	 * Lazily created singleton: getInstance reads it without a lock, and createInstance checks it
	 * again under the class lock, so only one instance is constructed and only one thread is
	 * started.
	 */
	static RadiusAuthorizationRequestSender instance=null;
	static Logger logger = Logger.getLogger(RadiusAuthorizationRequestSender.class);
	/**
	 * One-byte RADIUS identifier for the next request, changed only by the run thread; it cycles
	 * 0..126, so after 127 requests a key in the static maps is reused and its old entry is
	 * overwritten.
	 */
	byte identifier = 0;
	
	/**
	 * Hand-off between callers of addToQueue and the run thread; being unbounded, offer never
	 * blocks and never refuses a non-null dialog.
	 */
	public LinkedBlockingQueue<Dialog> radiusAuthQueue = null;
	// the session of each request identifier, for answers that name no session (RadiusServerApp's)
	public static ConcurrentHashMap<Byte, ByteArray> sessionByIdentifier = new ConcurrentHashMap<Byte, ByteArray>();
	// the request authenticator of each request identifier, from which the server signs its answer
	public static ConcurrentHashMap<Byte, byte[]> requestAuthenticatorByIdentifier = new ConcurrentHashMap<Byte, byte[]>();
	
	boolean running=false;
	/**
	 * The queue must exist before start(), because the new thread takes from it at once.
	 */
	private RadiusAuthorizationRequestSender()
	{
		radiusAuthQueue = new LinkedBlockingQueue<Dialog>();
		start();
	}
	public static RadiusAuthorizationRequestSender getInstance()
	{
		if (instance==null)
			createInstance();
		return instance;
	}
	
	private static synchronized void createInstance()
	{
		if (instance==null)
			instance=new RadiusAuthorizationRequestSender();
		
	}
	
	public synchronized void addToQueue(Dialog p_dialog){
		radiusAuthQueue.offer(p_dialog);
	}
	
	/**
	 * Only clears the flag; the loop checks it after take returns, so a thread waiting in take
	 * keeps waiting until one more dialog arrives.
	 */
	public void shutdown(){
		running=false;
	}
	
	

	/**
	 * A failure on one dialog is logged and the loop goes on to the next, so one bad dialog does
	 * not stop the sender.
	 */
	public void run(){
		running=true;
		while(running){
			try{
				Dialog dialog = radiusAuthQueue.take();
				logger.debug("creating and sending authorization request");
				prepareAndSendAuthorziationRequest(dialog);
				
			}catch(Exception ee){
				logger.fatal("Exception at sending Authorization Request:",ee);
			}
		}
	}

	/**
	 * The packet is built in place: preparePacket returns the offset after the header, and each
	 * add call appends one attribute at that offset and returns the new end, so length is always
	 * the packet size so far. For example, a 4-byte NAS address gives an attribute length byte of
	 * 6.
	 */
	private void prepareAndSendAuthorziationRequest(Dialog dialog) {
		
		DatagramPacket sendPacket = RadiusRequestRetransmitter.getInstance().getDatagramPacket();
		byte[] sendData = sendPacket.getData();
		// code 1: Access-Request
		int length = RadiusPacketUtil.preparePacket(sendData, (byte)1, 0, identifier);
		// attribute 4: NAS-IP-Address
		length=RadiusPacketUtil.addAttributes(sendData, (byte)4, (byte)(RadiusPacketUtil.nasIP.length+2),
				RadiusPacketUtil.nasIP, length);
		logger.debug("calling station id : " + dialog.m_UserName);
		String virtualNumber = dialog.m_UserName;
		long orgClientID = dialog.m_orgClientID;
		String dialedNumber = dialog.m_orgDialedNumber;
		String username = dialog.m_UserName;
		String userNameIn = dialog.m_UserName;		
		// For a forwarded call only the last forward counts: the called number becomes the
		// forwarded number, the calling user becomes its source user, and the client id becomes
		// that user's pin account when a pin exists.
		if(dialog.m_Forwards!=null && dialog.m_Forwards.size()>0){
			ForwardInfo forwardInfo = dialog.m_Forwards.get(dialog.m_Forwards.size()-1);
			dialedNumber = forwardInfo.forwardedNumber;
			username = forwardInfo.srcUser;		
			virtualNumber = username;
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(username);
			if(pinDTO!=null){
				orgClientID = pinDTO.pinAccountID;
			}
		}
		
		// When the account has a DID, the configured prefix is stripped from its front and the
		// result is sent as the outgoing source number; otherwise the source number stays the user
		// name.
		String didNO = DIDRepository.getInstance().getDIDNOByAccountID(orgClientID);	
		logger.debug("dialog.m_orgClientID : " + orgClientID);
		if(didNO!=null){
			if(didNO.startsWith(RadiusPacketUtil.stripPrefixFromcallerID))
				didNO = didNO.substring(RadiusPacketUtil.stripPrefixFromcallerID.length());
			virtualNumber = didNO;			
		}		
		logger.debug(" calling station id : " + dialog.m_UserName);		
		logger.debug(" for dialog.m_orgClientID" + dialog.m_orgClientID + "Virtual numebr : " + virtualNumber);
		
		// attributes 30/31/44: Called-Station-Id, Calling-Station-Id, Acct-Session-Id
		length = RadiusPacketUtil.addAttributes(sendData, (byte)30, (byte)(dialedNumber.length()+2),
				dialedNumber.getBytes(), length);		
		length = RadiusPacketUtil.addAttributes(sendData, (byte)31, (byte)(username.length()+2),
				username.getBytes(), length);
		String sessionID = dialog.orgTableKey.toString();
		length = RadiusPacketUtil.addAttributes(sendData, (byte)44, (byte)(sessionID.length()+2),
				sessionID.getBytes(), length);
		// vendor 10415: 3GPP, vendor 9: Cisco
		String TgppImeiSV = "3GPP-IMEISV=" + dialog.srcIMEI;
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 10415, (byte)20,
				TgppImeiSV.getBytes(), length);
		String h323CallId = "h323-call-id=" + dialog.orgTableKey.toString();
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				h323CallId.getBytes(), length);
		String h323ConfID = "h323-conf-id=" + dialog.orgTableKey.toString();
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)24,
				h323ConfID.getBytes(), length);
		String xpgkRequestType = "xpgk-request-type=route";
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				xpgkRequestType.getBytes(), length);
		String xpgkRoutingRequest = "xpgk-route-request=1";
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				xpgkRoutingRequest.getBytes(), length);
		String h323SetupTime = "h323-setup-time=" + RadiusPacketUtil.getCiscoUTCTimeFormat(dialog.m_setupTime);
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)25,
				h323SetupTime.getBytes(), length);
		logger.debug(" dialog.callGeneratorIP : " + dialog.callGeneratorIP);		
		logger.debug(" dialog.m_ORGIpAddress : " + dialog.m_ORGIpAddress);
		String h323RemoteID = "h323-remote-id=" + dialog.callGeneratorIP;
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				h323RemoteID.getBytes(), length);
		String xpgkSrcNumberIn = "xpgk-src-number-in=" + userNameIn;
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				xpgkSrcNumberIn.getBytes(), length);
		String xpgkSrcNumberOut = "xpgk-src-number-out=" + virtualNumber;
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				xpgkSrcNumberOut.getBytes(), length);
		String xpgkDstNumberIn = "xpgk-dst-number-in=" + dialog.m_orgDialedNumber;
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				xpgkDstNumberIn.getBytes(), length);
		String xpgkDstNumberOut = "xpgk-dst-number-out=" + dialedNumber;
		length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1,
				xpgkDstNumberOut.getBytes(), length);
		
		// The total length is written big-endian into bytes 2-3 only after all attributes are in;
		// for example, 300 gives 0x01 and 0x2C. setData limits the datagram to those bytes.
		sendData[2] = (byte)((length>>8)&0xFF);
		sendData[3] = (byte)(length & 0xFF);
		sendPacket.setData(sendData,0,length);
		logger.debug("total packet length:"+length);
		// The retransmitter gets the packet with a deadline 5000 ms ahead and the receiver's
		// socket, and the session is marked as awaiting an authorization answer.
		RadiusRequestRetransmitter.getInstance().queue.offer(new RadiusRetransmitElement(sendPacket, RadiusAuthorizationResponseReceiver.getInstance().socket,dialog.orgTableKey,System.currentTimeMillis()+5000, RadiusRetransmitElement.RADIUS_STATE.RADIUS_AUTH_SEND));
		RadiusRequestRetransmitter.getInstance().stateBySessionID.put(dialog.orgTableKey,RadiusRetransmitElement.RADIUS_STATE.RADIUS_AUTH_SEND);
		// Both maps are filled before the send, so that an answer arriving at once still finds its
		// session and authenticator.
		sessionByIdentifier.put(identifier, dialog.orgTableKey);
		// Bytes 4-19 are the 16-byte request authenticator from the header; a copy is kept so
		// later writes to the buffer do not change it.
		requestAuthenticatorByIdentifier.put(identifier, Arrays.copyOfRange(sendData, 4, 20));
		RadiusAuthorizationResponseReceiver.getInstance().sendData(sendPacket);
		identifier++;
		if(identifier==127) {
			identifier=0;
		}
	}
}
