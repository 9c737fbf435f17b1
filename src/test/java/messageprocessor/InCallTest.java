package messageprocessor;

import static com.zenratix.RadiusTestSupport.sql;
import static messageprocessor.SIPProcessorCallTest.answer;
import static messageprocessor.SIPProcessorCallTest.header;
import static messageprocessor.SIPProcessorCallTest.inDialog;
import static messageprocessor.SIPProcessorCallTest.receive;
import static messageprocessor.SIPProcessorCallTest.send;
import static messageprocessor.SIPProcessorCallTest.socket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import callroute.RouteRepository;

import com.zenratix.RadiusTestSupport;

import core.SwitchTestSupport;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManagerSuccessful;

import forward.ForwardRepository;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pin.PinRepository;

import util.MediaUtils;

/**
 * In-call jobs through the started switch: client 9890 calls from its gateway 127.0.0.1:39891;
 * numbers 98901... go to carrier 9891 (gateway 127.0.0.1:39892, "B", which calls too), 98902... to carrier 9892
 * (127.0.0.1:39893, "C"), 98903... to B through the media node, played here on mediaNodePort().
 * The app user 989015551 (vbPin of account 9893) forwards its calls to 989025552 (vbForward 9890).
 */
public class InCallTest
{
	/**
	 * The three offers differ only in audio port: caller 40000, B 50000, C 60000. An "m=audio N "
	 * check therefore tells whose media a relayed message carries.
	 */
	static final String SDP_A = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
	static final String SDP_B = SDP_A.replace("40000", "50000");
	static final String SDP_C = SDP_A.replace("40000", "60000");
	static DatagramSocket caller, routeB, routeC, mediaNode;

