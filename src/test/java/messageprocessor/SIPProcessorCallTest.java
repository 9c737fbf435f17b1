package messageprocessor;

import static com.zenratix.RadiusTestSupport.deleteRows;
import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import callroute.RouteRepository;

import client.ClientRepository;

import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import core.SwitchTestSupport;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;
import databasemanager.DatabaseManagerSuccessful;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pin.PinRepository;

import presence.PushNotificationRepository;

import registrar.Registrar;
import registrar.RegistrationDTO;

import util.ByteArray;

/**
 * Calls through the started switch, with UDP sockets on 127.0.0.1 playing the callers' gateways and
 * the routes, and MariaDB rows 9600-9649: clients 9600 and 9604 (balance 10.00, 0.60/min by 60 s)
 * call from gateways 127.0.0.1:39600 / :39604 to destination 96009; the routes go to the carriers'
 * gateways 127.0.0.1:39601 (9601) and, after it for 9604, 127.0.0.1:39602 (9602); client 9603
 * (balance 0.03, 0.60/min by 1 s: a lease of 3 s) calls from 127.0.0.1:39603 over gateway 9601.
 * The app user 9600955501 is registered at 127.0.0.1:39605.
 */
public class SIPProcessorCallTest
{
	/**
	 * Begins with 96009, the code of destination 9600 inserted in setUp.
	 */
	static final String DIALED = "9600912345";
	static final String SDP_CALLER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
	static final String SDP_ROUTE = "v=0\r\no=- 2 2 IN IP4 127.0.0.2\r\ns=-\r\nc=IN IP4 127.0.0.2\r\nt=0 0\r\nm=audio 50000 RTP/AVP 0\r\n";

	/**
	 * Bound for the whole class; receive skips what other tests left behind by Call-ID.
	 */
	static DatagramSocket caller, smallCaller, failoverCaller, route1, route2;

	@BeforeAll
	static void setUp() throws Exception
	{
		// Clears rows 9600-9649 left by an earlier run before inserting.
		deleteRows(9600, 9649);
		client(9600, 1, 9600, 10.0);
		// Rate plan 9603 with a balance of 0.03.
		client(9603, 1, 9603, 0.03);
		// 9604 shares rate plan 9600 but calls from its own gateway, which has routes of its own.
		client(9604, 1, 9600, 10.0);
		// Type 2 accounts own the route gateways, with no rate plan and no balance.
		client(9601, 2, -1, 0);
		client(9602, 2, -1, 0);
		gateway(9600, 1, 39600);
		gateway(9603, 1, 39603);
		gateway(9604, 1, 39604);
		gateway(9601, 2, 39601);
		gateway(9602, 2, 39602);
		sql("insert into vbDestination (dtDestID, dtDestCode) values (9600, '96009')");
		// First and next pulses of 60 s: any call up to 60 s bills 0.60.
		rate(9600, 0.60, 60, 60);
		// Pulses of 1 s: 0.01 per second.
		rate(9603, 0.60, 1, 1);
		caller = socket(39600);
		smallCaller = socket(39603);
		failoverCaller = socket(39604);
		route1 = socket(39601);
		route2 = socket(39602);
		// Started before the routes are inserted, since route() writes
		// iTelSwitchApplication.sharedSecretID into rtSwitchID.
		SwitchTestSupport.start();
		// routes by the switch's own vbSharedSecret id (-1 without a row)
		route(9601, 9600, 1, 9601);
		route(9603, 9603, 1, 9601);
		// Client 9604 has two routes: priority 1 on gateway 9601, then priority 2 on gateway 9602,
		// the failover target.
		route(9604, 9604, 1, 9601);
		route(9605, 9604, 2, 9602);
		// Routes inserted after the start are seen only after this reload.
		RouteRepository.getInstance().reload(true);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		deleteRows(9600, 9649);
	}

