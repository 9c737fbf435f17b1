package obnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import lorreno.LorreNo;

import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;

import util.MessageUtil;

/**
 * Each parsed field is an offset and a length into dto.m_data; the tests read them back as text.
 */
public class SIPDTOImplementationTest {

	static SIPDTO parse(String message) throws Exception {
		// message.length() counts chars, the byte count only because every message here is ASCII.
		return parse(message.getBytes(), message.length(), false);
	}

	/**
	 * Only the first length bytes of data are parsed, so a larger receive buffer can be passed as
	 * is.
	 */
	static SIPDTO parse(byte[] data, int length, boolean dynamicKeySocket) throws Exception {
		SIPDTO dto = SIPDTO.getInstance();
		assertTrue(dto instanceof SIPDTOImplementation);
		dto.init(data, length, InetAddress.getByName("10.0.0.7"), 5062, null, null, dynamicKeySocket);
		return dto;
	}

	static String text(SIPDTO dto, int offset, int length) {
		return new String(dto.m_data, offset, length);
	}

	static String text(SIPDTO dto, Header header) {
		// An absent header fails here instead of reading whatever lies at its offset.
		assertTrue(header.m_Header, "header missing");
		return text(dto, header.m_StartIndex, header.m_Length);
	}

	static String text(SIPDTO dto, int[] couple) {
		return text(dto, couple[0], couple[1]);
	}

	static String lines(String... lines) {
		// No CRLF follows the last line, so a message ending in "", "" ends with one blank line:
		// "Content-Length: 0", "", "" gives "Content-Length: 0\r\n\r\n".
		return String.join("\r\n", lines);
	}

	static final String REGISTER = lines(
			"REGISTER sip:10.0.0.1:5060 SIP/2.0",
			"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bK-524287-1;rport",
			"Max-Forwards: 70",
			"Contact: \"Alice\" <sip:9501@192.168.1.20:5062;transport=udp;rinstance=6f8e>;expires=3600;q=0.5",
			"To: <sip:9501@10.0.0.1:5060>",
			"From: \"Alice\" <sip:9501@10.0.0.1:5060>;tag=a73kszlfl",
			"Call-ID: 843817637684230@192.168.1.20",
			"CSeq: 2 REGISTER",
			"Expires: 3600",
			"Authorization: Digest username=\"9501\",realm=\"iTelSwitchPlus\",nonce=\"4f2a1b\",uri=\"sip:10.0.0.1:5060\","
					+ "response=\"d1f0a6e3c7\",cnonce=\"0a4f113b\",nc=00000001,qop=auth,algorithm=MD5,opaque=\"5ccc\"",
			"User-Agent: iTelSPlusDialer 3.1",
			"X-iTelIMEI: 356938035643809",
			"Content-Length: 0",
			"", "");

