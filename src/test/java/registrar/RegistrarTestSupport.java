package registrar;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import client.ClientRepository;

import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import factory.Responses;

import packetreceiver.UDPPacketReceiver;

import pin.PinRepository;

import presence.BuddyListRepository;

import redundancy.HeartBeatConstant;

import util.MessageUtil;

/**
 * Starts, once per test JVM, the parts of the switch that the Registrar jobs run through: the
 * settings main() would read (server.cfg values and DB keys 23, 61, 120), a UDPPacketReceiver on
 * 127.0.0.1:25300 and the Registrar thread loaded by name. Accounts 9501-9503 are PIN clients.
 */
public class RegistrarTestSupport
{
	public static final String HOST = "127.0.0.1";
	// the first free ports of 25300-25349 (UDP, the switch) and 25350-25399 (TCP, RegistrationSender):
	// another run of the suite may still hold the first ones
	public static int SWITCH_PORT = 25300;
	/**
	 * This stays 25350 if no port in 25350-25399 can be bound.
	 */
	public static int REGISTRATION_SENDER_PORT = 25350;

	public static final String PIN_A = "880100009501";
	public static final String PIN_B = "880100009502";
	public static final String PIN_C = "880100009503";
	public static final String PASSWORD_A = "pw9501";
	public static final String PASSWORD_B = "pw9502";
	public static final String PASSWORD_C = "pw9503";

	/**
	 * This is set only at the very end of start(), after every step has succeeded.
	 */
	static boolean started = false;
	static DatagramSocket switchSocket;
	static UDPPacketReceiver receiver;
	/**
	 * This is read and advanced only inside the synchronized nextID().
	 */
	static int sequence = 1;

	public static synchronized void start() throws Exception
	{
		if (started)
		{
			return;
		}
		// DEBUG output goes to registrar-test.log in the temp directory. The file is overwritten
		// on each start (append is false).
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		root.setLevel(Level.DEBUG);
		root.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c{1}:%L - %m%n"), System.getProperty("java.io.tmpdir") + "/registrar-test.log", false));

		switchSocket = null;
		// Takes the first UDP port in 25300-25349 that binds. A BindException just moves on to the
		// next port.
		for (int port = 25300; switchSocket == null && port < 25350; port++)
		{
			try
			{
				switchSocket = new DatagramSocket(port, InetAddress.getByName(HOST));
				SWITCH_PORT = port;
			}
			catch (BindException e)
			{
			}
		}
		for (int port = 25350; port < 25400; port++)
		{
			try
			{
				// This only checks that the TCP port is free now. RegistrationSender binds it
				// later in RegistrationSenderTest.
				new ServerSocket(port).close();
				REGISTRATION_SENDER_PORT = port;
				break;
			}
			catch (BindException e)
			{
			}
		}

		// what main() and readConfigFromFile() set
		HeartBeatConstant.MY_STATUS = HeartBeatConstant.STATUS_IS_MASTER;
		ConfigurationConstants.orgBindIPStr = HOST;
		ConfigurationConstants.orgBindIP = HOST.getBytes();
		// The port is stored as its decimal text bytes, for example "25301".
		ConfigurationConstants.orgBindPort = String.valueOf(SWITCH_PORT).getBytes();
		ConfigurationConstants.terBindIPStr = HOST;
		ConfigurationConstants.terBindIP = HOST.getBytes();
		ConfigurationConstants.terBindPort = String.valueOf(SWITCH_PORT).getBytes();
		// This is the default realm. It is replaced below only by a non-blank REALM_NAME.
		ConfigurationConstants.realm = ConfigurationConstants.orgBindIP;
		MessageUtil.setRandomCallIDBytes();
		Responses.init();

		// The rows must exist before PinRepository, ClientRepository and BuddyListRepository
		// reload below.
		prepareDatabase();

		// what readConfigurationFromDB() and main() read from vbRadiusConfiguration
		RadiusConfiguration radConfig = RadiusConfiguration.getInstance();
		radConfig.forceReload();
		String value = radConfig.getConfigurationValue(RadiusConfigurationConstants.REALM_NAME);
		if (value != null && value.trim().length() > 0)
		{
			ConfigurationConstants.realm = value.getBytes();
		}
		value = radConfig.getConfigurationValue(RadiusConfigurationConstants.REG_EXPIRES);
		// A null value keeps the existing expires setting.
		if (value != null)
		{
			ConfigurationConstants.expires = value.getBytes();
		}
		value = radConfig.getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTITERMINALITY);
		// Only the exact value "1" (after trimming) enables multiterminality. A missing value
		// disables it.
		iTelSwitchApplication.allowMultiterminality = value != null && value.trim().equals("1");

		PinRepository.getInstance().reload(true);
		ClientRepository.getInstance().reload(true);
		BuddyListRepository.getInstance().reload(true);

		// The Registrar runs before the receiver starts, so the first packet finds it running.
		Registrar.getInstance().start();