	@Test
	void answeredCallEndedByTheCallerIsBilled() throws Exception
	{
		// nanoTime keeps each Call-ID apart, so messages, running calls and CDRs of other tests
		// and runs don't match it.
		String callID = "sip-bye-" + System.nanoTime();
		send(caller, invite(callID, 39600));
		assertTrue(receive(caller, "SIP/2.0 100 ", callID).length() > 0);
		String invite = receiveInvite(route1, callID);
		assertTrue(invite.startsWith("INVITE sip:" + DIALED + "@127.0.0.1:39601 "), invite);
		// a non-proxy route gets the caller's SDP
		assertTrue(invite.contains("c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 "), invite);
		send(route1, answer(invite, 180, null));
		assertTrue(receive(caller, "SIP/2.0 180 ", callID).length() > 0);
		send(route1, answer(invite, 200, SDP_ROUTE));
		String ok = receive(caller, "SIP/2.0 200 ", callID);
		assertTrue(ok.contains("m=audio 50000 "), ok);
		// The switch acknowledges the route's 200 itself, on the route leg's Call-ID.
		receive(route1, "ACK ", header(invite, "Call-ID"));
		send(caller, inDialog("ACK", callID, 1, ok));
		// The call must be connected in the switch before the talk time starts counting.
		waitForRow("select count(*) from vbRunningCall where acctSessionId = '" + callID + "' and connectTime > 0", 1);

		// Over a second of talk makes sessionTime 1; with a first interval of 60 s the caller pays
		// a full pulse, 60 s at 0.60/min = 0.60, so the balance goes from 10.00 to 9.40.
		Thread.sleep(1200);
		send(caller, inDialog("BYE", callID, 2, ok));
		receive(caller, "SIP/2.0 200 ", callID);
		String bye = receive(route1, "BYE ", header(invite, "Call-ID"));
		send(route1, answer(bye, 200, null));

		waitForRow("select count(*) from vbRunningCall where acctSessionId = '" + callID + "'", 0);
		// one pulse of 60 s at 0.60/min, charged to the caller
		assertEquals("1 60 0.6 700", waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR",
				"sessionTime, orgBilledDuration, orgBilledAmount, disconnectCauseCode", callID));
		assertEquals(9.4, balance(9600, 10.0), 1e-9);
	}

	@Test
	void refusedRouteFailsOverAndTheRouteEndsTheCall() throws Exception
	{
		String callID = "sip-failover-" + System.nanoTime();
		send(failoverCaller, invite(callID, 39604));
		String first = receiveInvite(route1, callID);
		send(route1, answer(first, 503, null));
		// the refusal is acknowledged and the next route called on a new leg
		receive(route1, "ACK ", header(first, "Call-ID"));
		String second = receiveInvite(route2, callID);
		assertTrue(second.startsWith("INVITE sip:" + DIALED + "@127.0.0.1:39602 "), second);
		// The failover leg is a new dialog with a Call-ID of its own.
		assertTrue(!header(second, "Call-ID").equals(header(first, "Call-ID")));
		send(route2, answer(second, 200, SDP_ROUTE));
		String ok = receive(failoverCaller, "SIP/2.0 200 ", callID);
		send(failoverCaller, inDialog("ACK", callID, 1, ok));
		receive(route2, "ACK ", header(second, "Call-ID"));

		// a re-INVITE of the caller (hold) is relayed to the route, its answer back to the caller
		send(failoverCaller, inDialog("INVITE", callID, 2, ok).replace("Content-Length: 0\r\n\r\n", "Content-Type: application/sdp\r\nContent-Length: "
				+ (SDP_CALLER.length() + 13) + "\r\n\r\n" + SDP_CALLER + "a=sendonly\r\n"));
		String reInvite = receive(route2, "INVITE ", header(second, "Call-ID"), "a=sendonly");
		// r200 is the tag answer gave the route's 200, so the re-INVITE is sent inside the route's
		// dialog.
		assertTrue(header(reInvite, "To").contains("tag=r200"), reInvite);
		send(route2, answer(reInvite, 200, SDP_ROUTE + "a=recvonly\r\n"));
		assertTrue(receive(failoverCaller, "SIP/2.0 200 ", callID).contains("a=recvonly"));
		receive(route2, "ACK ", header(second, "Call-ID"));

		// the route hangs up: 200 to it, BYE to the caller
		send(route2, byeFromRoute(second));
		receive(route2, "SIP/2.0 200 ", header(second, "Call-ID"));
		String bye = receive(failoverCaller, "BYE ", callID);
		send(failoverCaller, answer(bye, 200, null));
		// Cause 701 when the route ends the call; the caller's hangup in the first test gives 700.
		assertEquals("701", waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "disconnectCauseCode", callID));
	}

	@Test
	void cancelledCallGets487AndAFailedCDR() throws Exception
	{
		String callID = "sip-cancel-" + System.nanoTime();
		String request = invite(callID, 39600);
		send(caller, request);
		String invite = receiveInvite(route1, callID);
		send(route1, answer(invite, 180, null));
		receive(caller, "SIP/2.0 180 ", callID);

		// The CANCEL keeps the INVITE's Via branch, From, To, Call-ID and CSeq number; the
		// Content-Type is dropped and everything from Content-Length on becomes an empty body.
		send(caller, request.replaceFirst("^INVITE", "CANCEL").replace("CSeq: 1 INVITE", "CSeq: 1 CANCEL").replaceAll("Content-Type: [^\r]*\r\n", "")
				.replaceAll("(?s)Content-Length: .*", "Content-Length: 0\r\n\r\n"));
		assertTrue(receive(caller, "SIP/2.0 200 ", callID).contains("CSeq: 1 CANCEL"));
		String terminated = receive(caller, "SIP/2.0 487 ", callID);
		String cancel = receive(route1, "CANCEL ", header(invite, "Call-ID"));
		send(route1, answer(cancel, 200, null));
		send(route1, answer(invite, 487, null));
		receive(route1, "ACK ", header(invite, "Call-ID"));
		send(caller, inDialog("ACK", callID, 1, terminated));

		// A cancelled call leaves a failed CDR with cause 706 and no running call.
		assertEquals("706", waitForCDR(DatabaseManagerFailed.getInstance(), "vbFailedCDR", "disconnectCauseCode", callID));
		waitForRow("select count(*) from vbRunningCall where acctSessionId = '" + callID + "'", 0);
	}

	@Test
	void callEndsWhenTheBalanceRunsOut() throws Exception
	{
		String callID = "sip-lease-" + System.nanoTime();
		String invite = connect(smallCaller, 39603, callID);
		long connected = System.currentTimeMillis();

		// a lease of 3 s that can't be renewed: BYE to both ends
		byeToBothEnds(smallCaller, callID, invite);
		// 0.03 at 0.60/min (0.01/s) buys 3 s; the check leaves 500 ms of slack below that.
		assertTrue(System.currentTimeMillis() - connected >= 2500);
		assertEquals("703", waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "disconnectCauseCode", callID));
		// The whole balance is spent: three 1 s pulses of 0.01.
		assertEquals(0.0, balance(9603, 0.03), 1e-9);
	}

	@Test
	void callMarkedDeletedByTheOperatorIsDropped() throws Exception
	{
		String callID = "sip-drop-" + System.nanoTime();
		String invite = connect(failoverCaller, 39604, callID);
		waitForRow("select count(*) from vbRunningCall where acctSessionId = '" + callID + "' and connectTime > 0", 1);

		// Marking the running call deleted makes the switch end both legs, with cause 710.
		sql("update vbRunningCall set isDeleted = 1 where acctSessionId = '" + callID + "'");
		byeToBothEnds(failoverCaller, callID, invite);
		assertEquals("710", waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "disconnectCauseCode", callID));
	}

	@Test
	void callToAnAppUserFollowsThePinTimerLadderThenTheNextRoute() throws Exception
	{
		String callID = "sip-app-" + System.nanoTime();
		String user = "9600955501";
		ArrayList<RegistrationDTO> devices = new ArrayList<RegistrationDTO>();
		// Registered for an hour straight into the Registrar's map, without a REGISTER.
		devices.add(new RegistrationDTO(new ByteArray(user.getBytes()), InetAddress.getByName(SwitchTestSupport.HOST), 39605, System.currentTimeMillis() + 3600000));
		Registrar.getInstance().getCurrentRegistrations().put(new ByteArray(user.getBytes()), devices);
		try (DatagramSocket app = socket(39605))
		{
			send(caller, invite(callID, 39600).replace(DIALED, user));
			String invite = receiveInvite(app, callID);
			long sent = System.currentTimeMillis();
			assertTrue(invite.startsWith("INVITE sip:" + user + "@127.0.0.1:39605 "), invite);
			// unanswered: the INVITE again at 700, 1100, 1700 ... ms, up to the ladder's end (13.5 s), then the route
			int copies = 0;
			// Each receive waits up to 8 s, so the loop may run past 8000 ms; every retransmitted
			// INVITE counts once.
			while (System.currentTimeMillis() - sent < 8000)
			{
				receive(app, "INVITE ", header(invite, "Call-ID"));
				copies++;
			}
			assertTrue(copies >= 4, "copies:" + copies);
			String routed = receiveInvite(route1, callID);
			// The route is tried only after the retransmission ladder ends.
			assertTrue(System.currentTimeMillis() - sent >= 13000);
			// the last route's refusal goes to the caller
			send(route1, answer(routed, 486, null));
			receive(caller, "SIP/2.0 486 ", callID);
		}
		finally
		{
			// The registration is removed whether the test passes or not, so later calls to this
			// user don't ring the closed socket.
			Registrar.getInstance().getCurrentRegistrations().remove(new ByteArray(user.getBytes()));
		}
		assertEquals("705", waitForCDR(DatabaseManagerFailed.getInstance(), "vbFailedCDR", "disconnectCauseCode", callID));
	}

	@Test
	void callBetweenTwoRegisteredPinUsersIsFreeWithKey30() throws Exception
	{
		// rows 9400-9449: PIN users 9400001 (balance 10.00, no rate) and 9401001, registered at 127.0.0.1:39400 / :39401
		deleteRows(9400, 9449);
		client(9400, 1, -1, 10.0);
		client(9401, 1, -1, 10.0);
		sql("insert into vbPin (pinNO, pinAccountID) values ('9400001', 9400), ('9401001', 9401)");
		ClientRepository.getInstance().reload(true);
		PinRepository.getInstance().reload(true);
		// DB key 30 in this JVM only
		RadiusConfiguration.getInstance().forceReload();
		// put returns the value before, which the finally block puts back so other tests see the
		// loaded setting.
		String free = RadiusConfiguration.getInstance().map.put(RadiusConfigurationConstants.PIN_TO_PIN_CALL_FREE, "1");
		String callID = "sip-pin-" + System.nanoTime();
		try (DatagramSocket pinCaller = socket(39400); DatagramSocket pinCallee = socket(39401))
		{
			for (String pin : new String[] { "9400001", "9401001" })
			{
				ArrayList<RegistrationDTO> devices = new ArrayList<RegistrationDTO>();
				devices.add(new RegistrationDTO(new ByteArray(pin.getBytes()), InetAddress.getByName(SwitchTestSupport.HOST), pin.startsWith("9400") ? 39400 : 39401, System.currentTimeMillis() + 3600000));
				Registrar.getInstance().getCurrentRegistrations().put(new ByteArray(pin.getBytes()), devices);
			}
			send(pinCaller, invite(callID, 39400).replace(DIALED, "9401001").replace(callerUser(callID), "9400001"));
			// The callee leg carries the switch's own Call-ID, so it is matched by the caller's
			// PIN.
			String invite = receive(pinCallee, "INVITE sip:9401001@127.0.0.1:39401 ", null, "9400001");
			// answer gave the callee's 200 a Contact on 39600; it is pointed at the callee's
			// 39401.
			send(pinCallee, answer(invite, 200, SDP_ROUTE).replace(":39600>", ":39401>"));
			String ok = receive(pinCaller, "SIP/2.0 200 ", callID);
			send(pinCaller, inDialog("ACK", callID, 1, ok).replace(":39600;", ":39400;"));
			waitForRow("select count(*) from vbRunningCall where acctSessionId = '" + callID + "' and connectTime > 0", 1);
			send(pinCaller, inDialog("BYE", callID, 2, ok).replace(":39600;", ":39400;"));
			receive(pinCaller, "SIP/2.0 200 ", callID);
			send(pinCallee, answer(receive(pinCallee, "BYE ", header(invite, "Call-ID")), 200, null));

			// a second call, left silent by the callee, whose push token is stored: the push goes out before the INVITE ladder ends
			sql("delete from vbPushNotificationLog where pnToUser = '9401001'");
			sql("insert into vbPushNotificationURL(pnID, pnUserName, pnURL, pnLastModificationTime) values(9401, '9401001', 'FT;ANDRD;token9401', 0)");
			PushNotificationRepository.getInstance().reload(true);
			String silentCallID = "sip-push-" + System.nanoTime();
			send(pinCaller, invite(silentCallID, 39400).replace(DIALED, "9401001").replace(callerUser(silentCallID), "9400001"));
			receive(pinCallee, "INVITE sip:9401001@127.0.0.1:39401 ", null, "9400001");
			// The callee stays silent for 5 s, long enough for the push to be logged before the
			// check.
			Thread.sleep(5000);
			waitForRow("select count(*) from vbPushNotificationLog where pnToUser = '9401001'", 1);
		}
		finally
		{
			sql("delete from vbPushNotificationURL where pnID = 9401");
			RadiusConfiguration.getInstance().map.put(RadiusConfigurationConstants.PIN_TO_PIN_CALL_FREE, free);
			Registrar.getInstance().getCurrentRegistrations().remove(new ByteArray("9400001".getBytes()));
			Registrar.getInstance().getCurrentRegistrations().remove(new ByteArray("9401001".getBytes()));
		}
		// the free CDR: call type 1 (audio), amount 0 on both legs, the caller's balance unchanged
		assertEquals("1 9401 0 0", waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "callType, terClientAccountID, orgBilledAmount, terBilledAmount", callID));
		assertEquals(10.0, balance(9400, 10.0), 1e-9);
		deleteRows(9400, 9449);
	}

	/* ---------------------------------------------------------------- SIP */

	// a call of the caller at callerPort answered at once by route 1: the INVITE the route got
	static String connect(DatagramSocket callerSocket, int callerPort, String callID) throws Exception
	{
		send(callerSocket, invite(callID, callerPort));
		String invite = receiveInvite(route1, callID);
		send(route1, answer(invite, 200, SDP_ROUTE));
		String ok = receive(callerSocket, "SIP/2.0 200 ", callID);
		send(callerSocket, inDialog("ACK", callID, 1, ok));
		return invite;
	}

	// the switch ends the call of connect: BYE to the caller and to route 1, each answered
	static void byeToBothEnds(DatagramSocket callerSocket, String callID, String invite) throws Exception
	{
		String bye = receive(callerSocket, "BYE ", callID);
		send(callerSocket, answer(bye, 200, null));
		String terBye = receive(route1, "BYE ", header(invite, "Call-ID"));
		send(route1, answer(terBye, 200, null));
	}

	static String invite(String callID, int callerPort)
	{
		// The branch holds the Call-ID, so each call's transaction differs.
		return "INVITE sip:" + DIALED + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + callerPort + ";branch=z9hG4bK" + callID + "\r\n"
				+ "From: <sip:" + callerUser(callID) + "@127.0.0.1>;tag=c" + callID + "\r\nTo: <sip:" + DIALED + "@127.0.0.1>\r\nCall-ID: " + callID + "\r\nCSeq: 1 INVITE\r\n"
				+ "Contact: <sip:" + callerUser(callID) + "@127.0.0.1:" + callerPort + ">\r\nMax-Forwards: 70\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: " + SDP_CALLER.length() + "\r\n\r\n" + SDP_CALLER;
	}

	// the caller's number, by which a route knows the INVITE of the call
	static String callerUser(String callID)
	{
		// The route's leg has a Call-ID of its own, so receiveInvite finds the route's INVITE by
		// this caller number instead.
		return "555" + Math.abs(callID.hashCode());
	}

	// an answer to a request received from the switch, with a To tag of its own
	static String answer(String request, int status, String sdp)
	{
		StringBuilder out = new StringBuilder("SIP/2.0 " + status + " Status\r\n");
		for (String line : request.split("\r\n"))
		{
			if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:") || line.startsWith("CSeq:"))
			{
				out.append(line).append("\r\n");
			}
			else if (line.startsWith("To:"))
			{
				// The tag is "r" plus the status, so a 180 and then a 200 to one INVITE carry
				// different To tags, r180 and r200; byeFromRoute and the re-INVITE check rely on
				// r200.
				out.append(line).append(line.contains("tag=") ? "" : ";tag=r" + status).append("\r\n");
			}
		}
		// A route's INVITE names its port in the request-URI, which picks the Contact; anything
		// else gets 39600, which the PIN test rewrites.
		out.append("Contact: <sip:answer@127.0.0.1:").append(request.contains(":39601") ? 39601 : request.contains(":39602") ? 39602 : 39600).append(">\r\n");
		if (sdp != null)
		{
			out.append("Content-Type: application/sdp\r\nContent-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp);
		}
		else
		{
			out.append("Content-Length: 0\r\n\r\n");
		}
		return out.toString();
	}

	// ACK / BYE of the caller in the dialog of the switch's answer
	static String inDialog(String method, String callID, int cseq, String answer)
	{
		String contact = header(answer, "Contact").replaceAll(".*<([^>]*)>.*", "$1");
		// The Via names port 39600 whichever socket sends; the PIN test rewrites it so the
		// switch's answers reach 39400.
		return method + " " + contact + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:39600;branch=z9hG4bK" + method + cseq + callID + "\r\n"
				+ "From: " + header(answer, "From") + "\r\nTo: " + header(answer, "To") + "\r\nCall-ID: " + callID + "\r\nCSeq: " + cseq + " " + method + "\r\n"
				+ "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
	}

	// the route's BYE in the dialog of the switch's INVITE (answered with the tag r200)
	static String byeFromRoute(String invite)
	{
		// From is the INVITE's To with the tag r200 and To is its From, the route's side of the
		// dialog; the Via port 39602 fits route2 only.
		return "BYE " + header(invite, "Contact").replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:39602;branch=z9hG4bKrbye\r\n"
				+ "From: " + header(invite, "To") + ";tag=r200\r\nTo: " + header(invite, "From") + "\r\nCall-ID: " + header(invite, "Call-ID") + "\r\n"
				+ "CSeq: 7 BYE\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
	}

	static String header(String message, String name)
	{
		// The first line with exactly this name, trimmed, or "" when absent; compact names are not
		// found.
		for (String line : message.split("\r\n"))
		{
			if (line.startsWith(name + ":"))
			{
				return line.substring(name.length() + 1).trim();
			}
		}
		return "";
	}

	static DatagramSocket socket(int port) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName(SwitchTestSupport.HOST));
		// The 500 ms timeout lets receive check its deadline between packets.
		socket.setSoTimeout(500);
		return socket;
	}

	static void send(DatagramSocket socket, String message) throws Exception
	{
		byte[] data = message.getBytes();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SwitchTestSupport.HOST), SwitchTestSupport.orgPort()));
	}

	// the INVITE that a route gets for the caller's call
	static String receiveInvite(DatagramSocket socket, String callID) throws Exception
	{
		return receive(socket, "INVITE ", null, callerUser(callID));
	}

	static String receive(DatagramSocket socket, String start, String callID) throws Exception
	{
		return receive(socket, start, callID, "");
	}

	// the next message that starts with start, has the Call-ID and holds text, skipping retransmissions and the rest
	static String receive(DatagramSocket socket, String start, String callID, String text) throws Exception
	{
		return receive(socket, start, callID, text, 8000);
	}

	static String receive(DatagramSocket socket, String start, String callID, String text, int timeoutMillis) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		// Datagrams over 4096 bytes are cut to fit.
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		while (System.currentTimeMillis() < end)
		{
			try
			{
				socket.receive(packet);
			}
			catch (SocketTimeoutException e)
			{
				continue;
			}
			String message = new String(packet.getData(), 0, packet.getLength());
			if (message.startsWith(start) && (callID == null || header(message, "Call-ID").equals(callID)) && message.contains(text))
			{
				return message;
			}
		}
		// Only a matching message ends the wait; everything else, retransmissions included, is
		// dropped.
		throw new AssertionError("no '" + start + "' for " + callID);
	}

	/* ---------------------------------------------------------------- DB */

	static String waitForCDR(Object pool, String table, String columns, String callID) throws Exception
	{
		// CDR tables are split by 30-day periods counted from the epoch: at 1,700,000,000,000 ms
		// the suffix is 1,700,000,000,000 / 2,592,000,000 = 655, giving vbSuccessfulCDR_655.
		String name = table + "_" + (System.currentTimeMillis() / (30L * 24 * 60 * 60 * 1000));
		long end = System.currentTimeMillis() + 10000;
		// The connection goes back to the pool it came from.
		Connection connection = pool instanceof DatabaseManagerFailed ? ((DatabaseManagerFailed) pool).getConnection() : ((DatabaseManagerSuccessful) pool).getConnection();
		try (Statement stmt = connection.createStatement())
		{
			while (System.currentTimeMillis() < end)
			{
				// An SQLException is taken as the table not existing yet; the query is retried
				// every 200 ms for up to 10 s.
				try (ResultSet rs = stmt.executeQuery("select " + columns + " from " + name + " where acctSessionID = '" + callID + "'"))
				{
					if (rs.next())
					{
						StringBuilder row = new StringBuilder();
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						{
							row.append(i > 1 ? " " : "").append(rs.getString(i));
						}
						return row.toString();
					}
				}
				catch (java.sql.SQLException e)
				{
					// the month's table is made by the first CDR
				}
				Thread.sleep(200);
			}
		}
		finally
		{
			if (pool instanceof DatabaseManagerFailed)
			{
				((DatabaseManagerFailed) pool).freeConnection(connection);
			}
			else
			{
				((DatabaseManagerSuccessful) pool).freeConnection(connection);
			}
		}
		throw new AssertionError("no CDR in " + name + " for " + callID);
	}

	static void waitForRow(String query, int count) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		// -1 shows in the failure message if no query ran before the deadline.
		int found = -1;
		while (System.currentTimeMillis() < end)
		{
			Connection cn = DatabaseManager.getInstance().getConnection();
			try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery(query))
			{
				rs.next();
				found = rs.getInt(1);
			}
			finally
			{
				DatabaseManager.getInstance().freeConnection(cn);
			}
			if (found == count)
			{
				return;
			}
			Thread.sleep(100);
		}
		assertEquals(count, found, query);
	}

	// the balance once the call's charge changed it from before
	static double balance(long account, double before) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		double balance = -1;
		while (System.currentTimeMillis() < end)
		{
			Connection cn = DatabaseManager.getInstance().getConnection();
			try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery("select cbBalance from vbClientBalance where cbAccountID = " + account))
			{
				rs.next();
				balance = rs.getDouble(1);
			}
			finally
			{
				DatabaseManager.getInstance().freeConnection(cn);
			}
			// Polls until the balance differs from before, so a call that leaves it unchanged
			// waits the full 5 s, and the last value read is returned either way.
			if (Math.abs(balance - before) > 1e-9)
			{
				break;
			}
			Thread.sleep(100);
		}
		return balance;
	}

	static void client(long account, int type, long ratePlan, double balance) throws Exception
	{
		sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls, clAuthenticationType)"
				+ " values (" + account + ", 'sip" + account + "', " + type + ", -1, " + ratePlan + ", 'pw" + account + "', 1, -1, 16777216)");
		sql("insert into vbClientBalance (cbAccountID, cbBalance) values (" + account + ", " + balance + ")");
	}

	static void gateway(long id, int type, int port) throws Exception
	{
		// Gateway N belongs to account N.
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (" + id + ", '127.0.0.1', " + type + ", " + id + ", " + port + ")");
	}

	static void rate(long id, double perMinute, int first, int increment) throws Exception
	{
		sql("insert into vbRatePlan (rpID) values (" + id + ")");
		sql("insert into vbCallRate (crCallRateID, crFirstInterval, crIncrementInterval, crFlatRate, crIsSlotted) values (" + id + ", " + first + ", " + increment + ", " + perMinute + ", 2)");
		// Rate plan, call rate and destination rate share one id and price destination 9600.
		sql("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate) values (" + id + ", 9600, " + id + ", " + id + ", 1, 1)");
	}

	static void route(long id, long account, int priority, long gateway) throws Exception
	{
		// Every route is for destination 9600.
		sql("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus, rtGatewayType)"
				+ " values (" + id + ", " + account + ", " + iTelSwitchApplication.sharedSecretID + ", 9600, " + priority + ", " + gateway + ", 2, 1, 1)");
	}
}
