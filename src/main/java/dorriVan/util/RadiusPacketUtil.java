/*
 * Builds and checks RADIUS packets in caller-supplied byte arrays, and holds the RADIUS settings
 * that callers share as static fields. preparePacket or prepareAccountingPacket writes the 20-byte
 * header and returns the offset where attributes begin. addAttributes and
 * addVendorSpecificAttribute append attributes and each returns the next free offset. One of the
 * getAndSet methods then hashes the finished packet and writes the 16-byte authenticator at offset
 * 4. isValidAuthenticator checks a received packet the same way, and routes turns the configured
 * route list into route records.
 */
package dorriVan.util;

import billing.RouteInfoDTO;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RadiusPacketUtil 
{
	
	public static String configFile = "config/radius.properties";

	/**
	 * Size of the RADIUS header: code, identifier, two length bytes and the 16-byte authenticator.
	 */
	public static final int MINIMUM_PACKET_LEN		 = 20;
	

	static Logger logger			= Logger.getLogger(RadiusPacketUtil.class);
	public static InetAddress radiusServerAuthIPAddress		 = null;
	public static InetAddress radiusServerAcctIPAddress		 = null;
	public static InetAddress radiusServerRoutingIPAddress   = null;

	public static int radiusServerAuthPort					 = 0;
	public static int radiusServerAcctPort					 = 0;
	public static int radiusServerRoutingPort				 = 0;

	public static InetAddress radiusLocalIP					 = null;
	public static byte[] nasIP								 = null;
	public static int radiusAuthBindPort					 = 0;
	public static int radiusAcctBindPort					 = 0;
	public static final String RADIUS_SERVER_AUTH_IP		 = "radiusServerAuthIP"; 
	public static final String RADIUS_SERVER_AUTH_PORT		 = "radiusServerAuthPort";
	
	public static final String RADIUS_SERVER_ACCT_IP		 = "radiusServerAccountingIP";
	public static final String RADIUS_SERVER_ACCT_PORT		 = "radiusServerAccountingPort";
	
	public static final String RADIUS_BIND_IP				 = "radiusBindIP";
	
	public static final String RADIUS_AUTH_BIND_PORT		 = "radiusAuthBindPort";
	public static final String RADIUS_ACCOUNTING_BIND_PORT	 = "radiusAccountingBindPort";
	public static final String RADIUS_ROUTING_BIND_PORT		 = "radiusRoutingBindPort";

	public static String RADIUS_SERVER_SHARED_SECRET		 = "sharedSecret";
	public static String SEND_ACCOUNTING_START				 = "sendAccountingStart";
	
	public static String SEND_ACCOUNTING_INTERIM_UPDATE		 = "sendAccountingInterimUpdate";
	public static String SEND_ACCOUNTING_INTERIM_UPDATE_TIME = "accountingInterimUpdateTime";
	public static boolean sendAccountingStart				 = false;

	public static boolean sendAccountInterimUpdate			 = false;
	/**
	 * Default is 60*1000 = 60000 ms, one minute.
	 */
	public static int accountingInterimUpdateTimeInMillis	 = 60*1000;
	public static final int numberOfTimesToRetransmitMessage = 5;
	
	public static int AUTHENTICATOR_LENGTH					 = 16;

	/**
	 * Scratch buffer for getAndSetAuthenticator; it is static, so every call shares it.
	 */
	static byte[] authenticator	    						 = new byte[AUTHENTICATOR_LENGTH];
	/**
	 * SecureRandom supplies the random request authenticator bytes in preparePacket.
	 */
	static Random r										     = new SecureRandom();
	
	public static boolean enableExternalRouting				 = true;

	// the routes of radius.properties "routes" (ip:port;ip:port...), for an Access-Accept that names none
	public static final String RADIUS_ROUTES				 = "routes";
	/**
	 * Empty until filled, so routes() returns null until then.
	 */
	public static String[] routes							 = new String[0];

	public static String stripPrefixFromcallerID			 = "";
	public static final String STRIP_PREFIX_FROM_CALLER_ID	 = "stripPrefixFromCallerID";
	
	/**
	 * Writes code, identifier, a length of 20 and 16 random authenticator bytes, and returns
	 * startIndex + 20 (0 gives 20). The array needs 20 bytes from startIndex or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static int preparePacket(byte[] authorizationPacket, byte meessageType , int startIndex, byte identifier)
	{
		authorizationPacket[startIndex++] = (byte) meessageType;
		authorizationPacket[startIndex++] = identifier;
		
		// Length is big-endian: high byte 0 and low byte 20 count only the header.
		authorizationPacket[startIndex++] = 0;
		authorizationPacket[startIndex++] = MINIMUM_PACKET_LEN;
		
		// random request authenticator
		for(int i = 0 ; i < 16 ;i++)
		{
			authorizationPacket[startIndex++] = (byte) r.nextInt();
		}
		return startIndex;
	}


	/**
	 * Same header as preparePacket, but the 16 authenticator bytes are skipped and left unwritten,
	 * so a getAndSet method can fill them once the attributes are in place.
	 */
	public static int prepareAccountingPacket(byte[] authorizationPacket, byte meessageType , int startIndex, byte identifier)
	{
		authorizationPacket[startIndex++] = (byte) meessageType;
		authorizationPacket[startIndex++] = identifier;
		
		authorizationPacket[startIndex++] = 0;
		authorizationPacket[startIndex++] = MINIMUM_PACKET_LEN;
		
		startIndex += AUTHENTICATOR_LENGTH;
		return startIndex;
	}

	
	/**
	 * Hashes with MD5 the code, identifier, length, 16 zero bytes, the attributes from
	 * attributeStartOffset up to length, and the secret. It copies the digest into bytes 4 to 19
	 * of packetData. length is the whole packet size: with offset 20 and length 38, 18 attribute
	 * bytes are hashed. A failure is only logged, and the authenticator bytes stay as they were.
	 */
	public static void getAndSetAuthenticator(byte messageType , byte identifier ,int length , byte[] packetData,int attributeStartOffset,byte[] p_sharedSecret)
	{
		try
		{
			MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5"); 
			md5MessageDigest.reset();
			
			md5MessageDigest.update(messageType);						//code
			md5MessageDigest.update(identifier);						//identifier
			// High byte first; a length of 300 gives 1 and 44.
			md5MessageDigest.update((byte) (length >> 8));				//length
			md5MessageDigest.update((byte) (length & 0x00FF));
			
			// Zeroed on every call because the shared static buffer may hold bytes from earlier
			// use.
			for (int i = 0; i < RadiusPacketUtil.AUTHENTICATOR_LENGTH; i++) 
			{
				authenticator[i] = 0;
			}

			md5MessageDigest.update(authenticator, 0, authenticator.length);	//16 bytes of authenticator
			md5MessageDigest.update(packetData,attributeStartOffset,length - attributeStartOffset);
			md5MessageDigest.update(p_sharedSecret);
			
			byte[] digestAuthenticator	= md5MessageDigest.digest();
			for(int i = 0;i < digestAuthenticator.length;i++)
			{
				// Offset 4 is just past the code, identifier and length bytes.
				packetData[i+4]			= digestAuthenticator[i];
			}	
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at creating authenticator:",ee);
		}

	}

	/**
	 * Like getAndSetAuthenticator, but hashes the given requestAuthenticator in place of zeros, so
	 * the result depends on the request being answered.
	 */
	public static void getAndSetDisconnectAuthenticator(byte messageType , byte identifier ,int length , byte[] packetData,int attributeStartOffset,byte[] p_sharedSecret,byte[] requestAuthenticator)
	{
		try
		{
			MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5"); 
			md5MessageDigest.reset();
			
			md5MessageDigest.update(messageType);						//code
			md5MessageDigest.update(identifier);						//identifier
			md5MessageDigest.update((byte) (length >> 8));				//length
			md5MessageDigest.update((byte) (length & 0x00FF));
			
			
			md5MessageDigest.update(requestAuthenticator, 0, requestAuthenticator.length);	//request authenticator
			md5MessageDigest.update(packetData,attributeStartOffset,length - attributeStartOffset);
			md5MessageDigest.update(p_sharedSecret);
			
			byte[] digestAuthenticator	= md5MessageDigest.digest();
			for(int i = 0;i < digestAuthenticator.length;i++)
			{
				packetData[i+4]			= digestAuthenticator[i];
			}	
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at creating disconnection authenticator:",ee);
		}

	}

	/**
	 * Whether the packet's authenticator is the MD5 of its code, identifier, length, the given authenticator
	 * (the request's for an answer, 16 zero bytes for a Disconnect-Request), its attributes and the shared secret.
	 */
	public static boolean isValidAuthenticator(byte[] packetData, int length, byte[] authenticator)
	{
		try
		{
			MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5");
			// The first four bytes are the received code, identifier and length.
			md5MessageDigest.update(packetData, 0, 4);
			md5MessageDigest.update(authenticator);
			// A length below 20 gives a negative count; update then throws, and the catch returns
			// false.
			md5MessageDigest.update(packetData, 20, length-20);
			// The secret hashed here is whatever RADIUS_SERVER_SHARED_SECRET holds at call time.
			md5MessageDigest.update(RADIUS_SERVER_SHARED_SECRET.getBytes());
			return MessageDigest.isEqual(md5MessageDigest.digest(), Arrays.copyOfRange(packetData, 4, 20));
		}
		catch(Exception ee)
		{
			return false;
		}
	}


	
	/**
	 * Writes type, the length byte as passed, then value high byte first; 0x01020304 becomes
	 * 1,2,3,4. Six bytes are always written, and the method returns startIndex + 6.
	 */
	public static int addAttributes(byte[] packet,byte type,byte length,int value,int startIndex)
	{
		packet[startIndex++] = type;
		packet[startIndex++] = length;
		
		packet[startIndex++] = (byte) ((value >> 24) & 0x00FF);	
		packet[startIndex++] = (byte) ((value >> 16) & 0x00FF);
		packet[startIndex++] = (byte) ((value >> 8) & 0x00FF);
		packet[startIndex++] = (byte) ((value) & 0x00FF);
		
		return startIndex;
	}

	
	/**
	 * Copies every value byte after type and length and returns startIndex + 2 + value.length. The
	 * length byte is written as passed, not computed.
	 */
	public static int addAttributes(byte[] packet,byte type,byte length,byte[] value,int startIndex)
	{
		packet[startIndex++] = type;
		packet[startIndex++] = length;

		for(int i = 0;i < value.length;i++)
			packet[startIndex++]  = value[i];
		
		return startIndex;
	}
	  
	
	
	/**
	 * Writes attribute 26: the outer length is 8 + value length, then four vendor id bytes, then a
	 * sub-attribute of type and length 2 + value length, then the value. A 10-byte value gives
	 * outer length 18, inner length 12, and returns startIndex + 18. Since the length byte holds
	 * at most 255, the value fits up to 247 bytes.
	 */
	public static int addVendorSpecificAttribute(byte[] packet,int vendorID,byte type,byte[] value,int startIndex)
	{
		packet[startIndex++] = 26;									// Vendor-Specific
		packet[startIndex++] = (byte)(8 + value.length);
		
		// vendor id is always written as 9
		packet[startIndex++] = 0;									
		packet[startIndex++] = 0;									
		packet[startIndex++] = 0;									
		packet[startIndex++] = 9;
		
		
		packet[startIndex++] = (byte) type;
		packet[startIndex++] = (byte) (2 + (value.length));
		
		System.arraycopy(value, 0, packet, startIndex, value.length);
		startIndex += value.length;
		return startIndex;
	}

	/**
	 * Makes one RouteInfoDTO per "ip:port" entry, each carrying dialedNumber. Entries that do not
	 * split into exactly two parts are skipped, and null is returned when none qualify. A
	 * non-numeric port throws NumberFormatException out of the method.
	 */
	public static Vector<RouteInfoDTO> routes(String dialedNumber)
	{
		Vector<RouteInfoDTO> list = null;
		for(int i = 0; i < routes.length; i++)
		{
			String[] ipPort = routes[i].trim().split(":");
			if(ipPort.length == 2)
			{
				RouteInfoDTO route = new RouteInfoDTO();
				route.TerminatingIP = ipPort[0];
				route.TerminatingPort = Integer.parseInt(ipPort[1]);
				route.dialedNumber = dialedNumber;
				if(list == null)
					list = new Vector<RouteInfoDTO>();
				list.add(route);
			}
		}
		return list;
	}

	/**
	 * Reads an unsigned big-endian 16-bit value: bytes 0x01,0x2C give 300. Masking with 0xff stops
	 * bytes above 127 from sign-extending.
	 */
	public static int twoByteToInt(byte[] data,int index)
	{
		int t;
		t = ((int)data[index]) & 0xff;
        t <<= 8;
        t = t | (((int)data[index + 1]) & 0xff);
        return t;
	}

	
	/**
	 * Formats epoch milliseconds in UTC as time with milliseconds, zone, weekday, full month name,
	 * day and year. A null time throws NullPointerException when unboxed.
	 */
	public static String getCiscoUTCTimeFormat(Long time)
	{
	   Date date = new Date(time);
	   SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS z E MMMMM dd yyyy");
	   format.setTimeZone(TimeZone.getTimeZone("UTC"));
	   return format.format(date);
	}

}
