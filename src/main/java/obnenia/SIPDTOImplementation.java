package obnenia;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import lorreno.LorreNo;

import org.apache.log4j.Logger;

import core.ConfigurationConstants;

import isup.CalledPartyNumber;
import isup.CallingPartyNumber;

import util.MessageUtil;

/**
 * The SIP parser. init() copies the packet (after removing the byte-saver framing) into m_data and
 * fills the fields of SIPDTO as offset/length views into m_data.
 *
 * Conventions:
 * <ul>
 * <li>m_Status.m_statusName: the Status.METHOD_* constant of a request, the status code of a
 * response, STATUS_UNKNOWN (-1) for an unknown method or a packet that is not SIP.</li>
 * <li>Every header object with a presence flag (m_Header, m_hasReferToHeader, header) is never null;
 * when the header is absent its flag is false and its offsets are 0. m_HeaderCseq is never null.
 * m_HeaderReferedBy, isupInfo, m_SdpMedia, m_OrgIM, m_imeiNumber, itelInfo, xReceiver are null when
 * absent. m_SdpMessage is never null (empty lists without SDP). m_HeaderRecordRoute is
 * SIPDTO.NULL_RECORD_ROUTE without Record-Route.</li>
 * <li>Header values: Header.m_StartIndex/m_Length cover the value without the name, the colon and the
 * surrounding blanks. Event and Content-Type stop before their first ';'. Quoted parameter values
 * are given without the quotes. A parameter present without value (rport, lr) has its name's offset
 * and length 0.</li>
 * <li>Via: one Via per via-parm (also for comma-separated ones), in message order; m_ViastartIndex and
 * m_ViaLength cover the via-parm ("SIP/2.0/UDP host:port;branch=.."), m_OtherViaStartIndex is the
 * start of the next via-parm (0 for the last one). m_HeaderVia is the top one.</li>
 * <li>Record-Route: one RecordRoute per header line, m_recRoute holds {offset, length} of each
 * route (name-addr with its angle brackets); m_startIndexOfLR/m_LRLength cover ";lr" of the first
 * route's URI.</li>
 * <li>Vector&lt;int[]&gt; elements are {offset, length}.</li>
 * <li>m_data ends where the body ends: the body is m_data[m_data.length - m_ContentLength, m_data.length).
 * m_ContentLength is the Content-Length value (cut to the bytes received), or the body length when the
 * header is absent.</li>
 * </ul>
 */
public class SIPDTOImplementation extends SIPDTO
{
	static Logger logger = Logger.getLogger(SIPDTOImplementation.class);

	public static final int STATUS_UNKNOWN = -1;

	static final int H_VIA = 1;
	static final int H_FROM = 2;
	static final int H_TO = 3;
	static final int H_CALL_ID = 4;
	static final int H_CSEQ = 5;
	static final int H_CONTACT = 6;
	static final int H_MAX_FORWARDS = 7;
	static final int H_EXPIRES = 8;
	static final int H_RECORD_ROUTE = 9;
	static final int H_EVENT = 10;
	static final int H_CONTENT_TYPE = 11;
	static final int H_CONTENT_LENGTH = 12;
	static final int H_AUTHORIZATION = 13;
	static final int H_PROXY_AUTHORIZATION = 14;
	static final int H_WWW_AUTHENTICATE = 15;
	static final int H_PROXY_AUTHENTICATE = 16;
	static final int H_USER_AGENT = 17;
	static final int H_TIMESTAMP = 18;
	static final int H_SIP_IF_MATCH = 19;
	static final int H_PAI = 20;
	static final int H_REFERRED_BY = 21;
	static final int H_REFER_TO = 22;
	static final int H_DIVERSION = 23;
	static final int H_SUBJECT = 24;
	static final int H_PUSH = 25;
	static final int H_ADDITIONAL_TO = 26;
	static final int H_MULTIPART_IM = 27;
	static final int H_EDIT_COUNT = 28;
	static final int H_FROM_TIME = 29;
	static final int H_TO_TIME = 30;
	static final int H_SEND_TIMESTAMP = 31;
	static final int H_OLD_TIMESTAMP = 32;
	static final int H_BURN_AFTER = 33;
	static final int H_INFO = 34;
	static final int H_RECEIVER = 35;
	static final int H_GROUP_TYPE = 36;
	static final int H_MEMBERS = 37;
	static final int H_GROUP_ID = 38;
	static final int H_MEMBER_STATUS = 39;
	static final int H_LOCATION = 40;
	static final int H_SRC_IP_PORT = 41;
	static final int H_IMEI = 42;
	static final int H_CALL_RECORD = 43;
	static final int H_X_AMR = 44;
	static final int H_ORG_IM = 45;
	static final int H_RTP_PROTOCOL = 46;
	static final int H_RTP_RAND = 47;
	static final int H_RTP_DUP = 48;

	// digest parameters, index into the result of parseAuthParams
	static final int A_USERNAME = 0;
	static final int A_REALM = 1;
	static final int A_NONCE = 2;
	static final int A_CNONCE = 3;
	static final int A_URI = 4;
	static final int A_ALGORITHM = 5;
	static final int A_RESPONSE = 6;
	static final int A_DOMAIN = 7;
	static final int A_QOP = 8;
	static final int A_OPAQUE = 9;
	static final int A_STALE = 10;
	static final int A_NC = 11;
	static final byte[][] authParamNames = { DeclareHeaderValue.m_paramUserName, DeclareHeaderValue.m_paramRealm,
			DeclareHeaderValue.m_paramNonce, DeclareHeaderValue.m_paramCnonce, DeclareHeaderValue.m_paramUri,
			DeclareHeaderValue.m_paramAlgorithm, DeclareHeaderValue.m_paramResponse, DeclareHeaderValue.m_paramDomain,
			DeclareHeaderValue.m_paramQop, DeclareHeaderValue.m_paramOpaque, DeclareHeaderValue.m_paramStale,
			DeclareHeaderValue.m_paramNc };

	static final byte[][] methodNames = { DeclareHeaderValue.m_methodRegister, DeclareHeaderValue.m_methodInvite,
			DeclareHeaderValue.m_methodBye, DeclareHeaderValue.m_methodAck, DeclareHeaderValue.m_methodInfo,
			DeclareHeaderValue.m_methodOption, DeclareHeaderValue.m_methodNotify, DeclareHeaderValue.m_methodUpdate,
			DeclareHeaderValue.m_methodCancel, DeclareHeaderValue.m_methodRefer, DeclareHeaderValue.m_methodPublish,
			DeclareHeaderValue.m_methodSubscribe, DeclareHeaderValue.m_methodMessage, DeclareHeaderValue.m_methodMerge };
	static final int[] methodIds = { Status.METHOD_REGISTER, Status.METHOD_INVITE, Status.METHOD_BYE, Status.METHOD_ACK,
			Status.METHOD_INFO, Status.METHOD_OPTION, Status.METHOD_NOTIFY, Status.METHOD_UPDATE, Status.METHOD_CANCEL,
			Status.METHOD_REFER, Status.METHOD_PUBLISH, Status.METHOD_SUBSCRIBE, Status.METHOD_MESSAGE,
			Status.METHOD_MERGE };

	static final byte[] m_sipVersionPrefix = "SIP/2.0 ".getBytes();
	static final byte[] m_schemeTel = "tel".getBytes();
	static final byte[] m_paramLr = "lr".getBytes();
	static final byte[] m_replaces = "Replaces=".getBytes();
	static final byte[] m_escapedSemicolon = "%3B".getBytes();
	static final byte[] m_escapedEqual = "%3D".getBytes();
	static final byte[] m_multipart = "multipart/".getBytes();
	static final byte[] m_contentTypeHeaderName = "Content-Type".getBytes();
	static final byte[] m_contentTypeCompactName = "c".getBytes();
	static final byte[] m_sdpFileDisposition = "file-disposition:".getBytes();
	static final byte[] m_sdpFileCreation = "creation:".getBytes();
	static final byte[] m_true = "true".getBytes();
	static final byte[] m_yes = "yes".getBytes();
	static final byte[] m_on = "on".getBytes();

	static byte[][] headerNames = new byte[80][];
	static int[] headerIds = new int[80];
	static int headerCount = 0;

	static
	{
		addHeader(DeclareHeaderValue.m_headerVia, H_VIA);
		addHeader(DeclareHeaderValue.m_headerViaCompact, H_VIA);
		addHeader(DeclareHeaderValue.m_headerFrom, H_FROM);
		addHeader(DeclareHeaderValue.m_headerFromCompact, H_FROM);
		addHeader(DeclareHeaderValue.m_headerTo, H_TO);
		addHeader(DeclareHeaderValue.m_headerToCompact, H_TO);
		addHeader(DeclareHeaderValue.m_headerCallID, H_CALL_ID);
		addHeader(DeclareHeaderValue.m_headerCallIDCompact, H_CALL_ID);
		addHeader(DeclareHeaderValue.m_headerCseq, H_CSEQ);
		addHeader(DeclareHeaderValue.m_headerContact, H_CONTACT);
		addHeader(DeclareHeaderValue.m_headerContactCompact, H_CONTACT);
		addHeader(DeclareHeaderValue.m_headerMaxForwards, H_MAX_FORWARDS);
		addHeader(DeclareHeaderValue.m_headerExpires, H_EXPIRES);
		addHeader(DeclareHeaderValue.m_RecordRoute, H_RECORD_ROUTE);
		addHeader(DeclareHeaderValue.m_headerEvent, H_EVENT);
		addHeader("o:".getBytes(), H_EVENT);
		addHeader(DeclareHeaderValue.m_headerContentType, H_CONTENT_TYPE);
		addHeader(DeclareHeaderValue.m_headerContentTypeCompact, H_CONTENT_TYPE);
		addHeader(DeclareHeaderValue.m_headerContentLength, H_CONTENT_LENGTH);
		addHeader(DeclareHeaderValue.m_headerContentLengthCompact, H_CONTENT_LENGTH);
		addHeader(DeclareHeaderValue.m_headerAuthorization, H_AUTHORIZATION);
		addHeader(DeclareHeaderValue.m_headerProxyAuthorization, H_PROXY_AUTHORIZATION);
		addHeader(DeclareHeaderValue.m_headerWwwAuthenticate, H_WWW_AUTHENTICATE);
		addHeader(DeclareHeaderValue.m_headerProxyAuthenticate, H_PROXY_AUTHENTICATE);
		addHeader(DeclareHeaderValue.m_headerUserAgent, H_USER_AGENT);
		addHeader(DeclareHeaderValue.m_headerTimestamp, H_TIMESTAMP);
		addHeader(DeclareHeaderValue.m_HeaderSipIfMatch, H_SIP_IF_MATCH);
		addHeader(DeclareHeaderValue.m_PAssertedIdentityHeader, H_PAI);
		addHeader(DeclareHeaderValue.m_HeaderReferedBy, H_REFERRED_BY);
		addHeader("b:".getBytes(), H_REFERRED_BY);
		addHeader(DeclareHeaderValue.m_HeaderReferedTo, H_REFER_TO);
		addHeader("r:".getBytes(), H_REFER_TO);
		addHeader(DeclareHeaderValue.m_headerDiversion, H_DIVERSION);
		addHeader(DeclareHeaderValue.m_headerSubject, H_SUBJECT);
		addHeader("s:".getBytes(), H_SUBJECT);
		addHeader(DeclareHeaderValue.m_HeaderX_PushNotification, H_PUSH);
		addHeader(DeclareHeaderValue.m_HeaderX_iTelSwitchPlusAddionalToList, H_ADDITIONAL_TO);
		addHeader(DeclareHeaderValue.m_HeaderXiTelMultiPartIM, H_MULTIPART_IM);
		addHeader(DeclareHeaderValue.m_headerEditCount, H_EDIT_COUNT);
		addHeader(DeclareHeaderValue.m_HeaderFromTime, H_FROM_TIME);
		addHeader(DeclareHeaderValue.m_HeaderToTime, H_TO_TIME);
		addHeader(DeclareHeaderValue.m_headerSendTimeStamp, H_SEND_TIMESTAMP);
		addHeader(DeclareHeaderValue.m_headerOldTimeStamp, H_OLD_TIMESTAMP);
		addHeader(DeclareHeaderValue.m_headerBurnAfter, H_BURN_AFTER);
		addHeader(DeclareHeaderValue.m_HeaderXiTelInfo, H_INFO);
		addHeader(DeclareHeaderValue.m_headerMessageReceiver, H_RECEIVER);
		addHeader(DeclareHeaderValue.m_headerGroupType, H_GROUP_TYPE);
		addHeader(DeclareHeaderValue.m_headerMembers, H_MEMBERS);
		addHeader(DeclareHeaderValue.m_headerGroupId, H_GROUP_ID);
		addHeader(DeclareHeaderValue.m_headerMember_Status, H_MEMBER_STATUS);
		addHeader(DeclareHeaderValue.m_HeaderLocation, H_LOCATION);
		addHeader(DeclareHeaderValue.m_headerOrgSrcIpAdnPort, H_SRC_IP_PORT);
		addHeader(DeclareHeaderValue.m_HeaderXiTelIMEI, H_IMEI);
		addHeader(DeclareHeaderValue.m_HeaderXiTelCallRecord, H_CALL_RECORD);
		addHeader(DeclareHeaderValue.m_HeaderX_AMR, H_X_AMR);
		addHeader(DeclareHeaderValue.m_HeaderXiTelOrgIM, H_ORG_IM);
		addHeader(DeclareHeaderValue.m_RTPPrototcol, H_RTP_PROTOCOL);
		addHeader(DeclareHeaderValue.m_RTPProt, H_RTP_PROTOCOL);
		addHeader(DeclareHeaderValue.m_RTP_Rand, H_RTP_RAND);
		addHeader(DeclareHeaderValue.m_RTP_Dup, H_RTP_DUP);
	}

