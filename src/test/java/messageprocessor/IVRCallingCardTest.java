package messageprocessor;

import static com.zenratix.RadiusTestSupport.sql;
import static messageprocessor.IVRServicesTest.query;
import static messageprocessor.SIPProcessorCallTest.header;
import static messageprocessor.SIPProcessorCallTest.send;
import static messageprocessor.SIPProcessorCallTest.socket;
import static messageprocessor.SIPProcessorCallTest.waitForCDR;
import static messageprocessor.SIPProcessorCallTest.waitForRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import callroute.RouteRepository;

import com.zenratix.RadiusTestSupport;

import core.ConfigurationConstants;
import core.SwitchTestSupport;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManagerSuccessful;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MediaNodeStub;

/**
 * The calling-card access and the short-code IVR services through the started switch and the media
 * node stand-in (which plays the caller's keys), UDP sockets on 127.0.0.1 as the callers and the route.
 * MariaDB rows 9980-9999: the calling-card DID 99800000 (talk time announced); callers through the
 * DID provider's gateway 127.0.0.1:39980 (client 9981, known by caller ID or PIN, not by IP) use PIN
 * 99809980 of client 9980 (balance 10.00, 0.60/min by 60 s to destination 99809), whose route goes
 * to gateway 127.0.0.1:39982; client 9985 calls from its gateway 127.0.0.1:39985 (known by IP);
 * package 9980 (short code 9980, 2.00 + 0.50).
 */
public class IVRCallingCardTest
{
	/**
	 * The caller's offer; the 200 it gets back must carry the media node's port instead of 40000.
	 */
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
	static final String SDP_ROUTE = "v=0\r\no=- 2 2 IN IP4 127.0.0.2\r\ns=-\r\nc=IN IP4 127.0.0.2\r\nt=0 0\r\nm=audio 50000 RTP/AVP 0\r\n";

	static DatagramSocket cardCaller, caller, route;
	static MediaNodeStub mediaNode;