	@Test
	public void registerWithAuthorization() throws Exception {
		SIPDTO dto = parse(REGISTER);

		assertEquals(Status.METHOD_REGISTER, dto.m_Status.m_statusName);
		assertEquals("REGISTER sip:10.0.0.1:5060 SIP/2.0", text(dto, dto.m_Status.m_statusLine, dto.m_Status.m_statusLineLength));
		// A request-URI without a user part gives a user length of 0.
		assertEquals(0, dto.m_HeaderRequestLine.m_UserNameLength);
		assertEquals("10.0.0.1", text(dto, dto.m_HeaderRequestLine.m_HostName, dto.m_HeaderRequestLine.m_HostNameLength));
		assertEquals("5060", text(dto, dto.m_HeaderRequestLine.m_Port, dto.m_HeaderRequestLine.m_PortLength));

		EndPointHeader from = dto.m_HeaderFrom;
		assertTrue(from.m_Header);
		assertEquals("Alice", text(dto, from.m_UserDisplayName, from.m_UserDisplayNameLength));
		assertEquals("9501", text(dto, from.m_UserName, from.m_UserNameLength));
		assertEquals("10.0.0.1", text(dto, from.m_UserHostName, from.m_UserHostNameLength));
		assertEquals("5060", text(dto, from.m_Port, from.m_PortLength));
		assertEquals("a73kszlfl", text(dto, from.m_Tag, from.m_TagLength));
		assertTrue(dto.m_HeaderTo.m_Header);
		// A To without tag or display name leaves both lengths at 0.
		assertEquals(0, dto.m_HeaderTo.m_TagLength);
		assertEquals(0, dto.m_HeaderTo.m_UserDisplayNameLength);

		Contact contact = dto.m_HeaderContact;
		assertTrue(contact.m_Header);
		assertEquals("9501", text(dto, contact.m_UserName, contact.m_UserNameLength));
		assertEquals("192.168.1.20", text(dto, contact.m_UserHostName, contact.m_UserHostNameLength));
		assertEquals("5062", text(dto, contact.m_Port, contact.m_PortLength));
		assertEquals("udp", text(dto, contact.m_Transport, contact.m_TransportLength));
		assertEquals("6f8e", text(dto, contact.m_rinstance, contact.m_rinstancelength));
		assertEquals("3600", text(dto, contact.m_Expires, contact.m_ExpiresLength));
		assertEquals("0.5", text(dto, contact.m_Priority, contact.m_PriorityLength));
		// The whole Contact value, display name included.
		assertTrue(text(dto, contact.m_ContactHeader, contact.m_ContactHeaderLength).startsWith("\"Alice\" <sip:9501@"));

		assertEquals(1, dto.m_ListOfVia.size());
		assertSame(dto.m_HeaderVia, dto.m_ListOfVia.get(0));
		Via via = dto.m_HeaderVia;
		assertEquals("192.168.1.20", text(dto, via.m_ParamSentByAddress, via.m_ParamSentByAddressLength));
		assertEquals("5062", text(dto, via.m_ParamSentByPort, via.m_ParamSentByPortLength));
		assertEquals("z9hG4bK-524287-1", text(dto, via.m_ParamBranch, via.m_ParamBranchLength));
		// A bare rport points at its name but has length 0; an absent received stays at offset 0.
		assertEquals("rport", text(dto, via.m_ParamRport, 5));
		assertEquals(0, via.m_ParamRportLength);
		assertEquals(0, via.m_ParamReceived);

		assertEquals("2", text(dto, dto.m_HeaderCseq.m_CseqNo, dto.m_HeaderCseq.m_CseqNoLength));
		// The CSeq method is compared as bytes against the REGISTER constant.
		assertTrue(MessageUtil.equals(DeclareHeaderValue.m_methodRegister, 0, DeclareHeaderValue.m_methodRegister.length,
				dto.m_data, dto.m_HeaderCseq.m_Method, dto.m_HeaderCseq.m_MethodLength));
		assertEquals("843817637684230@192.168.1.20", text(dto, dto.m_HeaderCallId));
		assertEquals("3600", text(dto, dto.m_HeaderExpires));
		assertEquals("70", text(dto, dto.m_HeaderMaxForwards));
		assertEquals("iTelSPlusDialer 3.1", text(dto, dto.m_HeaderUserAgent));
		assertEquals("356938035643809", dto.m_imeiNumber);
		assertEquals(0, dto.m_ContentLength);

		Authorization auth = dto.m_HeaderAuthorization;
		assertTrue(auth.m_Header);
		assertEquals("9501", text(dto, auth.m_AuthUser, auth.m_AuthUserLength));
		assertEquals("iTelSwitchPlus", text(dto, auth.m_AuthRealm, auth.m_AuthRealmLength));
		assertEquals("4f2a1b", text(dto, auth.m_AuthNonce, auth.m_AuthNonceLength));
		assertEquals("sip:10.0.0.1:5060", text(dto, auth.m_AuthUri, auth.m_AuthUriLength));
		assertEquals("d1f0a6e3c7", text(dto, auth.m_AuthResponse, auth.m_AuthResponseLength));
		assertEquals("0a4f113b", text(dto, auth.m_AuthCnonce, auth.m_AuthCnonceLength));
		assertEquals("00000001", text(dto, auth.m_AuthNC, auth.m_AuthNCLength));
		assertEquals("auth", text(dto, auth.m_AuthQop, auth.m_AuthQopLength));
		assertEquals("MD5", text(dto, auth.m_AuthAlgo, auth.m_AuthAlgoLength));
		assertEquals("5ccc", text(dto, auth.m_AuthOpaque, auth.m_AuthOpaqueLength));
		assertFalse(dto.m_HeaderProxyAuthorization.m_Header);

		// absent things stay unset
		assertSame(SIPDTO.NULL_RECORD_ROUTE, dto.m_HeaderRecordRoute);
		assertTrue(dto.m_ListOfRecordRoute.isEmpty());
		assertNull(dto.m_SdpMedia);
		assertTrue(dto.m_SdpMessage.m_headerSdpMediaList.isEmpty());
		assertNull(dto.m_HeaderReferedBy);
		assertFalse(dto.m_HeaderReferTo.m_hasReferToHeader);
		// Neither framed nor with a source appended, so the source is the one given to init.
		assertFalse(dto.m_lorreNo);
		assertEquals("10.0.0.7", dto.orgSrcIP);
		assertEquals(5062, dto.orgSrcPort);
		assertEquals(5062, dto.m_PortNo);
	}

	/**
	 * Two media lines; the video one has its own c= line, so the connection list holds two
	 * entries, the session's first.
	 */
	static final String SDP = lines(
			"v=0",
			"o=- 3710 3710 IN IP4 192.168.1.20",
			"s=iTel",
			"c=IN IP4 192.168.1.20",
			"t=0 0",
			"m=audio 40000 RTP/AVP 18 0 101",
			"a=rtpmap:18 G729/8000",
			"a=fmtp:18 annexb=no",
			"a=rtpmap:101 telephone-event/8000",
			"a=ptime:20",
			"a=sendonly",
			"m=video 40002 RTP/AVP 96",
			"c=IN IP4 192.168.1.21",
			"a=rtpmap:96 H264/90000",
			"");

	/**
	 * The first Via line holds two comma-separated via-parms and the second line a third over TCP
	 * and IPv6; the first Record-Route line lists two routes.
	 */
	static final String INVITE = lines(
			"INVITE sip:8801712345678@10.0.0.1;user=phone SIP/2.0",
			"Via: SIP/2.0/UDP 10.0.0.9:5060;branch=z9hG4bKproxy;received=10.0.0.9, SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bKphone;rport=5062",
			"Via: SIP/2.0/TCP [2001:db8::1]:5070;branch=z9hG4bKfirst",
			"Record-Route: <sip:10.0.0.9;lr>, <sip:10.0.0.8;lr>",
			"Record-Route: <sip:10.0.0.7:5080;transport=udp>",
			"From: 9501 <sip:9501@10.0.0.1>;tag=111",
			"To: sip:8801712345678@10.0.0.1",
			"Call-ID: inv-1",
			"CSeq: 20 INVITE",
			"Contact: <sip:9501@192.168.1.20:5062>",
			"P-Asserted-Identity: \"Alice A.\" <sip:+8801911111111@carrier.example:5061>",
			"Diversion: <sip:9600@10.0.0.1>;reason=unconditional",
			"Timestamp: 54",
			"Content-Type: application/sdp",
			"Content-Length: " + SDP.length(),
			"",
			SDP);