	// the name without its colon, in lower case
	private static void addHeader(byte[] name, int id)
	{
		int length = name.length;
		if (length > 0 && name[length - 1] == ':')
		{
			length--;
		}
		byte[] lower = new byte[length];
		for (int i = 0; i < length; i++)
		{
			lower[i] = toLower(name[i]);
		}
		headerNames[headerCount] = lower;
		headerIds[headerCount] = id;
		headerCount++;
	}

	/**
	 * The parts of a name-addr or addr-spec ([display] &lt;uri&gt;;params): offsets into m_data,
	 * lengths 0 when absent.
	 */
	static class SipAddress
	{
		int displayName, displayNameLength;
		int userName, userNameLength;
		int host, hostLength;
		int port, portLength;
		int uri, uriLength;
		// ;params inside the URI, ?headers of the URI, ;params after the URI
		int uriParams, uriParamsEnd, uriHeaders, uriHeadersEnd, params, paramsEnd;
	}

	// Content-Type value with its parameters, for the multipart boundary
	private int contentTypeStart;
	private int contentTypeEnd;
	private boolean contentLengthFound;

	public SIPDTOImplementation()
	{
		clearFields();
	}

	public void init(byte[] data, int length, InetAddress ipAddress, int port, DatagramSocket p_receiverSocket, Socket p_receiverTCPSocket, boolean lorreNoForSockets)
	{
		m_IpAddress = ipAddress;
		m_PortNo = port;
		receiverSocket = p_receiverSocket;
		receiverTcpSocket = p_receiverTCPSocket;
		orgSrcIP = (ipAddress != null) ? ipAddress.getHostAddress() : null;
		orgSrcPort = port;
		lorreNoSenderHeader = ConfigurationConstants.lorreNoSenderHeader;
		m_lorreNo = false;
		dynamicKey = false;
		newLorreNoKey = false;
		m_data = new byte[0];

		try
		{
			if (data == null || length <= 0)
			{
				return;
			}
			length = Math.min(length, data.length);
			length = cutSourceTrailer(data, length);
			m_data = unframe(data, length, lorreNoForSockets);
			parse();
		}
		catch (Exception e)
		{
			logger.debug("Malformed SIP packet from " + orgSrcIP + ":" + orgSrcPort + " : " + e);
			clearFields();
		}
	}

	// resets every parsed field to "absent"
	private void clearFields()
	{
		m_Status = new Status();
		m_Status.m_statusName = STATUS_UNKNOWN;
		m_HeaderRequestLine = new RequestLine();
		m_HeaderFrom = new EndPointHeader();
		m_HeaderTo = new EndPointHeader();
		m_HeaderContact = new Contact();
		m_HeaderVia = new Via();
		m_ListOfVia = new Vector<Via>();
		m_HeaderCseq = new CSEQ();
		m_HeaderCallId = new Header();
		m_HeaderTimeStamp = new Header();
		m_HeaderContentType = new Header();
		m_HeaderContentLength = new Header();
		m_ContentLength = 0;
		m_HeaderUserAgent = new Header();
		m_HeaderExpires = new Header();
		m_HeaderMaxForwards = new Header();
		m_HeaderEvent = new Header();
		m_HeaderSipIfMatch = new Header();
		m_HeaderPushNotification = new Header();
		m_HeaderXiTelSwitchPlusAdditionalToList = new Header();
		m_HeaderRecordRoute = NULL_RECORD_ROUTE;
		m_ListOfRecordRoute = new Vector<RecordRoute>();
		m_HeaderAuthorization = new Authorization();
		m_HeaderProxyAuthorization = new ProxyAuthorization();
		m_HeaderProxyAuthenticate = new ProxyAuthenticate();
		m_HeaderWWWAuthenticate = new WWWAuthenticate();
		m_PAssertedIdentityHeader = new PAssertedIdentityHeader();
		m_pidfInfoHeader = new PidfInformationHeader();
		m_HeaderReferedBy = null;
		m_HeaderReferTo = new ReferToHeader();
		m_SdpMessage = new SdpMessage();
		m_SdpMedia = null;
		m_imeiNumber = null;
		rtpTransportType = 0;
		sendDuplicateRTP = 0;
		sendRandRTPPacket = 0;
		recordCall = false;
		m_FromTime = -1;
		m_ToTime = -1;
		isupInfo = null;
		xiTelEditCount = 0;
		groupType = 1;
		m_IMBodyHeader = new Header();
		m_HeaderDiversion = new Header();
		xAMRPresent = false;
		m_HeaderXiTelMultipart = new Header();
		messageFutureTimeStamp = 0;
		messageOldTimeStamp = 0;
		messageBurnAfter = 0;
		m_OrgIM = null;
		itelInfo = null;
		xReceiver = null;
		m_HeaderSubject = new Header();
		m_HeaderMembers = new Header();
		m_HeaderGroupId = new Header();
		m_HeaderMemberStatus = new Header();
		m_LocationHeader = new Header();
		contentTypeStart = 0;
		contentTypeEnd = 0;
		contentLengthFound = false;
	}

	/**
	 * The master forwards each packet to the backup switch with "X-iTelSrcIPAndPort:ip:port\r\n"
	 * appended after the packet (UDPPacketReceiver). Takes that source and returns the length
	 * without it.
	 */
	private int cutSourceTrailer(byte[] data, int length)
	{
		byte[] name = DeclareHeaderValue.m_headerOrgSrcIpAdnPort;
		int from = Math.max(0, length - name.length - 64);

		for (int i = length - name.length; i >= from; i--)
		{
			if (regionMatches(data, i, length, name, true))
			{
				int end = length;
				while (end > i && (data[end - 1] == '\r' || data[end - 1] == '\n'))
				{
					end--;
				}
				if (indexOf(data, (byte) '\n', i, end) >= 0)
				{
					return length;
				}
				if (setSource(data, i + name.length, end))
				{
					return i;
				}
				return length;
			}
		}
		return length;
	}

	private boolean setSource(byte[] data, int start, int end)
	{
		start = skipBlanks(data, start, end);
		int colon = -1;
		for (int i = end - 1; i >= start; i--)
		{
			if (data[i] == ':')
			{
				colon = i;
				break;
			}
		}
		if (colon <= start || colon == end - 1)
		{
			return false;
		}
		long srcPort = toNumber(data, colon + 1, end, -1);
		if (srcPort < 0 || srcPort > 65535)
		{
			return false;
		}
		orgSrcIP = new String(data, start, colon - start).trim();
		orgSrcPort = (int) srcPort;
		return true;
	}

	// copies the packet, removing the byte-saver framing when there is one
	private byte[] unframe(byte[] data, int length, boolean lorreNoForSockets)
	{
		byte[] header = ConfigurationConstants.lorreNoHeader;

		if (header != null && length > header.length && regionMatches(data, 0, length, header, false))
		{
			LorreNo lorreNo = LorreNo.getInstance();
			byte[] decoded = new byte[length];
			int decodedLength = lorreNo.decode(data, 0, length, decoded, 0);

			if (decodedLength > 0)
			{
				byte[] inner = new byte[length];
				lorreNo.decodeSentData(data, 0, length, inner, 0, false);
				newLorreNoKey = lorreNo.isLorreNoHeader(inner, 0);
				m_lorreNo = true;
				dynamicKey = lorreNoForSockets || newLorreNoKey;
				return Arrays.copyOf(decoded, decodedLength);
			}
		}
		return Arrays.copyOf(data, length);
	}

	private void parse()
	{
		byte[] d = m_data;
		int length = d.length;
		int lineEnd = lineEnd(d, 0, length);

		if (!parseStartLine(0, lineEnd))
		{
			return;
		}

		int pos = nextLine(d, lineEnd, length);
		int bodyStart = length;

		while (pos < length)
		{
			int end = lineEnd(d, pos, length);
			if (end == pos)
			{
				bodyStart = nextLine(d, end, length);
				break;
			}
			int next = nextLine(d, end, length);
			// folded lines continue the header
			while (next < length && (d[next] == ' ' || d[next] == '\t'))
			{
				end = lineEnd(d, next, length);
				next = nextLine(d, end, length);
			}
			parseHeader(pos, end);
			pos = next;
		}

		int available = length - bodyStart;
		int bodyLength = contentLengthFound ? Math.max(0, Math.min(m_ContentLength, available)) : available;
		m_ContentLength = bodyLength;
		// bytes after the body are not part of the message
		if (bodyStart + bodyLength < length)
		{
			m_data = Arrays.copyOf(m_data, bodyStart + bodyLength);
		}
		if (bodyLength > 0)
		{
			parseBody(m_HeaderContentType.m_Header, m_HeaderContentType.m_StartIndex,
					m_HeaderContentType.m_StartIndex + m_HeaderContentType.m_Length, contentTypeEnd, bodyStart, bodyStart + bodyLength, true);
		}
	}

