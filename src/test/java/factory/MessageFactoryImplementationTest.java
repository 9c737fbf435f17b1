package factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import lorreno.LorreNo;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import billing.RouteInfoDTO;

import core.ConfigurationConstants;

import obnenia.EndPointHeader;
import obnenia.SIPDTO;
import obnenia.Status;

import presence.MessageInfoDTO;

import state.Dialog;

import util.ByteArray;
import util.MessageUtil;

public class MessageFactoryImplementationTest {

	static final String CALLER_IP = "192.168.1.20";
	static final int CALLER_PORT = 5062;
	static final String ROUTE_IP = "10.0.0.9";
	static final int ROUTE_PORT = 5090;

	/**
	 * The empty last entry makes each SDP body end in CRLF.
	 */
	static final String SDP = lines("v=0", "o=- 1 1 IN IP4 192.168.1.20", "s=-", "c=IN IP4 192.168.1.20", "t=0 0",
			"m=audio 40000 RTP/AVP 0 18", "a=rtpmap:0 PCMU/8000", "");
	static final String HOLD_SDP = lines("v=0", "o=- 1 2 IN IP4 10.0.0.1", "s=-", "c=IN IP4 10.0.0.1", "t=0 0",
			"m=audio 30000 RTP/AVP 0", "a=sendonly", "");
	static final String TER_SDP = lines("v=0", "o=- 7 7 IN IP4 10.0.0.9", "s=-", "c=IN IP4 10.0.0.9", "t=0 0",
			"m=audio 50000 RTP/AVP 0", "");

	/**
	 * The caller's INVITE has two Vias and a Record-Route, so their copies in responses and
	 * requests can be checked.
	 */
	static final String ORG_INVITE = message(lines(
			"INVITE sip:8801711000000@10.0.0.1:5060 SIP/2.0",
			"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bK-org-1;rport",
			"Via: SIP/2.0/UDP 172.16.0.1:5060;branch=z9hG4bK-proxy-1",
			"Record-Route: <sip:172.16.0.1;lr>",
			"Max-Forwards: 70",
			"From: \"Alice\" <sip:9501@10.0.0.1:5060>;tag=orgfromtag",
			"To: <sip:8801711000000@10.0.0.1:5060>",
			"Call-ID: org-call-1@192.168.1.20",
			"CSeq: 20 INVITE",
			"Contact: <sip:9501@192.168.1.20:5062;transport=udp>",
			"Content-Type: application/sdp"), SDP);

	MessageFactory factory;
	DatagramPacket packet;

	/**
	 * The bind settings are static and set before each test; Responses.init and the random Call-ID
	 * bytes come before the factory is built.
	 */
	@BeforeEach
	public void configure() {
		ConfigurationConstants.orgBindIPStr = "10.0.0.1";
		ConfigurationConstants.orgBindIP = "10.0.0.1".getBytes();
		ConfigurationConstants.orgBindPort = "5060".getBytes();
		ConfigurationConstants.terBindIPStr = "10.0.0.2";
		ConfigurationConstants.terBindIP = "10.0.0.2".getBytes();
		ConfigurationConstants.terBindPort = "5080".getBytes();
		Responses.init();
		MessageUtil.setRandomCallIDBytes();
		factory = new MessageFactoryImplementation();
		// One 2048-byte packet is reused for every message.
		packet = new DatagramPacket(new byte[2048], 2048);
	}

	static String lines(String... lines) {
		return String.join("\r\n", lines);
	}