	@Test
	public void inviteWithSdpRecordRouteAndVias() throws Exception {
		SIPDTO dto = parse(INVITE);

		assertEquals(Status.METHOD_INVITE, dto.m_Status.m_statusName);
		assertEquals("8801712345678", text(dto, dto.m_HeaderRequestLine.m_UserName, dto.m_HeaderRequestLine.m_UserNameLength));
		// ";user=phone" is a parameter, not a port, so the port length is 0.
		assertEquals(0, dto.m_HeaderRequestLine.m_PortLength);
		// An unquoted display name before the angle bracket.
		assertEquals("9501", text(dto, dto.m_HeaderFrom.m_UserDisplayName, dto.m_HeaderFrom.m_UserDisplayNameLength));
		// A To without angle brackets still yields its user.
		assertEquals("8801712345678", text(dto, dto.m_HeaderTo.m_UserName, dto.m_HeaderTo.m_UserNameLength));

		// three via-parms in message order, the first is the top one
		assertEquals(3, dto.m_ListOfVia.size());
		Via top = dto.m_ListOfVia.get(0);
		Via second = dto.m_ListOfVia.get(1);
		Via third = dto.m_ListOfVia.get(2);
		assertSame(top, dto.m_HeaderVia);
		assertEquals("SIP/2.0/UDP 10.0.0.9:5060;branch=z9hG4bKproxy;received=10.0.0.9", text(dto, top.m_ViastartIndex, top.m_ViaLength));
		assertEquals("10.0.0.9", text(dto, top.m_ParamReceived, top.m_ParamReceivedLength));
		// Each via-parm points at the next; the last points at 0.
		assertEquals(second.m_ViastartIndex, top.m_OtherViaStartIndex);
		assertEquals("z9hG4bKphone", text(dto, second.m_ParamBranch, second.m_ParamBranchLength));
		assertEquals("5062", text(dto, second.m_ParamRport, second.m_ParamRportLength));
		// The IPv6 address keeps its brackets.
		assertEquals("[2001:db8::1]", text(dto, third.m_ParamSentByAddress, third.m_ParamSentByAddressLength));
		assertEquals("5070", text(dto, third.m_ParamSentByPort, third.m_ParamSentByPortLength));
		assertEquals(0, third.m_OtherViaStartIndex);

		assertEquals(2, dto.m_ListOfRecordRoute.size());
		RecordRoute first = dto.m_ListOfRecordRoute.get(0);
		assertSame(first, dto.m_HeaderRecordRoute);
		// Each Record-Route line is one RecordRoute holding its comma-separated routes.
		assertEquals(2, first.m_recRoute.size());
		assertEquals("<sip:10.0.0.9;lr>", text(dto, first.m_recRoute.get(0)));
		assertEquals("<sip:10.0.0.8;lr>", text(dto, first.m_recRoute.get(1)));
		assertEquals("<sip:10.0.0.9;lr>", text(dto, first.m_startIndexOfFirstRoute, first.m_firstRouteLength));
		assertTrue(first.m_isLRfoundInFirstRoute);
		assertEquals(";lr", text(dto, first.m_startIndexOfLR, first.m_LRLength));
		// Only the first line's first route has ;lr.
		assertFalse(dto.m_ListOfRecordRoute.get(1).m_isLRfoundInFirstRoute);

		PAssertedIdentityHeader pai = dto.m_PAssertedIdentityHeader;
		assertTrue(pai.m_Header);
		assertEquals("Alice A.", text(dto, pai.m_UserDisplayName, pai.m_UserDisplayNameLength));
		assertEquals("+8801911111111", text(dto, pai.m_UserName, pai.m_UserNameLength));
		assertEquals("carrier.example", text(dto, pai.m_UserHostName, pai.m_UserHostNameLength));
		assertEquals("5061", text(dto, pai.m_Port, pai.m_PortLength));
		assertEquals("<sip:9600@10.0.0.1>;reason=unconditional", text(dto, dto.m_HeaderDiversion));
		assertEquals("54", text(dto, dto.m_HeaderTimeStamp));

		assertTrue(MessageUtil.equals(DeclareHeaderValue.m_contentTypeSDP, 0, DeclareHeaderValue.m_contentTypeSDP.length,
				dto.m_data, dto.m_HeaderContentType.m_StartIndex, dto.m_HeaderContentType.m_Length));
		assertEquals(SDP.length(), dto.m_ContentLength);

		SdpMessage sdp = dto.m_SdpMessage;
		assertTrue(sdp.m_sdpVersion && sdp.m_sdpOwner && sdp.m_sdpSession && sdp.m_sdpConnection && sdp.m_sdpMedia);
		assertEquals("iTel", text(dto, sdp.m_headerSdpSessionName, sdp.m_headerSdpSessionNameLength));
		// The o= line split into its six fields: -, 3710, 3710, IN, IP4 and the address.
		assertEquals(6, sdp.m_headerSdpOwner.size());
		assertEquals("0 0", text(dto, sdp.m_headerSdpTime.get(0)));
		assertEquals("192.168.1.20", text(dto, sdp.m_SdpConnection.m_Address, sdp.m_SdpConnection.m_AddressLength));
		assertEquals(2, sdp.m_headerSdpConnectionList.size());
		assertEquals("192.168.1.21", text(dto, sdp.m_headerSdpConnectionList.get(1).m_Address, sdp.m_headerSdpConnectionList.get(1).m_AddressLength));
		assertEquals(2, sdp.m_headerSdpMediaList.size());

		SdpMedia audio = dto.m_SdpMedia;
		// m_SdpMedia is the first media line, the audio one.
		assertSame(sdp.m_headerSdpMediaList.get(0), audio);
		assertEquals("audio", text(dto, audio.m_mediaType, audio.m_mediaTypeLength));
		assertEquals("40000", text(dto, audio.m_mediaPort, audio.m_mediaPortLength));
		assertEquals("RTP/AVP", text(dto, audio.m_transport, audio.m_transportLength));
		assertEquals(3, audio.m_payloadList.size());
		assertEquals("101", text(dto, audio.m_payloadList.get(2)));
		SdpMediaAttribute attribute = audio.m_SdpMediaAttribute;
		assertTrue(audio.m_sdpMediaAttribute && attribute.m_RtpMap && attribute.m_Fmtp);
		// The audio media counts its own two rtpmap lines; the H264 one belongs to the video
		// media.
		assertEquals(2, attribute.noOfRtpMap);
		assertEquals("18 G729/8000", text(dto, attribute.m_headerSdpMediaAttributeRtpmap.get(0)));
		assertEquals("18 annexb=no", text(dto, attribute.m_headerSdpMediaAttributeFmtp.get(0)));
		assertEquals("20", text(dto, attribute.m_headerSdpMediaAttributePtime, attribute.m_headerSdpMediaAttributePtimeLength));
		assertTrue(attribute.m_headerSdpMediaAttributeSendOnly);
		assertFalse(attribute.m_headerSdpMediaAttributeSendRecv);
		assertEquals("96 H264/90000", text(dto, sdp.m_headerSdpMediaList.get(1).m_SdpMediaAttribute.m_headerSdpMediaAttributeRtpmap.get(0)));
	}

