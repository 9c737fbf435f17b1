/*
 * Turns queued call-accounting records into RADIUS Accounting-Request packets and sends them from
 * a single background thread. Callers add records through addToQueue on the singleton. The run
 * loop takes records one at a time and builds each packet in a buffer that comes from
 * RadiusRequestRetransmitter. Start and stop requests are sent at once through the response
 * receiver's socket and queued with a 5-second retransmit deadline. Their identifier is recorded
 * in sessionByIdentifier so the receiver can match the reply. Interim updates go instead to
 * RadiusInterimUpdateSender, which resends them on a timer until a stop request removes the call's
 * schedule.
 */
package dorriVan.accounting;

import com.zenratix.accounting.AccountingRequestDTO;

import did.DIDRepository;

import dorriVan.util.RadiusPacketUtil;
import dorriVan.util.RadiusRequestRetransmitter;
import dorriVan.util.RadiusRetransmitElement;

import java.net.DatagramPacket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import util.ByteArray;

public class RadiusAccountRequestSender extends Thread
{
	/**
	 * Created lazily by getInstance, and the constructor starts the thread, so the first
	 * getInstance call also starts processing.
	 */
	static RadiusAccountRequestSender instance = null;
	static Logger logger = Logger.getLogger(RadiusAccountRequestSender.class);
	public LinkedBlockingQueue<AccountingRequestDTO> radiusAcctQueue = null;
	/**
	 * Set true by run and false by shutdown; the loop only checks it after take returns, so a
	 * thread blocked on an empty queue keeps waiting until another record arrives.
	 */
	boolean running = false;
	
	/**
	 * RADIUS identifier for the next start or stop request; it is advanced after each one is sent
	 * and reset from 0x7F to 0, so it cycles through 0..126. Interim updates use the current value
	 * without advancing it.
	 */
	byte identifier = 0;
	public byte [] nasIP = null;
	// the session of each request identifier, for the Accounting-Response that names none
	public static ConcurrentHashMap<Byte, ByteArray> sessionByIdentifier = new ConcurrentHashMap<Byte, ByteArray>();
	