		// Both sockets are the one clients send to, so replies come from SWITCH_PORT.
		iTelSwitchApplication.orgSocket = switchSocket;
		iTelSwitchApplication.terSocket = switchSocket;
		receiver = new UDPPacketReceiver(switchSocket);
		receiver.start();
		started = true;
	}

	static void prepareDatabase() throws Exception
	{
		Connection cn = DatabaseManager.getInstance().getConnection();
		try
		{
			Statement stmt = cn.createStatement();
			long now = System.currentTimeMillis();
			// The fixed ID range 9500-9599 lets each run start from the same rows without touching
			// others.
			stmt.executeUpdate("delete from vbClient where clAccountID between 9500 and 9599");
			stmt.executeUpdate("delete from vbPin where pinAccountID between 9500 and 9599");
			stmt.executeUpdate("delete from vbBuddyList where blID between 9500 and 9599");
			stmt.executeUpdate("delete from vbPushNotificationURL where pnUserName like '88010000950%'");
			stmt.executeUpdate("delete from vbPendingNotification where pnId between 9500 and 9599");
			String[] pins = { PIN_A, PIN_B, PIN_C };
			String[] passwords = { PASSWORD_A, PASSWORD_B, PASSWORD_C };
			for (int i = 0; i < pins.length; i++)
			{
				long accountID = 9501 + i;
				stmt.executeUpdate("insert into vbClient(clAccountID, clCustomerID, clBillingPassword, clStatus, clMaxCalls, clLastModificationTime) values("
					+ accountID + ", '" + pins[i] + "', '" + passwords[i] + "', 1, " + (i == 2 ? 2 : 1) + ", " + now + ")");
				// pinFirstUseTime is now, so all three PINs start as already used.
				// expiresZeroUnregisters resets C.
				stmt.executeUpdate("insert into vbPin(pinNO, pinSerialNo, pinAccountID, pinActivationTime, pinFirstUseTime, pinLastRegistrationTime, pinLastModificationTime) values('"
					+ pins[i] + "', 'S" + accountID + "', " + accountID + ", " + now + ", " + now + ", " + now + ", " + now + ")");
			}
			// A and B are buddies of each other
			stmt.executeUpdate("insert into vbBuddyList(blID, blSubscriberID, blBuddyID, blBuddyStatus, blBuddyName, blLastModificationTime) values(9501, 9501, 9502, 2, 'B', " + now + ")");
			stmt.executeUpdate("insert into vbBuddyList(blID, blSubscriberID, blBuddyID, blBuddyStatus, blBuddyName, blLastModificationTime) values(9502, 9502, 9501, 2, 'A', " + now + ")");
			// C: a buddy account without a PIN (9597) and a pending uninstall notice from an account without a PIN (9598)
			stmt.executeUpdate("insert into vbBuddyList(blID, blSubscriberID, blBuddyID, blBuddyStatus, blBuddyName, blLastModificationTime) values(9503, 9503, 9597, 2, 'gone', " + now + ")");
			stmt.executeUpdate("insert into vbPendingNotification(pnId, pnClientID, pnBuddyID, pnNotificationType, pnEventTime, pnStatus) values(9501, 9598, 9503, 2, " + now + ", 0)");
			stmt.close();
		}
		finally
		{
			// The connection is returned even when a statement throws.
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/* the number of BuddyAndSubscriptionProcessor workers still running once the queue is drained */
	public static int liveBuddyWorkers() throws Exception
	{
		BuddyAndSubscriptionUpdater updater = BuddyAndSubscriptionUpdater.getInstance();
		// Waits up to 3 s for the queue to drain, then 500 ms more so a worker that took the last
		// job has finished or died.
		long end = System.currentTimeMillis() + 3000;
		while (BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.size() > 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		Thread.sleep(500);
		int alive = 0;
		for (int i = 0; i < updater.processor.length; i++)
		{
			if (updater.processor[i].isAlive())
			{
				alive++;
			}
		}
		return alive;
	}

	/******************************************** SIP client side ********************************************/

	public static DatagramSocket newClient() throws Exception
	{
		// Port 0 gives an ephemeral loopback port. The 3 s timeout applies until receive()
		// replaces it.
		DatagramSocket client = new DatagramSocket(0, InetAddress.getByName(HOST));
		client.setSoTimeout(3000);
		return client;
	}

	public static synchronized String nextID()
	{
		// The counter keeps IDs distinct when two are made in the same millisecond.
		return "reg" + System.currentTimeMillis() + "x" + (sequence++);
	}

	public static void send(DatagramSocket client, String message) throws Exception
	{
		byte[] data = message.getBytes();
		client.send(new DatagramPacket(data, data.length, InetAddress.getByName(HOST), SWITCH_PORT));
	}

	/* the next message that arrives, or null after timeoutMillis */
	public static String receive(DatagramSocket client, int timeoutMillis) throws Exception
	{
		byte[] buffer = new byte[4096];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		// This timeout stays on the socket for later calls.
		client.setSoTimeout(timeoutMillis);
		try
		{
			client.receive(packet);
		}
		catch (SocketTimeoutException e)
		{
			return null;
		}
		// Only the received length is decoded, not the whole 4096-byte buffer. A longer datagram
		// arrives truncated.
		return new String(packet.getData(), packet.getOffset(), packet.getLength());
	}

	/* the next response (skipping requests the switch sends, e.g. NOTIFY) */
	public static String receiveResponse(DatagramSocket client) throws Exception
	{
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end)
		{
			// At least 1 ms, because a timeout of 0 would make receive() wait forever.
			String message = receive(client, (int) Math.max(1, end - System.currentTimeMillis()));
			if (message == null)
			{
				return null;
			}
			if (message.startsWith("SIP/2.0"))
			{
				return message;
			}
			if (message.startsWith("NOTIFY"))
			{
				// Each NOTIFY gets a 200 OK and is skipped. Other requests are dropped without an
				// answer.
				send(client, okFor(message));
			}
		}
		return null;
	}

	public static String register(DatagramSocket client, String pin, String callID, int cseq, int expires, String authorization)
	{
		String localPort = String.valueOf(client.getLocalPort());
		// Each request gets a fresh branch. The From tag comes from the Call-ID hash, so both
		// REGISTERs of one exchange share it.
		return "REGISTER sip:" + HOST + ":" + SWITCH_PORT + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP " + HOST + ":" + localPort + ";branch=z9hG4bK" + nextID() + ";rport\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "From: <sip:" + pin + "@" + HOST + ">;tag=f" + callID.hashCode() + "\r\n"
			+ "To: <sip:" + pin + "@" + HOST + ">\r\n"
			+ "Call-ID: " + callID + "\r\n"
			+ "CSeq: " + cseq + " REGISTER\r\n"
			+ "Contact: <sip:" + pin + "@" + HOST + ":" + localPort + ">\r\n"
			+ (authorization != null ? authorization + "\r\n" : "")
			+ "Expires: " + expires + "\r\n"
			+ "Content-Length: 0\r\n\r\n";
	}

	public static String header(String message, String name)
	{
		// Multiline and case-insensitive. Returns the first header with exactly this name, without
		// its trailing CR.
		Matcher m = Pattern.compile("(?mi)^" + Pattern.quote(name) + ":\\s*(.*?)\\r?$").matcher(message);
		return m.find() ? m.group(1) : null;
	}

	public static String param(String headerValue, String name)
	{
		Matcher m = Pattern.compile(name + "=\"?([^\",]*)\"?").matcher(headerValue);
		return m.find() ? m.group(1) : null;
	}

	public static int statusCode(String response)
	{
		// Characters 8-10 of "SIP/2.0 401 Unauthorized" give 401.
		return Integer.parseInt(response.substring(8, 11));
	}

	/* the Authorization header answering the challenge of a 401 (RFC 2617, no qop) */
	public static String authorization(String challenge, String pin, String password) throws Exception
	{
		String wwwAuthenticate = header(challenge, "WWW-Authenticate");
		String realm = param(wwwAuthenticate, "realm");
		String nonce = param(wwwAuthenticate, "nonce");
		// This must equal the Request-URI built by register(), or the digest will not match.
		String uri = "sip:" + HOST + ":" + SWITCH_PORT;
		String ha1 = md5(pin + ":" + realm + ":" + password);
		String ha2 = md5("REGISTER:" + uri);
		// Without qop the response is MD5(HA1:nonce:HA2), with no nc or cnonce.
		String response = md5(ha1 + ":" + nonce + ":" + ha2);
		return "Authorization: Digest username=\"" + pin + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
			+ "\", response=\"" + response + "\", algorithm=MD5";
	}

	public static String md5(String text) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
		{
			// Masking to 0-255 keeps negative bytes at two hex digits.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/* REGISTER -> 401 -> REGISTER with digest; returns the final response */
	public static String registerWithDigest(DatagramSocket client, String pin, String password, int expires) throws Exception
	{
		String callID = nextID();
		send(client, register(client, pin, callID, 1, expires, null));
		String challenge = receiveResponse(client);
		// Returns null on timeout. Any answer other than 401, such as 403, is returned as final.
		if (challenge == null || statusCode(challenge) != 401)
		{
			return challenge;
		}
		send(client, register(client, pin, callID, 2, expires, authorization(challenge, pin, password)));
		return receiveResponse(client);
	}

	/* a 200 OK answering a request the switch sent */
	public static String okFor(String request)
	{
		StringBuilder ok = new StringBuilder("SIP/2.0 200 OK\r\n");
		for (String name : new String[] { "Via", "From", "To", "Call-ID", "CSeq" })
		{
			// Headers are copied as received. A missing header is written as "null".
			ok.append(name).append(": ").append(header(request, name)).append("\r\n");
		}
		ok.append("Content-Length: 0\r\n\r\n");
		return ok.toString();
	}
}