	@Test
	public void responsesCarryTheirStatusCodeAndTheMethodOfCSeq() throws Exception {
		int[] codes = { 100, 180, 200, 407 };
		for (int code : codes) {
			SIPDTO dto = parse(lines(
					"SIP/2.0 " + code + " Whatever It Says",
					"Via: SIP/2.0/UDP 10.0.0.1:5061;branch=z9hG4bK-ter-1;received=10.0.0.1",
					"From: <sip:9501@10.0.0.1>;tag=org-tag",
					"To: <sip:8801712345678@10.0.0.50>" + (code > 100 ? ";tag=ter-tag" : ""),
					"Call-ID: ter-call-1@10.0.0.1",
					"CSeq: 1 INVITE",
					"Proxy-Authenticate: Digest realm=\"gw.example\", nonce=\"n0nce\", qop=\"auth,auth-int\", algorithm=MD5, stale=FALSE",
					"Content-Length: 0",
					"", ""));
			// For a response the status name is the numeric code itself.
			assertEquals(code, dto.m_Status.m_statusName);
			assertEquals("SIP/2.0 " + code + " Whatever It Says", text(dto, dto.m_Status.m_statusLine, dto.m_Status.m_statusLineLength));
			assertEquals("INVITE", text(dto, dto.m_HeaderCseq.m_Method, dto.m_HeaderCseq.m_MethodLength));
			assertEquals("z9hG4bK-ter-1", text(dto, dto.m_HeaderVia.m_ParamBranch, dto.m_HeaderVia.m_ParamBranchLength));
			assertEquals("org-tag", text(dto, dto.m_HeaderFrom.m_Tag, dto.m_HeaderFrom.m_TagLength));
			// The 100 has no To tag, so its tag length is 0 and the text empty.
			assertEquals(code > 100 ? "ter-tag" : "", text(dto, dto.m_HeaderTo.m_Tag, dto.m_HeaderTo.m_TagLength));
			ProxyAuthenticate challenge = dto.m_HeaderProxyAuthenticate;
			assertEquals("gw.example", text(dto, challenge.m_AuthRealm, challenge.m_AuthRealmLength));
			assertEquals("n0nce", text(dto, challenge.m_AuthNonce, challenge.m_AuthNonceLength));
			// A quoted qop keeps its comma; stale is read unquoted.
			assertEquals("auth,auth-int", text(dto, challenge.m_AuthQop, challenge.m_AuthQopLength));
			assertEquals("FALSE", text(dto, challenge.m_AuthStale, challenge.m_AuthStaleLength));
		}
	}

	@Test
	public void inDialogRequestsByeAndCancel() throws Exception {
		String[] methods = { "BYE", "CANCEL" };
		int[] constants = { Status.METHOD_BYE, Status.METHOD_CANCEL };
		for (int i = 0; i < methods.length; i++) {
			SIPDTO dto = parse(lines(
					methods[i] + " sip:8801712345678@10.0.0.1:5060 SIP/2.0",
					"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bK" + i,
					"From: <sip:9501@10.0.0.1>;tag=111",
					"To: <sip:8801712345678@10.0.0.1>;tag=222",
					"Call-ID: inv-1",
					"CSeq: 21 " + methods[i],
					"Content-Length: 0",
					"", ""));
			assertEquals(constants[i], dto.m_Status.m_statusName);
			assertEquals(methods[i], text(dto, dto.m_HeaderCseq.m_Method, dto.m_HeaderCseq.m_MethodLength));
			assertEquals("222", text(dto, dto.m_HeaderTo.m_Tag, dto.m_HeaderTo.m_TagLength));
			assertEquals("inv-1", text(dto, dto.m_HeaderCallId));
		}
	}

