package messageprocessor;

import static com.zenratix.RadiusTestSupport.sql;
import static messageprocessor.SIPProcessorCallTest.header;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.ConfigurationConstants;
import core.SwitchTestSupport;

import databasemanager.DatabaseManager;

import jakarta.mail.BodyPart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import mail.MailSend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.MediaNodeStub;

/**
 * The IVR services through the started switch, the media node stand-in (which plays the caller's
 * keys) and a UDP socket as the caller (127.0.0.1:39930, gateway 9930 of client 9933, whose callers
 * are known by caller ID). MariaDB rows 9930-9939: caller 9930 (caller ID 5559930, PIN 99309930), transfer target 9931 (PIN 99319931), mailbox owner 9932 (PIN 99329932,
 * mail to the local aiosmtpd, caller ID 5559932, one
 * message and the mailbox menu in vbIvrMenu), recharge card 99300001, sign-up info for the numbers 9939...
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class IVRServicesTest {
	/**
	 * The registered caller ID of client 9930.
	 */
	static final String CALLER_ID = "5559930";
	/**
	 * An unknown number beginning with the sign-up country code 9939.
	 */
	static final String NEW_CALLER = "99390001";
	/**
	 * An unknown number used by the recharge test. Both numbers are cleaned up by customer ID.
	 */
	static final String CARD_CALLER = "5559938";
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";

	/**
	 * One directory for the whole class: maildir, SMTP log, mail settings and recorded voicemail.
	 */
	@TempDir
	static Path dir;
	static DatagramSocket caller;
	static MediaNodeStub mediaNode;
	static Process smtpServer;

	@BeforeAll
	static void start() throws Exception {
		deleteRows();
		long now = System.currentTimeMillis();
		sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls,"
				+ " clAuthenticationType, clLastModificationTime) values (9930, '99309930', 1, -1, 9930, 'pw', 1, -1, 257, " + now + "),"
				+ " (9931, '99319931', 1, -1, 9930, 'pw', 1, -1, 257, " + now + "), (9932, '99329932', 1, -1, 9930, 'pw', 1, -1, 257, " + now + "),"
				+ " (9933, 'ivr9933', 1, -1, 9930, 'pw', 1, -1, 16777472, " + now + ")");
		// the caller's gateway: its calls are known by caller ID, without a challenge
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9930, '127.0.0.1', 1, 9933, 39930)");
		// 9930's 10.50 plus its credit limit of 2.00 is the 12.50 the first test hears.
		sql("insert into vbClientBalance (cbAccountID, cbCreditLimit, cbBalance) values (9930, 2, 10.5), (9931, 0, 1), (9932, 0, 0)");
		sql("insert into vbPin (pinNO, pinSerialNo, pinAccountID, pinBatchID, pinExpirationTime) values ('99309930', 'S9930', 9930, -1, " + (now + 86400000L)
				+ "), ('99319931', 'S9931', 9931, -1, " + (now + 86400000L) + "), ('99329932', 'S9932', 9932, -1, " + (now + 86400000L) + ")");
		sql("insert into vbCallerID (ciCallerIDID, ciAccountID, ciCallerIDCode) values (9930, 9930, '" + CALLER_ID + "'), (9932, 9932, '5559932')");
		// The batch gives each of its cards 5.00 and is valid for a day.
		sql("insert into vbRechargeCardBatch (rcbID, rcbActivationTime, rcbExpirationTime, rcbCardBalance, rbcParent) values (9930, 0, " + (now + 86400000L) + ", 5, -1)");
		sql("insert into vbRechargeCard (rcID, rcSerialNo, rcCardNo, rcBatchID) values (9930, 'C9930', '99300001', 9930), (9931, 'C9931', '99300002', 9930)");
		sql("insert into vbBalanceTransferLimit (btlAccountID, btlMinAmount, btlMaxAmount, btlTransferFee) values (9930, 1, 5, '')");
		// Password 1234 is the key stream of the mailbox test. Forward-to-email is set so a left
		// message is mailed to this address.
		sql("insert into vbVmUser (vuID, vuAccountID, vuStatus, vuPassword, vuForwardToEmail, vuEmailID) values (9932, 9932, 1, '1234', 1, 'owner9932@example.com')");
		// The message the mailbox test plays and deletes.
		sql("insert into vbVmInbox (viID, viSender, viReceiver, viReceivedTime, viFileName) values (9930, 9930, 9932, " + now + ", 'vm_old')");
		// the mailbox menu: password (a key stream ended by #), the first unread message, 7 deletes it, then the end
		sql("insert into vbIvrMenu (imID, imServiceID, imCurrentState, imKeyPress, imNextState, imAction, imPlayFile, imFunction, imHasDTMFStream) values"
				+ " (9930, 1, 0, '#', 1, 1002, '', 5007, 1), (9931, 1, 1, '1', 2, 1001, '', 5004, 0), (9932, 1, 2, '0', 3, 1006, 'press-7-to-delete', 0, 0),"
				+ " (9933, 1, 3, '7', 4, 1002, '', 5011, 0), (9934, 1, 4, '1', 0, 1011, '', 0, 0)");
		sql("insert into vbRatePlan (rpID) values (9930)");
		// A new caller whose number begins with 9939 gets rate plan 9930 and balance 3.
		sql("insert into vbSignupInfo (suiId, countryCode, ratePlanID, balance, referenceCode, callLimit, suiLastModificationTime)"
				+ " values (9930, '9939', 9930, 3, '-1', 1, " + now + ")");

		int smtpPort;
		// A free port from the OS, released again so aiosmtpd can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			smtpPort = socket.getLocalPort();
		}
		// The Mailbox handler stores each message as a file in maildir; the voicemail test reads
		// it from maildir/new.
		smtpServer = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + smtpPort, "-c", "aiosmtpd.handlers.Mailbox",
				dir.resolve("maildir").toString()).redirectErrorStream(true).redirectOutput(dir.resolve("smtp.log").toFile()).start();
		// Up to 100 attempts 100 ms apart, about 10 s, for the server to accept connections.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", smtpPort)) {
				break;
			} catch (Exception e) {
				assertTrue(i < 100, "aiosmtpd did not start");
				Thread.sleep(100);
			}
		}
		Files.writeString(dir.resolve("mail.properties"), "host=127.0.0.1\nport=" + smtpPort + "\nfrom=voicemail@localhost\n");
		// Points the switch's mailer at the local server.
		MailSend.configFile = dir.resolve("mail.properties").toString();

		// Port 39930 is gateway 9930's, so the switch takes these calls as coming from client
		// 9933's gateway. The 500 ms timeout lets receive() re-check its deadline.
		caller = new DatagramSocket(39930, InetAddress.getByName(SwitchTestSupport.HOST));
		caller.setSoTimeout(500);
		// The voicemail test hangs up well within the 5 s recording limit.
		SwitchTestSupport.start("voiceMailRecordingTime=5", "voiceMailStoreLocation=" + dir + "/");
		// Allocations start at 41930, inside the port pattern checked in answered().
		mediaNode = new MediaNodeStub(SwitchTestSupport.mediaNodePort(), 41930);
		mediaNode.start();
	}

	@AfterAll
	static void stop() throws Exception {
		if (caller != null) {
			caller.close();
		}
		if (mediaNode != null) {
			mediaNode.halt();
		}
		if (smtpServer != null) {
			smtpServer.destroy();
			smtpServer.waitFor();
		}
		deleteRows();
	}

	@Test
	@Order(1)
	public void balanceQueryPlaysTheBalance() throws Exception {
		// 10.50 plus the 2.00 credit limit gives 12 dollars. The 50 cents are announced only when
		// fractional money is.
		List<String> expected = new ArrayList<String>(Arrays.asList("your-balance-is", "12", "dollars"));
		if (ConfigurationConstants.announceFractionalMoney) {
			expected.addAll(Arrays.asList("50", "cents"));
		}
		assertEquals(List.of(expected), call(CALLER_ID, ConfigurationConstants.ivrNumber));
	}

	@Test
	@Order(2)
	public void rechargeByCardRaisesTheBalanceAndUsesTheCard() throws Exception {
		// 1 picks recharge. Card 99309999 is not in vbRechargeCard, so the recharge fails and the
		// balance stays 10.5.
		mediaNode.setDigits("1", "99309999#");
		List<List<String>> played = call(CALLER_ID, ConfigurationConstants.rechargeAccessNumber);
		assertEquals(List.of("recharge-failed"), played.get(played.size() - 1));
		assertEquals("10.5", query("select cbBalance from vbClientBalance where cbAccountID = 9930"));

		// 10.5 plus the batch's 5.00 is 15.5, and the card is then bound to 9930.
		mediaNode.setDigits("1", "99300001#");
		played = call(CALLER_ID, ConfigurationConstants.rechargeAccessNumber);
		assertEquals(List.of("press-1-to-recharge-press-2-to-transfer-balance"), played.get(0));
		assertEquals(List.of("please-enter-recharge-card-number-followed-by-hash"), played.get(1));
		assertTrue(played.get(2).contains("has-been-applied-to-your-account"), "" + played);
		assertEquals("15.5", query("select cbBalance from vbClientBalance where cbAccountID = 9930"));
		assertEquals("9930", query("select rcAccountID from vbRechargeCard where rcID = 9930"));
	}

	@Test
	@Order(3)
	public void balanceTransferMovesTheAmountWithinItsLimit() throws Exception {
		// Read rather than fixed, since it depends on what the recharge test left.
		double before = Double.parseDouble(query("select cbBalance from vbClientBalance where cbAccountID = 9930"));
		// 2 picks transfer, then come the target's PIN and 2.00, inside 9930's limit of 1 to 5.
		// 9931 goes from 1.00 to 3.00.
		mediaNode.setDigits("2", "99319931#", "2#");
		List<List<String>> played = call(CALLER_ID, ConfigurationConstants.rechargeAccessNumber);
		assertEquals(List.of("balance-transfer-successful"), played.get(played.size() - 1));
		assertEquals(before - 2, Double.parseDouble(query("select cbBalance from vbClientBalance where cbAccountID = 9930")), 0.001);
		assertEquals("3", query("select cbBalance from vbClientBalance where cbAccountID = 9931"));
	}

	@Test
	@Order(4)
	public void mailboxMenuPlaysAndDeletesTheMessage() throws Exception {
		mediaNode.setDigits("1234#", "7#");
		// 5559932 is 9932's caller ID. 1234# is the password and 7# deletes the message.
		List<List<String>> played = call("5559932", ConfigurationConstants.voicemailShortCode);
		assertEquals(List.of("welcome-to-voicemail-enter-password-followed-by-hash"), played.get(0));
		// Sender 9930 is announced digit by digit as its customer ID 99309930, then come the file
		// and the menu prompt.
		assertEquals(List.of("now_playing_voicemail_from", "9", "9", "3", "0", "9", "9", "3", "0", "vm_old", "press-7-to-delete"), played.get(1));
		assertEquals("1", query("select viIsDeleted from vbVmInbox where viID = 9930"));
	}

	@Test
	@Order(5)
	public void voicemailIsLeftConvertedAndMailedWhenTheCallerHangsUp() throws Exception {
		// The voicemail short code followed by the PIN of mailbox owner 9932.
		String ok = answered(CALLER_ID, ConfigurationConstants.voicemailShortCode + "99329932");
		String callID = header(ok, "Call-ID");
		// the row is written when the recording starts; the caller hangs up 1 s into its 5 s
		String fileName = null;
		// Up to 100 polls 50 ms apart, about 5 s, for the row.
		for (int i = 0; i < 100 && fileName == null; i++) {
			fileName = query("select viFileName from vbVmInbox where viSender = 9930 and viReceiver = 9932 and viFileName <> 'vm_old'");
			Thread.sleep(50);
		}
		assertNotNull(fileName);
		Thread.sleep(1000);
		send("BYE " + header(ok, "Contact").replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:39930;branch=z9hG4bKbye" + callID + "\r\n"
				+ "From: " + header(ok, "From") + "\r\nTo: " + header(ok, "To") + "\r\nCall-ID: " + callID + "\r\nCSeq: 2 BYE\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
		receive("SIP/2.0 200 ", callID);
		assertEquals(List.of(List.of("please-leave-your-message-after-the-tone")), mediaNode.played(callID));

		File mail = null;
		for (int i = 0; i < 100 && mail == null; i++) {
			File[] files = dir.resolve("maildir").resolve("new").toFile().listFiles();
			mail = files != null && files.length > 0 ? files[0] : null;
			Thread.sleep(100);
		}
		assertNotNull(mail, "no mail reached the SMTP server");
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(mail));
		assertEquals("owner9932@example.com", message.getHeader("To", ","));
		// The recording is the message's second part.
		BodyPart attachment = ((MimeMultipart) message.getContent()).getBodyPart(1);
		assertEquals(Part.ATTACHMENT, attachment.getDisposition());
		assertEquals(fileName + ".wav", attachment.getFileName());
		// about one second recorded before the hang-up: chunks of 160 u-law bytes, 2 bytes a sample in the WAV
		int length = attachment.getInputStream().readAllBytes().length;
		// Payload type 0 is 8 kHz u-law, so 160 bytes is 20 ms. The bounds, 8044 to 64044 bytes,
		// admit 0.5 to 4 s of audio.
		assertTrue(length > 44 + 25 * 160 * 2 && length < 44 + 200 * 160 * 2, "WAV of " + length + " bytes");
	}

	@Test
	@Order(6)
	public void unknownCallerIsSignedUpWithAWorkingPin() throws Exception {
		// 99390001 begins with the sign-up code 9939, so the call opens a new account with balance
		// 3.
		assertEquals(List.of(List.of("your-balance-is", "3", "dollars")), call(NEW_CALLER, ConfigurationConstants.ivrNumber));
		// The caller's number becomes the PIN of the new account.
		String account = query("select pinAccountID from vbPin where pinNO = '" + NEW_CALLER + "'");
		assertNotNull(account);
		// the next call is the new account's, without a new sign-up
		assertEquals(List.of(List.of("your-balance-is", "3", "dollars")), call(NEW_CALLER, ConfigurationConstants.ivrNumber));
		// After two calls there is still one client row.
		assertEquals("1", query("select count(*) from vbClient where clCustomerID = '" + NEW_CALLER + "'"));
	}

	@Test
	@Order(7)
	public void unknownCallerRechargesByCardIntoANewAccount() throws Exception {
		// Only the card number is queued; no menu key is given for this caller.
		mediaNode.setDigits("99300002#");
		List<List<String>> played = call(CARD_CALLER, ConfigurationConstants.rechargeAccessNumber);
		assertTrue(played.get(played.size() - 1).contains("has-been-applied-to-your-account"), "" + played);
		String account = query("select pinAccountID from vbPin where pinNO = '" + CARD_CALLER + "'");
		// The card goes to the account signed up for CARD_CALLER.
		assertEquals(account, query("select rcAccountID from vbRechargeCard where rcID = 9931"));
	}

	/* ---------------------------------------------------------------- the caller */

	// an IVR call up to the BYE of the switch: the file lists the media node was asked to play
	static List<List<String>> call(String from, String dialed) throws Exception {
		String callID = header(answered(from, dialed), "Call-ID");
		String bye = receive("BYE ", callID);
		// The switch's BYE is answered with its own headers, tags included.
		StringBuilder answer = new StringBuilder("SIP/2.0 200 OK\r\n");
		for (String line : bye.split("\r\n")) {
			if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("To:") || line.startsWith("Call-ID:") || line.startsWith("CSeq:")) {
				answer.append(line).append("\r\n");
			}
		}
		send(answer.append("Content-Length: 0\r\n\r\n").toString());
		return mediaNode.played(callID);
	}

	// an IVR call answered by the switch for the media node and ACKed: the 200
	static String answered(String from, String dialed) throws Exception {
		String callID = "ivr-" + System.nanoTime();
		send("INVITE sip:" + dialed + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:39930;branch=z9hG4bK" + callID + "\r\n"
				+ "From: <sip:" + from + "@127.0.0.1>;tag=c" + callID + "\r\nTo: <sip:" + dialed + "@127.0.0.1>\r\nCall-ID: " + callID + "\r\nCSeq: 1 INVITE\r\n"
				+ "Contact: <sip:" + from + "@127.0.0.1:39930>\r\nMax-Forwards: 70\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n" + SDP);
		String ok = receive("SIP/2.0 200 ", callID);
		// the media node's ports (from 41930): a short service may have released them already
		assertTrue(ok.matches("(?s).*m=audio 4[1-2][0-9]{3} .*"), ok);
		send("ACK " + header(ok, "Contact").replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:39930;branch=z9hG4bKack" + callID + "\r\n"
				+ "From: " + header(ok, "From") + "\r\nTo: " + header(ok, "To") + "\r\nCall-ID: " + callID + "\r\nCSeq: 1 ACK\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
		return ok;
	}

	static void send(String message) throws Exception {
		byte[] data = message.getBytes();
		caller.send(new DatagramPacket(data, data.length, InetAddress.getByName(SwitchTestSupport.HOST), SwitchTestSupport.orgPort()));
	}

	static String receive(String start, String callID) throws Exception {
		// 15 s in all. Messages of other calls, or with another start, are read and dropped.
		long end = System.currentTimeMillis() + 15000;
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		while (System.currentTimeMillis() < end) {
			try {
				caller.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			}
			String message = new String(packet.getData(), 0, packet.getLength());
			if (message.startsWith(start) && header(message, "Call-ID").equals(callID)) {
				return message;
			}
		}
		throw new AssertionError("no '" + start + "' for " + callID);
	}

	/* ---------------------------------------------------------------- DB */

	static void deleteRows() throws Exception {
		// Signed-up accounts have IDs chosen by the switch, outside the range below, so they are
		// found by customer ID. group_concat gives null when there are none.
		String signedUp = query("select group_concat(clAccountID) from vbClient where clCustomerID in ('" + NEW_CALLER + "', '" + CARD_CALLER + "')");
		if (signedUp != null) {
			sql("delete from vbClientBalance where cbAccountID in (" + signedUp + ")");
			sql("delete from vbClientDetails where cdClientAccountID in (" + signedUp + ")");
			sql("delete from vbClient where clAccountID in (" + signedUp + ")");
		}
		sql("delete from vbPin where pinNO in ('" + NEW_CALLER + "', '" + CARD_CALLER + "')");
		sql("delete from vbCallerID where ciCallerIDCode = '" + NEW_CALLER + "'");
		// The range stops below 9980, where IVRCallingCardTest's rows begin.
		String range = " between 9930 and 9979";
		sql("delete from vbClient where clAccountID" + range);
		sql("delete from vbClientBalance where cbAccountID" + range);
		sql("delete from vbPin where pinAccountID" + range);
		sql("delete from vbCallerID where ciCallerIDID" + range);
		sql("delete from vbGtway where gtGatewayID" + range);
		sql("delete from vbRechargeCard where rcID" + range);
		sql("delete from vbRechargeCardBatch where rcbID" + range);
		sql("delete from vbBalanceTransferLimit where btlAccountID" + range);
		sql("delete from vbVmUser where vuID" + range);
		// Deleting by receiver also removes the message recorded in the voicemail test.
		sql("delete from vbVmInbox where viReceiver" + range);
		sql("delete from vbSignupInfo where suiId" + range);
		sql("delete from vbRatePlan where rpID" + range);
		sql("delete from vbIvrMenu where imID" + range);
		sql("delete from vbRunningCall where orgClientAccountID" + range);
	}

	// the first column of the first row, or null
	static String query(String sql) throws Exception {
		// The connection is returned in finally, also when the query throws.
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}
}