	/************************************************* start line *************************************************/

	private boolean parseStartLine(int start, int end)
	{
		byte[] d = m_data;

		if (regionMatches(d, start, end, m_sipVersionPrefix, true))
		{
			int codeStart = start + m_sipVersionPrefix.length;
			if (end - codeStart < 3 || !isDigit(d[codeStart]) || !isDigit(d[codeStart + 1]) || !isDigit(d[codeStart + 2])
					|| (end - codeStart > 3 && d[codeStart + 3] != ' '))
			{
				return false;
			}
			m_Status.m_statusName = (int) toNumber(d, codeStart, codeStart + 3, STATUS_UNKNOWN);
			m_Status.m_statusLine = start;
			m_Status.m_statusLineLength = end - start;
			return true;
		}

		int space = indexOf(d, (byte) ' ', start, end);
		if (space <= start)
		{
			return false;
		}
		int uriStart = space + 1;
		int uriEnd = indexOf(d, (byte) ' ', uriStart, end);
		if (uriEnd <= uriStart)
		{
			return false;
		}
		int versionStart = skipBlanks(d, uriEnd, end);
		if (!regionMatches(d, versionStart, end, DeclareHeaderValue.m_SipVersion, true)
				|| trimEnd(d, versionStart, end) != versionStart + DeclareHeaderValue.m_SipVersion.length)
		{
			return false;
		}
		for (int i = start; i < space; i++)
		{
			if (d[i] <= ' ' || d[i] >= 127)
			{
				return false;
			}
		}

		int method = STATUS_UNKNOWN;
		for (int i = 0; i < methodNames.length; i++)
		{
			if (MessageUtil.equals(methodNames[i], 0, methodNames[i].length, d, start, space - start))
			{
				method = methodIds[i];
				break;
			}
		}

		SipAddress address = new SipAddress();
		if (parseUri(uriStart, uriEnd, address))
		{
			m_HeaderRequestLine.m_UserName = address.userName;
			m_HeaderRequestLine.m_UserNameLength = address.userNameLength;
			m_HeaderRequestLine.m_HostName = address.host;
			m_HeaderRequestLine.m_HostNameLength = address.hostLength;
			m_HeaderRequestLine.m_Port = address.port;
			m_HeaderRequestLine.m_PortLength = address.portLength;
		}
		m_Status.m_statusName = method;
		m_Status.m_statusLine = start;
		m_Status.m_statusLineLength = end - start;
		return true;
	}

	/************************************************* headers *************************************************/

	private void parseHeader(int start, int end)
	{
		byte[] d = m_data;
		int colon = indexOf(d, (byte) ':', start, end);
		if (colon <= start)
		{
			return;
		}
		int id = headerId(start, trimEnd(d, start, colon));
		if (id == 0)
		{
			return;
		}
		int vs = skipBlanks(d, colon + 1, end);
		int ve = trimEnd(d, vs, end);

		switch (id)
		{
		case H_VIA:
			parseVia(vs, ve);
			break;
		case H_FROM:
			parseEndPoint(m_HeaderFrom, vs, ve);
			break;
		case H_TO:
			parseEndPoint(m_HeaderTo, vs, ve);
			break;
		case H_CALL_ID:
			setHeader(m_HeaderCallId, vs, ve);
			break;
		case H_CSEQ:
			parseCseq(vs, ve);
			break;
		case H_CONTACT:
			parseContact(vs, ve);
			break;
		case H_MAX_FORWARDS:
			setHeader(m_HeaderMaxForwards, vs, ve);
			break;
		case H_EXPIRES:
			setHeader(m_HeaderExpires, vs, ve);
			break;
		case H_RECORD_ROUTE:
			parseRecordRoute(vs, ve);
			break;
		case H_EVENT:
			setHeader(m_HeaderEvent, vs, beforeParams(vs, ve));
			break;
		case H_CONTENT_TYPE:
			if (!m_HeaderContentType.m_Header)
			{
				setHeader(m_HeaderContentType, vs, beforeParams(vs, ve));
				contentTypeStart = vs;
				contentTypeEnd = ve;
			}
			break;
		case H_CONTENT_LENGTH:
			if (!m_HeaderContentLength.m_Header)
			{
				long contentLength = toNumber(d, vs, ve, -1);
				if (contentLength >= 0)
				{
					setHeader(m_HeaderContentLength, vs, ve);
					m_ContentLength = (int) Math.min(contentLength, Integer.MAX_VALUE);
					contentLengthFound = true;
				}
			}
			break;
		case H_AUTHORIZATION:
			parseAuthorization(vs, ve);
			break;
		case H_PROXY_AUTHORIZATION:
			parseProxyAuthorization(vs, ve);
			break;
		case H_WWW_AUTHENTICATE:
			parseWWWAuthenticate(vs, ve);
			break;
		case H_PROXY_AUTHENTICATE:
			parseProxyAuthenticate(vs, ve);
			break;
		case H_USER_AGENT:
			setHeader(m_HeaderUserAgent, vs, ve);
			break;
		case H_TIMESTAMP:
			setHeader(m_HeaderTimeStamp, vs, ve);
			break;
		case H_SIP_IF_MATCH:
			setHeader(m_HeaderSipIfMatch, vs, ve);
			break;
		case H_PAI:
			parsePAssertedIdentity(vs, ve);
			break;
		case H_REFERRED_BY:
			parseReferredBy(vs, ve);
			break;
		case H_REFER_TO:
			parseReferTo(vs, ve);
			break;
		case H_DIVERSION:
			setHeader(m_HeaderDiversion, vs, ve);
			break;
		case H_SUBJECT:
			setHeader(m_HeaderSubject, vs, ve);
			break;
		case H_PUSH:
			setHeader(m_HeaderPushNotification, vs, ve);
			break;
		case H_ADDITIONAL_TO:
			setHeader(m_HeaderXiTelSwitchPlusAdditionalToList, vs, ve);
			break;
		case H_MULTIPART_IM:
			setHeader(m_HeaderXiTelMultipart, vs, ve);
			break;
		case H_EDIT_COUNT:
			xiTelEditCount = (int) toNumber(d, vs, ve, xiTelEditCount);
			break;
		case H_FROM_TIME:
			m_FromTime = toNumber(d, vs, ve, m_FromTime);
			break;
		case H_TO_TIME:
			m_ToTime = toNumber(d, vs, ve, m_ToTime);
			break;
		case H_SEND_TIMESTAMP:
			messageFutureTimeStamp = toNumber(d, vs, ve, messageFutureTimeStamp);
			break;
		case H_OLD_TIMESTAMP:
			messageOldTimeStamp = toNumber(d, vs, ve, messageOldTimeStamp);
			break;
		case H_BURN_AFTER:
			messageBurnAfter = (int) toNumber(d, vs, ve, messageBurnAfter);
			break;
		case H_INFO:
			itelInfo = new String(d, vs, ve - vs);
			break;
		case H_RECEIVER:
			xReceiver = new String(d, vs, ve - vs);
			break;
		case H_GROUP_TYPE:
			groupType = (int) toNumber(d, vs, ve, groupType);
			break;
		case H_MEMBERS:
			setHeader(m_HeaderMembers, vs, ve);
			break;
		case H_GROUP_ID:
			setHeader(m_HeaderGroupId, vs, ve);
			break;
		case H_MEMBER_STATUS:
			setHeader(m_HeaderMemberStatus, vs, ve);
			break;
		case H_LOCATION:
			setHeader(m_LocationHeader, vs, ve);
			break;
		case H_SRC_IP_PORT:
			setSource(d, vs, ve);
			break;
		case H_IMEI:
			if (ve > vs)
			{
				m_imeiNumber = new String(d, vs, ve - vs);
			}
			break;
		case H_CALL_RECORD:
			recordCall = toNumber(d, vs, ve, 0) > 0 || equalsIgnoreCase(d, vs, ve, m_true)
					|| equalsIgnoreCase(d, vs, ve, m_yes) || equalsIgnoreCase(d, vs, ve, m_on);
			break;
		case H_X_AMR:
			xAMRPresent = true;
			break;
		case H_ORG_IM:
			m_OrgIM = MessageUtil.copy(d, vs, ve - vs);
			break;
		case H_RTP_PROTOCOL:
			rtpTransportType = (int) toNumber(d, vs, ve, rtpTransportType);
			break;
		case H_RTP_RAND:
			sendRandRTPPacket = (int) toNumber(d, vs, ve, sendRandRTPPacket);
			break;
		case H_RTP_DUP:
			sendDuplicateRTP = (int) toNumber(d, vs, ve, sendDuplicateRTP);
			break;
		default:
			break;
		}
	}

	private int headerId(int start, int end)
	{
		int length = end - start;
		for (int i = 0; i < headerCount; i++)
		{
			if (headerNames[i].length == length && regionMatches(m_data, start, end, headerNames[i], true))
			{
				return headerIds[i];
			}
		}
		return 0;
	}

	// the first occurrence of a header wins
	private void setHeader(Header header, int start, int end)
	{
		if (header.m_Header)
		{
			return;
		}
		header.m_Header = true;
		header.m_StartIndex = start;
		header.m_Length = end - start;
	}

	private void parseEndPoint(EndPointHeader header, int start, int end)
	{
		SipAddress address = new SipAddress();
		if (header.m_Header || !parseAddress(start, end, address))
		{
			return;
		}
		header.m_Header = true;
		header.m_UserDisplayName = address.displayName;
		header.m_UserDisplayNameLength = address.displayNameLength;
		header.m_UserName = address.userName;
		header.m_UserNameLength = address.userNameLength;
		header.m_UserHostName = address.host;
		header.m_UserHostNameLength = address.hostLength;
		header.m_Port = address.port;
		header.m_PortLength = address.portLength;
		int[] tag = findParam(address.params, address.paramsEnd, DeclareHeaderValue.m_Tag);
		if (tag != null)
		{
			header.m_Tag = tag[0];
			header.m_TagLength = tag[1];
		}
	}

	private void parseCseq(int start, int end)
	{
		byte[] d = m_data;
		if (m_HeaderCseq.m_Header)
		{
			return;
		}
		int numberEnd = start;
		while (numberEnd < end && isDigit(d[numberEnd]))
		{
			numberEnd++;
		}
		int methodStart = skipBlanks(d, numberEnd, end);
		if (numberEnd == start || methodStart == numberEnd || methodStart >= end)
		{
			return;
		}
		int methodEnd = methodStart;
		while (methodEnd < end && d[methodEnd] > ' ')
		{
			methodEnd++;
		}
		m_HeaderCseq.m_Header = true;
		m_HeaderCseq.m_CseqNo = start;
		m_HeaderCseq.m_CseqNoLength = numberEnd - start;
		m_HeaderCseq.m_Method = methodStart;
		m_HeaderCseq.m_MethodLength = methodEnd - methodStart;
	}