	@Test
	public void messageWithITelHeaders() throws Exception {
		String body = "hello, are you there?";
		SIPDTO dto = parse(lines(
				"MESSAGE sip:9502@10.0.0.1 SIP/2.0",
				"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bKim",
				"From: <sip:9501@10.0.0.1>;tag=im1",
				"To: <sip:9502@10.0.0.1>",
				"Call-ID: im-1",
				"CSeq: 5 MESSAGE",
				"X-iTelPushNotification: 1",
				"X-iTelSwitchPlusAdditionalToList: 9503,9504",
				"X-iTelMultiPartIM: 2/3",
				"X-iTelEditCount: 3",
				"X-iTelFromtime: 1700000000000",
				"X-iTelTotime: 1700000009999",
				"X-iTelSendTimestamp: 1700000100000",
				"X-iTelOldTimestamp: 1690000000000",
				"X-iTelBurnAfter: 30",
				"X-iTelInfo: hi from the app",
				"X-Receiver: 9502",
				"X-iTelGroupType: 2",
				"Subject: Friends",
				"X-Members: 9501,9502,9503",
				"X-GroupID: 77",
				"X-Member-Status: 1",
				"X-iTelLocation: 23.7,90.4",
				"X-iTelOrgIM: org-im-1",
				"X-iTelCallRecord: 1",
				"X-AMR: 1",
				"X-iTelSrcIPAndPort: 203.0.113.5:40111",
				"Content-Type: text/plain",
				"Content-Length: " + body.length(),
				"",
				body));

		assertEquals(Status.METHOD_MESSAGE, dto.m_Status.m_statusName);
		assertEquals("1", text(dto, dto.m_HeaderPushNotification));
		assertEquals("9503,9504", text(dto, dto.m_HeaderXiTelSwitchPlusAdditionalToList));
		assertEquals("2/3", text(dto, dto.m_HeaderXiTelMultipart));
		// The numeric headers are read as numbers, the times as longs.
		assertEquals(3, dto.xiTelEditCount);
		assertEquals(1700000000000L, dto.m_FromTime);
		assertEquals(1700000009999L, dto.m_ToTime);
		assertEquals(1700000100000L, dto.messageFutureTimeStamp);
		assertEquals(1690000000000L, dto.messageOldTimeStamp);
		assertEquals(30, dto.messageBurnAfter);
		assertEquals("hi from the app", dto.itelInfo);
		assertEquals("9502", dto.xReceiver);
		assertEquals(2, dto.groupType);
		assertEquals("Friends", text(dto, dto.m_HeaderSubject));
		assertEquals("9501,9502,9503", text(dto, dto.m_HeaderMembers));
		assertEquals("77", text(dto, dto.m_HeaderGroupId));
		assertEquals("1", text(dto, dto.m_HeaderMemberStatus));
		assertEquals("23.7,90.4", text(dto, dto.m_LocationHeader));
		// m_OrgIM holds the bytes of the header value.
		assertEquals("org-im-1", new String(dto.m_OrgIM));
		assertTrue(dto.recordCall);
		assertTrue(dto.xAMRPresent);
		assertEquals("203.0.113.5", dto.orgSrcIP);
		assertEquals(40111, dto.orgSrcPort);
		assertEquals(body, text(dto, dto.m_IMBodyHeader));
		assertEquals(body.length(), dto.m_ContentLength);
	}

	@Test
	public void notifyWithPidfBody() throws Exception {
		String pidf = lines(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\""
						+ " xmlns:myex=\"http://id.example.com/presence/\" entity=\"sip:9501@10.0.0.1\">",
				"<tuple id=\"t1\"><status><basic>open</basic><im:im>away</im:im>",
				"<myex:location> 23.7,90.4 </myex:location></status>",
				"<icon>pic-17.png</icon></tuple>",
				"<dm:person><dm:note xml:lang=\"en\">At work</dm:note></dm:person>",
				"</presence>");
		SIPDTO dto = parse(lines(
				"NOTIFY sip:9502@192.168.1.30:5062 SIP/2.0",
				"Via: SIP/2.0/UDP 10.0.0.1:5060;branch=z9hG4bKn",
				"From: <sip:9501@10.0.0.1>;tag=n1",
				"To: <sip:9502@10.0.0.1>;tag=n2",
				"Call-ID: notify-1",
				"CSeq: 3 NOTIFY",
				"Event: presence;id=7",
				"Subscription-State: active;expires=3600",
				"Content-Type: application/pidf+xml",
				"Content-Length: " + pidf.length(),
				"",
				pidf));

		assertEquals(Status.METHOD_NOTIFY, dto.m_Status.m_statusName);
		// The Event value without its ;id parameter.
		assertEquals("presence", text(dto, dto.m_HeaderEvent));
		PidfInformationHeader info = dto.m_pidfInfoHeader;
		assertTrue(info.header);
		// PIDF values are trimmed: " 23.7,90.4 " reads as 23.7,90.4.
		assertEquals("open", text(dto, info.m_pidfStatus, info.m_pidfStatusLength));
		assertEquals("away", text(dto, info.m_pidfStatusIM, info.m_pidfStatusIMLength));
		assertEquals("23.7,90.4", text(dto, info.m_pidfStatusLocation, info.m_pidfStatusLocationLength));
		assertEquals("pic-17.png", text(dto, info.m_pidfIcon, info.m_pidfIconLength));
		assertEquals("At work", text(dto, info.m_pidfNote, info.m_pidfNoteLength));
		// A NOTIFY body is not taken as an IM body.
		assertFalse(dto.m_IMBodyHeader.m_Header);
	}

