package billing;

import static com.zenratix.RadiusTestSupport.deleteRows;
import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import callroute.RouteRepository;

import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import core.ConfigurationConstants;
import core.SwitchTestSupport;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Vector;

import obnenia.SIPDTO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import queuemanager.QueueManager;

import state.Dialog;

import timers.TimerManager;

import util.ByteArray;

/**
 * The calls that the SIP side hands to the started AuthorizationProcessor thread (m_authorizationQueue),
 * with MariaDB rows 9650-9699: client 9650 (prepaid, parent reseller 9655) calls from gateway
 * 127.0.0.1:39650 to destination 96509, routed to carrier 9651 behind gateway 127.0.0.1:39651.
 */
public class AuthorizationProcessorTest
{
	static final String DIALED = "9650912345";

	@BeforeAll
	static void setUp() throws Exception
	{
		// The range is cleared first, so rows left by an aborted run cannot collide with these
		// inserts.
		deleteRows(9650, 9699);
		// client, type, parent, rate plan, balance, status
		client(9650, 1, 9655, 9650, 10.0, 1);
		// Reseller 9655 is the parent of 9650, so its plan 9651 gives the second rate and lease
		// row of an authorized call.
		client(9655, 4, -1, 9651, 50.0, 1);
		client(9651, 2, -1, -1, 0, 1);
		// Zero balance gives cause 802. Each gateway below listens on port 30000 + account, so
		// 9660 calls from 39660.
		client(9660, 1, -1, 9650, 0, 1);
		// Plan 9652 has no rates, which gives 803.
		client(9661, 1, -1, 9652, 10.0, 1);
		// Status 2 gives 806.
		client(9662, 1, -1, 9650, 10.0, 2);
		// 9663 gets no route below, which gives 816.
		client(9663, 1, -1, 9650, 10.0, 1);
		client(9664, 1, -1, 9653, 10.0, 1);
		// 9665 has no gateway and is reached only through PIN 9665001 with password pw9665.
		client(9665, 1, -1, 9650, 10.0, 1);
		for (long account : new long[] { 9650, 9660, 9661, 9662, 9663, 9664 })
		{
			sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (" + account + ", '127.0.0.1', 1, " + account + ", " + (30000 + account) + ")");
		}
		// The terminating gateway that every route names as rtTerminatingGWID 9651.
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9651, '127.0.0.1', 2, 9651, 39651)");
		sql("insert into vbPin (pinNO, pinAccountID) values ('9665001', 9665)");
		sql("insert into vbDestination (dtDestID, dtDestCode) values (9650, '96509')");
		// rate plan 9650: 0.60/min by 60 s; 9651 (the reseller's): 0.30/min; 9652: none; 9653: 0.60/min, 30 s then 6 s
		rate(9650, 0.60, 60, 60);
		rate(9651, 0.30, 60, 60);
		rate(9653, 0.60, 30, 6);
		sql("insert into vbRatePlan (rpID) values (9652)");
		SwitchTestSupport.start();
		// routes by the switch's own vbSharedSecret id (-1 without a row)
		for (long account : new long[] { 9650, 9660, 9661, 9662, 9664, 9665 })
		{
			sql("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus, rtGatewayType)"
					+ " values (" + account + ", " + account + ", " + iTelSwitchApplication.sharedSecretID + ", 9650, 1, 9651, 2, 1, 1)");
		}
		RouteRepository.getInstance().reload(true);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		deleteRows(9650, 9699);
	}

	@Test
	void gatewayClientWithBalanceAndRateGetsRoutesAndLease() throws Exception
	{
		Dialog dialog = authorize(call("auth-ok", 39650, "5550001", DIALED));

		assertEquals(1, dialog.authResult);
		assertEquals(9650, dialog.m_orgClientID);
		assertEquals(1, dialog.m_Routes.size());
		RouteInfoDTO route = dialog.m_Routes.get(0);
		assertEquals("127.0.0.1:39651 " + DIALED + " 9651", route.TerminatingIP + ":" + route.TerminatingPort + " " + route.dialedNumber + " " + route.terminatingClientAccountID);
		assertEquals(ConfigurationConstants.leaseTimeAtonce, dialog.currentLeaseDuration);
		// The lease is in seconds and actualDuration is in milliseconds.
		assertEquals(ConfigurationConstants.leaseTimeAtonce * 1000L, dialog.actualDuration);
		ArrayList<RateAndLeaseDetailsDTO> rates = AuthorizationProcessor.rateInfoByOriginatingKey.get(dialog.orgTableKey);
		// The first row is the client at its own plan; the second is its parent 9655, with 9650 as
		// the child, at the reseller plan.
		assertEquals("9650/-1/9650/96509 9655/9650/9651/96509", rates.get(0).m_accountID + "/" + rates.get(0).m_childAccountID + "/" + rates.get(0).m_rateID + "/" + rates.get(0).m_DestCode
				+ " " + rates.get(1).m_accountID + "/" + rates.get(1).m_childAccountID + "/" + rates.get(1).m_rateID + "/" + rates.get(1).m_DestCode);
		// the first lease: the bill of leaseTimeAtonce seconds at each account's rate
		assertEquals(0.60 * ConfigurationConstants.leaseTimeAtonce / 60, AuthorizationProcessor.leaseAmountByAccountID.get(9650L).leaseAmount, 1e-9);
		assertEquals(0.30 * ConfigurationConstants.leaseTimeAtonce / 60, AuthorizationProcessor.leaseAmountByAccountID.get(9655L).leaseAmount, 1e-9);
	}

	@Test
	void refusalsGetTheirCauseAndAnswer() throws Exception
	{
		// caller IP, caller port (its gateway's), cause, SIP answer
		Object[][] cases = {
			{ "127.0.96.59", 39659, 801, 403 },
			{ "127.0.0.1", 39660, 802, 402 },
			{ "127.0.0.1", 39661, 803, 404 },
			{ "127.0.0.1", 39662, 806, 403 },
			{ "127.0.0.1", 39663, 816, 404 },
			// the licence cap (DB key 19) against the running calls, set to 0 in this JVM only
			{ "127.0.0.1", 39650, 808, 503 },
		};
		// Reloaded first, so cap holds the configured value that every case restores.
		RadiusConfiguration.getInstance().forceReload();
		String cap = RadiusConfiguration.getInstance().map.get(RadiusConfigurationConstants.TOTAL_CALL_LIMIT);
		for (Object[] c : cases)
		{
			try (DatagramSocket caller = new DatagramSocket((Integer) c[1], InetAddress.getByName((String) c[0])))
			{
				// A missing answer fails the case after 5 s instead of hanging.
				caller.setSoTimeout(5000);
				RadiusConfiguration.getInstance().map.put(RadiusConfigurationConstants.TOTAL_CALL_LIMIT, c[2].equals(808) ? "0" : cap);
				Dialog dialog = authorize(call("auth-refused-" + c[2], (String) c[0], (Integer) c[1], "5559999", DIALED));
				assertEquals(c[2], dialog.authResult, "caller port " + c[1]);
				assertTrue(dialog.m_Routes.isEmpty());
				// A refused call must leave no rate rows behind.
				assertEquals(null, AuthorizationProcessor.rateInfoByOriginatingKey.get(dialog.orgTableKey));
				// the answer of SIPProcessor.sendErrorMessage on the caller's socket (after its 100 Trying, if any)
				String answer;
				do
				{
					DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
					caller.receive(packet);
					answer = new String(packet.getData(), 0, packet.getLength());
				}
				while (answer.startsWith("SIP/2.0 1"));
				assertTrue(answer.startsWith("SIP/2.0 " + c[3] + " "), answer);
			}
			finally
			{
				// Restored even when an assertion fails, so later cases and tests see the real
				// cap.
				RadiusConfiguration.getInstance().map.put(RadiusConfigurationConstants.TOTAL_CALL_LIMIT, cap);
			}
		}
	}

	@Test
	void leaseRenewedByTheTimerAndCallBilledAtThePulses() throws Exception
	{
		int lease = ConfigurationConstants.leaseTimeAtonce;
		Dialog dialog = authorize(call("auth-lease", 39664, "5550004", DIALED));
		assertEquals(1, dialog.authResult);
		LeaseDTO leased = AuthorizationProcessor.leaseAmountByAccountID.get(9664L);
		assertEquals(0.60 * lease / 60, leased.leaseAmount, 1e-9);

		// the lease runs out: CallAuthorizationTimer renews it for leaseTimeAtonce more
		dialog.m_ForcedEndTime = System.currentTimeMillis();
		TimerManager.heapOperation(dialog, 2);
		// Waits up to 5 s for actualDuration to move off the first lease.
		long end = System.currentTimeMillis() + 5000;
		while (dialog.actualDuration == lease * 1000L && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		dialog.m_ForcedEndTime = -1;
		// Two leases are now held: 2 × lease × 1000 ms, at twice the first amount.
		assertEquals(2 * lease * 1000L, dialog.actualDuration);
		assertEquals(0.60 * 2 * lease / 60, leased.leaseAmount, 1e-9);

		// hung up after 95 s: 30 s + 11 pulses of 6 s = 96 s billed; the rest of the lease goes back
		AuthorizationProcessor.getInstance().calculateBilledAmount(dialog, 95000);
		RateAndLeaseDetailsDTO bill = AuthorizationProcessor.rateInfoByOriginatingKey.get(dialog.orgTableKey).get(0);
		assertEquals(96, bill.m_billedDuration);
		// 96 s at 0.60 per 60 s is 0.96.
		assertEquals(0.96, bill.m_AggregateBilledAmount, 1e-9);
		AuthorizationProcessor.getInstance().calculateLeaseAmount(dialog, true);
		// The unused part of the two leases is released, leaving only the billed 0.96.
		assertEquals(0.96, leased.leaseAmount, 1e-9);
	}

	@Test
	void challengeAndDigestOfTheInvite() throws Exception
	{
		ConfigurationConstants.doAuthentication = true;
		// Port 0 takes any free port. This caller has no gateway and is known only by its PIN.
		try (DatagramSocket caller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			caller.setSoTimeout(3000);
			// an unknown caller without credentials gets the 407
			Dialog first = call("auth-digest", caller.getLocalPort(), "9665001", DIALED);
			assertTrue(AuthorizationProcessor.getInstance().sendChallenge(first));
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			caller.receive(packet);
			String challenge = new String(packet.getData(), 0, packet.getLength());
			assertTrue(challenge.startsWith("SIP/2.0 407 "), challenge);
			// (?s) lets .* cross the header lines of the 407.
			String nonce = challenge.replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
			String realm = challenge.replaceAll("(?s).*realm=\"([^\"]*)\".*", "$1");

			// the INVITE again with the digest of the PIN's password: authenticated
			String uri = "sip:" + DIALED + "@127.0.0.1";
			// The response is MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password) and HA2 =
			// MD5(INVITE:uri). The uri must match the request line built in call().
			String response = md5(md5("9665001:" + realm + ":pw9665") + ":" + nonce + ":" + md5("INVITE:" + uri));
			String credentials = "Proxy-Authorization: Digest username=\"9665001\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",uri=\"" + uri + "\",response=\"";
			// false means no further challenge: the digest is accepted.
			assertFalse(AuthorizationProcessor.getInstance().sendChallenge(call("auth-digest", "127.0.0.1", caller.getLocalPort(), "9665001", DIALED, credentials + response + "\"")));
			// a wrong password: 403
			assertTrue(AuthorizationProcessor.getInstance().sendChallenge(call("auth-digest", "127.0.0.1", caller.getLocalPort(), "9665001", DIALED, credentials + md5("x") + "\"")));
			caller.receive(packet);
			assertTrue(new String(packet.getData(), 0, packet.getLength()).startsWith("SIP/2.0 403 "));
		}
	}

	/* ---------------------------------------------------------------- helpers */

	static Dialog call(String callID, int callerPort, String user, String dialed) throws Exception
	{
		return call(callID, "127.0.0.1", callerPort, user, dialed, null);
	}

	static Dialog call(String callID, String callerIP, int callerPort, String user, String dialed) throws Exception
	{
		return call(callID, callerIP, callerPort, user, dialed, null);
	}

	// the Dialog of an INVITE as SIPProcessorImplementation builds it before the authorization
	static Dialog call(String callID, String callerIP, int callerPort, String user, String dialed, String extraHeader) throws Exception
	{
		// The media address is the caller's IP and the audio port is 40000, matching
		// orginatingMediaIP and orginatingAudioPort below.
		String sdp = "v=0\r\no=- 1 1 IN IP4 " + callerIP + "\r\ns=-\r\nc=IN IP4 " + callerIP + "\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
		String invite = "INVITE sip:" + dialed + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP " + callerIP + ":" + callerPort + ";branch=z9hG4bK" + callID + "\r\n"
				+ "From: <sip:" + user + "@" + callerIP + ">;tag=t" + callID + "\r\nTo: <sip:" + dialed + "@127.0.0.1>\r\nCall-ID: " + callID + "\r\nCSeq: 1 INVITE\r\n"
				+ "Contact: <sip:" + user + "@" + callerIP + ":" + callerPort + ">\r\n" + (extraHeader == null ? "" : extraHeader + "\r\n")
				+ "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
		byte[] data = invite.getBytes();
		SIPDTO sipDTO = SIPDTO.getInstance();
		sipDTO.init(data, data.length, InetAddress.getByName(callerIP), callerPort, iTelSwitchApplication.orgSocket, null, false);
		Dialog dialog = new Dialog(sipDTO);
		// The call ID is the key of rateInfoByOriginatingKey and m_OrgTable, so a reused call ID
		// replaces the earlier Dialog.
		dialog.orgTableKey = new ByteArray(callID.getBytes());
		dialog.acctSessionID = callID;
		dialog.m_orgDialedNumber = dialed;
		dialog.m_callerID = dialog.m_UserName = user;
		dialog.callGeneratorIP = dialog.m_ORGIpAddress = callerIP;
		dialog.callGeneratorPort = callerPort;
		dialog.orginatingMediaIP = callerIP.getBytes();
		dialog.orginatingAudioPort = "40000".getBytes();
		dialog.m_Routes = new Vector<RouteInfoDTO>();
		dialog.m_Forwards = new Vector<ForwardInfo>();
		dialog.m_setupTime = dialog.inviteReceiveTime = System.currentTimeMillis();
		dialog.m_CurState = Dialog.ProxyState.TRYING_SENT;
		QueueManager.m_OrgTable.put(dialog.orgTableKey, dialog);
		return dialog;
	}

	static Dialog authorize(Dialog dialog) throws Exception
	{
		// The authorization runs on the processor thread, so authResult is polled until it is
		// non-zero. After 10 s the Dialog returns with authResult still 0, and the asserts fail.
		QueueManager.m_authorizationQueue.offer(dialog);
		long end = System.currentTimeMillis() + 10000;
		while (dialog.authResult == 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return dialog;
	}

	static String md5(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes()))
		{
			// Two lowercase hex digits per byte, with negative bytes taken as unsigned, as the
			// digest expects.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static void client(long account, int type, long parent, long ratePlan, double balance, int status) throws Exception
	{
		sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls, clAuthenticationType)"
				+ " values (" + account + ", 'auth" + account + "', " + type + ", " + parent + ", " + ratePlan + ", 'pw" + account + "', " + status + ", -1, 16777216)");
		sql("insert into vbClientBalance (cbAccountID, cbBalance) values (" + account + ", " + balance + ")");
	}

	static void rate(long id, double perMinute, int first, int increment) throws Exception
	{
		sql("insert into vbRatePlan (rpID) values (" + id + ")");
		// first and increment are the billed seconds of the first interval and of each later
		// pulse, as in 9653's 30 s then 6 s.
		sql("insert into vbCallRate (crCallRateID, crFirstInterval, crIncrementInterval, crFlatRate, crIsSlotted) values (" + id + ", " + first + ", " + increment + ", " + perMinute + ", 2)");
		sql("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate) values (" + id + ", 9650, " + id + ", " + id + ", 1, 1)");
	}
}