	private void parseContact(int start, int end)
	{
		byte[] d = m_data;
		Contact contact = m_HeaderContact;
		if (contact.m_Header || start >= end)
		{
			return;
		}
		if (d[start] == '*' && end - start == 1)
		{
			contact.m_Header = true;
			contact.m_starPosition = start;
			contact.m_starLength = 1;
			contact.m_ContactHeader = start;
			contact.m_ContactHeaderLength = 1;
			return;
		}
		int first = nextComma(d, start, end);
		SipAddress address = new SipAddress();
		if (!parseAddress(start, first, address))
		{
			return;
		}
		contact.m_Header = true;
		contact.m_ContactHeader = start;
		contact.m_ContactHeaderLength = end - start;
		contact.m_UserDisplayName = address.displayName;
		contact.m_UserDisplayNameLength = address.displayNameLength;
		contact.m_UserName = address.userName;
		contact.m_UserNameLength = address.userNameLength;
		contact.m_UserHostName = address.host;
		contact.m_UserHostNameLength = address.hostLength;
		contact.m_Port = address.port;
		contact.m_PortLength = address.portLength;

		int[] value = findUriOrHeaderParam(address, DeclareHeaderValue.m_contactParamTransport);
		if (value != null)
		{
			contact.m_Transport = value[0];
			contact.m_TransportLength = value[1];
		}
		value = findUriOrHeaderParam(address, DeclareHeaderValue.m_contactParamUser);
		if (value != null)
		{
			contact.m_User = value[0];
			contact.m_UserLength = value[1];
			contact.m_ParamUser = value[0];
			contact.m_ParamUserLength = value[1];
		}
		value = findUriOrHeaderParam(address, DeclareHeaderValue.m_contactParamRinstance);
		if (value != null)
		{
			contact.m_rinstance = value[0];
			contact.m_rinstancelength = value[1];
		}
		value = findParam(address.params, address.paramsEnd, DeclareHeaderValue.m_contactParamPriority);
		if (value != null)
		{
			contact.m_Priority = value[0];
			contact.m_PriorityLength = value[1];
		}
		value = findParam(address.params, address.paramsEnd, DeclareHeaderValue.m_contactParamExpires);
		if (value != null)
		{
			contact.m_Expires = value[0];
			contact.m_ExpiresLength = value[1];
		}
		// "IMEI=" given as a contact parameter
		if (m_imeiNumber == null)
		{
			int imei = indexOfIgnoreCase(d, start, first, DeclareHeaderValue.m_IMEI);
			if (imei >= 0)
			{
				int vs = imei + DeclareHeaderValue.m_IMEI.length;
				int ve = vs;
				while (ve < first && d[ve] != ';' && d[ve] != '>' && d[ve] != '"' && d[ve] > ' ')
				{
					ve++;
				}
				if (ve > vs)
				{
					m_imeiNumber = new String(d, vs, ve - vs);
				}
			}
		}
	}

	private void parseVia(int start, int end)
	{
		byte[] d = m_data;
		int pos = start;

		while (pos < end)
		{
			int comma = nextComma(d, pos, end);
			int vs = skipBlanks(d, pos, comma);
			int ve = trimEnd(d, vs, comma);
			if (ve > vs)
			{
				Via via = new Via();
				if (parseViaParm(via, vs, ve))
				{
					if (!m_ListOfVia.isEmpty())
					{
						m_ListOfVia.lastElement().m_OtherViaStartIndex = vs;
					}
					m_ListOfVia.add(via);
					if (m_ListOfVia.size() == 1)
					{
						m_HeaderVia = via;
					}
				}
			}
			pos = comma + 1;
		}
	}

	// "SIP/2.0/UDP host:port;params"
	private boolean parseViaParm(Via via, int start, int end)
	{
		byte[] d = m_data;
		int slash = indexOf(d, (byte) '/', start, end);
		slash = (slash < 0) ? -1 : indexOf(d, (byte) '/', slash + 1, end);
		if (slash < 0)
		{
			return false;
		}
		int pos = skipBlanks(d, slash + 1, end);
		while (pos < end && d[pos] > ' ' && d[pos] != ';')
		{
			pos++;
		}
		int hostStart = skipBlanks(d, pos, end);
		int hostEnd;
		if (hostStart < end && d[hostStart] == '[')
		{
			hostEnd = indexOf(d, (byte) ']', hostStart, end);
			if (hostEnd < 0)
			{
				return false;
			}
			hostEnd++;
		}
		else
		{
			hostEnd = hostStart;
			while (hostEnd < end && d[hostEnd] != ':' && d[hostEnd] != ';' && d[hostEnd] > ' ')
			{
				hostEnd++;
			}
		}
		if (hostEnd == hostStart)
		{
			return false;
		}
		via.m_Header = true;
		via.m_ViastartIndex = start;
		via.m_ViaLength = end - start;
		via.m_ParamSentByAddress = hostStart;
		via.m_ParamSentByAddressLength = hostEnd - hostStart;
		int paramStart = skipBlanks(d, hostEnd, end);
		if (paramStart < end && d[paramStart] == ':')
		{
			int portStart = skipBlanks(d, paramStart + 1, end);
			int portEnd = portStart;
			while (portEnd < end && isDigit(d[portEnd]))
			{
				portEnd++;
			}
			via.m_ParamSentByPort = portStart;
			via.m_ParamSentByPortLength = portEnd - portStart;
			paramStart = portEnd;
		}
		int[] value = findParam(paramStart, end, DeclareHeaderValue.m_ViaParamBranch);
		if (value != null)
		{
			via.m_ParamBranch = value[0];
			via.m_ParamBranchLength = value[1];
		}
		value = findParam(paramStart, end, DeclareHeaderValue.m_ViaParamRport);
		if (value != null)
		{
			via.m_ParamRport = value[0];
			via.m_ParamRportLength = value[1];
		}
		value = findParam(paramStart, end, DeclareHeaderValue.m_ViaParamReceived);
		if (value != null)
		{
			via.m_ParamReceived = value[0];
			via.m_ParamReceivedLength = value[1];
		}
		return true;
	}

	private void parseRecordRoute(int start, int end)
	{
		byte[] d = m_data;
		RecordRoute recordRoute = new RecordRoute();
		int pos = start;

		while (pos < end)
		{
			int comma = nextComma(d, pos, end);
			int rs = skipBlanks(d, pos, comma);
			int re = trimEnd(d, rs, comma);
			if (re > rs)
			{
				recordRoute.m_recRoute.add(new int[] { rs, re - rs });
			}
			pos = comma + 1;
		}
		if (recordRoute.m_recRoute.isEmpty())
		{
			return;
		}
		recordRoute.m_Header = true;
		recordRoute.m_routeStartIndex = start;
		recordRoute.m_routeLength = end - start;
		int[] first = recordRoute.m_recRoute.get(0);
		recordRoute.m_startIndexOfFirstRoute = first[0];
		recordRoute.m_firstRouteLength = first[1];
		SipAddress address = new SipAddress();
		if (parseAddress(first[0], first[0] + first[1], address))
		{
			int[] lr = findParam(address.uriParams, address.uriParamsEnd, m_paramLr);
			if (lr != null)
			{
				// ";lr" or ";lr=value", from its semicolon
				int semicolon = lr[0];
				while (semicolon > address.uriParams && d[semicolon] != ';')
				{
					semicolon--;
				}
				int lrEnd = (lr[1] > 0) ? lr[0] + lr[1] : paramNameEnd(semicolon + 1, address.uriParamsEnd);
				recordRoute.m_isLRfoundInFirstRoute = true;
				recordRoute.m_startIndexOfLR = semicolon;
				recordRoute.m_LRLength = lrEnd - semicolon;
			}
		}
		m_ListOfRecordRoute.add(recordRoute);
		if (m_HeaderRecordRoute == NULL_RECORD_ROUTE)
		{
			m_HeaderRecordRoute = recordRoute;
		}
	}

	private int paramNameEnd(int start, int end)
	{
		int pos = skipBlanks(m_data, start, end);
		while (pos < end && m_data[pos] != ';' && m_data[pos] != '=' && m_data[pos] > ' ')
		{
			pos++;
		}
		return pos;
	}

	private void parsePAssertedIdentity(int start, int end)
	{
		PAssertedIdentityHeader header = m_PAssertedIdentityHeader;
		SipAddress address = new SipAddress();
		if (header.m_Header || !parseAddress(start, nextComma(m_data, start, end), address))
		{
			return;
		}
		header.m_Header = true;
		header.m_PAssertedIdentityHeader = start;
		header.m_PAssertedIdentityHeaderLength = end - start;
		header.m_UserDisplayName = address.displayName;
		header.m_UserDisplayNameLength = address.displayNameLength;
		header.m_UserName = address.userName;
		header.m_UserNameLength = address.userNameLength;
		header.m_UserHostName = address.host;
		header.m_UserHostNameLength = address.hostLength;
		header.m_Port = address.port;
		header.m_PortLength = address.portLength;
	}

	private void parseReferredBy(int start, int end)
	{
		SipAddress address = new SipAddress();
		if (m_HeaderReferedBy != null || !parseAddress(start, end, address))
		{
			return;
		}
		ReferedByHeader header = new ReferedByHeader();
		header.m_UserDisplayName = address.displayName;
		header.m_UserDisplayNameLength = address.displayNameLength;
		header.m_UserName = address.userName;
		header.m_UserNameLength = address.userNameLength;
		header.m_UserHostName = address.host;
		header.m_UserHostNameLength = address.hostLength;
		header.m_Port = address.port;
		header.m_PortLength = address.portLength;
		m_HeaderReferedBy = header;
	}

	// Refer-To: <sip:user@host?Replaces=callid%3Bto-tag%3Dx%3Bfrom-tag%3Dy>
	private void parseReferTo(int start, int end)
	{
		byte[] d = m_data;
		ReferToHeader header = m_HeaderReferTo;
		SipAddress address = new SipAddress();
		if (header.m_hasReferToHeader || !parseAddress(start, end, address))
		{
			return;
		}
		header.m_hasReferToHeader = true;
		header.m_UserDisplayName = address.displayName;
		header.m_UserDisplayNameLength = address.displayNameLength;
		header.m_UserName = address.userName;
		header.m_UserNameLength = address.userNameLength;
		header.m_UserHostName = address.host;
		header.m_UserHostNameLength = address.hostLength;
		header.m_Port = address.port;
		header.m_PortLength = address.portLength;

		int replaces = indexOfIgnoreCase(d, address.uriHeaders, address.uriHeadersEnd, m_replaces);
		if (replaces < 0)
		{
			return;
		}
		int rs = replaces + m_replaces.length;
		int re = indexOf(d, (byte) '&', rs, address.uriHeadersEnd);
		re = (re < 0) ? address.uriHeadersEnd : re;

		int[] callId = nextEscapedParam(rs, re);
		header.m_ReplaceCallID = rs;
		header.m_ReplaceCallIDLength = callId[0] - rs;
		header.referedCallID = unescape(rs, callId[0]);

		int pos = callId[1];
		while (pos < re)
		{
			int[] param = nextEscapedParam(pos, re);
			int equal = indexOf(d, (byte) '=', pos, param[0]);
			int nameEnd = equal;
			int valueStart = equal + 1;
			if (equal < 0)
			{
				nameEnd = indexOfIgnoreCase(d, pos, param[0], m_escapedEqual);
				valueStart = nameEnd + m_escapedEqual.length;
			}
			if (nameEnd > pos)
			{
				if (equalsIgnoreCase(d, pos, nameEnd, DeclareHeaderValue.m_ReferToTag))
				{
					header.m_ToTag = valueStart;
					header.m_ToTagLength = param[0] - valueStart;
					header.referedToTag = unescape(valueStart, param[0]);
				}
				else if (equalsIgnoreCase(d, pos, nameEnd, DeclareHeaderValue.m_ReferToFromTag))
				{
					header.m_FromTag = valueStart;
					header.m_FromTagLength = param[0] - valueStart;
					header.referedFromTag = unescape(valueStart, param[0]);
				}
			}
			pos = param[1];
		}
	}