	@Test
	public void compactFormsAndCaseInsensitiveNames() throws Exception {
		// The compact names v, f, T, i, m, o, s, c and l, and long names in any case, must parse
		// like the long forms.
		String body = "hi";
		// bare LF line ends
		SIPDTO dto = parse(String.join("\n",
				"SUBSCRIBE sip:9502@10.0.0.1 SIP/2.0",
				"v: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bKc",
				"f: <sip:9501@10.0.0.1>;tag=c1",
				"T: sip:9502@10.0.0.1",
				"i: compact-1",
				"CSEQ: 9 SUBSCRIBE",
				"m: <sip:9501@192.168.1.20:5062>",
				"o: Group Chat",
				"EXPIRES: 60",
				"max-forwards: 69",
				"s: Weekend",
				"c: text/plain;charset=UTF-8",
				"l: " + body.length(),
				"",
				body));

		assertEquals(Status.METHOD_SUBSCRIBE, dto.m_Status.m_statusName);
		assertEquals("z9hG4bKc", text(dto, dto.m_HeaderVia.m_ParamBranch, dto.m_HeaderVia.m_ParamBranchLength));
		assertEquals("c1", text(dto, dto.m_HeaderFrom.m_Tag, dto.m_HeaderFrom.m_TagLength));
		assertEquals("9502", text(dto, dto.m_HeaderTo.m_UserName, dto.m_HeaderTo.m_UserNameLength));
		assertEquals("compact-1", text(dto, dto.m_HeaderCallId));
		assertEquals("9", text(dto, dto.m_HeaderCseq.m_CseqNo, dto.m_HeaderCseq.m_CseqNoLength));
		assertEquals("192.168.1.20", text(dto, dto.m_HeaderContact.m_UserHostName, dto.m_HeaderContact.m_UserHostNameLength));
		// The compact o is Event, compared as bytes with the group-chat value.
		assertTrue(MessageUtil.equals(DeclareHeaderValue.m_EventValueGroupChat, 0, DeclareHeaderValue.m_EventValueGroupChat.length,
				dto.m_data, dto.m_HeaderEvent.m_StartIndex, dto.m_HeaderEvent.m_Length));
		assertEquals("60", text(dto, dto.m_HeaderExpires));
		assertEquals("69", text(dto, dto.m_HeaderMaxForwards));
		assertEquals("Weekend", text(dto, dto.m_HeaderSubject));
		// Content-Type parameters are dropped.
		assertEquals("text/plain", text(dto, dto.m_HeaderContentType));
		assertEquals(body, text(dto, dto.m_IMBodyHeader));
	}

	@Test
	public void referWithReplacesAndReferredBy() throws Exception {
		SIPDTO dto = parse(lines(
				"REFER sip:9502@10.0.0.1 SIP/2.0",
				"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bKr",
				"From: <sip:9501@10.0.0.1>;tag=r1",
				"To: <sip:9502@10.0.0.1>;tag=r2",
				"Call-ID: refer-1",
				"CSeq: 4 REFER",
				"r: <sip:9503@10.0.0.1:5060?Replaces=abc%40192.168.1.20%3Bto-tag%3Dtt1%3Bfrom-tag%3Dff2>",
				"Referred-By: \"Bob\" <sip:9501@10.0.0.1>",
				"Content-Length: 0",
				"", ""));

		assertEquals(Status.METHOD_REFER, dto.m_Status.m_statusName);
		ReferToHeader referTo = dto.m_HeaderReferTo;
		assertTrue(referTo.m_hasReferToHeader);
		assertEquals("9503", text(dto, referTo.m_UserName, referTo.m_UserNameLength));
		assertEquals("5060", text(dto, referTo.m_Port, referTo.m_PortLength));
		// The offsets point at the encoded call ID of Replaces, while referedCallID is decoded:
		// %40 becomes @.
		assertEquals("abc%40192.168.1.20", text(dto, referTo.m_ReplaceCallID, referTo.m_ReplaceCallIDLength));
		assertEquals("abc@192.168.1.20", referTo.referedCallID);
		assertEquals("tt1", referTo.referedToTag);
		assertEquals("ff2", referTo.referedFromTag);
		// The tags come out of the %3B-separated, %3D-assigned parameters of Replaces.
		assertEquals("tt1", text(dto, referTo.m_ToTag, referTo.m_ToTagLength));
		assertEquals("ff2", text(dto, referTo.m_FromTag, referTo.m_FromTagLength));
		assertNotNull(dto.m_HeaderReferedBy);
		assertEquals("Bob", text(dto, dto.m_HeaderReferedBy.m_UserDisplayName, dto.m_HeaderReferedBy.m_UserDisplayNameLength));
		assertEquals("9501", text(dto, dto.m_HeaderReferedBy.m_UserName, dto.m_HeaderReferedBy.m_UserNameLength));
	}