	private RadiusAccountRequestSender()
	{
		
		radiusAcctQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
		start();
	}
	/**
	 * The unsynchronized null test avoids taking the lock on later calls, and createInstance
	 * repeats the test under the class lock.
	 */
	public static RadiusAccountRequestSender getInstance()
	{
		if ( instance == null )
		{
			createInstance();
		}
		return instance;
	}
 	private static synchronized void createInstance()
	{
		if ( instance == null )
		{
			instance = new RadiusAccountRequestSender();
		}
	}
	/**
	 * Start records (status 1) are dropped when RadiusPacketUtil.sendAccountingStart is off. Since
	 * run derives interim updates from start records, dropping a start also means that call gets
	 * no interim updates. Statuses 5 and 6 pass regardless.
	 */
	public synchronized void addToQueue(AccountingRequestDTO acctDTO)
	{
		if( acctDTO.Acct_Status_Type == 1)  //accounting START
		{
			if( !RadiusPacketUtil.sendAccountingStart )
				return ;
		}
		radiusAcctQueue.offer(acctDTO);
	}
	public void shutdown()
	{
		running = false;
	}
	/**
	 * Each record yields one request. When interim updates are enabled, a start record yields a
	 * second one: its status is changed to 3 in place and the packet is rebuilt, which schedules
	 * the periodic updates. Exceptions are logged and the loop goes on to the next record.
	 */
	public void run()
	{
		running = true;
		while( running )
		{
			try
			{
				AccountingRequestDTO dialog = radiusAcctQueue.take();
				prepareAndSendAccountingRequestRequest( dialog );
				if( RadiusPacketUtil.sendAccountInterimUpdate )
				{
					if( dialog.Acct_Status_Type == 1)  //accounting START
					{
						dialog.Acct_Status_Type = 3;
						prepareAndSendAccountingRequestRequest( dialog );
					}	
				}	
			}
			catch (Exception ee) 
			{
				logger.fatal("Exception at sending Accounting  Request:",ee);
			}
		}
	}
	private void prepareAndSendAccountingRequestRequest(AccountingRequestDTO acctDTO)
	{
		// Statuses 5 and 6 go on the wire as 1 and 2; any other value, including 3, is sent
		// unchanged. requestType alone decides the stop-only attributes and the interim branch
		// below.
		int requestType = acctDTO.Acct_Status_Type;
		if( acctDTO.Acct_Status_Type == 5 )  // sent as accounting start
		{
			requestType = 1;
		}
		else if( acctDTO.Acct_Status_Type == 6 )  // sent as accounting stop
		{
			requestType = 2;
		}
		
		// The request is written from offset 0 into this packet's backing array, and the header
		// length is patched in at the end.
		DatagramPacket sendPacket = RadiusRequestRetransmitter.getInstance().getDatagramPacket();
		byte[] sendData = sendPacket.getData(); 
		int startIndex = 0;
		logger.debug("calling station id :"+acctDTO.Calling_Station_Id+" called station id in:"+
									acctDTO.Called_Station_Id_In+" called station id out:"+
									acctDTO.Called_Station_Id_Out+" username:"+acctDTO.User_Name);	
		// Starts as the record's calling station id and is replaced by the account's DID number
		// when one is found.
		String virtualNumber = acctDTO.Calling_Station_Id;
		
		String dialedNumber = acctDTO.Called_Station_Id_Out;

		String username = acctDTO.User_Name;
		
		// Now find original Account ID from pinDTO and update if exist and find original did number
		
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(username);
	    // A PIN found by user name takes precedence: its account id replaces the record's
	    // orgClientAccountID for the DID lookup.
	    long orgAccountID = acctDTO.orgClientAccountID;
	    if( pinDTO != null )
	    	orgAccountID = pinDTO.pinAccountID;
	    String didNO = DIDRepository.getInstance().getDIDNOByAccountID(orgAccountID);
	    if( didNO != null )
	    {
	    	
	    	// A leading stripPrefixFromcallerID is removed once; for example, with prefix "88" the
	    	// DID "88017" becomes "017".
	    	if(didNO.startsWith(RadiusPacketUtil.stripPrefixFromcallerID))
	    		didNO = didNO.substring(RadiusPacketUtil.stripPrefixFromcallerID.length());
	    	virtualNumber = didNO;
	    	logger.debug("found did:"+didNO+" for account id:"+acctDTO.orgClientAccountID);
	    }
		
		
		// Each add call writes type, length and value at startIndex and returns the next free
		// offset.
		startIndex = RadiusPacketUtil.prepareAccountingPacket(sendData, (byte) 4, 0 , identifier);
		// The length octet counts the two header octets, so an n-byte value is sent with length
		// n+2.
		startIndex = RadiusPacketUtil.addAttributes(sendData, (byte)4,(byte)(RadiusPacketUtil.nasIP.length+2),
				                                                      RadiusPacketUtil.nasIP, startIndex);	
		startIndex = RadiusPacketUtil.addAttributes(sendData, (byte)30,(byte)(dialedNumber.length()+2),
				                                                      dialedNumber.getBytes(), startIndex);
		startIndex = RadiusPacketUtil.addAttributes(sendData, (byte)31,(byte)(virtualNumber.length()+2),
																		 virtualNumber.getBytes(), startIndex);	
		String sessionID=acctDTO.Acct_Session_Id;
		// Only the part before the last ';' is kept, so "abc;def;1" becomes "abc;def". An id with
		// no ';', or with its only ';' at index 0, is kept whole.
		int lastIndex =acctDTO.Acct_Session_Id.lastIndexOf(";");
		if( lastIndex > 0 )
			sessionID=sessionID.substring(0,lastIndex);
									
		startIndex = RadiusPacketUtil.addAttributes(sendData, (byte)44,(byte)(sessionID.length()+2),
																		 sessionID.getBytes(), startIndex);	
		// Vendor-specific attributes use vendor id 9 and carry "name=value" text. The call id is
		// sent both as the call id and as the conference id.
		String h323CallId="h323-call-id="+acctDTO.callID;
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1, h323CallId.getBytes(), startIndex);
		String h323ConfID = "h323-conf-id="+acctDTO.callID;
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)24, h323ConfID.getBytes(), startIndex);
		// Acct-Status-Type (40) holds the mapped requestType as a 4-byte integer, hence length 6.
		startIndex = RadiusPacketUtil.addAttributes(sendData, (byte)40,(byte)6, requestType, startIndex);

		String h323gwID = "h323-gw-id="+acctDTO.h323_gw_id.toString();
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)33, h323gwID.getBytes(), startIndex);		
		String h323RemoteID = "h323-remote-address="+acctDTO.h323_remote_address;
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)23, h323RemoteID.getBytes(), startIndex);
		String xpgkSrcNumberIn  = "xpgk-src-number-in="+username;
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1, xpgkSrcNumberIn.getBytes(), startIndex);
		String xpgkSrcNumberOut = "xpgk-src-number-out="+virtualNumber;
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1, xpgkSrcNumberOut.getBytes(), startIndex);
		String xpgkDstNumberIn  = "xpgk-dst-number-in="+acctDTO.Called_Station_Id_In;
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1, xpgkDstNumberIn.getBytes(), startIndex);
		String xpgkDstNumberOut = "xpgk-dst-number-out="+acctDTO.Called_Station_Id_Out;
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)1, xpgkDstNumberOut.getBytes(), startIndex);
		String h323SetupTime      = "h323-setup-time="+RadiusPacketUtil.getCiscoUTCTimeFormat(acctDTO.h323_setup_time);
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)25, h323SetupTime.getBytes(), startIndex);
		String  h323ConnectTime   = "h323-connect-time="+RadiusPacketUtil.getCiscoUTCTimeFormat(acctDTO.h323_connect_time);
		startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)28, h323ConnectTime.getBytes(), startIndex);
		
		// Only stop requests carry the disconnect time, the cause and Acct-Session-Time (46). The
		// session time is disconnect minus connect time divided by 1000; for example, 125400-5000
		// gives 120.
		if( requestType == 2 )
		{
			String h323DisconnectTime = "h323-disconnect-time="+RadiusPacketUtil.getCiscoUTCTimeFormat(acctDTO.h323_disconnect_time);
			startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)29, h323DisconnectTime.getBytes(), startIndex);
			String h323DisconnectCause = "h323-disconnect-cause="+acctDTO.h323_disconnect_cause;
			startIndex = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9, (byte)30,h323DisconnectCause.getBytes(), startIndex);
			int sessionTime = (int)((acctDTO.h323_disconnect_time-acctDTO.h323_connect_time)/1000);
			startIndex = RadiusPacketUtil.addAttributes(sendData, (byte)46,(byte)6, sessionTime, startIndex);
			
			// Removing the call's schedule is what ends interim updates, because
			// RadiusInterimUpdateSender drops any element whose call id has no entry.
			RadiusInterimUpdateSender.getInstance().nextUpdateSendingTimeByCallID.remove(new ByteArray(acctDTO.callID.getBytes()));
		}
		// The authenticator covers the finished attribute area, so it must follow the last
		// attribute. Attributes begin at 20, right after the 20-byte header.
		RadiusPacketUtil.getAndSetAuthenticator((byte)requestType, identifier, startIndex, sendData,20,
																				RadiusPacketUtil.RADIUS_SERVER_SHARED_SECRET.getBytes());
		try
		{
			// The total length goes into header bytes 2 and 3 big-endian; for example, 300 becomes
			// 0x01 0x2C. setData then trims the packet to that length.
			sendData[2] = (byte) (startIndex>>8&0xff);
			sendData[3] = (byte) (startIndex&0xff);
			sendPacket.setData (sendData, 0, startIndex);
			logger.debug("Accounting request  packet length:"+startIndex);
			sendPacket.setAddress(RadiusPacketUtil.radiusServerAcctIPAddress);
			sendPacket.setPort(RadiusPacketUtil.radiusServerAcctPort);
			// Interim updates are not sent here. The element's timeout is one interval ahead, and
			// the same time is stored per call id, which RadiusInterimUpdateSender checks before
			// each send.
			if( requestType == 3 )  // interim update
			{
				RadiusInterimUpdateSender.getInstance().queue.offer( new 
						RadiusRetransmitElement(sendPacket,RadiusAccountingResponseReceiver.getInstance().socket, new ByteArray(acctDTO.callID.getBytes()),
						System.currentTimeMillis()+RadiusPacketUtil.accountingInterimUpdateTimeInMillis,
						RadiusRetransmitElement.RADIUS_STATE.RADIUS_INTERIM_UPDATE_SEND));
				
				RadiusInterimUpdateSender.getInstance().nextUpdateSendingTimeByCallID.put(new ByteArray(acctDTO.callID.getBytes()),System.currentTimeMillis()+RadiusPacketUtil.accountingInterimUpdateTimeInMillis);
			}	
			else	
			{	
				// The request is queued for retransmission 5000 ms out and mapped by identifier to
				// the call id so the Accounting-Response can be matched, and then it is sent
				// immediately.
				RadiusRequestRetransmitter.getInstance().queue.offer( new 
						RadiusRetransmitElement(sendPacket,RadiusAccountingResponseReceiver.getInstance().socket, new ByteArray(acctDTO.callID.getBytes()),
						System.currentTimeMillis()+5000, RadiusRetransmitElement.RADIUS_STATE.RADIUS_ACCOUNTING_SEND));	
				sessionByIdentifier.put(identifier, new ByteArray(acctDTO.callID.getBytes()));
				RadiusAccountingResponseReceiver.getInstance().sendData(sendPacket);
				identifier++;
				if( identifier == 0x7F )
					identifier = 0;
			}
		}	
		catch (Exception e) 
		{
			// Failures here go to standard error, not the log. If the throw happens before the
			// increment, the identifier is not advanced.
			e.printStackTrace();
		}	
	}
}