	// {end of the value, start of the next one}: values are separated by ';' or its escape %3B
	private int[] nextEscapedParam(int start, int end)
	{
		byte[] d = m_data;
		for (int i = start; i < end; i++)
		{
			if (d[i] == ';')
			{
				return new int[] { i, i + 1 };
			}
			if (d[i] == '%' && regionMatches(d, i, end, m_escapedSemicolon, true))
			{
				return new int[] { i, i + m_escapedSemicolon.length };
			}
		}
		return new int[] { end, end };
	}

	private String unescape(int start, int end)
	{
		byte[] d = m_data;
		byte[] out = new byte[end - start];
		int length = 0;
		for (int i = start; i < end; i++)
		{
			if (d[i] == '%' && i + 2 < end && hexValue(d[i + 1]) >= 0 && hexValue(d[i + 2]) >= 0)
			{
				out[length++] = (byte) (hexValue(d[i + 1]) * 16 + hexValue(d[i + 2]));
				i += 2;
			}
			else
			{
				out[length++] = d[i];
			}
		}
		return new String(out, 0, length);
	}

	/************************************************* authentication *************************************************/

	/**
	 * Parses "Digest name=value, name="value", ...". Returns {offset, length} pairs indexed by
	 * A_* * 2; offset -1 when the parameter is absent.
	 */
	private int[] parseAuthParams(int start, int end)
	{
		byte[] d = m_data;
		int[] result = new int[authParamNames.length * 2];
		Arrays.fill(result, -1);

		int pos = start;
		while (pos < end && d[pos] > ' ')
		{
			pos++;
		}
		while (pos < end)
		{
			while (pos < end && (d[pos] <= ' ' || d[pos] == ','))
			{
				pos++;
			}
			int nameStart = pos;
			while (pos < end && d[pos] != '=' && d[pos] != ',' && d[pos] > ' ')
			{
				pos++;
			}
			int nameEnd = pos;
			pos = skipBlanks(d, pos, end);
			if (pos >= end || d[pos] != '=')
			{
				continue;
			}
			pos = skipBlanks(d, pos + 1, end);
			int valueStart;
			int valueEnd;
			if (pos < end && d[pos] == '"')
			{
				valueStart = pos + 1;
				valueEnd = closingQuote(d, valueStart, end);
				if (valueEnd < 0)
				{
					valueEnd = end;
				}
				pos = valueEnd + 1;
			}
			else
			{
				valueStart = pos;
				while (pos < end && d[pos] != ',' && d[pos] > ' ')
				{
					pos++;
				}
				valueEnd = pos;
			}
			for (int i = 0; i < authParamNames.length; i++)
			{
				if (result[i * 2] < 0 && equalsIgnoreCase(d, nameStart, nameEnd, authParamNames[i]))
				{
					result[i * 2] = valueStart;
					result[i * 2 + 1] = valueEnd - valueStart;
					break;
				}
			}
		}
		return result;
	}

	private static int at(int[] p, int param)
	{
		return Math.max(p[param * 2], 0);
	}

	private static int len(int[] p, int param)
	{
		return (p[param * 2] < 0) ? 0 : p[param * 2 + 1];
	}

	private void parseAuthorization(int start, int end)
	{
		Authorization h = m_HeaderAuthorization;
		if (h.m_Header)
		{
			return;
		}
		int[] p = parseAuthParams(start, end);
		h.m_Header = true;
		h.m_AuthUser = at(p, A_USERNAME);
		h.m_AuthUserLength = len(p, A_USERNAME);
		h.m_AuthRealm = at(p, A_REALM);
		h.m_AuthRealmLength = len(p, A_REALM);
		h.m_AuthNonce = at(p, A_NONCE);
		h.m_AuthNonceLength = len(p, A_NONCE);
		h.m_AuthCnonce = at(p, A_CNONCE);
		h.m_AuthCnonceLength = len(p, A_CNONCE);
		h.m_AuthUri = at(p, A_URI);
		h.m_AuthUriLength = len(p, A_URI);
		h.m_AuthAlgo = at(p, A_ALGORITHM);
		h.m_AuthAlgoLength = len(p, A_ALGORITHM);
		h.m_AuthResponse = at(p, A_RESPONSE);
		h.m_AuthResponseLength = len(p, A_RESPONSE);
		h.m_AuthDomain = at(p, A_DOMAIN);
		h.m_AuthDomainLength = len(p, A_DOMAIN);
		h.m_AuthQop = at(p, A_QOP);
		h.m_AuthQopLength = len(p, A_QOP);
		h.m_AuthOpaque = at(p, A_OPAQUE);
		h.m_AuthOpaqueLength = len(p, A_OPAQUE);
		h.m_AuthStale = at(p, A_STALE);
		h.m_AuthStaleLength = len(p, A_STALE);
		h.m_AuthNC = at(p, A_NC);
		h.m_AuthNCLength = len(p, A_NC);
	}

	private void parseProxyAuthorization(int start, int end)
	{
		ProxyAuthorization h = m_HeaderProxyAuthorization;
		if (h.m_Header)
		{
			return;
		}
		int[] p = parseAuthParams(start, end);
		h.m_Header = true;
		h.m_AuthUser = at(p, A_USERNAME);
		h.m_AuthUserLength = len(p, A_USERNAME);
		h.m_AuthRealm = at(p, A_REALM);
		h.m_AuthRealmLength = len(p, A_REALM);
		h.m_AuthNonce = at(p, A_NONCE);
		h.m_AuthNonceLength = len(p, A_NONCE);
		h.m_AuthCnonce = at(p, A_CNONCE);
		h.m_AuthCnonceLength = len(p, A_CNONCE);
		h.m_AuthUri = at(p, A_URI);
		h.m_AuthUriLength = len(p, A_URI);
		h.m_AuthAlgo = at(p, A_ALGORITHM);
		h.m_AuthAlgoLength = len(p, A_ALGORITHM);
		h.m_AuthResponse = at(p, A_RESPONSE);
		h.m_AuthResponseLength = len(p, A_RESPONSE);
		h.m_AuthDomain = at(p, A_DOMAIN);
		h.m_AuthDomainLength = len(p, A_DOMAIN);
		h.m_AuthQop = at(p, A_QOP);
		h.m_AuthQopLength = len(p, A_QOP);
		h.m_AuthOpaque = at(p, A_OPAQUE);
		h.m_AuthOpaqueLength = len(p, A_OPAQUE);
		h.m_AuthStale = at(p, A_STALE);
		h.m_AuthStaleLength = len(p, A_STALE);
		h.m_AuthNc = at(p, A_NC);
		h.m_AuthNcLength = len(p, A_NC);
	}

	private void parseWWWAuthenticate(int start, int end)
	{
		WWWAuthenticate h = m_HeaderWWWAuthenticate;
		if (h.m_Header)
		{
			return;
		}
		int[] p = parseAuthParams(start, end);
		h.m_Header = true;
		h.m_AuthUser = at(p, A_USERNAME);
		h.m_AuthUserLength = len(p, A_USERNAME);
		h.m_AuthRealm = at(p, A_REALM);
		h.m_AuthRealmLength = len(p, A_REALM);
		h.m_AuthNonce = at(p, A_NONCE);
		h.m_AuthNonceLength = len(p, A_NONCE);
		h.m_AuthUri = at(p, A_URI);
		h.m_AuthUriLength = len(p, A_URI);
		h.m_AuthAlgo = at(p, A_ALGORITHM);
		h.m_AuthAlgoLength = len(p, A_ALGORITHM);
		h.m_AuthResponse = at(p, A_RESPONSE);
		h.m_AuthResponseLength = len(p, A_RESPONSE);
		h.m_AuthDomain = at(p, A_DOMAIN);
		h.m_AuthDomainLength = len(p, A_DOMAIN);
		h.m_AuthQop = at(p, A_QOP);
		h.m_AuthQopLength = len(p, A_QOP);
		h.m_AuthOpaque = at(p, A_OPAQUE);
		h.m_AuthOpaqueLength = len(p, A_OPAQUE);
		h.m_AuthStale = at(p, A_STALE);
		h.m_AuthStaleLength = len(p, A_STALE);
		h.m_AuthNc = at(p, A_NC);
		h.m_AuthNcLength = len(p, A_NC);
	}

	private void parseProxyAuthenticate(int start, int end)
	{
		ProxyAuthenticate h = m_HeaderProxyAuthenticate;
		if (h.m_Header)
		{
			return;
		}
		int[] p = parseAuthParams(start, end);
		h.m_Header = true;
		h.m_AuthUser = at(p, A_USERNAME);
		h.m_AuthUserLength = len(p, A_USERNAME);
		h.m_AuthRealm = at(p, A_REALM);
		h.m_AuthRealmLength = len(p, A_REALM);
		h.m_AuthNonce = at(p, A_NONCE);
		h.m_AuthNonceLength = len(p, A_NONCE);
		h.m_AuthCnonce = at(p, A_CNONCE);
		h.m_AuthCnonceLength = len(p, A_CNONCE);
		h.m_AuthUri = at(p, A_URI);
		h.m_AuthUriLength = len(p, A_URI);
		h.m_AuthAlgo = at(p, A_ALGORITHM);
		h.m_AuthAlgoLength = len(p, A_ALGORITHM);
		h.m_AuthResponse = at(p, A_RESPONSE);
		h.m_AuthResponseLength = len(p, A_RESPONSE);
		h.m_AuthDomain = at(p, A_DOMAIN);
		h.m_AuthDomainLength = len(p, A_DOMAIN);
		h.m_AuthQop = at(p, A_QOP);
		h.m_AuthQopLength = len(p, A_QOP);
		h.m_AuthOpaque = at(p, A_OPAQUE);
		h.m_AuthOpaqueLength = len(p, A_OPAQUE);
		h.m_AuthStale = at(p, A_STALE);
		h.m_AuthStaleLength = len(p, A_STALE);
		h.m_AuthNc = at(p, A_NC);
		h.m_AuthNcLength = len(p, A_NC);
	}

	/************************************************* addresses *************************************************/

	// [display-name] <uri> ;params   or   uri ;params
	private boolean parseAddress(int start, int end, SipAddress a)
	{
		byte[] d = m_data;
		start = skipBlanks(d, start, end);
		end = trimEnd(d, start, end);
		if (start >= end)
		{
			return false;
		}
		int lt;
		if (d[start] == '"')
		{
			int quote = closingQuote(d, start + 1, end);
			if (quote < 0)
			{
				return false;
			}
			a.displayName = start + 1;
			a.displayNameLength = quote - start - 1;
			lt = indexOf(d, (byte) '<', quote + 1, end);
			if (lt < 0)
			{
				return false;
			}
		}
		else
		{
			lt = indexOf(d, (byte) '<', start, end);
			if (lt > start)
			{
				int displayEnd = trimEnd(d, start, lt);
				a.displayName = start;
				a.displayNameLength = displayEnd - start;
			}
		}
		int uriStart;
		int uriEnd;
		if (lt >= 0)
		{
			int gt = indexOf(d, (byte) '>', lt + 1, end);
			if (gt < 0)
			{
				return false;
			}
			uriStart = lt + 1;
			uriEnd = gt;
			a.params = gt + 1;
		}
		else
		{
			// addr-spec: what follows the host part after ';' are header parameters
			uriStart = start;
			int at = indexOf(d, (byte) '@', start, end);
			int semicolon = indexOf(d, (byte) ';', (at < 0) ? start : at, end);
			uriEnd = (semicolon < 0) ? end : semicolon;
			a.params = uriEnd;
		}
		a.paramsEnd = end;
		a.uri = uriStart;
		a.uriLength = uriEnd - uriStart;
		return parseUri(uriStart, uriEnd, a);
	}