	// multipart/mixed INVITE of a SIP-I gateway: SDP plus an ISUP IAM
	@Test
	public void multipartWithSdpAndIsup() throws Exception {
		byte[] iam = {
				0x01, // IAM
				0x00, // nature of connection
				0x60, 0x01, // forward call indicators
				0x0A, // calling party category
				0x00, // transmission medium requirement
				0x02, // pointer to the called party number
				0x08, // pointer to the optional part
				0x06, (byte) 0x81, 0x10, 0x10, 0x32, 0x54, 0x06, // called party number 0123456 (odd)
				0x0A, 0x03, 0x03, 0x13, 0x05, // calling party number
				0x00 };
		String sdp = lines("v=0", "o=gw 1 1 IN IP4 10.1.1.1", "s=-", "c=IN IP4 10.1.1.1", "t=0 0", "m=audio 30000 RTP/AVP 8", "");
		String head = lines(
				"INVITE sip:0123456@10.0.0.1 SIP/2.0",
				"Via: SIP/2.0/UDP 10.1.1.1:5060;branch=z9hG4bKisup",
				"From: <sip:3031@10.1.1.1>;tag=g1",
				"To: <sip:0123456@10.0.0.1>",
				"Call-ID: isup-1",
				"CSeq: 1 INVITE",
				"MIME-Version: 1.0",
				"Content-Type: multipart/mixed;boundary=unique-boundary-1",
				"Content-Length: ");
		// Each part begins with a CRLF before its boundary line.
		String partOne = lines("", "--unique-boundary-1", "Content-Type: application/sdp", "", sdp);
		String partTwoHead = lines("", "--unique-boundary-1", "Content-Type: application/ISUP;version=itu-t92+", "Content-Disposition: signal;handling=optional", "", "");
		String end = lines("", "--unique-boundary-1--", "");
		byte[] body = concat(partOne.getBytes(), partTwoHead.getBytes(), iam, end.getBytes());
		// The Content-Length counts body bytes, since the ISUP part is binary and is not built as
		// a String.
		byte[] packet = concat((head + body.length + "\r\n\r\n").getBytes(), body);

		SIPDTO dto = parse(packet, packet.length, false);

		assertEquals(Status.METHOD_INVITE, dto.m_Status.m_statusName);
		assertEquals("multipart/mixed", text(dto, dto.m_HeaderContentType));
		assertNotNull(dto.m_SdpMedia);
		assertEquals("30000", text(dto, dto.m_SdpMedia.m_mediaPort, dto.m_SdpMedia.m_mediaPortLength));
		assertEquals("10.1.1.1", text(dto, dto.m_SdpMessage.m_SdpConnection.m_Address, dto.m_SdpMessage.m_SdpConnection.m_AddressLength));
		ISUPInfo isup = dto.isupInfo;
		assertNotNull(isup);
		assertEquals(0x01, isup.msgType);
		assertEquals(0x0A, isup.callingPartyCategory);
		// Bytes 2 and 3 of the IAM, read big-endian.
		assertEquals(MessageUtil.twoByteToShortBigEndian(iam, 2), isup.forwardCallIndicatior);
		assertEquals("0123456", isup.calledPartyNumber.toString());
		assertNotNull(isup.callingPartyNumber);
	}

	@Test
	public void fileTransferAttributes() throws Exception {
		String sdp = lines(
				"v=0", "o=- 1 1 IN IP4 192.168.1.20", "s=-", "c=IN IP4 192.168.1.20", "t=0 0",
				"m=message 7654 TCP/MSRP *",
				"a=file-selector:name:\"holiday photo.jpg\" type:image/jpeg size:32349 hash:sha-1:72:24:5F:E8",
				"a=file-disposition:attachment",
				"a=file-date:creation:\"Mon, 15 May 2006 15:01:31 +0300\"",
				"a=chunk-size:4096",
				"");
		SIPDTO dto = parse(lines(
				"INVITE sip:9502@10.0.0.1 SIP/2.0",
				"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bKf",
				"From: <sip:9501@10.0.0.1>;tag=f1",
				"To: <sip:9502@10.0.0.1>",
				"Call-ID: file-1",
				"CSeq: 1 INVITE",
				"Content-Type: application/sdp",
				"Content-Length: " + sdp.length(),
				"",
				sdp));

		SdpMedia media = dto.m_SdpMedia;
		assertEquals("message", text(dto, media.m_mediaType, media.m_mediaTypeLength));
		FileTransferAttribute file = media.m_SdpMediaAttribute.fileAtrribute;
		assertNotNull(file);
		assertEquals("holiday photo.jpg", text(dto, file.m_FileName, file.m_FileNameLength));
		assertEquals("image/jpeg", text(dto, file.m_FileType, file.m_FileTypeLength));
		assertEquals("32349", text(dto, file.m_FileSize, file.m_FileSizeLength));
		assertEquals("sha-1", text(dto, file.m_FileHashAlgo, file.m_FileHashAlgoLength));
		assertEquals("72:24:5F:E8", text(dto, file.m_FileHashValue, file.m_FileHashValueLength));
		assertEquals("attachment", text(dto, file.m_Filedisposition, file.m_FiledispositionLength));
		assertEquals("Mon, 15 May 2006 15:01:31 +0300", text(dto, file.m_CreateDate, file.m_FileCreateDateLength));
		assertEquals("4096", text(dto, file.m_FileChunksize, file.m_FileChunksizeLength));
	}