	@BeforeAll
	static void start() throws Exception
	{
		// Rows left by an aborted run would make the fixed-key inserts below fail as duplicates.
		deleteRows();
		long now = System.currentTimeMillis();
		sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls,"
				+ " clAuthenticationType, clLastModificationTime) values (9980, '99809980', 1, -1, 9980, 'pw', 1, -1, 257, " + now + "),"
				+ " (9981, 'did9981', 1, -1, -1, 'pw', 1, -1, 257, " + now + "), (9982, 'ter9982', 2, -1, -1, 'pw', 1, -1, 0, " + now + "),"
				+ " (9985, 'ivr9985', 1, -1, -1, 'pw', 1, -1, 16777216, " + now + ")");
		sql("insert into vbClientBalance (cbAccountID, cbBalance) values (9980, 10), (9981, 0), (9982, 0), (9985, 10)");
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9980, '127.0.0.1', 1, 9981, 39980),"
				+ " (9982, '127.0.0.1', 2, 9982, 39982), (9985, '127.0.0.1', 1, 9985, 39985)");
		// The PIN expires a day (86400000 ms) after the run starts.
		sql("insert into vbPin (pinNO, pinSerialNo, pinAccountID, pinBatchID, pinExpirationTime) values ('99809980', 'S9980', 9980, -1, " + (now + 86400000L) + ")");
		sql("insert into vbDestination (dtDestID, dtDestCode) values (9980, '99809')");
		sql("insert into vbRatePlan (rpID) values (9980)");
		// First and increment interval are both 60 s at 0.60. The ~1.2 s call below is billed one
		// whole interval, 60 s and 0.60, leaving 9.40 of the 10.00.
		sql("insert into vbCallRate (crCallRateID, crFirstInterval, crIncrementInterval, crFlatRate, crIsSlotted) values (9980, 60, 60, 0.60, 2)");
		sql("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate) values (9980, 9980, 9980, 9980, 1, 1)");
		sql("insert into vbDIDCallingCard (dccID, dccNumber, dccMinutesIVR, dccDIDType) values (9980, '99800000', 1, 1)");
		sql("insert into vbPackage (pkgID, pkgName, pkgValue, pkgRegAmount, pkgPeriod, pkgStartDate, pkgEndDate, pkgStatus, pkgActivationShortCode, pkgLastModificationTime)"
				+ " values (9980, 'pkg9980', 2, 0.5, 30, 0, " + (now + 86400000L) + ", 1, 9980, " + now + ")");
		cardCaller = socket(39980);
		caller = socket(39985);
		route = socket(39982);
		SwitchTestSupport.start();
		// This row needs the switch's shared secret ID, known only once the switch has started.
		// The reload then puts the row into the route repository.
		sql("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus, rtGatewayType)"
				+ " values (9980, 9980, " + iTelSwitchApplication.sharedSecretID + ", 9980, 1, 9982, 2, 1, 1)");
		RouteRepository.getInstance().reload(true);
		mediaNode = new MediaNodeStub(SwitchTestSupport.mediaNodePort(), 41980);
		mediaNode.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (mediaNode != null)
		{
			mediaNode.halt();
		}
		deleteRows();
	}

	@Test
	void callingCardCallIsRoutedThroughTheMediaNodeAndBilledToThePin() throws Exception
	{
		// a wrong PIN, the right one, then the number
		mediaNode.setDigits("1111#", "99809980#", "9980912345#");
		String callID = "cc-" + System.nanoTime();
		answeredCall(cardCaller, 39980, "5559980", "99800000", callID);
		// The switch dials the number keyed after the PIN, as the request URI at the route
		// gateway's port.
		String invite = receive(route, "INVITE sip:9980912345@127.0.0.1:39982 ", null, "");
		// the route faces the media node, which keeps the caller's side
		assertTrue(invite.contains("m=audio " + mediaNode.allocation(callID)[2] + " "), invite);
		send(route, answer(invite, 200, SDP_ROUTE));
		receive(route, "ACK ", header(invite, "Call-ID"), "");
		// Waits until the call is connected, so the hang-up below is timed from the answer.
		waitForRow("select count(*) from vbRunningCall where acctSessionId = '" + callID + "' and connectTime > 0", 1);

		List<List<String>> played = mediaNode.played(callID);
		assertEquals(List.of("welcome", "please-enter-pin-number-followed-by-hash"), played.get(0));
		assertEquals(List.of("card-is-invalid", "please-enter-pin-number-followed-by-hash"), played.get(1));
		assertEquals(List.of("pls-entr-num-uwish2-call"), played.get(2));
		// 10.00 at 0.60/min: 16 minutes
		assertEquals("vm-youhave", played.get(3).get(0));
		assertEquals("minutes", played.get(3).get(played.get(3).size() - 1));

		// Gives the call a nonzero duration; any length up to 60 s bills the same first interval.
		Thread.sleep(1200);
		// The BYE goes to the INVITE's Contact. Its From is the INVITE's To with tag r200, the tag
		// answer() gave the 200, so it matches the dialog.
		send(route, "BYE " + header(invite, "Contact").replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:39982;branch=z9hG4bKrbye\r\n"
				+ "From: " + header(invite, "To") + ";tag=r200\r\nTo: " + header(invite, "From") + "\r\nCall-ID: " + header(invite, "Call-ID") + "\r\n"
				+ "CSeq: 7 BYE\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
		// the route's answer was not relayed: the caller's next message is the BYE
		String bye = receive(cardCaller, "", callID, "");
		assertTrue(bye.startsWith("BYE "), bye);
		send(cardCaller, answer(bye, 200, null));
		// 60 s and 0.6 are the first interval at 0.60/min; userName is the PIN, not the caller's
		// number.
		assertEquals("9980 99809980 9980912345 4 60 0.6 701", waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "orgClientAccountID, userName, calledStationID, callType, orgBilledDuration, orgBilledAmount, disconnectCauseCode", callID));
		// This is 10.00 - 0.60. The numeric compare in waitForValue accepts any decimal form, such
		// as 9.40.
		assertEquals("9.4", waitForValue("select cbBalance from vbClientBalance where cbAccountID = 9980", "9.4"));
	}

	@Test
	void refusedCallingCardCallsEndWithAByeToTheCaller() throws Exception
	{
		// a number without a rate: the IVR says so and hangs up
		mediaNode.setDigits("99809980#", "12345#");
		String callID = "ccno-" + System.nanoTime();
		answeredCall(cardCaller, 39980, "5559980", "99800000", callID);
		String bye = receive(cardCaller, "BYE ", callID, "");
		send(cardCaller, answer(bye, 200, null));
		List<List<String>> played = mediaNode.played(callID);
		assertEquals(List.of("you-dialed-wrong-number"), played.get(played.size() - 1));

		// the route refuses the call: the caller, answered by the IVR, gets a BYE instead of the 486
		mediaNode.setDigits("99809980#", "9980954321#");
		callID = "ccbusy-" + System.nanoTime();
		answeredCall(cardCaller, 39980, "5559980", "99800000", callID);
		// Prefix only: the port is not part of the match.
		String invite = receive(route, "INVITE sip:9980954321@", null, "");
		send(route, answer(invite, 486, null));
		bye = receive(cardCaller, "BYE ", callID, "");
		send(cardCaller, answer(bye, 200, null));
		// The refused call leaves no running call row.
		waitForRow("select count(*) from vbRunningCall where acctSessionId = '" + callID + "'", 0);
	}

	@Test
	void shortCodeServicesWriteTheirRows() throws Exception
	{
		// call forward set through the IVR, the number following the short code
		ivrCall(ConfigurationConstants.callForwardedShortCode + "5551234");
		assertEquals("1 5551234", waitForValue("select concat(frStatus, ' ', frNumber) from vbForward where frAccountID = 9985", "1 5551234"));
		// package purchase: its value and registration charge paid from the balance
		ivrCall(ConfigurationConstants.packageDialingShortCode + "9980");
		// This is 10.00 - 2.00 package value - 0.50 registration charge.
		assertEquals("7.5", waitForValue("select cbBalance from vbClientBalance where cbAccountID = 9985", "7.5"));
		assertEquals("9980", waitForValue("select pkgID from vbPackageHistory where pkgClientID = 9985", "9980"));
		// call-back registration of the caller ID
		ivrCall(ConfigurationConstants.callBackRegistraionNumber);
		assertEquals("9985", waitForValue("select ciAccountID from vbCallerID where ciCallerIDCode = '5559985'", "9985"));
	}

	/* ---------------------------------------------------------------- the callers */

	// an IVR call of client 9985 up to the BYE of the switch after the last prompt
	static void ivrCall(String dialed) throws Exception
	{
		// These services take no keys; the empty list keeps keys queued for another call from
		// being played.
		mediaNode.setDigits();
		String callID = "sc-" + System.nanoTime();
		answeredCall(caller, 39985, "5559985", dialed, callID);
		String bye = receive(caller, "BYE ", callID, "");
		send(caller, answer(bye, 200, null));
	}

	// INVITE, the IVR's 200 with the media node's ports facing the caller, ACK
	static String answeredCall(DatagramSocket socket, int port, String from, String dialed, String callID) throws Exception
	{
		// Branch and From tag are built from the Call-ID, so each call has its own transaction and
		// dialog.
		send(socket, "INVITE sip:" + dialed + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + callID + "\r\n"
				+ "From: <sip:" + from + "@127.0.0.1>;tag=c" + callID + "\r\nTo: <sip:" + dialed + "@127.0.0.1>\r\nCall-ID: " + callID + "\r\nCSeq: 1 INVITE\r\n"
				+ "Contact: <sip:" + from + "@127.0.0.1:" + port + ">\r\nMax-Forwards: 70\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n" + SDP);
		String ok = receive(socket, "SIP/2.0 200 ", callID, "");
		// allocation[0] is the caller-facing port; the first test checks allocation[2] on the
		// route's side.
		assertTrue(ok.contains("m=audio " + mediaNode.allocation(callID)[0] + " "), ok);
		// The ACK goes to the 200's Contact and copies its To, with the IVR's tag.
		send(socket, "ACK " + header(ok, "Contact").replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bKack" + callID + "\r\n"
				+ "From: " + header(ok, "From") + "\r\nTo: " + header(ok, "To") + "\r\nCall-ID: " + callID + "\r\nCSeq: 1 ACK\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
		return ok;
	}

	// an answer to a request of the switch, with a To tag of its own
	static String answer(String request, int status, String sdp)
	{
		StringBuilder out = new StringBuilder("SIP/2.0 " + status + " Status\r\n");
		for (String line : request.split("\r\n"))
		{
			// These headers are copied unchanged so the switch matches the answer to its request;
			// all others are dropped.
			if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:") || line.startsWith("CSeq:"))
			{
				out.append(line).append("\r\n");
			}
			else if (line.startsWith("To:"))
			{
				// A request inside a dialog already has its To tag and keeps it. An INVITE gets r
				// plus the status, e.g. r200 or r486.
				out.append(line).append(line.contains("tag=") ? "" : ";tag=r" + status).append("\r\n");
			}
		}
		out.append("Contact: <sip:answer@127.0.0.1:39982>\r\n");
		if (sdp != null)
		{
			return out.append("Content-Type: application/sdp\r\nContent-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp).toString();
		}
		return out.append("Content-Length: 0\r\n\r\n").toString();
	}

	// the next message that starts with start, has the Call-ID (any when null) and holds text
	static String receive(DatagramSocket socket, String start, String callID, String text) throws Exception
	{
		return SIPProcessorCallTest.receive(socket, start, callID, text, 15000);
	}

	/* ---------------------------------------------------------------- DB */

	// the value of the query once it is the one expected, or the last one read
	static String waitForValue(String query, String expected) throws Exception
	{
		String value = null;
		// Polls every 100 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			value = query(query);
			// Numbers are compared by value, so "9.40" matches "9.4"; text such as "1 5551234"
			// must match exactly.
			if (value != null && (value.equals(expected) || (value.matches("-?[0-9.]+") && expected.matches("-?[0-9.]+")
					&& Math.abs(Double.parseDouble(value) - Double.parseDouble(expected)) < 1e-9)))
			{
				// Returns expected rather than the value read, so an assertEquals on the result
				// passes for an equal number in another form.
				return expected;
			}
		}
		// On timeout this is the last value read, null if no row was found, so the failing
		// assertion shows it.
		return value;
	}

	static void deleteRows() throws Exception
	{
		RadiusTestSupport.deleteRows(9980, 9999);
		String range = " between 9980 and 9999";
		sql("delete from vbDIDCallingCard where dccID" + range);
		sql("delete from vbPackage where pkgID" + range);
		sql("delete from vbPackageHistory where pkgClientID" + range);
		sql("delete from vbForward where frAccountID" + range);
		// the package's payment, in the month's table
		String table = query("select max(table_name) from information_schema.tables where table_schema = database() and table_name like 'vbPayment\\_%'");
		// Null when no payment table exists.
		if (table != null)
		{
			sql("delete from " + table + " where pyAccountID" + range);
		}
	}
}
