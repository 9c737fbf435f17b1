package recharge;

import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.SwitchTestSupport;

import databasemanager.DatabaseManager;

import util.MediaUtils;

/**
 * A recharge by card through the RechargeServer socket of a started switch
 * (1000 PIN -> 1001 nonce -> 1002 card and digest -> 1003 result). PIN 1009790 of client 9790,
 * cards 9790 and 9791 of batch 9790 (5.00 each).
 */
public class RechargeServerTest
{
	static final String PIN = "1009790";

	@BeforeAll
	public static void setUp() throws Exception
	{
		long now = System.currentTimeMillis();
		// the deletes first let a rerun start from the same rows; the batch expires a day from now
		// and both cards are unowned (rcAccountID -1)
		sql("delete from vbClient where clAccountID = 9790",
			"delete from vbClientBalance where cbAccountID = 9790",
			"delete from vbPin where pinAccountID = 9790",
			"delete from vbRechargeCardBatch where rcbID = 9790",
			"delete from vbRechargeCard where rcID in (9790, 9791)",
			"delete from vbPayment where pyAccountID = 9790",
			"insert into vbClient(clAccountID, clCustomerID, clBillingPassword, clStatus, clCreditLimit, clLastModificationTime) values(9790, '" + PIN + "', 'pw9790', 1, 0, " + now + ")",
			"insert into vbClientBalance(cbAccountID, cbCreditLimit, cbBalance, cbLastModificationTime) values(9790, 0, 0, " + now + ")",
			"insert into vbPin(pinNO, pinSerialNo, pinAccountID, pinActivationTime, pinLastModificationTime) values('" + PIN + "', 'S9790', 9790, " + now + ", " + now + ")",
			"insert into vbRechargeCardBatch(rcbID, rcbActivationTime, rcbExpirationTime, rcbCardBalance, rbcParent) values(9790, 0, " + (now + 86400000L) + ", 5.0, -1)",
			"insert into vbRechargeCard(rcID, rcSerialNo, rcCardNo, rcStatus, rcBatchID, rcAccountID) values(9790, 'RC9790', '97909790', 1, 9790, -1), (9791, 'RC9791', '97919791', 1, 9790, -1)");
		// the switch is started after the rows exist
		SwitchTestSupport.start();
	}

	static String value(String query) throws Exception
	{
		Connection cn = DatabaseManager.getInstance().getConnection();
		try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery(query))
		{
			rs.next();
			return rs.getString(1);
		}
		finally
		{
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	static String md5(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		// getBytes uses the platform charset; every input here is ASCII
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes()))
		{
			// two lowercase hex digits per byte, 32 characters for MD5
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static byte[] read(InputStream in) throws Exception
	{
		byte[] reply = new byte[256];
		int read = 0;
		// bytes 2-3 hold the total length; reading stops once the 4-byte header and that many
		// bytes are in
		while (read < 4 || read < MediaUtils.twoByteToInt(reply, 2))
		{
			read += in.read(reply, read, reply.length - read);
		}
		return reply;
	}

	/* the 1004 result of a recharge of the card whose password is given to the digest */
	static int recharge(String serial, String passwordInDigest) throws Exception
	{
		try (Socket client = new Socket(SwitchTestSupport.HOST, SwitchTestSupport.rechargePort()))
		{
			client.setSoTimeout(5000);
			byte[] request = new byte[256];
			MediaUtils.prepareMessage(request, RechargeUtil.RECHARGE_REQUEST);
			MediaUtils.addAttribute(RechargeUtil.RECHARGE_CARD_NUMBER, serial, request);
			int length = MediaUtils.addAttribute(RechargeUtil.RECHARGE_PIN, PIN, request);
			client.getOutputStream().write(request, 0, length);
			byte[] reply = read(client.getInputStream());
			assertEquals(1001, MediaUtils.twoByteToInt(reply, 0));
			assertEquals(1007, MediaUtils.twoByteToInt(reply, 4));
			String nonce = new String(reply, 8, MediaUtils.twoByteToInt(reply, 6));

			// the card's serial and password are hashed first, then joined with the nonce and the
			// hash of "INVITE": MD5(MD5("RC9790:97909790") + ":" + nonce + ":" + MD5("INVITE"))
			String response = md5(md5(serial + ":" + passwordInDigest) + ":" + nonce + ":" + md5("INVITE"));
			MediaUtils.prepareMessage(request, RechargeUtil.RECHARGE_WITH_AUTH);
			MediaUtils.addAttribute(RechargeUtil.RECHARGE_PIN, PIN, request);
			MediaUtils.addAttribute(RechargeUtil.RECHARGE_CARD_NUMBER, serial, request);
			MediaUtils.addAttribute(RechargeUtil.RECHARGE_NONCE, nonce, request);
			length = MediaUtils.addAttribute(RechargeUtil.RECHARGE_CHALLENGE_RESPONSE, response, request);
			client.getOutputStream().write(request, 0, length);
			reply = read(client.getInputStream());
			assertEquals(1003, MediaUtils.twoByteToInt(reply, 0));
			assertEquals(1004, MediaUtils.twoByteToInt(reply, 4));
			// the server closes the connection of an answered recharge
			assertEquals(-1, client.getInputStream().read());
			// the result byte: 1 is a done recharge, 2 a refused one
			return reply[11];
		}
	}

	@Test
	public void cardRechargesThePinsBalance() throws Exception
	{
		assertEquals(1, recharge("RC9790", "97909790"));
		// the batch's 5.00 goes into cbCreditLimit, from 0, and the card becomes the client's
		assertEquals(5.0, Double.parseDouble(value("select cbCreditLimit from vbClientBalance where cbAccountID = 9790")));
		assertEquals("9790", value("select rcAccountID from vbRechargeCard where rcID = 9790"));
	}

	@Test
	public void wrongDigestIsRefused() throws Exception
	{
		// read first, since the other test may already have raised the limit
		double before = Double.parseDouble(value("select cbCreditLimit from vbClientBalance where cbAccountID = 9790"));
		assertEquals(2, recharge("RC9791", "11111111"));
		assertEquals(before, Double.parseDouble(value("select cbCreditLimit from vbClientBalance where cbAccountID = 9790")));
		// a refused recharge leaves the card unowned
		assertEquals("-1", value("select rcAccountID from vbRechargeCard where rcID = 9791"));
	}
}