	@Test
	public void malformedPacketsLeaveTheFieldsUnset() throws Exception {
		// Plain text, a request line without a version, a non-numeric status, binary bytes and an
		// empty packet.
		byte[][] packets = {
				"this is not a SIP packet at all".getBytes(),
				"INVITE sip:9502@10.0.0.1\r\nCall-ID: x\r\n\r\n".getBytes(),
				"SIP/2.0 2x0 OK\r\nCall-ID: x\r\n\r\n".getBytes(),
				{ 0x00, (byte) 0xff, 0x13, 0x7f, (byte) 0x80, 0x0d, 0x0a, 0x0d, 0x0a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 },
				new byte[0] };
		for (byte[] packet : packets) {
			SIPDTO dto = parse(packet, packet.length, false);
			assertEquals(SIPDTOImplementation.STATUS_UNKNOWN, dto.m_Status.m_statusName);
			// m_HeaderCseq is never null, even for packets that parse to nothing.
			assertNotNull(dto.m_HeaderCseq);
			assertFalse(dto.m_HeaderCseq.m_Header);
			assertEquals(0, dto.m_HeaderCseq.m_MethodLength);
			assertFalse(dto.m_HeaderCallId.m_Header);
			assertTrue(dto.m_ListOfVia.isEmpty());
			// The data is kept byte for byte even when nothing parses; an empty packet gives an
			// empty array.
			assertArrayEquals(packet, dto.m_data);
		}

		// a broken header is skipped, the rest of the message is kept
		SIPDTO dto = parse(lines(
				"OPTIONS sip:10.0.0.1 SIP/2.0",
				"Via: SIP/2.0/UDP 192.168.1.20:5062;branch=z9hG4bKo",
				"From: \"unterminated <sip:9501@10.0.0.1>;tag=o1",
				"To <sip:10.0.0.1>",
				"Call-ID: options-1",
				"CSeq: 1 OPTIONS",
				"Content-Length: 999",
				"", ""));
		// The broken From and To are dropped while the headers after them still parse.
		assertEquals(Status.METHOD_OPTION, dto.m_Status.m_statusName);
		assertFalse(dto.m_HeaderFrom.m_Header);
		assertFalse(dto.m_HeaderTo.m_Header);
		assertEquals("options-1", text(dto, dto.m_HeaderCallId));
		assertEquals("999", text(dto, dto.m_HeaderContentLength));
		// Content-Length 999 is more than the message holds: the header text is kept but
		// m_ContentLength stays 0.
		assertEquals(0, dto.m_ContentLength);

		// every truncation of a message, and the message with bytes >= 0x80 in it, parse without hanging or throwing
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			byte[] invite = INVITE.getBytes();
			// Every prefix of the INVITE, from 0 bytes to the whole message.
			for (int length = 0; length <= invite.length; length++) {
				assertNotNull(parse(invite, length, false).m_HeaderCseq);
			}
			// Every seventh byte set to 0xE9, one position per copy.
			for (int i = 0; i < invite.length; i += 7) {
				byte[] mutated = invite.clone();
				mutated[i] = (byte) 0xE9;
				assertNotNull(parse(mutated, mutated.length, false).m_HeaderCseq);
			}
		});

		// an unknown method is not taken for REGISTER (0)
		dto = parse(lines("PRACK sip:10.0.0.1 SIP/2.0", "CSeq: 2 PRACK", "", ""));
		assertEquals(SIPDTOImplementation.STATUS_UNKNOWN, dto.m_Status.m_statusName);
		// The CSeq method is still read for an unknown method.
		assertEquals("PRACK", text(dto, dto.m_HeaderCseq.m_Method, dto.m_HeaderCseq.m_MethodLength));
	}

	static void assertArrayEquals(byte[] expected, byte[] actual) {
		assertTrue(Arrays.equals(expected, actual), "data differs");
	}

	// the receive buffer is reused: the DTO keeps its own copy
	@Test
	public void theDtoKeepsItsOwnCopyOfThePacket() throws Exception {
		byte[] buffer = new byte[2048];
		byte[] register = REGISTER.getBytes();
		System.arraycopy(register, 0, buffer, 0, register.length);
		SIPDTO dto = parse(buffer, register.length, false);
		// Overwriting the buffer after parsing must not change the parsed fields.
		Arrays.fill(buffer, (byte) 'x');
		// m_data has the given length, not the 2048 bytes of the buffer.
		assertEquals(register.length, dto.m_data.length);
		assertEquals("843817637684230@192.168.1.20", text(dto, dto.m_HeaderCallId));
	}

	// the master forwards each packet to the backup with the source appended after the packet
	@Test
	public void sourceAppendedByTheMasterSwitch() throws Exception {
		// The trailer is the header name, ip:port and a CRLF after the packet.
		byte[] packet = (REGISTER + DeclareHeaderValue.orgSrcIpAndPortStr + "198.51.100.4:6000\r\n").getBytes();
		SIPDTO dto = parse(packet, packet.length, false);
		assertEquals("198.51.100.4", dto.orgSrcIP);
		assertEquals(6000, dto.orgSrcPort);
		// The trailer is stripped from m_data and replaces the source given to init.
		assertEquals(REGISTER.length(), dto.m_data.length);
		assertEquals(Status.METHOD_REGISTER, dto.m_Status.m_statusName);
	}

	@Test
	public void byteSaverFramedPackets() throws Exception {
		byte[] plain = INVITE.getBytes();
		// 64 bytes of room for the framing; encode returns the framed length.
		byte[] framed = new byte[plain.length + 64];

		// static key, dialer to switch
		int length = LorreNo.getInstance().encode(plain, 0, plain.length, framed, 0, ConfigurationConstants.lorreNoHeader, false);
		assertTrue(LorreNo.getInstance().isLorreNoHeader(framed, 0));
		SIPDTO dto = parse(framed, length, false);
		assertTrue(dto.m_lorreNo);
		assertFalse(dto.dynamicKey);
		assertFalse(dto.newLorreNoKey);
		// m_data holds the decoded packet, not the framed one.
		assertArrayEquals(plain, dto.m_data);
		assertEquals(Status.METHOD_INVITE, dto.m_Status.m_statusName);
		assertEquals("40000", text(dto, dto.m_SdpMedia.m_mediaPort, dto.m_SdpMedia.m_mediaPortLength));
		assertArrayEquals(ConfigurationConstants.lorreNoSenderHeader, dto.lorreNoSenderHeader);

		// dynamic key, received on one of the orgPort+1..+20 sockets
		length = LorreNo.getInstance().encode(plain, 0, plain.length, framed, 0, ConfigurationConstants.lorreNoHeader, true);
		// The last argument of encode picks the dynamic key; this flag says the packet came in on
		// a dynamic-key socket.
		dto = parse(framed, length, true);
		assertTrue(dto.m_lorreNo);
		assertTrue(dto.dynamicKey);
		assertTrue(dto.newLorreNoKey);
		assertArrayEquals(plain, dto.m_data);
		assertEquals("inv-1", text(dto, dto.m_HeaderCallId));
	}

	/**
	 * Joins the parts in order into one new array.
	 */
	static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] result = new byte[length];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, pos, part.length);
			pos += part.length;
		}
		return result;
	}
}
