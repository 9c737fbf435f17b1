package messageprocessor;

import static com.zenratix.RadiusTestSupport.deleteRows;
import static com.zenratix.RadiusTestSupport.sql;
import static messageprocessor.SIPProcessorCallTest.header;
import static messageprocessor.SIPProcessorCallTest.receive;
import static messageprocessor.SIPProcessorCallTest.send;
import static messageprocessor.SIPProcessorCallTest.socket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.SwitchTestSupport;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManagerFailed;
import databasemanager.DatabaseManagerSuccessful;

import callroute.RouteRepository;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.MediaNodeStub;

import util.MediaUtils;

/**
 * Proxied calls through the started switch: mediaNode holds a silent node first, then the media
 * node stand-in on SwitchTestSupport.mediaNodePort(). MariaDB rows 9700-9729: client 9700 calls
 * from gateway 127.0.0.1:39700 to destination 97009 over a proxy route to gateway 9701
 * (127.0.0.1:39701).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RTPPortRequestTest {
	/**
	 * 9700912345 matches destination code 97009.
	 */
	static final String DIALED = "9700912345";
	static final String SDP_CALLER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
	static final String SDP_ROUTE = "v=0\r\no=- 2 2 IN IP4 127.0.0.2\r\ns=-\r\nc=IN IP4 127.0.0.2\r\nt=0 0\r\nm=audio 50000 RTP/AVP 0\r\n";

	static DatagramSocket silentNode, caller, route;
	static MediaNodeStub mediaNode;

	@BeforeAll
	static void start() throws Exception {
		deleteRows(9700, 9729);
		sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls, clAuthenticationType)"
				+ " values (9700, 'media9700', 1, -1, 9700, 'pw9700', 1, -1, 16777216), (9701, 'media9701', 2, -1, -1, 'pw9701', 1, -1, 16777216)");
		sql("insert into vbClientBalance (cbAccountID, cbBalance) values (9700, 10.0), (9701, 0)");
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9700, '127.0.0.1', 1, 9700, 39700), (9701, '127.0.0.1', 2, 9701, 39701)");
		sql("insert into vbDestination (dtDestID, dtDestCode) values (9700, '97009')");
		sql("insert into vbRatePlan (rpID) values (9700)");
		sql("insert into vbCallRate (crCallRateID, crFirstInterval, crIncrementInterval, crFlatRate, crIsSlotted) values (9700, 60, 60, 0.60, 2)");
		sql("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate) values (9700, 9700, 9700, 9700, 1, 1)");
		caller = socket(39700);
		route = socket(39701);
		// Port 0 gives an ephemeral port. Nothing ever answers on it, and that port goes into the
		// node list below.
		silentNode = socket(0);
		SwitchTestSupport.start();
		// The last value, rtIsProxyEnabled 1, makes the call take media node ports.
		sql("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtTerminatingGWID, rtRouteProtocol, rtStatus, rtGatewayType, rtIsProxyEnabled)"
				+ " values (9700, 9700, " + iTelSwitchApplication.sharedSecretID + ", 9700, 1, 9701, 2, 1, 1, 1)");
		RouteRepository.getInstance().reload(true);
		mediaNode = new MediaNodeStub(SwitchTestSupport.mediaNodePort(), 41000);
		mediaNode.start();
		// the switch reads server.cfg again (as it does every 30 s): two media nodes now
		SwitchTestSupport.writeConfig("mediaNode=127.0.0.1:" + silentNode.getLocalPort() + ";127.0.0.1:" + SwitchTestSupport.mediaNodePort(),
				"mediaProxyPublicIP=127.0.0.1;127.0.0.1");
		iTelSwitchApplication.iTelSwitchApp.readConfigFromFile(SwitchTestSupport.configFile);
	}

	@AfterAll
	static void stop() throws Exception {
		silentNode.close();
		caller.close();
		route.close();
		mediaNode.halt();
		deleteRows(9700, 9729);
	}

	/**
	 * The order matters: test 3 halts mediaNode, which tests 1 and 2 need.
	 */
	@Test
	@Order(1)
	public void silentNodeIsPassedOverAndTheCallGoesThroughTheNextNodesPorts() throws Exception {
		String callID = "media-" + System.nanoTime();
		long start = System.currentTimeMillis();
		send(caller, invite(callID));
		assertEquals(callID, portRequestAtSilentNode());
		String invite = receive(route, "INVITE ", null, "From: <sip:" + user(callID));
		// The switch leaves the silent node only after at least 400 ms.
		assertTrue(System.currentTimeMillis() - start >= 400);
		// ports[0] faces the caller and ports[2] faces the route.
		int[] ports = mediaNode.allocation(callID);
		// the route gets the node's address and its port facing the route, the caller its port facing the caller
		assertTrue(invite.contains("c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + ports[2] + " "), invite);
		send(route, answer(invite, 200, SDP_ROUTE));
		String ok = receive(caller, "SIP/2.0 200 ", callID, "");
		assertTrue(ok.contains("c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + ports[0] + " "), ok);
		send(caller, inDialog("ACK", callID, 1, ok));

		// the call's end frees the ports at the node
		send(caller, inDialog("BYE", callID, 2, ok));
		receive(caller, "SIP/2.0 200 ", callID, "");
		send(route, answer(receive(route, "BYE ", header(invite, "Call-ID"), ""), 200, null));
		// Waits up to 20 × 100 ms = 2 s for the release to reach mediaNode.
		for (int i = 0; i < 20 && mediaNode.allocation(callID) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(mediaNode.allocation(callID));
	}

	@Test
	@Order(2)
	public void byeFromTheMediaNodeEndsTheCallWith702() throws Exception {
		String callID = "media-" + System.nanoTime();
		send(caller, invite(callID));
		String invite = receive(route, "INVITE ", null, "From: <sip:" + user(callID));
		send(route, answer(invite, 200, SDP_ROUTE));
		send(caller, inDialog("ACK", callID, 1, receive(caller, "SIP/2.0 200 ", callID, "")));
		Thread.sleep(300);

		// A MEDIA_BYE naming the call, sent from any local port to the media listen port, must
		// make the switch end both legs.
		byte[] bye = new byte[256];
		MediaUtils.prepareMessage(bye, RTPPortRequestImplementation.MEDIA_BYE);
		int length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_CALL_ID, callID, bye);
		try (DatagramSocket node = new DatagramSocket()) {
			node.send(new DatagramPacket(bye, length, InetAddress.getByName(SwitchTestSupport.HOST), SwitchTestSupport.mediaListenPort()));
		}
		send(caller, answer(receive(caller, "BYE ", callID, ""), 200, null));
		send(route, answer(receive(route, "BYE ", header(invite, "Call-ID"), ""), 200, null));
		assertEquals("702", waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", callID));
	}

	@Test
	@Order(3)
	public void callIsRefusedWith817WhenNoNodeAnswers() throws Exception {
		// With mediaNode halted, both listed nodes are silent.
		mediaNode.halt();
		String callID = "media-" + System.nanoTime();
		long start = System.currentTimeMillis();
		send(caller, invite(callID));
		assertEquals(callID, portRequestAtSilentNode());
		receive(caller, "SIP/2.0 500 ", callID, "");
		// Two silent nodes make the refusal take at least 800 ms, twice the bound in test 1.
		assertTrue(System.currentTimeMillis() - start >= 800);
		assertEquals("817", waitForCDR(DatabaseManagerFailed.getInstance(), "vbFailedCDR", callID));
	}

	// the call id of the next port request the silent node got
	static String portRequestAtSilentNode() throws Exception {
		// Bytes 0-1 hold message type 1, bytes 4-5 the first attribute's type 1, and bytes 6-7 its
		// length, with the value from byte 8. For example, a 20-char call ID fills bytes 8-27.
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		// The 3 s timeout fails the test if the switch never asks the silent node.
		silentNode.setSoTimeout(3000);
		silentNode.receive(packet);
		assertEquals(1, MediaUtils.twoByteToInt(packet.getData(), 0));
		assertEquals(1, MediaUtils.twoByteToInt(packet.getData(), 4));
		return new String(packet.getData(), 8, MediaUtils.twoByteToInt(packet.getData(), 6));
	}

	/* ---------------------------------------------------------------- SIP */

	static String user(String callID) {
		// The user is derived from the call ID so the route's INVITE for this call can be picked
		// by its From.
		return "555" + Math.abs(callID.hashCode());
	}

	static String invite(String callID) {
		return "INVITE sip:" + DIALED + "@127.0.0.1:" + SwitchTestSupport.orgPort() + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:39700;branch=z9hG4bK" + callID + "\r\n"
				+ "From: <sip:" + user(callID) + "@127.0.0.1>;tag=c" + callID + "\r\nTo: <sip:" + DIALED + "@127.0.0.1>\r\nCall-ID: " + callID + "\r\nCSeq: 1 INVITE\r\n"
				+ "Contact: <sip:" + user(callID) + "@127.0.0.1:39700>\r\nMax-Forwards: 70\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: " + SDP_CALLER.length() + "\r\n\r\n" + SDP_CALLER;
	}

	// an answer to a request received from the switch, with a To tag of its own
	static String answer(String request, int status, String sdp) {
		// Only Via, From, Call-ID and CSeq are copied. To gets tag "r" plus the status (e.g. r200)
		// unless it already has a tag.
		StringBuilder out = new StringBuilder("SIP/2.0 " + status + " Status\r\n");
		for (String line : request.split("\r\n")) {
			if (line.startsWith("Via:") || line.startsWith("From:") || line.startsWith("Call-ID:") || line.startsWith("CSeq:")) {
				out.append(line).append("\r\n");
			} else if (line.startsWith("To:")) {
				out.append(line).append(line.contains("tag=") ? "" : ";tag=r" + status).append("\r\n");
			}
		}
		// The Contact port is 39701 when the request mentions ":39701", otherwise 39700.
		out.append("Contact: <sip:answer@127.0.0.1:").append(request.contains(":39701") ? 39701 : 39700).append(">\r\n");
		out.append(sdp == null ? "Content-Length: 0\r\n\r\n" : "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
		return out.toString();
	}

	// ACK / BYE of the caller in the dialog of the switch's answer
	static String inDialog(String method, String callID, int cseq, String answer) {
		// The request-URI is the answer's Contact. From and To stay as in the answer because the
		// caller sent the INVITE.
		return method + " " + header(answer, "Contact").replaceAll(".*<([^>]*)>.*", "$1") + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:39700;branch=z9hG4bK" + method + cseq + callID + "\r\n"
				+ "From: " + header(answer, "From") + "\r\nTo: " + header(answer, "To") + "\r\nCall-ID: " + callID + "\r\nCSeq: " + cseq + " " + method + "\r\n"
				+ "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
	}

	/* ---------------------------------------------------------------- DB */

	// the disconnect cause of the call's CDR in this month's table of the pool
	static String waitForCDR(Object pool, String table, String callID) throws Exception {
		String name = table + "_" + (System.currentTimeMillis() / (30L * 24 * 60 * 60 * 1000));
		boolean failed = pool instanceof DatabaseManagerFailed;
		Connection connection = failed ? ((DatabaseManagerFailed) pool).getConnection() : ((DatabaseManagerSuccessful) pool).getConnection();
		try (Statement stmt = connection.createStatement()) {
			// Polls every 200 ms for 10 s. The sleep is the loop's update step.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
				try (ResultSet rs = stmt.executeQuery("select disconnectCauseCode from " + name + " where acctSessionID = '" + callID + "'")) {
					if (rs.next()) {
						return rs.getString(1);
					}
				} catch (java.sql.SQLException e) {
					// the month's table is made by the first CDR
				}
			}
		} finally {
			if (failed) {
				((DatabaseManagerFailed) pool).freeConnection(connection);
			} else {
				((DatabaseManagerSuccessful) pool).freeConnection(connection);
			}
		}
		throw new AssertionError("no CDR in " + name + " for " + callID);
	}


}
