/*
 * Runs one background thread that owns a UDP socket bound to the local RADIUS accounting address
 * and port. The same socket sends accounting requests to the configured server through sendData,
 * so replies come back to the receive loop in run. Each received packet is parsed into its header
 * and attributes. An Accounting-Response (code 5) clears pending retransmission state in
 * RadiusRequestRetransmitter. A Disconnect-Request (code 40) with a valid authenticator ends the
 * matching dialog with a BYE and gets a reply of code 41 or 42. getInstance creates the object and
 * starts the thread; shutdown stops the loop and closes the socket.
 */
package dorriVan.accounting;

import dorriVan.util.RadiusPacketUtil;
import dorriVan.util.RadiusRequestRetransmitter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import state.Dialog;

import util.ByteArray;

public class RadiusAccountingResponseReceiver extends Thread
{
	/**
	 * Created lazily: getInstance checks without a lock, and createInstance checks again under the
	 * class lock, so only one socket is bound.
	 */
	static RadiusAccountingResponseReceiver instance = null;
	static Logger logger = Logger.getLogger(RadiusAccountingResponseReceiver.class);
	boolean running = false;
	/**
	 * Receive buffer shared by every packet; a datagram longer than 1024 bytes is cut to fit it.
	 */
	byte [] data = new byte[1024];
	DatagramPacket packet = null;
	DatagramSocket socket = null;
	DatagramPacket sendPacket = null;
	byte [] p_mediaProxyMessageBuffer = null;
	private RadiusAccountingResponseReceiver()
	{
		try
		{	
			socket = new DatagramSocket(RadiusPacketUtil.radiusAcctBindPort, RadiusPacketUtil.radiusLocalIP);
			logger.debug("Accounting Request Sender started at "+RadiusPacketUtil.radiusLocalIP+":"+RadiusPacketUtil.radiusAcctBindPort);
			packet = new DatagramPacket(data, data.length);
			// sendPacket and p_mediaProxyMessageBuffer are reused for every disconnect reply and
			// BYE, so they are only touched from the receiving thread.
			sendPacket = new DatagramPacket(new byte[1024],1024);
			p_mediaProxyMessageBuffer = new byte[1024];
			// The receive loop begins as soon as the constructor succeeds, before getInstance
			// returns.
			start();
		}	
		catch (Exception e) 
		{
			logger.fatal("Exception at creating socket to send accounting request at Port:"+RadiusPacketUtil.radiusAcctBindPort,e);
			// A failed bind ends the whole process, because nothing can be sent or received
			// without this socket.
			System.exit(0); 
		}	
	}
	public static RadiusAccountingResponseReceiver getInstance()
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
			instance = new RadiusAccountingResponseReceiver();
		}
	}
	/**
	 * Any exception is logged and the loop goes on; after shutdown clears running, a receive that
	 * fails on the closed socket lets the loop end.
	 */
	public void run()
	{
		running = true;
		while( running )
		{
			try
			{
				socket.receive(packet);
				processReceivedPacket(packet);
			}
			catch (Exception ee) 
			{
				logger.fatal("Exception at receiving Accounting Response:",ee);
			}
		}
	}
	private void processReceivedPacket(DatagramPacket packet)
	{
		 logger.debug("Found Response:"+new String(packet.getData(),0,packet.getLength()));
		 
		 // This is the same array as the receive buffer, so the next receive overwrites it.
		 data = packet.getData();
		 String h323CallID = null;
		 int dataIndex = 0;
		 String userName = null;
		 String calledStationID = null;
		 String callingStationID = null;
		 String acctSessionID = null;
		 int nasPort = 0;
		 String orgTableKey = null;
		 InetAddress nasIPAddress = null;
		 int srcPort = packet.getPort();
		 InetAddress srcAddress = packet.getAddress();
		 
		 // The header holds the code, the identifier and a big-endian two-byte length; bytes 0x00
		 // 0x2C give a length of 44.
		 int response = data[dataIndex++]&0xFF;
		 byte indentifier = data[dataIndex++]; 
		
		 int Length = data[dataIndex++]&0xFF;
		 Length = Length << 8 | data[dataIndex++]&0xFF;
		 
		 // After the 4-byte header and this 16-byte authenticator, attributes start at offset 20.
		 byte requestAuthenticator[] = new byte[16]; 
		 for(int i= 0;i<requestAuthenticator.length;i++)
		   requestAuthenticator[i] = data[dataIndex++];
		 // The identifier mapping is removed whatever the code is, so a duplicate reply with the
		 // same identifier finds no session.
		 ByteArray session = RadiusAccountRequestSender.sessionByIdentifier.remove(indentifier);
		 if( response == 5 && session != null )  // Accounting-Response: the request is answered
			 RadiusRequestRetransmitter.getInstance().stateBySessionID.remove(session);
		 
		 // Parsing is bounded by the declared length, not by packet.getLength().
		 while( dataIndex < Length )
		 {
			 byte vendorID[] = new byte[4];
			 int attributeType = data[dataIndex++]&0xFF;
			 int attributeLength = data[dataIndex++]&0xFF;
			 
			 // Vendor-specific attribute: a 4-byte vendor id, then a vendor type and vendor length
			 // that includes its own 2 bytes; a vendor length of 22 leaves 20 value bytes.
			 if( attributeType == 26 )
			 {
				for(int i= 0;i<vendorID.length;i++)
					 vendorID[i] = data[dataIndex++];
				
				 int VSAttributeType = data[dataIndex++]&0xFF;
				 int VSAttributeLength = data[dataIndex++]&0xFF;
				 attributeLength = VSAttributeLength-2;
				 String attributeValue = new String(data, dataIndex, attributeLength);
				 dataIndex += attributeLength;
				 switch( VSAttributeType )
				 {
				 	
					 case 1 :
						 // The value has the form name=value, and the text after the first '=' is
						 // kept.
						 if( attributeValue.startsWith("h323-call-id"))
						 { 
							 h323CallID = attributeValue.substring(attributeValue.indexOf("=")+1);
						     logger.debug("accounting h323CallID = "+h323CallID);
						 }
						 break;
						 
					 case 103:  //h323-return-code
						 if( attributeValue.startsWith("h323-return-code"))
						 { 
							 String h323ReturnCode = attributeValue.substring(attributeValue.indexOf("=")+1);
						     logger.debug("accounting h323ReturnCode : "+h323ReturnCode);
						 }		
					 // Case 103 has no break, so it also reaches this log, which prints the outer
					 // type 26.
					 default:		
						 logger.debug("UNIMPLEMENTED Attribute Type:"+attributeType);		 
				 }
			  }	
			  else
			  {						 
				 switch( attributeType )   
				 {
				   case 1:   //User Name
					    // The attribute length counts its 2 header bytes, so the value is length
					    // minus 2.
					    userName  = new String(data,dataIndex,attributeLength-2);
					    break;
				   case 5:   //NAS Port
					    
					 		int attrValue = 0;
							int offset = dataIndex;
							// Big-endian 4-byte integer; bytes 00 00 01 F4 give port 500.
							attrValue = data[offset++]&0xFF;
					    	attrValue = attrValue<<8|(data[offset++]&0xFF);
					    	attrValue = attrValue<<8|(data[offset++]&0xFF);
					    	attrValue = attrValue<<8|(data[offset++]&0xFF);
					    	nasPort = attrValue;	
					    	break;
					    	
					    
				  case 4:   //NAS IP
					    String nasIP = null;
					    try
					    {	
					    	nasIP = new String(data,dataIndex,attributeLength-2);
					    	// getByAddress needs 4 or 16 bytes; any other count throws, and the
					    	// exception is logged here.
					    	nasIPAddress = InetAddress.getByAddress(nasIP.getBytes());
					    }	
					    catch (Exception e) 
					    {
					    	logger.fatal("Exception at parsing host:"+nasIP,e);
					    }
					    break;
					   
				  case 30:  //calledStationID 
					   	calledStationID = new String(data,dataIndex,attributeLength-2);
					   	logger.debug("called station id : "+calledStationID);
					   	break;
					    
				   case 31:  //callingStationID 
					   	callingStationID = new String(data,dataIndex,attributeLength-2);
					   	logger.debug("calling station id : "+callingStationID);
					   	break;
					   	
				   case 44: //accounting session id 
					    acctSessionID = new String(data,dataIndex,attributeLength-2);
					    break;
					    
				   default:
					  logger.debug("UNIMPLEMENTED Normal Attribute Type:"+attributeType);
				  }	
				  // Skips the value for every standard attribute; the vendor branch has already
				  // advanced dataIndex itself.
				  dataIndex += attributeLength-2; 			 
			  }	 
		 
		 }
			 if( response == 5 ) // Accounting-Response
			 {
				 if( h323CallID != null )  
				 { 
				   	// Retransmission state keyed by the call-id bytes is dropped only when the
				   	// terminating table holds that dialog.
				   	ByteArray terCallID = new ByteArray(h323CallID.getBytes());
				    Dialog dialog= QueueManager.m_TerTable.get(terCallID);
				    if( dialog  != null )  
					    RadiusRequestRetransmitter.getInstance().stateBySessionID.remove(terCallID);
				 }	      
				 
			 }	 
			 else if( response == 40 && RadiusPacketUtil.isValidAuthenticator(data, Length, new byte[RadiusPacketUtil.AUTHENTICATOR_LENGTH]) ) // Disconnect-Request
			 {
				 // Code 42 is sent by default; it becomes 41 only when a dialog is found for the
				 // session id and the BYE is sent.
				 byte responseType = 42;
				 if( acctSessionID != null )
				 {
					 Dialog dialog = QueueManager.m_OrgTable.get(new ByteArray(acctSessionID.getBytes()));
					 if( dialog != null )
					 {
						 logger.debug("found dialog to disconnect the call for key:"+acctSessionID);
						 SIPProcessor.getInstance().sendBYEtoBothEnd(dialog, 703, sendPacket, p_mediaProxyMessageBuffer); 
						 responseType = 41;
					 }
				 }	 
				prepareDisconnectResponse(responseType,indentifier,calledStationID,callingStationID,userName,acctSessionID,srcAddress,srcPort,requestAuthenticator);
				
			 }
	}	
	/**
	 * Builds the reply in sendPacket's buffer. It echoes the request's station, user and session
	 * attributes, adds an h323-call-id vendor attribute built from the session id, signs the
	 * packet with the shared secret and request authenticator, then sends it back to the
	 * requester.
	 */
	private void prepareDisconnectResponse(byte messageType,byte identifier,String calledStationID,String callingStationID,String userName,
								   String acctSessionID,InetAddress srcAddress,int srcPort,byte [] requestAuthenticator)
	{
		
		byte[] sendData = sendPacket.getData(); 
		int length = 0;
		try
		{
			length = RadiusPacketUtil.prepareAccountingPacket(sendData, messageType, 0 , identifier); 
			if( calledStationID != null )
				length = RadiusPacketUtil.addAttributes(sendData, (byte)30,(byte)(calledStationID.length()+2), 
									                          calledStationID.getBytes(),length);
			if( callingStationID != null )
				length = RadiusPacketUtil.addAttributes(sendData, (byte)31,(byte)(callingStationID.length()+2), 
						                                       callingStationID.getBytes(),length);
			if( userName != null )
				length = RadiusPacketUtil.addAttributes(sendData, (byte)1,(byte)(userName.length()+2),
																	   userName.getBytes(),length);
			if( acctSessionID != null )
				length = RadiusPacketUtil.addAttributes(sendData, (byte)44,(byte)(acctSessionID.length()+2),
																	   acctSessionID.getBytes(),length);
						
			String h323CallId="h323-call-id="+acctSessionID;
			length = RadiusPacketUtil.addVendorSpecificAttribute(sendData, 9,(byte)1, h323CallId.getBytes(),length);
			RadiusPacketUtil.getAndSetDisconnectAuthenticator(messageType,identifier,length, sendData,20,
																	  RadiusPacketUtil.RADIUS_SERVER_SHARED_SECRET.getBytes(),requestAuthenticator);
			// The final length is written big-endian; 300 becomes 0x01, 0x2C.
			sendData[2] = (byte) (length>>8&0xff);
			sendData[3] = (byte) (length&0xff);
			// Limits the datagram to the bytes actually built.
			sendPacket.setData (sendData, 0, length);
			sendPacket.setPort(srcPort);
			sendPacket.setAddress(srcAddress);
			socket.send(sendPacket);
		}	
		catch ( Exception ee ) {logger.debug("Exception at sending disconnect packet reseponse",ee);}
	}	
	public void sendData(DatagramPacket packet)
	{
		try
		{
			logger.debug("sendind accounting  data:"+new String(packet.getData(),0,packet.getLength()));
			// Every request goes to the configured server address and port, whatever the caller
			// set.
			packet.setAddress(RadiusPacketUtil.radiusServerAcctIPAddress);
			packet.setPort(RadiusPacketUtil.radiusServerAcctPort);
			socket.send(packet);
		}
		catch (Exception ee) 
		{
			logger.fatal("Exception at sending  accounting Request:",ee);
		}
	}
	public void shutdown()
	{
		// running is cleared before the socket closes, so the blocked receive fails and the loop
		// exits instead of repeating.
		running = false;
		if( socket != null )
		{
			try
			{	
				socket.close();
				socket = null;
			}catch(Exception ee) {}	
		}
		RadiusAccountRequestSender.getInstance().shutdown();
	}
}