	// sip:user:password@host:port;params?headers, sips:..., tel:number;params
	private boolean parseUri(int start, int end, SipAddress a)
	{
		byte[] d = m_data;
		int colon = indexOf(d, (byte) ':', start, end);
		if (colon <= start)
		{
			return false;
		}
		int pos = colon + 1;
		int question = indexOf(d, (byte) '?', pos, end);
		int partEnd = (question < 0) ? end : question;
		a.uriHeaders = (question < 0) ? end : question + 1;
		a.uriHeadersEnd = end;
		a.uriParamsEnd = partEnd;

		if (equalsIgnoreCase(d, start, colon, m_schemeTel))
		{
			int semicolon = indexOf(d, (byte) ';', pos, partEnd);
			int numberEnd = (semicolon < 0) ? partEnd : semicolon;
			a.userName = pos;
			a.userNameLength = numberEnd - pos;
			a.uriParams = numberEnd;
			return numberEnd > pos;
		}

		int at = indexOf(d, (byte) '@', pos, partEnd);
		int hostStart = pos;
		if (at >= 0)
		{
			int userEnd = at;
			int password = indexOf(d, (byte) ':', pos, at);
			if (password >= 0)
			{
				userEnd = password;
			}
			int semicolon = indexOf(d, (byte) ';', pos, userEnd);
			if (semicolon >= 0)
			{
				userEnd = semicolon;
			}
			a.userName = pos;
			a.userNameLength = userEnd - pos;
			hostStart = at + 1;
		}
		int hostEnd;
		if (hostStart < partEnd && d[hostStart] == '[')
		{
			hostEnd = indexOf(d, (byte) ']', hostStart, partEnd);
			if (hostEnd < 0)
			{
				return false;
			}
			hostEnd++;
		}
		else
		{
			hostEnd = hostStart;
			while (hostEnd < partEnd && d[hostEnd] != ':' && d[hostEnd] != ';' && d[hostEnd] > ' ')
			{
				hostEnd++;
			}
		}
		if (hostEnd == hostStart)
		{
			return false;
		}
		a.host = hostStart;
		a.hostLength = hostEnd - hostStart;
		pos = hostEnd;
		if (pos < partEnd && d[pos] == ':')
		{
			int portEnd = pos + 1;
			while (portEnd < partEnd && isDigit(d[portEnd]))
			{
				portEnd++;
			}
			a.port = pos + 1;
			a.portLength = portEnd - pos - 1;
			pos = portEnd;
		}
		a.uriParams = pos;
		return true;
	}

	private int[] findUriOrHeaderParam(SipAddress a, byte[] name)
	{
		int[] value = findParam(a.uriParams, a.uriParamsEnd, name);
		return (value != null) ? value : findParam(a.params, a.paramsEnd, name);
	}

	/**
	 * Finds ";name=value" (or ";name") in [start, end). Returns {offset, length} of the value (without
	 * quotes), {offset of the name, 0} for a parameter without value, null when absent.
	 */
	private int[] findParam(int start, int end, byte[] name)
	{
		byte[] d = m_data;
		int pos = start;
		while (pos < end)
		{
			int semicolon = indexOfUnquoted(d, (byte) ';', pos, end);
			if (semicolon < 0)
			{
				return null;
			}
			int nameStart = skipBlanks(d, semicolon + 1, end);
			int nameEnd = nameStart;
			while (nameEnd < end && d[nameEnd] != '=' && d[nameEnd] != ';' && d[nameEnd] != ',' && d[nameEnd] > ' ')
			{
				nameEnd++;
			}
			if (equalsIgnoreCase(d, nameStart, nameEnd, name))
			{
				int equal = skipBlanks(d, nameEnd, end);
				if (equal >= end || d[equal] != '=')
				{
					return new int[] { nameStart, 0 };
				}
				int valueStart = skipBlanks(d, equal + 1, end);
				if (valueStart < end && d[valueStart] == '"')
				{
					int quote = closingQuote(d, valueStart + 1, end);
					int valueEnd = (quote < 0) ? end : quote;
					return new int[] { valueStart + 1, valueEnd - valueStart - 1 };
				}
				int valueEnd = valueStart;
				while (valueEnd < end && d[valueEnd] != ';' && d[valueEnd] != ',' && d[valueEnd] != '>' && d[valueEnd] > ' ')
				{
					valueEnd++;
				}
				return new int[] { valueStart, valueEnd - valueStart };
			}
			pos = nameEnd;
		}
		return null;
	}

	// end of the value before its first ';', trimmed
	private int beforeParams(int start, int end)
	{
		int semicolon = indexOf(m_data, (byte) ';', start, end);
		return trimEnd(m_data, start, (semicolon < 0) ? end : semicolon);
	}

	/************************************************* bodies *************************************************/

	private void parseBody(boolean typeFound, int typeStart, int typeEnd, int typeParamsEnd, int bodyStart, int bodyEnd, boolean topLevel)
	{
		byte[] d = m_data;

		if (equalsIgnoreCase(d, typeStart, typeEnd, DeclareHeaderValue.m_contentTypeSDP)
				|| (!typeFound && regionMatches(d, bodyStart, bodyEnd, DeclareHeaderValue.m_sdpHeaderV, false)))
		{
			parseSdp(bodyStart, bodyEnd);
		}
		else if (equalsIgnoreCase(d, typeStart, typeEnd, DeclareHeaderValue.m_ContentTypePidfXML))
		{
			parsePidf(bodyStart, bodyEnd);
		}
		else if (equalsIgnoreCase(d, typeStart, typeEnd, DeclareHeaderValue.m_contentTypeISUP))
		{
			parseIsup(bodyStart, bodyEnd);
		}
		else if (topLevel && regionMatches(d, typeStart, typeEnd, m_multipart, true))
		{
			parseMultipart(typeEnd, typeParamsEnd, bodyStart, bodyEnd);
		}

		if (topLevel && (m_Status.m_statusName == Status.METHOD_MESSAGE
				|| equalsIgnoreCase(d, typeStart, typeEnd, DeclareHeaderValue.m_ContentTypeTextPlain)))
		{
			setHeader(m_IMBodyHeader, bodyStart, bodyEnd);
		}
	}

	private void parseMultipart(int paramsStart, int paramsEnd, int bodyStart, int bodyEnd)
	{
		byte[] d = m_data;
		int[] boundary = findParam(paramsStart, paramsEnd, DeclareHeaderValue.m_boundaryTag);
		if (boundary == null || boundary[1] == 0)
		{
			return;
		}
		byte[] delimiter = new byte[boundary[1] + 2];
		delimiter[0] = '-';
		delimiter[1] = '-';
		System.arraycopy(d, boundary[0], delimiter, 2, boundary[1]);

		int pos = indexOfIgnoreCase(d, bodyStart, bodyEnd, delimiter);
		while (pos >= 0)
		{
			int lineEnd = lineEnd(d, pos, bodyEnd);
			int partStart = nextLine(d, lineEnd, bodyEnd);
			int next = indexOfIgnoreCase(d, partStart, bodyEnd, delimiter);
			if (next < 0)
			{
				return;
			}
			// the line break before the delimiter belongs to it
			int partEnd = next;
			if (partEnd > partStart && d[partEnd - 1] == '\n')
			{
				partEnd--;
			}
			if (partEnd > partStart && d[partEnd - 1] == '\r')
			{
				partEnd--;
			}
			parsePart(partStart, partEnd);
			pos = next;
		}
	}

	private void parsePart(int start, int end)
	{
		byte[] d = m_data;
		int typeStart = 0;
		int typeEnd = 0;
		boolean typeFound = false;
		int pos = start;
		int bodyStart = end;

		while (pos < end)
		{
			int lineEnd = lineEnd(d, pos, end);
			if (lineEnd == pos)
			{
				bodyStart = nextLine(d, lineEnd, end);
				break;
			}
			int colon = indexOf(d, (byte) ':', pos, lineEnd);
			if (colon > pos)
			{
				int nameEnd = trimEnd(d, pos, colon);
				if (equalsIgnoreCase(d, pos, nameEnd, m_contentTypeHeaderName) || equalsIgnoreCase(d, pos, nameEnd, m_contentTypeCompactName))
				{
					typeFound = true;
					typeStart = skipBlanks(d, colon + 1, lineEnd);
					typeEnd = beforeParams(typeStart, lineEnd);
				}
			}
			pos = nextLine(d, lineEnd, end);
		}
		if (typeFound && bodyStart < end)
		{
			parseBody(true, typeStart, typeEnd, typeEnd, bodyStart, end, false);
		}
	}

	private void parseSdp(int start, int end)
	{
		byte[] d = m_data;
		SdpMessage sdp = m_SdpMessage;
		SdpMedia media = null;
		boolean sendRecv = false;
		boolean recvOnly = false;
		boolean sendOnly = false;
		int pos = start;

		while (pos < end)
		{
			int lineEnd = lineEnd(d, pos, end);
			int valueStart = pos + 2;
			int valueEnd = trimEnd(d, valueStart, lineEnd);
			if (lineEnd - pos >= 2 && d[pos + 1] == '=')
			{
				switch (d[pos])
				{
				case 'v':
					sdp.m_sdpVersion = true;
					sdp.m_headerSdpVesrion = valueStart;
					sdp.m_headerSdpVesrionLength = valueEnd - valueStart;
					break;
				case 'o':
					sdp.m_sdpOwner = true;
					addTokens(sdp.m_headerSdpOwner, valueStart, valueEnd);
					break;
				case 's':
					sdp.m_sdpSession = true;
					sdp.m_headerSdpSessionName = valueStart;
					sdp.m_headerSdpSessionNameLength = valueEnd - valueStart;
					break;
				case 'i':
					if (media == null)
					{
						sdp.m_sdpInformation = true;
						sdp.m_headerSessionInformation = valueStart;
						sdp.m_headerSessionInformationLength = valueEnd - valueStart;
					}
					break;
				case 'c':
					SdpConnection connection = parseSdpConnection(valueStart, valueEnd);
					if (connection != null)
					{
						sdp.m_sdpConnection = true;
						sdp.m_headerSdpConnectionList.add(connection);
						if (media == null || sdp.m_SdpConnection == null)
						{
							sdp.m_SdpConnection = connection;
						}
					}
					break;
				case 't':
					sdp.m_sdpSessionTime = true;
					sdp.m_headerSdpTime.add(new int[] { valueStart, valueEnd - valueStart });
					break;
				case 'm':
					SdpMedia newMedia = parseSdpMedia(valueStart, valueEnd);
					if (newMedia != null)
					{
						media = newMedia;
						sdp.m_sdpMedia = true;
						sdp.m_headerSdpMediaList.add(media);
					}
					break;
				case 'a':
					if (media != null)
					{
						parseSdpAttribute(media, valueStart, valueEnd);
					}
					else
					{
						sendRecv |= equalsIgnoreCase(d, valueStart, valueEnd, DeclareHeaderValue.m_sdpAttributeSendRecv);
						recvOnly |= equalsIgnoreCase(d, valueStart, valueEnd, DeclareHeaderValue.m_sdpAttributeRecvOnly);
						sendOnly |= equalsIgnoreCase(d, valueStart, valueEnd, DeclareHeaderValue.m_sdpAttributeSendOnly);
					}
					break;
				default:
					break;
				}
			}
			pos = nextLine(d, lineEnd, end);
		}

		for (SdpMedia m : sdp.m_headerSdpMediaList)
		{
			SdpMediaAttribute attribute = m.m_SdpMediaAttribute;
			// a session-level direction holds for the media that give none
			if (!attribute.m_headerSdpMediaAttributeSendRecv && !attribute.m_headerSdpMediaAttributeRecvOnly
					&& !attribute.m_headerSdpMediaAttributeSendOnly)
			{
				attribute.m_headerSdpMediaAttributeSendRecv = sendRecv;
				attribute.m_headerSdpMediaAttributeRecvOnly = recvOnly;
				attribute.m_headerSdpMediaAttributeSendOnly = sendOnly;
			}
			if (m_SdpMedia == null && equalsIgnoreCase(d, m.m_mediaType, m.m_mediaType + m.m_mediaTypeLength, DeclareHeaderValue.m_sdpMediaAudio))
			{
				m_SdpMedia = m;
			}
		}
		if (m_SdpMedia == null && !sdp.m_headerSdpMediaList.isEmpty())
		{
			m_SdpMedia = sdp.m_headerSdpMediaList.get(0);
		}
	}