	static String message(String head, String body) {
		// Content-Length counts chars, which equals bytes only for ASCII bodies like these.
		return head + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	static SIPDTO parse(String text, String ip, int port) throws Exception {
		return parse(text.getBytes(), text.length(), ip, port);
	}

	static SIPDTO parse(byte[] data, int length, String ip, int port) throws Exception {
		SIPDTO dto = SIPDTO.getInstance();
		dto.init(data, length, InetAddress.getByName(ip), port, null, null, false);
		// A status of -1 means the parser did not recognise the message.
		assertNotEquals(-1, dto.m_Status.m_statusName, "not parsed: " + new String(data, 0, length));
		return dto;
	}

	// the message in the packet, checked to be addressed to ip:port
	static SIPDTO sent(DatagramPacket packet, String ip, int port) throws Exception {
		assertEquals(InetAddress.getByName(ip), packet.getAddress());
		assertEquals(port, packet.getPort());
		byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
		SIPDTO dto = parse(data, data.length, ip, port);
		// The body starts after the first blank line; Content-Length must count exactly the bytes
		// after it.
		int bodyStart = new String(data).indexOf("\r\n\r\n") + 4;
		assertEquals(data.length - bodyStart, dto.m_ContentLength, "Content-Length must match the body");
		// wiped, so that a builder that writes nothing cannot pass on this message
		Arrays.fill(packet.getData(), (byte) 0);
		packet.setAddress(InetAddress.getLoopbackAddress());
		packet.setPort(1);
		// Running with -Dfactory.print prints each message.
		if (System.getProperty("factory.print") != null) {
			System.out.println(new String(data) + "\n----");
		}
		return dto;
	}

	static String text(SIPDTO dto, int offset, int length) {
		return new String(dto.m_data, offset, length);
	}

	static String raw(SIPDTO dto) {
		return new String(dto.m_data);
	}

	static String body(SIPDTO dto) {
		// The body is taken from the end of m_data, which holds exactly the message.
		return text(dto, dto.m_data.length - dto.m_ContentLength, dto.m_ContentLength);
	}

	static String branch(SIPDTO dto) {
		return text(dto, dto.m_HeaderVia.m_ParamBranch, dto.m_HeaderVia.m_ParamBranchLength);
	}

	static String viaHost(SIPDTO dto) {
		return text(dto, dto.m_HeaderVia.m_ParamSentByAddress, dto.m_HeaderVia.m_ParamSentByAddressLength) + ":"
				+ text(dto, dto.m_HeaderVia.m_ParamSentByPort, dto.m_HeaderVia.m_ParamSentByPortLength);
	}

	static String user(SIPDTO dto, EndPointHeader h) {
		return text(dto, h.m_UserName, h.m_UserNameLength);
	}

	static String tag(SIPDTO dto, EndPointHeader h) {
		// Null when there is no tag parameter, so a missing To tag can be asserted.
		return h.m_TagLength == 0 ? null : text(dto, h.m_Tag, h.m_TagLength);
	}

	static String callId(SIPDTO dto) {
		return text(dto, dto.m_HeaderCallId.m_StartIndex, dto.m_HeaderCallId.m_Length);
	}

	static String cseq(SIPDTO dto) {
		return text(dto, dto.m_HeaderCseq.m_CseqNo, dto.m_HeaderCseq.m_CseqNoLength) + " "
				+ text(dto, dto.m_HeaderCseq.m_Method, dto.m_HeaderCseq.m_MethodLength);
	}

	static String contact(SIPDTO dto) {
		assertTrue(dto.m_HeaderContact.m_Header, "Contact missing");
		return text(dto, dto.m_HeaderContact.m_UserName, dto.m_HeaderContact.m_UserNameLength) + "@"
				+ text(dto, dto.m_HeaderContact.m_UserHostName, dto.m_HeaderContact.m_UserHostNameLength) + ":"
				+ text(dto, dto.m_HeaderContact.m_Port, dto.m_HeaderContact.m_PortLength);
	}

	static String requestUri(SIPDTO dto) {
		return text(dto, dto.m_HeaderRequestLine.m_UserName, dto.m_HeaderRequestLine.m_UserNameLength) + "@"
				+ text(dto, dto.m_HeaderRequestLine.m_HostName, dto.m_HeaderRequestLine.m_HostNameLength) + ":"
				+ text(dto, dto.m_HeaderRequestLine.m_Port, dto.m_HeaderRequestLine.m_PortLength);
	}

	static String maxForwards(SIPDTO dto) {
		return text(dto, dto.m_HeaderMaxForwards.m_StartIndex, dto.m_HeaderMaxForwards.m_Length);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static String md5(String s) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
	}

	Dialog callerDialog() throws Exception {
		Dialog dialog = new Dialog(parse(ORG_INVITE, CALLER_IP, CALLER_PORT));
		RouteInfoDTO route = new RouteInfoDTO();
		route.TerminatingIP = ROUTE_IP;
		route.TerminatingPort = ROUTE_PORT;
		route.dialedNumber = "8801711000000";
		dialog.m_Routes = new Vector<RouteInfoDTO>();
		dialog.m_Routes.add(route);
		return dialog;
	}

	@Test
	public void inviteCancelAndAckToTheRoute() throws Exception {
		// MessageFactory.getInstance must pick this implementation.
		assertEquals(MessageFactoryImplementation.class.getName(), MessageFactory.getInstance().getClass().getName());
		Dialog dialog = callerDialog();

		// The INVITE to the route gets a new Call-ID, branch, From tag and CSeq for the ter leg,
		// all kept in the dialog; Via and Contact carry the ter bind address, while the caller's
		// user and display name stay.
		factory.createInviteMessage(dialog, packet, SDP.getBytes(), null, true, null);
		SIPDTO invite = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(Status.METHOD_INVITE, invite.m_Status.m_statusName);
		assertEquals("8801711000000@10.0.0.9:5090", requestUri(invite));
		assertEquals("10.0.0.2:5080", viaHost(invite));
		assertEquals(new String(dialog.m_TerBranch), branch(invite));
		assertTrue(branch(invite).startsWith("z9hG4bK"));
		assertEquals("70", maxForwards(invite));
		assertEquals("9501", user(invite, invite.m_HeaderFrom));
		assertEquals("Alice", text(invite, invite.m_HeaderFrom.m_UserDisplayName, invite.m_HeaderFrom.m_UserDisplayNameLength));
		assertEquals(new String(dialog.m_TerFromTag), tag(invite, invite.m_HeaderFrom));
		assertEquals("8801711000000", user(invite, invite.m_HeaderTo));
		// An initial INVITE carries no To tag.
		assertEquals(null, tag(invite, invite.m_HeaderTo));
		assertEquals(dialog.m_TerCallID.toString(), callId(invite));
		assertNotEquals("org-call-1@192.168.1.20", callId(invite));
		assertEquals(new String(dialog.m_TerCSeq) + " INVITE", cseq(invite));
		assertEquals("9501@10.0.0.2:5080", contact(invite));
		assertTrue(invite.m_PAssertedIdentityHeader.m_Header);
		assertEquals("9501", text(invite, invite.m_PAssertedIdentityHeader.m_UserName, invite.m_PAssertedIdentityHeader.m_UserNameLength));
		assertEquals("application/sdp", text(invite, invite.m_HeaderContentType.m_StartIndex, invite.m_HeaderContentType.m_Length));
		assertEquals(SDP, body(invite));
		String firstBranch = branch(invite);
		long firstCSeq = Long.parseLong(new String(dialog.m_TerCSeq));

		// after a 407: the INVITE again with credentials, as a new transaction
		ProxyAuthorizationHeader auth = ProxyAuthorizationHeader.getInstance();
		auth.username = "gwuser".getBytes();
		auth.password = "secret".getBytes();
		auth.realm = "carrier".getBytes();
		auth.nonce = "4f2a1b9c".getBytes();
		// Same Call-ID and From tag, CSeq one higher and a fresh branch stored in the dialog; the
		// Contact host comes from the last argument, and with the fifth argument false there is no
		// P-Asserted-Identity.
		factory.createInviteMessage(dialog, packet, SDP.getBytes(), auth, false, "switch.example.com:5080".getBytes());
		SIPDTO authInvite = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(callId(invite), callId(authInvite));
		assertEquals(tag(invite, invite.m_HeaderFrom), tag(authInvite, authInvite.m_HeaderFrom));
		assertEquals((firstCSeq + 1) + " INVITE", cseq(authInvite));
		assertNotEquals(firstBranch, branch(authInvite));
		assertEquals(new String(dialog.m_TerBranch), branch(authInvite));
		assertEquals("9501@switch.example.com:5080", contact(authInvite));
		assertFalse(authInvite.m_PAssertedIdentityHeader.m_Header);
		assertTrue(authInvite.m_HeaderProxyAuthorization.m_Header);
		String uri = "sip:8801711000000@10.0.0.9:5090";
		// Digest without qop: MD5(HA1:nonce:HA2), where HA1 = MD5(user:realm:password) and HA2 =
		// MD5(method:uri), with uri the request URI.
		String response = md5(md5("gwuser:carrier:secret") + ":4f2a1b9c:" + md5("INVITE:" + uri));
		assertEquals(uri, text(authInvite, authInvite.m_HeaderProxyAuthorization.m_AuthUri, authInvite.m_HeaderProxyAuthorization.m_AuthUriLength));
		assertEquals(response, text(authInvite, authInvite.m_HeaderProxyAuthorization.m_AuthResponse, authInvite.m_HeaderProxyAuthorization.m_AuthResponseLength));
		assertEquals("gwuser", text(authInvite, authInvite.m_HeaderProxyAuthorization.m_AuthUser, authInvite.m_HeaderProxyAuthorization.m_AuthUserLength));

		// the caller hangs up: CANCEL matches the INVITE's request line, Via, From, To and CSeq number
		factory.createCANCELMessage(dialog, packet, null);
		SIPDTO cancel = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(Status.METHOD_CANCEL, cancel.m_Status.m_statusName);
		assertEquals(requestUri(authInvite), requestUri(cancel));
		assertEquals(branch(authInvite), branch(cancel));
		assertEquals(tag(authInvite, authInvite.m_HeaderFrom), tag(cancel, cancel.m_HeaderFrom));
		assertEquals(null, tag(cancel, cancel.m_HeaderTo));
		assertEquals(callId(authInvite), callId(cancel));
		// CANCEL carries the CSeq number of the INVITE it cancels, here the second one.
		assertEquals((firstCSeq + 1) + " CANCEL", cseq(cancel));
		assertEquals(0, cancel.m_ContentLength);

		// ACK for the route's 487
		dialog.m_TerToTag = "route487tag".getBytes();
		// An ACK for a non-2xx response reuses the INVITE's branch and CSeq number and takes the
		// route's To tag.
		factory.createACKMessage(dialog, packet, null);
		SIPDTO ack = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(Status.METHOD_ACK, ack.m_Status.m_statusName);
		assertEquals(requestUri(authInvite), requestUri(ack));
		assertEquals(branch(authInvite), branch(ack));
		assertEquals("route487tag", tag(ack, ack.m_HeaderTo));
		assertEquals(tag(authInvite, authInvite.m_HeaderFrom), tag(ack, ack.m_HeaderFrom));
		assertEquals(callId(authInvite), callId(ack));
		assertEquals((firstCSeq + 1) + " ACK", cseq(ack));
		assertEquals(0, ack.m_ContentLength);
	}

	@Test
	public void responsesGoBackToTheSender() throws Exception {
		Dialog dialog = callerDialog();
		SIPDTO orgInvite = dialog.m_SipDTO;

		// Responses copy every Via, From, Call-ID and CSeq of the request and go to its source
		// address.
		factory.createReponseMessage(orgInvite, 100, packet, dialog);
		SIPDTO trying = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(100, trying.m_Status.m_statusName);
		assertTrue(raw(trying).startsWith("SIP/2.0 100 Trying\r\n"));
		assertEquals(2, trying.m_ListOfVia.size());
		assertEquals("z9hG4bK-org-1", branch(trying));
		assertEquals("z9hG4bK-proxy-1", text(trying, trying.m_ListOfVia.get(1).m_ParamBranch, trying.m_ListOfVia.get(1).m_ParamBranchLength));
		assertEquals("orgfromtag", tag(trying, trying.m_HeaderFrom));
		// 100 Trying has no To tag; the 180 creates the dialog's org To tag.
		assertEquals(null, tag(trying, trying.m_HeaderTo));
		assertEquals("org-call-1@192.168.1.20", callId(trying));
		assertEquals("20 INVITE", cseq(trying));
		assertEquals(0, trying.m_ContentLength);

		factory.createReponseMessage(orgInvite, 180, packet, dialog);
		SIPDTO ringing = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(180, ringing.m_Status.m_statusName);
		assertNotNull(dialog.m_orgToTag);
		assertEquals(new String(dialog.m_orgToTag), tag(ringing, ringing.m_HeaderTo));
		// The Record-Route is copied into the 180.
		assertEquals(1, ringing.m_ListOfRecordRoute.size());
		// Contact is the dialed number at the org bind address.
		assertEquals("8801711000000@10.0.0.1:5060", contact(ringing));

		// the route's 200 OK, relayed with its SDP
		SIPDTO terOk = parse(message(lines(
				"SIP/2.0 200 OK",
				"Via: SIP/2.0/UDP 10.0.0.2:5080;branch=z9hG4bK-ter-1",
				"From: <sip:9501@10.0.0.2:5080>;tag=terfromtag",
				"To: <sip:8801711000000@10.0.0.9:5090>;tag=tertotag",
				"Call-ID: ter-call-1@10.0.0.2",
				"CSeq: 100000001 INVITE",
				"Contact: <sip:gw@10.0.0.9:5090>",
				"Content-Type: application/sdp"), TER_SDP), ROUTE_IP, ROUTE_PORT);
		// The route's 200 goes to the caller with org-leg headers (the caller's branch, Call-ID
		// and CSeq and the org To tag) and the route's SDP as body.
		factory.createResponseToOrg(terOk, dialog, 200, packet, "sip:8801711000000@10.0.0.1".getBytes(), null);
		SIPDTO ok = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(200, ok.m_Status.m_statusName);
		assertEquals("z9hG4bK-org-1", branch(ok));
		assertEquals("org-call-1@192.168.1.20", callId(ok));
		assertEquals("20 INVITE", cseq(ok));
		assertEquals(new String(dialog.m_orgToTag), tag(ok, ok.m_HeaderTo));
		assertEquals("8801711000000", text(ok, ok.m_PAssertedIdentityHeader.m_UserName, ok.m_PAssertedIdentityHeader.m_UserNameLength));
		assertEquals(TER_SDP, body(ok));

		// The given header becomes the Contact; there is no body.
		factory.createResponseToOrg(orgInvite, dialog, 486, packet, null, "<sip:busy@10.0.0.1:5060>".getBytes());
		SIPDTO busy = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(486, busy.m_Status.m_statusName);
		assertEquals("busy@10.0.0.1:5060", contact(busy));
		assertEquals(new String(dialog.m_orgToTag), tag(busy, busy.m_HeaderTo));
		assertEquals(0, busy.m_ContentLength);

		// the caller puts the call on hold
		SIPDTO reInvite = parse(message(lines(
				"INVITE sip:8801711000000@10.0.0.1:5060 SIP/2.0",
				"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bK-org-2",
				"From: \"Alice\" <sip:9501@10.0.0.1:5060>;tag=orgfromtag",
				"To: <sip:8801711000000@10.0.0.1:5060>;tag=" + new String(dialog.m_orgToTag),
				"Call-ID: org-call-1@192.168.1.20",
				"CSeq: 21 INVITE",
				"Content-Type: application/sdp"), SDP.replace("a=rtpmap:0 PCMU/8000", "a=sendonly")), CALLER_IP, CALLER_PORT);
		// The answer to the hold re-INVITE uses that re-INVITE's branch and CSeq and the SDP
		// given.
		factory.createHoldResponse(reInvite, dialog, 200, true, packet, HOLD_SDP.getBytes(), "10.0.0.1:5060".getBytes());
		SIPDTO holdOk = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(200, holdOk.m_Status.m_statusName);
		assertEquals("z9hG4bK-org-2", branch(holdOk));
		assertEquals("21 INVITE", cseq(holdOk));
		assertEquals(new String(dialog.m_orgToTag), tag(holdOk, holdOk.m_HeaderTo));
		assertEquals("8801711000000@10.0.0.1:5060", contact(holdOk));
		assertTrue(holdOk.m_PAssertedIdentityHeader.m_Header);
		assertEquals(HOLD_SDP, body(holdOk));

		// the route hangs up
		SIPDTO bye = parse(message(lines(
				"BYE sip:9501@10.0.0.2:5080 SIP/2.0",
				"Via: SIP/2.0/UDP 10.0.0.9:5090;branch=z9hG4bK-route-bye",
				"From: <sip:8801711000000@10.0.0.9:5090>;tag=tertotag",
				"To: <sip:9501@10.0.0.2:5080>;tag=terfromtag",
				"Call-ID: ter-call-1@10.0.0.2",
				"CSeq: 5 BYE"), ""), ROUTE_IP, ROUTE_PORT);
		// A response on the ter leg echoes the request's tags as sent (To terfromtag, From
		// tertotag); Contact is the ter bind address.
		factory.createTERReponseMessage(bye, 200, packet);
		SIPDTO byeOk = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(200, byeOk.m_Status.m_statusName);
		assertEquals("z9hG4bK-route-bye", branch(byeOk));
		assertEquals("terfromtag", tag(byeOk, byeOk.m_HeaderTo));
		assertEquals("tertotag", tag(byeOk, byeOk.m_HeaderFrom));
		assertEquals("5 BYE", cseq(byeOk));
		assertEquals("9501@10.0.0.2:5080", contact(byeOk));
	}

	@Test
	public void requestsInsideTheCallOnBothLegs() throws Exception {
		Dialog dialog = callerDialog();
		// After this INVITE the dialog holds the ter Call-ID, From tag and CSeq read next.
		factory.createInviteMessage(dialog, packet, SDP.getBytes(), null, false, null);
		String terCallId = dialog.m_TerCallID.toString();
		String terFromTag = new String(dialog.m_TerFromTag);
		long terCSeq = Long.parseLong(new String(dialog.m_TerCSeq));

		SIPDTO terOk = parse(message(lines(
				"SIP/2.0 200 OK",
				"Via: SIP/2.0/UDP 10.0.0.2:5080;branch=" + new String(dialog.m_TerBranch),
				"Record-Route: <sip:10.0.0.8;lr>",
				"Record-Route: <sip:10.0.0.7;lr>",
				"From: <sip:9501@10.0.0.2:5080>;tag=" + terFromTag,
				"To: <sip:8801711000000@10.0.0.9:5090>;tag=tertotag",
				"Call-ID: " + terCallId,
				"CSeq: " + terCSeq + " INVITE",
				"Contact: <sip:gw@10.0.0.9:5090>",
				"Content-Type: application/sdp"), TER_SDP), ROUTE_IP, ROUTE_PORT);
		factory.createACK_200OK(dialog, terOk, packet, null);
		SIPDTO ack = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(Status.METHOD_ACK, ack.m_Status.m_statusName);
		assertEquals("gw@10.0.0.9:5090", requestUri(ack));
		assertEquals("10.0.0.2:5080", viaHost(ack));
		assertNotEquals(new String(dialog.m_TerBranch), branch(ack));
		String ackText = raw(ack);
		assertTrue(ackText.indexOf("Route: <sip:10.0.0.7;lr>") < ackText.indexOf("Route: <sip:10.0.0.8;lr>"), ackText);
		assertEquals(terFromTag, tag(ack, ack.m_HeaderFrom));
		assertEquals("tertotag", tag(ack, ack.m_HeaderTo));
		assertEquals(terCallId, callId(ack));
		assertEquals(terCSeq + " ACK", cseq(ack));
		assertEquals("9501@10.0.0.2:5080", contact(ack));

		// the ter leg established
		dialog.m_TerToTag = "tertotag".getBytes();
		// The Route set and remote target as stored once the ter leg is set up.
		dialog.m_RoutesHeader = new ByteArray("<sip:10.0.0.7;lr>,<sip:10.0.0.8;lr>".getBytes());
		dialog.m_terRequestURI = new ByteArray("sip:gw@10.0.0.9:5090".getBytes());

		// A re-INVITE in the dialog: CSeq one past the INVITE, the Route header as stored, and the
		// branch kept in the dialog.
		factory.createRequest(terCallId.getBytes(), dialog, packet, HOLD_SDP.getBytes(), null, true, null);
		SIPDTO reInvite = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(Status.METHOD_INVITE, reInvite.m_Status.m_statusName);
		assertEquals("gw@10.0.0.9:5090", requestUri(reInvite));
		assertTrue(raw(reInvite).contains("\r\nRoute: <sip:10.0.0.7;lr>,<sip:10.0.0.8;lr>\r\n"));
		assertEquals(terFromTag, tag(reInvite, reInvite.m_HeaderFrom));
		assertEquals("tertotag", tag(reInvite, reInvite.m_HeaderTo));
		assertEquals(terCallId, callId(reInvite));
		assertEquals((terCSeq + 1) + " INVITE", cseq(reInvite));
		assertEquals(new String(dialog.m_TerBranch), branch(reInvite));
		assertTrue(reInvite.m_PAssertedIdentityHeader.m_Header);
		assertEquals(HOLD_SDP, body(reInvite));

		// the route's answer is sent on to the caller as a re-INVITE
		factory.createORG_Request("org-call-1@192.168.1.20".getBytes(), dialog, packet, HOLD_SDP.getBytes(), false);
		// The org-leg request reverses the caller's dialog: From is the dialed number with the org
		// To tag and To the caller with its tag; the Request-URI is the caller's Contact, Route
		// comes from the INVITE's Record-Route and CSeq from m_OrgCSeqNo.
		SIPDTO orgReInvite = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(Status.METHOD_INVITE, orgReInvite.m_Status.m_statusName);
		assertEquals("9501@192.168.1.20:5062", requestUri(orgReInvite));
		assertEquals("10.0.0.1:5060", viaHost(orgReInvite));
		assertTrue(raw(orgReInvite).contains("\r\nRoute: <sip:172.16.0.1;lr>\r\n"));
		assertEquals("8801711000000", user(orgReInvite, orgReInvite.m_HeaderFrom));
		assertEquals(new String(dialog.m_orgToTag), tag(orgReInvite, orgReInvite.m_HeaderFrom));
		assertEquals("9501", user(orgReInvite, orgReInvite.m_HeaderTo));
		assertEquals("orgfromtag", tag(orgReInvite, orgReInvite.m_HeaderTo));
		assertEquals("org-call-1@192.168.1.20", callId(orgReInvite));
		assertEquals(new String(dialog.m_OrgCSeqNo) + " INVITE", cseq(orgReInvite));
		assertEquals("8801711000000@10.0.0.1:5060", contact(orgReInvite));
		assertEquals(HOLD_SDP, body(orgReInvite));
		long orgCSeq = Long.parseLong(new String(dialog.m_OrgCSeqNo));

		// an INFO of the route relayed to the caller, with its body
		SIPDTO info = parse(message(lines(
				"INFO sip:9501@10.0.0.2:5080 SIP/2.0",
				"Via: SIP/2.0/UDP 10.0.0.9:5090;branch=z9hG4bK-route-info",
				"From: <sip:8801711000000@10.0.0.9:5090>;tag=tertotag",
				"To: <sip:9501@10.0.0.2:5080>;tag=" + terFromTag,
				"Call-ID: " + terCallId,
				"CSeq: 6 INFO",
				"Content-Type: application/dtmf-relay"), "Signal=5\r\nDuration=160\r\n"), ROUTE_IP, ROUTE_PORT);
		// An INFO passed as the last argument is relayed with its Content-Type and body, at the
		// next org CSeq.
		factory.createORG_Request("org-call-1@192.168.1.20".getBytes(), dialog, packet, null, false, info);
		SIPDTO orgInfo = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(Status.METHOD_INFO, orgInfo.m_Status.m_statusName);
		assertEquals((orgCSeq + 1) + " INFO", cseq(orgInfo));
		assertEquals("orgfromtag", tag(orgInfo, orgInfo.m_HeaderTo));
		assertEquals("application/dtmf-relay", text(orgInfo, orgInfo.m_HeaderContentType.m_StartIndex, orgInfo.m_HeaderContentType.m_Length));
		assertEquals("Signal=5\r\nDuration=160\r\n", body(orgInfo));

		// BYE to both ends
		factory.createORG_BYE("org-call-1@192.168.1.20".getBytes(), dialog, packet);
		// Each leg counts its own CSeq: the org BYE is orgCSeq+2 after the re-INVITE and the INFO,
		// the ter BYE terCSeq+2 after the re-INVITE.
		SIPDTO orgBye = sent(packet, CALLER_IP, CALLER_PORT);
		assertEquals(Status.METHOD_BYE, orgBye.m_Status.m_statusName);
		assertEquals("9501@192.168.1.20:5062", requestUri(orgBye));
		assertEquals(new String(dialog.m_orgToTag), tag(orgBye, orgBye.m_HeaderFrom));
		assertEquals("orgfromtag", tag(orgBye, orgBye.m_HeaderTo));
		assertEquals("org-call-1@192.168.1.20", callId(orgBye));
		assertEquals((orgCSeq + 2) + " BYE", cseq(orgBye));
		assertEquals(0, orgBye.m_ContentLength);

		// The Call-ID picks the leg: the ter Call-ID sends the BYE to the route with ter headers
		// and the Route set.
		factory.createORG_BYE(terCallId.getBytes(), dialog, packet);
		SIPDTO terBye = sent(packet, ROUTE_IP, ROUTE_PORT);
		assertEquals(Status.METHOD_BYE, terBye.m_Status.m_statusName);
		assertEquals("gw@10.0.0.9:5090", requestUri(terBye));
		assertEquals("10.0.0.2:5080", viaHost(terBye));
		assertEquals(terFromTag, tag(terBye, terBye.m_HeaderFrom));
		assertEquals("tertotag", tag(terBye, terBye.m_HeaderTo));
		assertEquals(terCallId, callId(terBye));
		assertEquals((terCSeq + 2) + " BYE", cseq(terBye));
		assertTrue(raw(terBye).contains("\r\nRoute: <sip:10.0.0.7;lr>,<sip:10.0.0.8;lr>\r\n"));
	}

	@Test
	public void messageRelayAndItsSourceHeader() throws Exception {
		SIPDTO im = parse(message(lines(
				"MESSAGE sip:9502@10.0.0.1:5060 SIP/2.0",
				"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bK-im-1;rport",
				"From: \"Alice\" <sip:9501@10.0.0.1:5060>;tag=imfromtag",
				"To: <sip:9502@10.0.0.1:5060>",
				"Call-ID: im-call-1@192.168.1.20",
				"CSeq: 5 MESSAGE",
				"X-iTelSendTimestamp: 1700000000000",
				"Content-Type: text/plain"), "hello"), CALLER_IP, CALLER_PORT);

		// A request outside a dialog takes its Call-ID and CSeq from the arguments, gets a new
		// branch, keeps the source's From user and tag and copies X-iTelSendTimestamp; the
		// Request-URI picks the destination.
		factory.createTerRequestWithoutDialog(im, "ter-im-1@10.0.0.1".getBytes(), "MESSAGE", 7,
				new ByteArray("sip:9502@192.168.1.30:5064".getBytes()), null, "sip:9501@10.0.0.1:5060".getBytes(), packet);
		SIPDTO relayed = sent(packet, "192.168.1.30", 5064);
		assertEquals(Status.METHOD_MESSAGE, relayed.m_Status.m_statusName);
		assertEquals("9502@192.168.1.30:5064", requestUri(relayed));
		assertEquals("10.0.0.1:5060", viaHost(relayed));
		assertNotEquals("z9hG4bK-im-1", branch(relayed));
		assertEquals("9501", user(relayed, relayed.m_HeaderFrom));
		assertEquals("imfromtag", tag(relayed, relayed.m_HeaderFrom));
		assertEquals("9502", user(relayed, relayed.m_HeaderTo));
		assertEquals("ter-im-1@10.0.0.1", callId(relayed));
		assertEquals("7 MESSAGE", cseq(relayed));
		assertEquals("9501@10.0.0.1:5060", contact(relayed));
		assertTrue(relayed.m_PAssertedIdentityHeader.m_Header);
		assertTrue(raw(relayed).contains("\r\nX-iTelSendTimestamp: 1700000000000\r\n"));
		assertEquals("text/plain", text(relayed, relayed.m_HeaderContentType.m_StartIndex, relayed.m_HeaderContentType.m_Length));
		assertEquals("hello", body(relayed));

		MessageInfoDTO info = new MessageInfoDTO();
		// srcHeader holds the header lines for answering the source; with a status line and
		// Content-Length it parses as a 200 on the IM's transaction, with a To tag added.
		factory.createSrcHeader(im, info);
		assertNotNull(info.srcHeader);
		String response = "SIP/2.0 200 OK\r\n" + info.srcHeader + "Content-Length: 0\r\n\r\n";
		SIPDTO ok = parse(response, CALLER_IP, CALLER_PORT);
		assertEquals(200, ok.m_Status.m_statusName);
		assertEquals("z9hG4bK-im-1", branch(ok));
		assertEquals("imfromtag", tag(ok, ok.m_HeaderFrom));
		assertNotNull(tag(ok, ok.m_HeaderTo));
		assertEquals("im-call-1@192.168.1.20", callId(ok));
		assertEquals("5 MESSAGE", cseq(ok));
	}

	@Test
	public void byteSaverPeersGetFramedMessages() throws Exception {
		Dialog dialog = callerDialog();
		// isEncoded on the route makes the INVITE go out framed for a byte-saver peer.
		dialog.m_Routes.get(0).isEncoded = true;

		factory.createInviteMessage(dialog, packet, SDP.getBytes(), null, false, null);
		byte[] framed = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
		// The framed message begins with lorreNoHeader and holds no readable method; the parser
		// decodes it.
		assertArrayEquals(ConfigurationConstants.lorreNoHeader, Arrays.copyOf(framed, ConfigurationConstants.lorreNoHeader.length));
		assertFalse(new String(framed).contains("INVITE"));
		SIPDTO invite = parse(framed, framed.length, ROUTE_IP, ROUTE_PORT);
		assertTrue(invite.m_lorreNo);
		assertEquals(Status.METHOD_INVITE, invite.m_Status.m_statusName);
		assertEquals(dialog.m_TerCallID.toString(), callId(invite));
		assertEquals(SDP, body(invite));

		// a response to a dialer's framed request goes back framed with the sender header
		byte[] request = dialog.m_SipDTO.m_data;
		byte[] dialerPacket = new byte[4096];
		// The caller's INVITE is framed here as a dialer would send it.
		int length = LorreNo.getInstance().encode(request, 0, request.length, dialerPacket, 0, ConfigurationConstants.lorreNoHeader, false);
		SIPDTO dialerInvite = parse(dialerPacket, length, CALLER_IP, CALLER_PORT);
		assertTrue(dialerInvite.m_lorreNo);

		factory.createReponseMessage(dialerInvite, 180, packet, dialog);
		assertEquals(InetAddress.getByName(CALLER_IP), packet.getAddress());
		byte[] response = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
		// The reply to a framed request starts with the sender header and decodes back to the 180.
		assertTrue(LorreNo.getInstance().isLorreNoSenderHeader(response, 0));
		byte[] decoded = new byte[4096];
		int decodedLength = LorreNo.getInstance().decodeSentData(response, 0, response.length, decoded, 0, true);
		SIPDTO ringing = parse(decoded, decodedLength, CALLER_IP, CALLER_PORT);
		assertEquals(180, ringing.m_Status.m_statusName);
		assertEquals("org-call-1@192.168.1.20", callId(ringing));
		assertEquals(new String(dialog.m_orgToTag), tag(ringing, ringing.m_HeaderTo));
	}
}