	@BeforeAll
	static void setUp() throws Exception
	{
		// Rows are cleared first as well, so rows left by an aborted run cannot clash with the
		// fixed IDs inserted below.
		deleteRows();
		// Account 9891 (B) also gets rate plan 9890, which lets it place the consult call in the
		// attended transfer. 9892 (C) only terminates.
		sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls, clAuthenticationType)"
				+ " values (9890, 'incall9890', 1, -1, 9890, 'pw', 1, -1, 16777216), (9891, 'incall9891', 3, -1, 9890, 'pw', 1, -1, 16777216), (9892, 'incall9892', 2, -1, -1, 'pw', 1, -1, 0)");
		sql("insert into vbClientBalance (cbAccountID, cbBalance) values (9890, 100.0), (9891, 100.0), (9892, 0)");
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9890, '127.0.0.1', 1, 9890, 39891), (9891, '127.0.0.1', 3, 9891, 39892), (9892, '127.0.0.1', 2, 9892, 39893)");
		sql("insert into vbDestination (dtDestID, dtDestCode) values (9890, '98901'), (9891, '98902'), (9892, '98903')");
		sql("insert into vbRatePlan (rpID) values (9890)");
		sql("insert into vbCallRate (crCallRateID, crFirstInterval, crIncrementInterval, crFlatRate, crIsSlotted) values (9890, 60, 60, 0.60, 2)");
		sql("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate) values (9890, 9890, 9890, 9890, 1, 1), (9891, 9891, 9890, 9890, 1, 1), (9892, 9892, 9890, 9890, 1, 1)");
		// When client 9890 dials 989015551, the number matches 98901 and reaches B first. The
		// forward row of pin owner 9893 then sends the call to 989025552, which matches 98902 (C).
		sql("insert into vbPin (pinNO, pinSerialNo, pinAccountID) values ('989015551', 'S9893', 9893)");
		sql("insert into vbForward (frID, frAccountID, frStatus, frNumber) values (9890, 9893, 1, '989025552')");
		caller = socket(39891);
		routeB = socket(39892);
		routeC = socket(39893);
		SwitchTestSupport.start();
		// The 8 s timeout makes mediaMessage fail with SocketTimeoutException instead of blocking
		// forever.
		mediaNode = new DatagramSocket(SwitchTestSupport.mediaNodePort(), java.net.InetAddress.getByName(SwitchTestSupport.HOST));
		mediaNode.setSoTimeout(8000);
		// 9890-9892: client 9890 to its three destinations; 9893: B (9891) to 98902...
		for (int i = 0; i < 4; i++)
		{
			// The terminating gateway is B for even i and C for odd i, and only i == 2 (98903) is
			// proxied. For example, i = 3 gives route 9893: account 9891, destination 9891
			// (98902), gateway 9892.
			sql("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus, rtGatewayType, rtIsProxyEnabled)"
					+ " values (" + (9890 + i) + ", " + (i == 3 ? 9891 : 9890) + ", " + iTelSwitchApplication.sharedSecretID + ", " + (i == 3 ? 9891 : 9890 + i) + ", 1, "
					+ (i % 2 == 1 ? 9892 : 9891) + ", 2, 1, 1, " + (i == 2 ? 1 : 0) + ")");
		}
		// The reloads put the rows written above in effect before the first test.
		RouteRepository.getInstance().reload(true);
		PinRepository.getInstance().reload(true);
		ForwardRepository.getInstance().reload(true);
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		deleteRows();
	}

	@Test
	void holdFromTheCalleeIsRelayedAndAnswered() throws Exception
	{
		// The nanoTime suffix keeps call IDs unique across runs, so CDR lookups by acctSessionID
		// cannot match an older row.
		String callID = "incall-hold-" + System.nanoTime();
		String invite = connect(callID, "989010001", routeB, SDP_B);
		// B's re-INVITE uses CSeq 2 because the switch's INVITE opened this dialog with 1. The
		// a=sendonly line puts the call on hold.
		send(routeB, fromRoute("INVITE", invite, 2, "", SDP_B + "a=sendonly\r\n"));
		String reInvite = receive(caller, "INVITE ", callID, "a=sendonly");
		assertTrue(reInvite.contains("m=audio 50000 "), reInvite);
		send(caller, answer(reInvite, 200, SDP_A + "a=recvonly\r\n"));
		// B's leg has its own Call-ID, not callID. CSeq 2 shows this 200 answers B's re-INVITE,
		// not the first INVITE.
		String ok = receive(routeB, "SIP/2.0 200 ", header(invite, "Call-ID"), "a=recvonly");
		assertTrue(ok.contains("CSeq: 2 INVITE"), ok);
	}

	@Test
	void blindTransferReachesTheTargetWithNotify200() throws Exception
	{
		String callID = "incall-refer-" + System.nanoTime();
		String invite = connect(callID, "989010002", routeB, SDP_B);
		String legB = header(invite, "Call-ID");
		send(routeB, fromRoute("REFER", invite, 2, "Refer-To: <sip:989020002@127.0.0.1>\r\nReferred-By: <sip:989010002@127.0.0.1>\r\n", null));
		receive(routeB, "SIP/2.0 202 ", legB);
		// The target is offered the caller's port 40000, not B's.
		String target = receive(routeC, "INVITE ", null, "989020002");
		assertTrue(target.contains("m=audio 40000 "), target);
		// The ":39600>" address is replaced with C's port, so the switch sends later requests of
		// this dialog to routeC.
		send(routeC, answer(target, 200, SDP_C).replace(":39600>", ":39893>"));
		// The sipfrag carries the target's answer to B before the switch hangs up B's leg.
		String notify = receive(routeB, "NOTIFY ", legB, "SIP/2.0 200 OK");
		assertTrue(notify.contains("Event: refer") && notify.contains("message/sipfrag"), notify);
		send(routeB, answer(notify, 200, null));
		String bye = receive(routeB, "BYE ", legB);
		send(routeB, answer(bye, 200, null));
		// the caller's media goes to the target
		String reInvite = receive(caller, "INVITE ", callID, "m=audio 60000 ");
		send(caller, answer(reInvite, 200, SDP_A));

		// From and To are swapped through a placeholder because the re-INVITE came from the
		// switch. Two plain replaces would leave both headers with the same value.
		send(caller, inDialog("BYE", callID, 3, reInvite.replace("From:", "X-From:").replace("To:", "From:").replace("X-From:", "To:")));
		receive(routeC, "BYE ", header(target, "Call-ID"));
		// a CDR for each call: caller - transferor, caller - target
		assertEquals("701", SIPProcessorCallTest.waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "disconnectCauseCode", callID));
		assertEquals(1, cdrsLike(callID + ";%"));
	}

	@Test
	void attendedTransferInvitesTheTargetWithReplacesOfItsOwnLeg() throws Exception
	{
		String callID = "incall-attended-" + System.nanoTime();
		String invite = connect(callID, "989010005", routeB, SDP_B);
		// B consults C through the switch
		String consultID = "incall-consult-" + System.nanoTime();
		// B's own call to 989020006 goes over route 9893 to C and becomes the consult leg.
		send(routeB, SIPProcessorCallTest.invite(consultID, 39892).replace(SIPProcessorCallTest.DIALED, "989020006"));
		String consult = receive(routeC, "INVITE ", null, "989020006");
		send(routeC, answer(consult, 200, SDP_C).replace(":39600>", ":39893>"));
		receive(routeB, "SIP/2.0 200 ", consultID);

		// The ";" and "=" inside the Replaces value are escaped as %3B and %3D. The tags x and y
		// are not the consult leg's real tags.
		send(routeB, fromRoute("REFER", invite, 2, "Refer-To: <sip:989020006@127.0.0.1?Replaces=" + consultID + "%3Bto-tag%3Dx%3Bfrom-tag%3Dy>\r\n", null));
		receive(routeB, "SIP/2.0 202 ", header(invite, "Call-ID"));
		String target = receive(routeC, "INVITE ", null, "Replaces:");
		// C must get a Replaces for the switch's own consult leg: its Call-ID, C's answer tag
		// r200, and the From tag of the switch's consult INVITE, not B's x and y.
		assertEquals(header(consult, "Call-ID") + ";to-tag=r200;from-tag=" + header(consult, "From").replaceAll(".*tag=", ""), header(target, "Replaces"));
	}

	@Test
	void unansweredCallIsForwardedWithDiversion() throws Exception
	{
		String callID = "incall-forward-" + System.nanoTime();
		send(caller, invite(callID, "989015551"));
		String invite = receive(routeB, "INVITE ", null, "989015551");
		// After B's 480, C gets the forward number 989025552 with a Diversion naming the dialed
		// number and reason no-answer.
		send(routeB, answer(invite, 480, null));
		String forwarded = receive(routeC, "INVITE ", null, "989025552");
		assertTrue(header(forwarded, "Diversion").startsWith("<sip:989015551@"), forwarded);
		assertTrue(header(forwarded, "Diversion").contains("reason=no-answer"), forwarded);
		// C's 486 is the final answer, and the caller must receive it.
		send(routeC, answer(forwarded, 486, null));
		receive(caller, "SIP/2.0 486 ", callID);
	}

	@Test
	void recordedCallAsksTheMediaNodeToRecord() throws Exception
	{
		String callID = "incall-record-" + System.nanoTime();
		send(caller, invite(callID, "989030003").replace("Max-Forwards: 70\r\n", "Max-Forwards: 70\r\nX-iTelCallRecord: 1\r\n"));
		// 98903 is proxied, so the media node is asked for ports before the route sees the INVITE.
		// 39906 is the route-facing audio port.
		ports(mediaMessage(RTPPortRequestImplementation.MEDIA_PORT_REQUEST), callID, false);
		String invite = receive(routeB, "INVITE ", null, "989030003");
		assertTrue(invite.contains("m=audio 39906 "), invite);
		send(routeB, answer(invite, 200, SDP_B).replace(":39600>", ":39892>"));
		String ok = receive(caller, "SIP/2.0 200 ", callID);
		send(caller, inDialog("ACK", callID, 1, ok));

		String record = new String(mediaMessage(RTPPortRequestImplementation.MEDIA_RECORD).getData());
		assertTrue(record.contains(callID) && (record.contains("_org") || record.contains("_ter")), record);
	}

	@Test
	void videoAddedToAProxiedCallGetsTheMediaNodesVideoPorts() throws Exception
	{
		String callID = "incall-video-" + System.nanoTime();
		send(caller, invite(callID, "989030004"));
		ports(mediaMessage(RTPPortRequestImplementation.MEDIA_PORT_REQUEST), callID, false);
		String invite = receive(routeB, "INVITE ", null, "989030004");
		send(routeB, answer(invite, 200, SDP_B).replace(":39600>", ":39892>"));
		String ok = receive(caller, "SIP/2.0 200 ", callID);
		send(caller, inDialog("ACK", callID, 1, ok));

		String video = SDP_A + "m=video 40002 RTP/AVP 96\r\n";
		// Content-Length is the SDP's character count, which equals its byte count because the SDP
		// is ASCII.
		send(caller, inDialog("INVITE", callID, 2, ok).replace("Content-Length: 0\r\n\r\n", "Content-Type: application/sdp\r\nContent-Length: " + video.length() + "\r\n\r\n" + video));
		// Adding video makes the switch ask for ports again for the same call, and the reply now
		// adds video ports.
		DatagramPacket request = mediaMessage(RTPPortRequestImplementation.MEDIA_PORT_REQUEST);
		assertTrue(new String(request.getData(), 0, request.getLength()).contains(callID));
		ports(request, callID, true);
		String reInvite = receive(routeB, "INVITE ", header(invite, "Call-ID"), "m=video 39910 ");
		assertTrue(reInvite.contains("m=audio 39906 "), reInvite);
	}

	/* ---------------------------------------------------------------- helpers */

	// the media node's ports for the call: 39904 / 39908 facing the caller, 39906 / 39910 facing the route
	static void ports(DatagramPacket request, String callID, boolean video) throws Exception
	{
		// The last addAttribute return is used as the datagram length. prepareMessage's value is
		// overwritten by the first attribute.
		byte[] reply = new byte[256];
		int length = MediaUtils.prepareMessage(reply, RTPPortRequestImplementation.MEDIA_PORT_RESPONSE);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_CALL_ID, callID, reply);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_ORG_AUDIO_PORT, 39904, reply);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_TER_AUDIO_PORT, 39906, reply);
		if (video)
		{
			length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_ORG_VIDEO_PORT, 39908, reply);
			length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_TER_VIDEO_PORT, 39910, reply);
		}
		// The reply goes back to the request's source address, whatever port the switch sent from.
		mediaNode.send(new DatagramPacket(reply, length, request.getSocketAddress()));
	}

	// the next message of the given type that the switch sends to the media node
	static DatagramPacket mediaMessage(int type) throws Exception
	{
		// Messages of other types are dropped. The 8 s socket timeout ends the loop if the wanted
		// type never arrives.
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			mediaNode.receive(packet);
			if (MediaUtils.twoByteToInt(packet.getData(), 0) == type)
			{
				return packet;
			}
		}
	}

	static String invite(String callID, String dialed)
	{
		return SIPProcessorCallTest.invite(callID, 39891).replace(SIPProcessorCallTest.DIALED, dialed);
	}

	// a call of the caller answered by the route: the INVITE the route got
	static String connect(String callID, String dialed, DatagramSocket route, String sdp) throws Exception
	{
		send(caller, invite(callID, dialed));
		String invite = receive(route, "INVITE ", null, dialed);
		send(route, answer(invite, 200, sdp).replace(":39600>", ":" + route.getLocalPort() + ">"));
		String ok = receive(caller, "SIP/2.0 200 ", callID);
		send(caller, inDialog("ACK", callID, 1, ok));
		// Waiting for the ACK at the route completes the dialog on both legs before the test sends
		// in-dialog requests.
		receive(route, "ACK ", header(invite, "Call-ID"));
		return invite;
	}

	// a request of route B in the dialog of the switch's INVITE (answered with the tag r200)
	static String fromRoute(String method, String invite, int cseq, String headers, String sdp)
	{
		String body = sdp == null ? "Content-Length: 0\r\n\r\n" : "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
		// The request-URI is the switch's Contact. From and To are the INVITE's swapped, since B
		// is now the sender. Via and Contact are fixed to 39892, so this builds requests for route
		// B only.
		return method + " " + header(invite, "Contact").replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:39892;branch=z9hG4bK" + method + cseq
				+ System.nanoTime() + "\r\nFrom: " + header(invite, "To") + ";tag=r200\r\nTo: " + header(invite, "From") + "\r\nCall-ID: " + header(invite, "Call-ID")
				+ "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:b@127.0.0.1:39892>\r\nMax-Forwards: 70\r\n" + headers + body;
	}

	static int cdrsLike(String pattern) throws Exception
	{
		// There is one table per 30 days (2,592,000,000 ms). For example, 5,200,000,000 ms gives
		// suffix 2.
		String table = "vbSuccessfulCDR_" + (System.currentTimeMillis() / (30L * 24 * 60 * 60 * 1000));
		long end = System.currentTimeMillis() + 10000;
		int count = 0;
		// Polls every 200 ms for up to 10 s until a row matches. A missing table ends the loop
		// with SQLException.
		while (System.currentTimeMillis() < end && count == 0)
		{
			Connection cn = DatabaseManagerSuccessful.getInstance().getConnection();
			try (Statement stmt = cn.createStatement(); ResultSet rs = stmt.executeQuery("select count(*) from " + table + " where acctSessionID like '" + pattern + "'"))
			{
				rs.next();
				count = rs.getInt(1);
			}
			finally
			{
				DatabaseManagerSuccessful.getInstance().freeConnection(cn);
			}
			Thread.sleep(200);
		}
		return count;
	}

	static void deleteRows() throws Exception
	{
		RadiusTestSupport.deleteRows(9890, 9899);
		sql("delete from vbForward where frID between 9890 and 9899");
	}
}
