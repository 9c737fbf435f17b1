package presence;

import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import client.ClientRepository;

import core.SwitchTestSupport;

import databasemanager.DatabaseManager;

import pin.PinRepository;

import registrar.RegistrarTestSupport;

/**
 * Instant messages through the started switch: PIN users A, B, C, D (accounts 9730-9733) register with digest
 * from UDP sockets on 127.0.0.1 and exchange MESSAGEs through UDPPacketReceiver, the IMProcessor, the
 * retransmitter, the Registrar (Group Chat SUBSCRIBE, PUBLISH, UPDATE) and the group chat and broadcast
 * threads; rows of vbIMMessageHistory, vbGroupChat*, vbIMBroadCast* and vbPushNotification* of those
 * accounts (group and broadcast 9730).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class IMProcessorTest
{
	/**
	 * The last four digits are the account numbers. register() derives the password from them,
	 * e.g. "pw" + "9730".
	 */
	static final String PIN_A = "880100009730", PIN_B = "880100009731", PIN_C = "880100009732", PIN_D = "880100009733";
	static DatagramSocket a, b, c, d;

	@BeforeAll
	static void setUp() throws Exception
	{
		// Rows left by an aborted run are removed first so the inserts don't clash.
		deleteRows();
		String[] pins = { PIN_A, PIN_B, PIN_C, PIN_D };
		long now = System.currentTimeMillis();
		for (int i = 0; i < pins.length; i++)
		{
			long account = 9730 + i;
			sql("insert into vbClient(clAccountID, clCustomerID, clBillingPassword, clStatus, clMaxCalls, clLastModificationTime) values("
				+ account + ", '" + pins[i] + "', 'pw" + account + "', 1, 1, " + now + ")");
			sql("insert into vbPin(pinNO, pinSerialNo, pinAccountID, pinActivationTime, pinFirstUseTime, pinLastRegistrationTime, pinLastModificationTime) values('"
				+ pins[i] + "', 'S" + account + "', " + account + ", " + now + ", " + now + ", " + now + ", " + now + ")");
		}
		// Only D gets a push URL, so the offline message to D in test 2 produces a push log row.
		sql("insert into vbPushNotificationURL(pnID, pnUserName, pnURL, pnLastModificationTime) values(9733, '" + PIN_D + "', 'FT;ANDRD;token9733', " + now + ")");
		// Broadcast sending must be switched on here for test 4.
		SwitchTestSupport.start("sendBroadCastMessage=yes");
		// The repositories cache rows, so they are reloaded after the inserts.
		PinRepository.getInstance().reload(true);
		ClientRepository.getInstance().reload(true);
		PushNotificationRepository.getInstance().reload(true);
		RegistrarTestSupport.SWITCH_PORT = SwitchTestSupport.orgPort();
		a = register(PIN_A);
		b = register(PIN_B);
		// D is deliberately not registered: test 2 needs D offline and registers it itself.
		c = register(PIN_C);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		deleteRows();
	}

	static void deleteRows() throws Exception
	{
		// The range 9730-9779 covers the four accounts, group and broadcast 9730, and the unknown
		// user 9779 of test 5.
		sql("delete from vbClient where clAccountID between 9730 and 9779");
		sql("delete from vbPin where pinAccountID between 9730 and 9779");
		sql("delete from vbIMMessageHistory where imhOrgClientID between 9730 and 9779 or imhTerClientID between 9730 and 9779");
		sql("delete from vbGroupChat where gcID between 9730 and 9779");
		sql("delete from vbGroupChatDetails where gcdGroupId between 9730 and 9779");
		sql("delete from vbGroupChatPendingNotification where gcpnGroupID between 9730 and 9779");
		sql("delete from vbIMBroadCastInfo where imbciID between 9730 and 9779");
		sql("delete from vbIMBroadCastHistory where imbchIMBroadCastInfoID between 9730 and 9779");
		// The push tables are keyed by user name, so the PIN prefix 8801000097 matches them
		// instead of an account id.
		sql("delete from vbPushNotificationURL where pnUserName like '8801000097%'");
		sql("delete from vbPushNotificationLog where pnToUser like '8801000097%'");
	}

	@Test
	@Order(1)
	void messageIsRetransmittedUntilAnsweredAndThe200GoesBack() throws Exception
	{
		// B publishes: its device is retransmitted to
		RegistrarTestSupport.send(b, publish(PIN_B, b));
		assertTrue(await(b, "SIP/2.0 200", null).length() > 0);

		String callID = "im-relay-" + System.nanoTime();
		RegistrarTestSupport.send(a, message(a, PIN_A, PIN_B, callID, "hello B", ""));
		String first = await(b, "MESSAGE ", "hello B");
		assertTrue(first.startsWith("MESSAGE sip:" + PIN_B + "@127.0.0.1:" + b.getLocalPort() + " "), first);
		assertTrue(RegistrarTestSupport.header(first, "From").contains("sip:" + PIN_A + "@"), first);
		// unanswered: the same MESSAGE again
		String again = await(b, "MESSAGE ", "hello B");
		// The same Call-ID shows a retransmission, not a second message.
		assertEquals(RegistrarTestSupport.header(first, "Call-ID"), RegistrarTestSupport.header(again, "Call-ID"));
		RegistrarTestSupport.send(b, RegistrarTestSupport.okFor(again));

		// The 200 reaching A carries A's own Call-ID. B's leg has another one (terCallID).
		String ok = await(a, "SIP/2.0 200", callID);
		assertEquals("1 MESSAGE", RegistrarTestSupport.header(ok, "CSeq"));
		String terCallID = RegistrarTestSupport.header(first, "Call-ID");
		// Delivery status 2 follows B's 200, and status 5 follows the read receipt below.
		assertEquals("2", waitFor("select imhDeliveryStatus from vbIMMessageHistory where imhTerCallID = '" + terCallID + "'", "2"));

		// B reads it: the read status goes to A with A's Call-ID and A's 200 acknowledges it
		RegistrarTestSupport.send(b, "UPDATE sip:" + PIN_A + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n" + via(b)
			+ "From: <sip:" + PIN_B + "@127.0.0.1>;tag=r1\r\nTo: <sip:" + PIN_A + "@127.0.0.1>\r\nCall-ID: " + terCallID
			+ "\r\nCSeq: 2 UPDATE\r\nX-Status: read\r\nContent-Length: 0\r\n\r\n");
		assertTrue(await(b, "SIP/2.0 200", "2 UPDATE").length() > 0);
		String read = await(a, "UPDATE ", "X-Status: read");
		assertEquals(callID, RegistrarTestSupport.header(read, "Call-ID"));
		RegistrarTestSupport.send(a, RegistrarTestSupport.okFor(read));
		assertEquals("5", waitFor("select imhDeliveryStatus from vbIMMessageHistory where imhTerCallID = '" + terCallID + "'", "5"));
	}

	@Test
	@Order(2)
	void messageToOfflineUserIsStoredPushedAndDeliveredWhenItRegisters() throws Exception
	{
		String callID = "im-offline-" + System.nanoTime();
		RegistrarTestSupport.send(a, message(a, PIN_A, PIN_D, callID, "later D", ""));
		// An offline recipient is answered 202, not 200, and the message is stored with status 0.
		assertTrue(await(a, "SIP/2.0 202", callID).length() > 0);
		assertEquals("0", waitFor("select imhDeliveryStatus from vbIMMessageHistory where imhOrgClientID = 9730 and imhTerClientID = 9733", "0"));
		assertEquals("1", waitFor("select count(*) from vbPushNotificationLog where pnToUser = '" + PIN_D + "' and pnMessage = 'later D'", "1"));

		// The stored message is sent only once D registers.
		d = register(PIN_D);
		String stored = await(d, "MESSAGE ", "later D");
		RegistrarTestSupport.send(d, RegistrarTestSupport.okFor(stored));
		// the sender, online, is told and acknowledges
		String delivered = await(a, "UPDATE ", "X-Status: delivered");
		assertEquals(callID, RegistrarTestSupport.header(delivered, "Call-ID"));
		RegistrarTestSupport.send(a, RegistrarTestSupport.okFor(delivered));
		assertEquals("2", waitFor("select imhDeliveryStatus from vbIMMessageHistory where imhOrgClientID = 9730 and imhTerClientID = 9733", "2"));

		// A asks for its history with D (Event: IM History): the message comes again, marked as history
		RegistrarTestSupport.send(a, "SUBSCRIBE sip:" + PIN_D + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n" + via(a)
			+ "From: <sip:" + PIN_A + "@127.0.0.1>;tag=h1\r\nTo: <sip:" + PIN_D + "@127.0.0.1>\r\nCall-ID: im-history-" + System.nanoTime()
			+ "\r\nCSeq: 1 SUBSCRIBE\r\nEvent: IM History\r\nExpires: 0\r\nContent-Length: 0\r\n\r\n");
		assertTrue(await(a, "SIP/2.0 200", "1 SUBSCRIBE").length() > 0);
		assertTrue(await(a, "MESSAGE ", "later D").contains("Event: IM History"));
	}

	@Test
	@Order(3)
	void groupMessageReachesEachMember() throws Exception
	{
		// Expires 0; group 9730 with members B and C. Each member gets a NOTIFY carrying the
		// Subject.
		String subscribe = "SUBSCRIBE sip:" + PIN_A + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n" + via(a)
			+ "From: <sip:" + PIN_A + "@127.0.0.1>;tag=g1\r\nTo: <sip:" + PIN_A + "@127.0.0.1>\r\nCall-ID: im-group-" + System.nanoTime() + "\r\nCSeq: 1 SUBSCRIBE\r\n"
			+ "Event: Group Chat\r\nX-Member-Status: 1\r\nX-GroupID: 9730\r\nSubject: team\r\nX-Members: " + PIN_B + "," + PIN_C + "\r\nExpires: 0\r\nContent-Length: 0\r\n\r\n";
		RegistrarTestSupport.send(a, subscribe);
		assertTrue(await(a, "SIP/2.0 200", "1 SUBSCRIBE").length() > 0);
		assertTrue(await(b, "NOTIFY ", "X-GroupID: 9730").contains("Subject: team"));
		assertTrue(await(c, "NOTIFY ", "X-GroupID: 9730").contains("Subject: team"));

		String callID = "im-groupmsg-" + System.nanoTime();
		// A group message is addressed to the sender itself; X-GroupID decides who receives it.
		RegistrarTestSupport.send(a, message(a, PIN_A, PIN_A, callID, "hi team", "X-GroupID: 9730\r\n"));
		assertTrue(await(a, "SIP/2.0 200", callID).length() > 0);
		for (DatagramSocket member : new DatagramSocket[] { b, c })
		{
			String relayed = await(member, "MESSAGE ", "hi team");
			assertTrue(relayed.contains("X-GroupID: 9730"), relayed);
			RegistrarTestSupport.send(member, RegistrarTestSupport.okFor(relayed));
		}
		// One history row per member (B and C), each with status 1.
		assertEquals("2", waitFor("select count(*) from vbIMMessageHistory where imhGroupID = 9730 and imhDeliveryStatus = 1", "2"));
	}

	@Test
	@Order(4)
	void broadcastReachesRegisteredUser() throws Exception
	{
		long now = System.currentTimeMillis();
		// The history row goes in before the info row, so the recipient already exists once the
		// broadcast thread sees the info row. Sending time is 1 s in the past and expiry 10 min
		// ahead.
		sql("insert into vbIMBroadCastHistory(imbchIMBroadCastInfoID, imbchTerClientID, imbchDeliveryStatus) values(9730, 9731, 0)");
		sql("insert into vbIMBroadCastInfo(imbciID, imbciFromCallerID, imbciMessageContent, imbciSendingTime, imbciExpireTime, imbciBroadcastState) values(9730, 'admin9730', 'news for all', "
			+ (now - 1000) + ", " + (now + 600000) + ", 0)");
		String broadcast = await(b, "MESSAGE ", "news for all");
		assertTrue(broadcast.contains("X-iTelBroadCastID: 9730"), broadcast);
		assertTrue(RegistrarTestSupport.header(broadcast, "From").contains("sip:admin9730@"), broadcast);
		RegistrarTestSupport.send(b, RegistrarTestSupport.okFor(broadcast));
		assertEquals("1", waitFor("select imbchDeliveryStatus from vbIMBroadCastHistory where imbchIMBroadCastInfoID = 9730", "1"));
		// State 2 and one user sent to, once B has answered.
		assertEquals("2 1", waitFor("select concat(imbciBroadcastState, ' ', imbciTotalSentUser) from vbIMBroadCastInfo where imbciID = 9730", "2 1"));
	}

	@Test
	@Order(5)
	void messageToUnknownUserIsRefused() throws Exception
	{
		String callID = "im-unknown-" + System.nanoTime();
		// 9779 has no rows but lies in the cleanup range.
		RegistrarTestSupport.send(a, message(a, PIN_A, "880100009779", callID, "anyone?", ""));
		assertTrue(await(a, "SIP/2.0 404", callID).length() > 0);
		// A refused message must not be stored.
		assertEquals("0", waitFor("select count(*) from vbIMMessageHistory where imhMessage = 'anyone?'", "0"));
	}

	/************************************************ helpers ************************************************/

	static DatagramSocket register(String pin) throws Exception
	{
		// Port 0 picks a free ephemeral port on 127.0.0.1.
		DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		String ok = RegistrarTestSupport.registerWithDigest(client, pin, "pw" + pin.substring(8), 3600);
		assertNotNull(ok, "no answer to REGISTER of " + pin);
		assertEquals(200, RegistrarTestSupport.statusCode(ok), ok);
		return client;
	}

	static String via(DatagramSocket client)
	{
		// Each call gets a new branch from nanoTime, so requests are never taken as
		// retransmissions.
		return "Via: SIP/2.0/UDP 127.0.0.1:" + client.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime() + "\r\nMax-Forwards: 70\r\n";
	}

	static String message(DatagramSocket client, String from, String to, String callID, String text, String extraHeaders)
	{
		return "MESSAGE sip:" + to + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n" + via(client)
			+ "From: <sip:" + from + "@127.0.0.1>;tag=m" + callID.hashCode() + "\r\nTo: <sip:" + to + "@127.0.0.1>\r\n"
			+ "Call-ID: " + callID + "\r\nCSeq: 1 MESSAGE\r\nTimestamp: " + System.currentTimeMillis() + "\r\n" + extraHeaders
			+ "Content-Type: text/plain\r\nContent-Length: " + text.length() + "\r\n\r\n" + text;
	}

	static String publish(String pin, DatagramSocket client)
	{
		return "PUBLISH sip:" + pin + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n" + via(client)
			+ "From: <sip:" + pin + "@127.0.0.1>;tag=p1\r\nTo: <sip:" + pin + "@127.0.0.1>\r\nCall-ID: im-pub-" + System.nanoTime()
			+ "\r\nCSeq: 1 PUBLISH\r\nEvent: presence\r\nExpires: 3600\r\nContent-Length: 0\r\n\r\n";
	}

	/*
	 * The first message arriving at the client that starts with start and contains part (within 8 s);
	 * other requests are answered 200.
	 */
	static String await(DatagramSocket client, String start, String part) throws Exception
	{
		long end = System.currentTimeMillis() + 8000;
		// Datagrams longer than 8192 bytes are cut off.
		byte[] buffer = new byte[8192];
		while (System.currentTimeMillis() < end)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			// This uses the time left, but at least 1 ms, because a timeout of 0 would block
			// forever.
			client.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try
			{
				client.receive(packet);
			}
			catch (SocketTimeoutException e)
			{
				break;
			}
			String received = new String(packet.getData(), 0, packet.getLength());
			if (received.startsWith(start) && (part == null || received.contains(part)))
			{
				return received;
			}
			// Other requests are answered 200 so the switch stops retransmitting them; responses
			// are dropped.
			if (!received.startsWith("SIP/2.0"))
			{
				RegistrarTestSupport.send(client, RegistrarTestSupport.okFor(received));
			}
		}
		throw new AssertionError("nothing starting with '" + start + "' and containing '" + part + "' arrived");
	}

	/* the first column of the first row once it equals expected (or its last value after 8 s) */
	static String waitFor(String query, String expected) throws Exception
	{
		String value = null;
		long end = System.currentTimeMillis() + 8000;
		do
		{
			Connection cn = DatabaseManager.getInstance().getConnection();
			try
			{
				Statement stmt = cn.createStatement();
				ResultSet rs = stmt.executeQuery(query);
				// This is null when the query returns no row.
				value = rs.next() ? rs.getString(1) : null;
				stmt.close();
			}
			finally
			{
				DatabaseManager.getInstance().freeConnection(cn);
			}
			if (expected.equals(value))
			{
				return value;
			}
			// The do-while queries at least once, then every 200 ms until 8 s have passed.
			Thread.sleep(200);
		}
		while (System.currentTimeMillis() < end);
		// The last value is returned so the caller's assertEquals shows what was actually found.
		return value;
	}
}