	private void addTokens(Vector<int[]> list, int start, int end)
	{
		byte[] d = m_data;
		int pos = start;
		while (pos < end)
		{
			pos = skipBlanks(d, pos, end);
			int tokenEnd = pos;
			while (tokenEnd < end && d[tokenEnd] != ' ' && d[tokenEnd] != '\t' && d[tokenEnd] != '\r' && d[tokenEnd] != '\n')
			{
				tokenEnd++;
			}
			if (tokenEnd > pos)
			{
				list.add(new int[] { pos, tokenEnd - pos });
			}
			pos = tokenEnd;
		}
	}

	// c=IN IP4 1.2.3.4
	private SdpConnection parseSdpConnection(int start, int end)
	{
		Vector<int[]> tokens = new Vector<int[]>();
		addTokens(tokens, start, end);
		if (tokens.size() < 3)
		{
			return null;
		}
		SdpConnection connection = new SdpConnection();
		connection.m_NetworkType = tokens.get(0)[0];
		connection.m_NetworkTypeLength = tokens.get(0)[1];
		connection.m_AddressType = tokens.get(1)[0];
		connection.m_AddressTypeLength = tokens.get(1)[1];
		// without a "/ttl" suffix
		int[] address = tokens.get(2);
		int slash = indexOf(m_data, (byte) '/', address[0], address[0] + address[1]);
		connection.m_Address = address[0];
		connection.m_AddressLength = (slash < 0) ? address[1] : slash - address[0];
		return connection;
	}

	// m=audio 49170 RTP/AVP 0 8 101
	private SdpMedia parseSdpMedia(int start, int end)
	{
		Vector<int[]> tokens = new Vector<int[]>();
		addTokens(tokens, start, end);
		if (tokens.size() < 3)
		{
			return null;
		}
		SdpMedia media = new SdpMedia();
		media.m_mediaType = tokens.get(0)[0];
		media.m_mediaTypeLength = tokens.get(0)[1];
		// without a "/number of ports" suffix
		int[] port = tokens.get(1);
		int slash = indexOf(m_data, (byte) '/', port[0], port[0] + port[1]);
		media.m_mediaPort = port[0];
		media.m_mediaPortLength = (slash < 0) ? port[1] : slash - port[0];
		media.m_transport = tokens.get(2)[0];
		media.m_transportLength = tokens.get(2)[1];
		for (int i = 3; i < tokens.size(); i++)
		{
			media.m_payloadList.add(tokens.get(i));
		}
		return media;
	}

	private void parseSdpAttribute(SdpMedia media, int start, int end)
	{
		byte[] d = m_data;
		SdpMediaAttribute a = media.m_SdpMediaAttribute;
		media.m_sdpMediaAttribute = true;

		int colon = indexOf(d, (byte) ':', start, end);
		int nameEnd = (colon < 0) ? end : colon + 1;
		int vs = (colon < 0) ? end : skipBlanks(d, colon + 1, end);
		int length = end - vs;

		if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeRtpMap))
		{
			a.m_RtpMap = true;
			a.m_headerSdpMediaAttributeRtpmap.add(new int[] { vs, length });
			a.noOfRtpMap++;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeFmtp))
		{
			a.m_Fmtp = true;
			a.m_headerSdpMediaAttributeFmtp.add(new int[] { vs, length });
			a.noOFmtp++;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeAnnexB))
		{
			a.m_Annexb = true;
			a.m_headerSdpMediaAttributeAnnexb.add(new int[] { vs, length });
			a.noOfAnnexb++;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeImage))
		{
			a.m_Image = true;
			a.m_headerSdpMediaAttributeImage.add(new int[] { vs, length });
			a.noOFImage++;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributePtime))
		{
			a.m_headerSdpMediaAttributePtime = vs;
			a.m_headerSdpMediaAttributePtimeLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeMaxPtime))
		{
			a.m_headerSdpMediaAttributeMaxPtime = vs;
			a.m_headerSdpMediaAttributeMaxPtimeLength = length;
		}
		else if (equalsIgnoreCase(d, start, end, DeclareHeaderValue.m_sdpAttributeSendRecv))
		{
			a.m_headerSdpMediaAttributeSendRecv = true;
		}
		else if (equalsIgnoreCase(d, start, end, DeclareHeaderValue.m_sdpAttributeRecvOnly))
		{
			a.m_headerSdpMediaAttributeRecvOnly = true;
		}
		else if (equalsIgnoreCase(d, start, end, DeclareHeaderValue.m_sdpAttributeSendOnly))
		{
			a.m_headerSdpMediaAttributeSendOnly = true;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeSilenceSupp))
		{
			a.m_headerSdpMediaAttributeSilenceSupp = vs;
			a.m_headerSdpMediaAttributeSilenceSuppLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeSetup))
		{
			a.m_headerSdpMediaAttributeSetup = vs;
			a.m_headerSdpMediaAttributeSetupLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeQuality))
		{
			a.m_headerSdpMediaAttributeQuality = vs;
			a.m_headerSdpMediaAttributeQualityLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeFrameRate))
		{
			a.m_headerSdpMediaAttributeFrameRate = vs;
			a.m_headerSdpMediaAttributeFrameRateLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeCharSet))
		{
			a.m_headerSdpMediaAttributeCharSet = vs;
			a.m_headerSdpMediaAttributeCharSetLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeType))
		{
			a.m_headerSdpMediaAttributeType = vs;
			a.m_headerSdpMediaAttributeTypeLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeKeyWords))
		{
			a.m_headerSdpMediaAttributeKeyWords = vs;
			a.m_headerSdpMediaAttributeKeyWordsLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeCategory))
		{
			a.m_headerSdpMediaAttributeCategory = vs;
			a.m_headerSdpMediaAttributeCategoryLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeTool))
		{
			a.m_headerSdpMediaAttributeTool = vs;
			a.m_headerSdpMediaAttributeToolLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeLang))
		{
			a.m_headerSdpMediaAttributeLang = vs;
			a.m_headerSdpMediaAttributeLangLength = length;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeSdpLang))
		{
			a.m_headerSdpMediaAttributeSdpLang = vs;
			a.m_headerSdpMediaAttributeSdpLangLength = length;
		}
		else
		{
			parseFileAttribute(a, start, nameEnd, vs, end);
		}
	}

	/**
	 * File transfer attributes (RFC 5547 and the dialer's own):
	 * a=file-selector:name:"a.jpg" type:image/jpeg size:1234 hash:sha-1:AB:CD..,
	 * a=file-disposition:attachment, a=file-date:creation:"date", a=chunk-size:n, a=zipped:x
	 */
	private void parseFileAttribute(SdpMediaAttribute a, int start, int nameEnd, int vs, int end)
	{
		byte[] d = m_data;
		if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeFileSelector))
		{
			FileTransferAttribute file = fileAttribute(a);
			int pos = vs;
			while (pos < end)
			{
				pos = skipBlanks(d, pos, end);
				int colon = indexOf(d, (byte) ':', pos, end);
				if (colon < 0)
				{
					break;
				}
				int valueStart = colon + 1;
				int valueEnd;
				int next;
				if (valueStart < end && d[valueStart] == '"')
				{
					valueStart++;
					valueEnd = closingQuote(d, valueStart, end);
					valueEnd = (valueEnd < 0) ? end : valueEnd;
					next = valueEnd + 1;
				}
				else
				{
					valueEnd = valueStart;
					while (valueEnd < end && d[valueEnd] > ' ')
					{
						valueEnd++;
					}
					next = valueEnd;
				}
				int length = valueEnd - valueStart;
				if (equalsIgnoreCase(d, pos, colon + 1, DeclareHeaderValue.m_sdpAttributeFileName))
				{
					file.m_FileName = valueStart;
					file.m_FileNameLength = length;
				}
				else if (equalsIgnoreCase(d, pos, colon + 1, DeclareHeaderValue.m_sdpAttributeFileType))
				{
					file.m_FileType = valueStart;
					file.m_FileTypeLength = length;
				}
				else if (equalsIgnoreCase(d, pos, colon + 1, DeclareHeaderValue.m_sdpAttributeFileSize))
				{
					file.m_FileSize = valueStart;
					file.m_FileSizeLength = length;
				}
				else if (equalsIgnoreCase(d, pos, colon + 1, DeclareHeaderValue.m_AttributeFileHash))
				{
					// hash:algorithm:value
					int algorithmEnd = indexOf(d, (byte) ':', valueStart, valueEnd);
					if (algorithmEnd > valueStart)
					{
						file.m_FileHashAlgo = valueStart;
						file.m_FileHashAlgoLength = algorithmEnd - valueStart;
						file.m_FileHashValue = algorithmEnd + 1;
						file.m_FileHashValueLength = valueEnd - algorithmEnd - 1;
					}
				}
				pos = next;
			}
		}
		else if (equalsIgnoreCase(d, start, nameEnd, m_sdpFileDisposition))
		{
			FileTransferAttribute file = fileAttribute(a);
			file.m_Filedisposition = vs;
			file.m_FiledispositionLength = end - vs;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeFileDate))
		{
			FileTransferAttribute file = fileAttribute(a);
			int creation = indexOfIgnoreCase(d, vs, end, m_sdpFileCreation);
			int valueStart = (creation < 0) ? vs : creation + m_sdpFileCreation.length;
			int valueEnd = end;
			if (valueStart < end && d[valueStart] == '"')
			{
				valueStart++;
				int quote = closingQuote(d, valueStart, end);
				valueEnd = (quote < 0) ? end : quote;
			}
			else
			{
				valueEnd = valueStart;
				while (valueEnd < end && d[valueEnd] > ' ')
				{
					valueEnd++;
				}
			}
			file.m_CreateDate = valueStart;
			file.m_FileCreateDateLength = valueEnd - valueStart;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeFileChunkSize))
		{
			FileTransferAttribute file = fileAttribute(a);
			file.m_FileChunksize = vs;
			file.m_FileChunksizeLength = end - vs;
		}
		else if (equalsIgnoreCase(d, start, nameEnd, DeclareHeaderValue.m_sdpAttributeFileIsZipped))
		{
			FileTransferAttribute file = fileAttribute(a);
			file.m_FileIsZipped = vs;
			file.m_FileIsZippedLength = end - vs;
		}
	}

	private static FileTransferAttribute fileAttribute(SdpMediaAttribute a)
	{
		if (a.fileAtrribute == null)
		{
			a.fileAtrribute = new FileTransferAttribute();
		}
		return a.fileAtrribute;
	}

	// application/pidf+xml: note, basic, im:im, myex:location, icon
	private void parsePidf(int start, int end)
	{
		PidfInformationHeader pidf = m_pidfInfoHeader;
		pidf.header = true;
		int[] value = findXmlElement(start, end, DeclareHeaderValue.m_pidfNote);
		if (value != null)
		{
			pidf.m_pidfNote = value[0];
			pidf.m_pidfNoteLength = value[1];
		}
		value = findXmlElement(start, end, DeclareHeaderValue.m_pidfBasic);
		if (value != null)
		{
			pidf.m_pidfStatus = value[0];
			pidf.m_pidfStatusLength = value[1];
		}
		value = findXmlElement(start, end, DeclareHeaderValue.m_IMIM);
		if (value != null)
		{
			pidf.m_pidfStatusIM = value[0];
			pidf.m_pidfStatusIMLength = value[1];
		}
		value = findXmlElement(start, end, DeclareHeaderValue.m_location);
		if (value != null)
		{
			pidf.m_pidfStatusLocation = value[0];
			pidf.m_pidfStatusLocationLength = value[1];
		}
		value = findXmlElement(start, end, DeclareHeaderValue.m_profilePicture);
		if (value != null)
		{
			pidf.m_pidfIcon = value[0];
			pidf.m_pidfIconLength = value[1];
		}
	}

	/**
	 * {offset, length} of the trimmed text of the first element with this name; a name without
	 * prefix also matches prefixed elements (note matches dm:note).
	 */
	private int[] findXmlElement(int start, int end, byte[] name)
	{
		byte[] d = m_data;
		boolean prefixed = indexOf(name, (byte) ':', 0, name.length) >= 0;
		int pos = start;

		while (pos < end)
		{
			int lt = indexOf(d, (byte) '<', pos, end);
			if (lt < 0)
			{
				return null;
			}
			int tagStart = lt + 1;
			int tagEnd = tagStart;
			while (tagEnd < end && d[tagEnd] > ' ' && d[tagEnd] != '>' && d[tagEnd] != '/')
			{
				tagEnd++;
			}
			int localStart = tagStart;
			if (!prefixed)
			{
				int colon = indexOf(d, (byte) ':', tagStart, tagEnd);
				localStart = (colon < 0) ? tagStart : colon + 1;
			}
			if (tagEnd > tagStart && MessageUtil.equals(name, 0, name.length, d, localStart, tagEnd - localStart))
			{
				int gt = indexOf(d, (byte) '>', tagEnd, end);
				if (gt < 0)
				{
					return null;
				}
				if (d[gt - 1] == '/')
				{
					return new int[] { gt + 1, 0 };
				}
				int contentStart = gt + 1;
				int close = indexOf(d, (byte) '<', contentStart, end);
				int contentEnd = (close < 0) ? end : close;
				contentStart = skipBlanks(d, contentStart, contentEnd);
				contentEnd = trimEnd(d, contentStart, contentEnd);
				return new int[] { contentStart, contentEnd - contentStart };
			}
			pos = tagStart;
		}
		return null;
	}

	/**
	 * application/ISUP (ITU-T Q.763): the message type and the parameters of IAM, ACM, CON, ANM,
	 * CPG and REL that ISUPInfo holds.
	 */
	private void parseIsup(int start, int end)
	{
		byte[] d = m_data;
		if (end - start < 1)
		{
			return;
		}
		ISUPInfo info = new ISUPInfo();
		try
		{
			info.msgType = d[start];
			switch (d[start])
			{
			case 0x01: // IAM
				info.natureOfConnection = d[start + 1];
				info.forwardCallIndicatior = MessageUtil.twoByteToShortBigEndian(d, start + 2);
				info.callingPartyCategory = d[start + 4];
				info.transMediumReq = d[start + 5];
				int called = start + 6 + (d[start + 6] & 0xff);
				int calledLength = d[called] & 0xff;
				if (called + 1 + calledLength <= end)
				{
					info.calledPartyNumber = new CalledPartyNumber();
					info.calledPartyNumber.parse(d, calledLength, called + 1);
				}
				if (d[start + 7] != 0)
				{
					int optional = start + 7 + (d[start + 7] & 0xff);
					if (findIsupParameter(optional, end, 0x0A) >= 0)
					{
						info.callingPartyNumber = new CallingPartyNumber();
					}
				}
				break;
			case 0x06: // ACM
			case 0x07: // CON
				info.backwardCallIndicator = MessageUtil.twoByteToShortBigEndian(d, start + 1);
				break;
			case 0x09: // ANM
			case 0x2C: // CPG
				int pointerPosition = (d[start] == 0x09) ? start + 1 : start + 2;
				if (d[pointerPosition] != 0)
				{
					int indicators = findIsupParameter(pointerPosition + (d[pointerPosition] & 0xff), end, 0x11);
					if (indicators >= 0)
					{
						info.backwardCallIndicator = MessageUtil.twoByteToShortBigEndian(d, indicators);
					}
				}
				break;
			case 0x0C: // REL: cause indicators, the cause value in the second octet
				int cause = start + 1 + (d[start + 1] & 0xff);
				if ((d[cause] & 0xff) >= 2 && cause + 2 < end)
				{
					info.releaseCauseIndicator = (byte) (d[cause + 2] & 0x7F);
				}
				break;
			default:
				break;
			}
			isupInfo = info;
		}
		catch (RuntimeException e)
		{
			logger.debug("Malformed ISUP body: " + e);
		}
	}

	// offset of the value of an optional ISUP parameter, -1 when absent
	private int findIsupParameter(int pos, int end, int code)
	{
		byte[] d = m_data;
		while (pos + 1 < end && d[pos] != 0)
		{
			int length = d[pos + 1] & 0xff;
			if ((d[pos] & 0xff) == code)
			{
				return (pos + 2 + length <= end) ? pos + 2 : -1;
			}
			pos += 2 + length;
		}
		return -1;
	}

	/************************************************* byte helpers *************************************************/

	private static byte toLower(byte b)
	{
		return (b >= 'A' && b <= 'Z') ? (byte) (b + 32) : b;
	}

	private static boolean isDigit(byte b)
	{
		return b >= '0' && b <= '9';
	}

	private static int hexValue(byte b)
	{
		if (b >= '0' && b <= '9')
		{
			return b - '0';
		}
		if (b >= 'a' && b <= 'f')
		{
			return b - 'a' + 10;
		}
		if (b >= 'A' && b <= 'F')
		{
			return b - 'A' + 10;
		}
		return -1;
	}

	// index of the line break (CR or LF) ending the line at start, or end
	private static int lineEnd(byte[] d, int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			if (d[i] == '\r' || d[i] == '\n')
			{
				return i;
			}
		}
		return end;
	}

	// start of the line after the line break at lineEnd
	private static int nextLine(byte[] d, int lineEnd, int end)
	{
		if (lineEnd < end && d[lineEnd] == '\r')
		{
			lineEnd++;
		}
		if (lineEnd < end && d[lineEnd] == '\n')
		{
			lineEnd++;
		}
		return lineEnd;
	}

	private static int skipBlanks(byte[] d, int start, int end)
	{
		while (start < end && (d[start] == ' ' || d[start] == '\t' || d[start] == '\r' || d[start] == '\n'))
		{
			start++;
		}
		return start;
	}

	private static int trimEnd(byte[] d, int start, int end)
	{
		while (end > start && (d[end - 1] == ' ' || d[end - 1] == '\t' || d[end - 1] == '\r' || d[end - 1] == '\n'))
		{
			end--;
		}
		return end;
	}

	private static int indexOf(byte[] d, byte b, int start, int end)
	{
		for (int i = Math.max(start, 0); i < end; i++)
		{
			if (d[i] == b)
			{
				return i;
			}
		}
		return -1;
	}

	private static int indexOfUnquoted(byte[] d, byte b, int start, int end)
	{
		boolean quoted = false;
		for (int i = start; i < end; i++)
		{
			if (d[i] == '"')
			{
				quoted = !quoted;
			}
			else if (quoted && d[i] == '\\')
			{
				i++;
			}
			else if (!quoted && d[i] == b)
			{
				return i;
			}
		}
		return -1;
	}

	// the comma ending the element at start (outside quotes and angle brackets), or end
	private static int nextComma(byte[] d, int start, int end)
	{
		boolean quoted = false;
		boolean angle = false;
		for (int i = start; i < end; i++)
		{
			byte b = d[i];
			if (quoted)
			{
				if (b == '\\')
				{
					i++;
				}
				else if (b == '"')
				{
					quoted = false;
				}
			}
			else if (b == '"')
			{
				quoted = true;
			}
			else if (b == '<')
			{
				angle = true;
			}
			else if (b == '>')
			{
				angle = false;
			}
			else if (b == ',' && !angle)
			{
				return i;
			}
		}
		return end;
	}

	// index of the quote closing a quoted string that starts at start, -1 if none
	private static int closingQuote(byte[] d, int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			if (d[i] == '\\')
			{
				i++;
			}
			else if (d[i] == '"')
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean regionMatches(byte[] d, int start, int end, byte[] word, boolean ignoreCase)
	{
		if (start < 0 || end - start < word.length || start + word.length > d.length)
		{
			return false;
		}
		for (int i = 0; i < word.length; i++)
		{
			byte b = d[start + i];
			if (b != word[i] && !(ignoreCase && toLower(b) == toLower(word[i])))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean equalsIgnoreCase(byte[] d, int start, int end, byte[] word)
	{
		return end - start == word.length && regionMatches(d, start, end, word, true);
	}

	private static int indexOfIgnoreCase(byte[] d, int start, int end, byte[] word)
	{
		for (int i = Math.max(start, 0); i + word.length <= end; i++)
		{
			if (regionMatches(d, i, end, word, true))
			{
				return i;
			}
		}
		return -1;
	}

	// the decimal number in [start, end) (blanks around it allowed), or defaultValue
	private static long toNumber(byte[] d, int start, int end, long defaultValue)
	{
		start = skipBlanks(d, start, end);
		end = trimEnd(d, start, end);
		boolean negative = start < end && d[start] == '-';
		int pos = negative ? start + 1 : start;
		if (pos >= end || end - pos > 18)
		{
			return defaultValue;
		}
		long value = 0;
		for (; pos < end; pos++)
		{
			if (!isDigit(d[pos]))
			{
				return defaultValue;
			}
			value = value * 10 + (d[pos] - '0');
		}
		return negative ? -value : value;
	}
}
