package factory;

import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import lorreno.LorreNo;

import org.apache.log4j.Logger;

import presence.MessageInfoDTO;

import obnenia.DeclareHeaderValue;
import obnenia.SIPDTO;
import obnenia.Status;

import state.Dialog;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;

/**
 * Builds the SIP messages the switch sends, straight into the buffer of the given packet, and sets
 * the packet's address, port and length.
 *
 * A call has two legs. On the originating (org) leg the switch is the callee of the caller's INVITE
 * (dialog.m_SipDTO): its From is the INVITE's To with dialog.m_orgToTag, its To is the INVITE's From,
 * requests go to dialog.m_orgRequestURI (else the INVITE's Contact) and to the address the INVITE came
 * from. On the terminating (ter) leg the switch is the caller: Call-ID dialog.m_TerCallID, From tag
 * m_TerFromTag, To tag m_TerToTag, CSeq m_TerCSeq, branch m_TerBranch, Request-URI m_terRequestURI
 * (else sip:number@route), sent to the current route (m_Routes.get(m_CurrentRoute)) from
 * terminatingSenderIP:terminatingSenderPort. The builders that take a Call-ID pick the leg by it.
 * Identifiers the dialog lacks (tags, Call-ID, CSeq, branch) are created and stored in it.
 * Route set of an established leg: m_RoutesHeader (ter) / m_OrgRoutesHeader (org), each the value of
 * a Route header; without m_OrgRoutesHeader the caller's Record-Route is used.
 */
public class MessageFactoryImplementation extends MessageFactory
{
	static Logger logger = Logger.getLogger(MessageFactoryImplementation.class);

	/**
	 * buffer() replaces a packet buffer shorter than this with a new one; a buffer of this size or
	 * more is written into in place.
	 */
	static final int MIN_PACKET_SIZE = 2048;
	/**
	 * Every request built here carries this Max-Forwards value.
	 */
	static final int MAX_FORWARDS = 70;

	/**
	 * Full and compact header names. nameMatches compares them case-insensitively and by exact
	 * length, so "t" never matches "To".
	 */
	static final String[] NAME_VIA = { "Via", "v" };
	static final String[] NAME_FROM = { "From", "f" };
	static final String[] NAME_TO = { "To", "t" };
	static final String[] NAME_CALL_ID = { "Call-ID", "i" };
	static final String[] NAME_CSEQ = { "CSeq" };
	static final String[] NAME_CONTACT = { "Contact", "m" };
	static final String[] NAME_RECORD_ROUTE = { "Record-Route" };
	static final String[] NAME_CONTENT_TYPE = { "Content-Type", "c" };
	static final String[] NAME_CONTENT_LENGTH = { "Content-Length", "l" };
	// headers carried over when a request is relayed to the other side
	static final String[] NAME_RELAYED = { "Event", "o", "Subscription-State", "Refer-To", "r", "Referred-By", "b", "Subject", "s", "MIME-Version" };

	static final byte[] m_tagParam = ";tag=".getBytes();
	static final byte[] m_sipScheme = DeclareHeaderValue.m_Sip;
	static final byte[] m_statusLinePrefix = "SIP/2.0 ".getBytes();
	static final byte[] m_xHeaderPrefix = "X-".getBytes();
	static final byte[] m_digestOpen = " Digest username=\"".getBytes();
	/**
	 * Only MD5 is ever announced in Authorization headers.
	 */
	static final byte[] m_algorithmMD5 = "algorithm=MD5".getBytes();

	public MessageFactoryImplementation()
	{
	}

	/*
	 * The switch's view of one leg of a call.
	 */
	static class Leg
	{
		/**
		 * The leg is ter when true, else org. host and port are the switch's own address for Via,
		 * From and Contact. destination wins over destinationIP, which send resolves only when
		 * destination is null. Each entry of routes becomes one Route header.
		 */
		boolean ter;
		byte[] host;
		byte[] port;
		ByteArray requestUri;
		ByteArray from;
		ByteArray to;
		byte[] localUser;
		byte[] callId;
		String destinationIP;
		int destinationPort;
		InetAddress destination;
		ArrayList<byte[]> routes = new ArrayList<byte[]>();
		boolean lorreNo;
		byte[] lorreNoHeader;
		boolean dynamicKey;
	}

	/*
	 * ---------------------------------------------------------------- requests on the ter leg
	 */

	public void createInviteMessage(Dialog dialog, DatagramPacket packet, byte[] sdpStr, ProxyAuthorizationHeader authenticate, boolean pai, byte[] contactDomain)
	{
		try
		{
			// byCallId false: the INVITE is built on the ter leg as an initial request, without a
			// To tag or a route set.
			writeInvite(dialog, null, packet, sdpStr, authenticate, pai, contactDomain, false);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating INVITE", e);
		}
	}

	public void createRequest(byte[] callIdHeder, Dialog dialog, DatagramPacket packet, byte[] sdpStr, ProxyAuthorizationHeader authenticate, boolean pai, byte[] contactDomain)
	{
		try
		{
			// The leg is chosen by callIdHeder, preferring ter when the Call-ID does not settle
			// it.
			writeInvite(dialog, callIdHeder, packet, sdpStr, authenticate, pai, contactDomain, true);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating request", e);
		}
	}

	public void createCANCELMessage(Dialog dialog, DatagramPacket packet, byte[] contactHostPort)
	{
		try
		{
			// A CANCEL repeats the INVITE's branch and CSeq number (terBranch, terCSeq) and has no
			// To tag, so it matches the INVITE transaction. It carries no Route headers.
			Leg leg = terLeg(dialog, null, false);
			ByteArrayBuffer buf = buffer(packet);
			writeRequestHead(buf, DeclareHeaderValue.m_methodCancel, leg, terBranch(dialog), terCSeq(dialog), false);

			if (contactHostPort != null)
			{
				buf.append(DeclareHeaderValue.m_headerContact).append(' ', '<').append(m_sipScheme);
				buf.append(leg.localUser).append('@').append(contactHostPort).append('>').append('\r', '\n');
			}
			finish(buf, null, null, 0, 0);
			send(packet, buf, leg);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating CANCEL", e);
		}
	}

	public void createACKMessage(Dialog dialog, DatagramPacket packet, byte[] paiURIWithPort)
	{
		try
		{
			// This ACK keeps the INVITE's branch and CSeq number, so it stays inside the INVITE
			// transaction. The To carries the tag of the answer.
			Leg leg = terLeg(dialog, null, true);
			ByteArrayBuffer buf = buffer(packet);
			writeRequestHead(buf, DeclareHeaderValue.m_methodAck, leg, terBranch(dialog), terCSeq(dialog), false);
			appendContact(buf, leg, null);
			appendPAI(buf, paiURIWithPort, leg.host);
			finish(buf, null, null, 0, 0);
			send(packet, buf, leg);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating ACK", e);
		}
	}

	/*
	 * ---------------------------------------------------------------- requests on either leg
	 */

	public void createACK_200OK(Dialog dialog, SIPDTO sipDto, DatagramPacket packet, byte[] paiURIWithPort)
	{
		try
		{
			byte[] data = sipDto.m_data;
			int[] callId = findHeader(data, NAME_CALL_ID);
			// The leg is taken from the Call-ID of the answer. With no Call-ID header, the org leg
			// is used when the caller's INVITE is known.
			Leg leg = legByCallId(dialog, callId == null ? null : copy(data, callId[2], callId[3] - callId[2]), false);
			ByteArrayBuffer buf = buffer(packet);

			int[] contact = findHeader(data, NAME_CONTACT);
			ByteArray requestUri = leg.requestUri;

			// The Request-URI is the Contact URI of the 200 OK; without a Contact, or with an
			// empty URI, it falls back to the leg's Request-URI.
			if (contact != null)
			{
				int[] uri = uriOf(data, contact[2], contact[3]);

				if (uri[1] > uri[0])
				{
					requestUri = new ByteArray(copy(data, uri[0], uri[1] - uri[0]));
				}
			}

			buf.append(DeclareHeaderValue.m_methodAck).append(' ').append(requestUri);
			buf.append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');
			// An ACK to a 2xx starts a new transaction, so it gets a fresh branch.
			appendVia(buf, leg, MessageUtil.pickBranch());

			// the route set of the answer is its Record-Route read backwards
			ArrayList<int[]> recordRoutes = findHeaders(data, NAME_RECORD_ROUTE);

			// Without Record-Route in the answer, the route set stored on the leg is used.
			if (recordRoutes.size() > 0)
			{
				for (int i = recordRoutes.size() - 1; i >= 0; i--)
				{
					int[] rr = recordRoutes.get(i);
					buf.append(DeclareHeaderValue.m_Route).append(' ').append(data, rr[2], rr[3] - rr[2]).append('\r', '\n');
				}
			}
			else
			{
				appendRoutes(buf, leg);
			}

			buf.append(DeclareHeaderValue.m_headerMaxForwards).append(' ').append(MAX_FORWARDS).append('\r', '\n');
			// From, To (with the answerer's tag) and Call-ID are copied verbatim from the 200 OK,
			// so they match the dialog as the peer sees it.
			copyHeaderLines(buf, data, NAME_FROM);
			copyHeaderLines(buf, data, NAME_TO);
			copyHeaderLines(buf, data, NAME_CALL_ID);

			int[] cseq = findHeader(data, NAME_CSEQ);
			buf.append(DeclareHeaderValue.m_headerCseq).append(' ');

			if (cseq != null)
			{
				// Only the CSeq number is taken from the answer; the method is replaced by ACK.
				buf.append(data, cseq[2], tokenEnd(data, cseq[2], cseq[3]) - cseq[2]);
			}
			buf.append(' ').append(DeclareHeaderValue.m_methodAck).append('\r', '\n');

			appendContact(buf, leg, null);
			appendPAI(buf, paiURIWithPort, leg.host);
			finish(buf, null, null, 0, 0);

			// The ACK goes back to where the 200 OK came from. destinationIP is cleared so send
			// never resolves the route's address in its place.
			leg.destinationIP = null;
			leg.destination = sourceAddress(sipDto);
			leg.destinationPort = sourcePort(sipDto);
			leg.lorreNo = sipDto.m_lorreNo;
			leg.lorreNoHeader = senderHeader(sipDto);
			leg.dynamicKey = sipDto.dynamicKey;
			send(packet, buf, leg);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating ACK for 200 OK", e);
		}
	}

	public void createORG_BYE(byte[] callIdHeder, Dialog activeDialog, DatagramPacket origNextPacket)
	{
		try
		{
			// A BYE opens a new transaction on the leg: fresh branch, next CSeq, and the route
			// set.
			Leg leg = legByCallId(activeDialog, callIdHeder, false);
			ByteArrayBuffer buf = buffer(origNextPacket);
			writeRequestHead(buf, DeclareHeaderValue.m_methodBye, leg, MessageUtil.pickBranch(), nextCSeq(activeDialog, leg.ter), true);
			appendContact(buf, leg, null);
			finish(buf, null, null, 0, 0);
			send(origNextPacket, buf, leg);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating BYE", e);
		}
	}

	public void createORG_Request(byte[] callIdHeder, Dialog activeDialog, DatagramPacket origNextPacket, byte[] sdpStr, boolean pai)
	{
		createORG_Request(callIdHeder, activeDialog, origNextPacket, sdpStr, pai, null);
	}

	/*
	 * An in-dialog request on the leg of callIdHeder: the method (and, without sdpStr, the body) of
	 * sipDto when it is a request received from the other leg, else a re-INVITE carrying sdpStr.
	 */
	public void createORG_Request(byte[] callIdHeder, Dialog activeDialog, DatagramPacket origNextPacket, byte[] sdpStr, boolean pai, SIPDTO sipDto)
	{
		try
		{
			Leg leg = legByCallId(activeDialog, callIdHeder, false);
			byte[] method = DeclareHeaderValue.m_methodInvite;

			if (sipDto != null && !isResponse(sipDto.m_data))
			{
				method = requestMethod(sipDto.m_data);
			}

			boolean invite = MessageUtil.equals(method, 0, method.length, DeclareHeaderValue.m_methodInvite, 0, DeclareHeaderValue.m_methodInvite.length);
			byte[] branch = MessageUtil.pickBranch();

			// Only an INVITE on the ter leg records its branch, so a later CANCEL or ACK built
			// from terBranch matches it.
			if (invite && leg.ter)
			{
				activeDialog.m_TerBranch = branch;
			}

			ByteArrayBuffer buf = buffer(origNextPacket);
			writeRequestHead(buf, method, leg, branch, nextCSeq(activeDialog, leg.ter), true);
			appendContact(buf, leg, null);

			if (pai)
			{
				appendPAI(buf, leg.localUser, leg.host);
			}

			// The message takes sdpStr as its body when there is one, when there is no sipDto, or
			// when sipDto is a response. Otherwise the relayed headers and the body of the
			// received request are carried over.
			if (sdpStr != null || sipDto == null || isResponse(sipDto.m_data))
			{
				finish(buf, sdpStr == null ? null : DeclareHeaderValue.m_contentTypeSDP, sdpStr, 0, sdpLength(sdpStr));
			}
			else
			{
				copyHeaderLines(buf, sipDto.m_data, NAME_RELAYED);
				finishWithBodyOf(buf, sipDto);
			}
			send(origNextPacket, buf, leg);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating in-dialog request", e);
		}
	}

	/*
	 * A request to a user outside any call (MESSAGE, UPDATE, ...): identities and body come from the
	 * received request sipDto, the switch's org side address stands in for the sender's, and the
	 * packet goes to the host and port of requestUri. LorreNo framing is left to the caller, which
	 * knows how the recipient registered.
	 */
	public void createTerRequestWithoutDialog(SIPDTO sipDto, byte[] callIdHeder, String method, int rSeq, ByteArray requestUri, byte[] paiSIP, byte[] paiURIWithPort, DatagramPacket packet)
	{
		try
		{
			byte[] data = sipDto.m_data;
			Leg leg = new Leg();
			// The switch speaks from its org side address here.
			leg.host = ConfigurationConstants.orgBindIP;
			leg.port = ConfigurationConstants.orgBindPort;
			// A Request-URI without a scheme gets "sip:" put in front.
			leg.requestUri = withScheme(requestUri.arr, requestUri.offset, requestUri.length);

			int[] from = findHeader(data, NAME_FROM);
			int[] to = findHeader(data, NAME_TO);
			byte[] fromUser = from == null ? null : uriUser(data, from[2], from[3]);
			byte[] toUser = to == null ? null : uriUser(data, to[2], to[3]);

			// With no user in the received To, the user of the Request-URI is used.
			if (toUser == null)
			{
				toUser = uriUser(leg.requestUri.arr, leg.requestUri.offset, leg.requestUri.offset + leg.requestUri.length);
			}
			leg.localUser = fromUser == null ? new byte[0] : fromUser;

			leg.from = new ByteArray();

			if (from != null)
			{
				appendDisplayName(leg.from, data, from[2], from[3]);
			}
			// From keeps the sender's display name and tag, but carries the switch's host and
			// port. A new tag is picked when the sender had none.
			leg.from.append('<').append(m_sipScheme).append(leg.localUser).append('@').append(leg.host).append(':').append(leg.port).append('>');
			byte[] fromTag = from == null ? null : tagOf(data, from[2], from[3]);
			leg.from.append(m_tagParam).append(fromTag == null ? MessageUtil.pickTag() : fromTag);

			leg.to = new ByteArray();
			leg.to.append('<').append(m_sipScheme);

			if (toUser != null)
			{
				leg.to.append(toUser).append('@');
			}
			// To also carries the switch's host and port, not the recipient's.
			leg.to.append(leg.host).append(':').append(leg.port).append('>');

			leg.callId = callIdHeder == null ? MessageUtil.pickCallID() : callIdHeder;
			// Host and port come from the Request-URI, with SIP_DEFAULT_PORT when it names no
			// port.
			setDestination(leg, leg.requestUri);

			// A positive rSeq is used as the CSeq number; otherwise a random one is picked.
			byte[] cseq = rSeq > 0 ? String.valueOf(rSeq).getBytes() : MessageUtil.pickCSeqNo();
			ByteArrayBuffer buf = buffer(packet);
			writeRequestHead(buf, method.getBytes(), leg, MessageUtil.pickBranch(), cseq, false);
			appendContact(buf, leg, null);
			// paiURIWithPort takes precedence over paiSIP.
			appendPAI(buf, paiURIWithPort != null ? paiURIWithPort : paiSIP, leg.host);
			copyHeaderLines(buf, data, NAME_RELAYED);
			copyExtensionHeaders(buf, data);
			finishWithBodyOf(buf, sipDto);
			send(packet, buf, leg);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating request without dialog", e);
		}
	}

	/*
	 * ---------------------------------------------------------------- responses
	 */

	/*
	 * A response to a request received on the ter side (BYE, re-INVITE ...), without a body.
	 */
	public void createTERReponseMessage(SIPDTO sipDto, int responseCode, DatagramPacket stanBYEOk)
	{
		try
		{
			// The local address is that of the socket the request came in on; when the socket is
			// unknown, the ter side is used.
			byte[][] local = localAddress(sipDto, true);
			ByteArrayBuffer buf = buffer(stanBYEOk);
			// The fresh tag is used only when the request's To has none. A repeated call therefore
			// gives a different tag each time.
			writeResponseHead(buf, responseCode, sipDto, MessageUtil.pickTag());
			appendResponseContact(buf, sipDto, responseCode, null, local);
			finish(buf, null, null, 0, 0);
			sendBack(stanBYEOk, buf, sipDto);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating response to ter", e);
		}
	}

	/*
	 * A response without a body to any received request; a missing To tag is the dialog's tag for
	 * that side (m_orgToTag, created when absent, or m_TerFromTag).
	 */
	public void createReponseMessage(SIPDTO sipDto, int responseCode, DatagramPacket packet, Dialog dialog)
	{
		try
		{
			// A response counts as ter only when a dialog is given and the request's Call-ID is
			// the ter Call-ID.
			boolean ter = dialog != null && isTerCallId(dialog, sipDto);
			byte[][] local = localAddress(sipDto, ter);
			ByteArrayBuffer buf = buffer(packet);
			writeResponseHead(buf, responseCode, sipDto, localTag(dialog, ter));
			appendResponseContact(buf, sipDto, responseCode, null, local);
			finish(buf, null, null, 0, 0);
			sendBack(packet, buf, sipDto);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating response", e);
		}
	}

	/*
	 * A response to the caller's request: osipDTO is that request, or a response of the ter leg being
	 * relayed (its body goes with it) to the request of sessionD.
	 */
	public void createResponseToOrg(SIPDTO osipDTO, Dialog sessionD, int responseCode, DatagramPacket stanCallGenResponse, byte[] paiValue, byte[] contactValue) throws Exception
	{
		SIPDTO request = osipDTO;

		// When a ter response is relayed, the headers are built from the caller's stored INVITE
		// and only the body comes from the response.
		if (isResponse(osipDTO.m_data) && sessionD != null && sessionD.m_SipDTO != null)
		{
			request = sessionD.m_SipDTO;
		}

		byte[][] local = localAddress(request, false);
		ByteArrayBuffer buf = buffer(stanCallGenResponse);
		writeResponseHead(buf, responseCode, request, localTag(sessionD, false));
		appendResponseContact(buf, request, responseCode, contactValue, local);
		// The bare-user PAI form is completed with the local host.
		appendPAI(buf, paiValue, local[0]);

		if (request != osipDTO)
		{
			finishWithBodyOf(buf, osipDTO);
		}
		else
		{
			finish(buf, null, null, 0, 0);
		}
		sendBack(stanCallGenResponse, buf, request);
	}

	/*
	 * The answer, with sdpStr, to a re-INVITE (hold, resume, media change) received on either leg.
	 */
	public void createHoldResponse(SIPDTO osipDTO, Dialog activeDialog, int responseCode, boolean isPaiExists, DatagramPacket stanCallGenResponse, byte[] sdpStr, byte[] contactHeaderValue) throws UnknownHostException
	{
		boolean ter = activeDialog != null && isTerCallId(activeDialog, osipDTO);
		byte[][] local = localAddress(osipDTO, ter);
		ByteArrayBuffer buf = buffer(stanCallGenResponse);

		try
		{
			// Only errors while writing are caught here. A failure resolving the destination in
			// sendBack reaches the caller.
			writeResponseHead(buf, responseCode, osipDTO, localTag(activeDialog, ter));
			appendResponseContact(buf, osipDTO, responseCode, contactHeaderValue, local);

			if (isPaiExists)
			{
				int[] to = findHeader(osipDTO.m_data, NAME_TO);
				byte[] user = to == null ? null : uriUser(osipDTO.m_data, to[2], to[3]);

				// PAI is added only when the request's To names a user.
				if (user != null)
				{
					appendPAI(buf, user, local[0]);
				}
			}
			finish(buf, sdpStr == null ? null : DeclareHeaderValue.m_contentTypeSDP, sdpStr, 0, sdpLength(sdpStr));
		}
		catch (RuntimeException e)
		{
			logger.fatal("Exception at creating hold response", e);
			return;
		}
		sendBack(stanCallGenResponse, buf, osipDTO);
	}

	/*
	 * Keeps the headers a later response to this (MESSAGE) request needs: Via, From, To (with a tag),
	 * Call-ID and CSeq lines, each ending with CRLF, in messageInfoDTO.srcHeader.
	 */
	public void createSrcHeader(SIPDTO sipDto, MessageInfoDTO messageInfoDTO)
	{
		try
		{
			byte[] data = sipDto.m_data;
			ByteArray header = new ByteArray();
			ArrayList<int[]> lines = findHeaders(data, NAME_VIA);

			for (int i = 0; i < lines.size(); i++)
			{
				int[] line = lines.get(i);
				// Each line is copied from its start to its end. A folded header keeps its inner
				// line breaks.
				header.append(data, line[0], line[1] - line[0]).append('\r').append('\n');
			}

			int[] line = findHeader(data, NAME_FROM);

			if (line != null)
			{
				header.append(data, line[0], line[1] - line[0]).append('\r').append('\n');
			}

			line = findHeader(data, NAME_TO);

			if (line != null)
			{
				header.append(data, line[0], line[1] - line[0]);

				// A To without a tag gets a new one, so the later response carries a To tag.
				if (tagOf(data, line[2], line[3]) == null)
				{
					header.append(m_tagParam).append(MessageUtil.pickTag());
				}
				header.append('\r').append('\n');
			}

			line = findHeader(data, NAME_CALL_ID);

			if (line != null)
			{
				header.append(data, line[0], line[1] - line[0]).append('\r').append('\n');
			}

			line = findHeader(data, NAME_CSEQ);

			if (line != null)
			{
				header.append(data, line[0], line[1] - line[0]).append('\r').append('\n');
			}
			messageInfoDTO.srcHeader = header;
		}
		catch (Exception e)
		{
			logger.fatal("Exception at creating source header", e);
		}
	}

	/*
	 * ---------------------------------------------------------------- legs
	 */

	private void writeInvite(Dialog dialog, byte[] callId, DatagramPacket packet, byte[] sdpStr, ProxyAuthorizationHeader authenticate, boolean pai, byte[] contactDomain, boolean byCallId) throws Exception
	{
		Leg leg = byCallId ? legByCallId(dialog, callId, true) : terLeg(dialog, null, false);
		// The org leg is always in a dialog. The ter leg is in a dialog only when reached by
		// Call-ID after a To tag has been received.
		boolean inDialog = !leg.ter || (byCallId && dialog.m_TerToTag != null);
		byte[] branch;
		byte[] cseq;

		if (inDialog || authenticate != null)
		{
			// a new transaction: re-INVITE, or the INVITE again with credentials after a challenge
			branch = MessageUtil.pickBranch();
			cseq = nextCSeq(dialog, leg.ter);
		}
		else
		{
			// An initial INVITE built again without credentials reuses the stored branch and CSeq,
			// and so forms a retransmission of the same transaction.
			branch = terBranch(dialog);
			cseq = terCSeq(dialog);
		}

		if (leg.ter)
		{
			// The branch is stored so that a CANCEL or ACK built later matches this INVITE.
			dialog.m_TerBranch = branch;

			if (!inDialog)
			{
				// an initial INVITE: no To tag, no route set
				leg = terLeg(dialog, leg.callId, false);
			}
		}

		ByteArrayBuffer buf = buffer(packet);
		// Route headers are written only inside a dialog.
		writeRequestHead(buf, DeclareHeaderValue.m_methodInvite, leg, branch, cseq, inDialog);
		appendContact(buf, leg, contactDomain);

		if (authenticate != null)
		{
			appendAuthorization(buf, authenticate, leg.requestUri);
		}

		if (pai)
		{
			appendPAI(buf, leg.localUser, leg.host);
		}
		finish(buf, sdpStr == null ? null : DeclareHeaderValue.m_contentTypeSDP, sdpStr, 0, sdpLength(sdpStr));
		send(packet, buf, leg);
	}

	/*
	 * The leg whose Call-ID is callId; when the Call-ID is unknown or names both legs, the ter leg if
	 * preferTer, else the org leg.
	 */
	private Leg legByCallId(Dialog dialog, byte[] callId, boolean preferTer) throws Exception
	{
		boolean ter = preferTer;

		if (callId != null)
		{
			// The Call-ID decides only when it matches exactly one leg. With no match, or with
			// both legs matching, preferTer decides.
			boolean isTer = dialog.m_TerCallID != null && equals(callId, dialog.m_TerCallID.arr, dialog.m_TerCallID.offset, dialog.m_TerCallID.length);
			boolean isOrg = false;

			if (dialog.m_SipDTO != null)
			{
				int[] c = findHeader(dialog.m_SipDTO.m_data, NAME_CALL_ID);
				isOrg = c != null && equals(callId, dialog.m_SipDTO.m_data, c[2], c[3] - c[2]);
			}

			if (isTer != isOrg)
			{
				ter = isTer;
			}
		}

		// Without the caller's INVITE there is no org leg to build, so the ter leg is used.
		if (ter || dialog.m_SipDTO == null)
		{
			return terLeg(dialog, callId, true);
		}
		return orgLeg(dialog, callId);
	}

	private Leg terLeg(Dialog dialog, byte[] callId, boolean withToTag) throws Exception
	{
		Leg leg = new Leg();
		leg.ter = true;
		// The sender address stored in the dialog overrides the configured ter binding.
		leg.host = dialog.terminatingSenderIP != null ? dialog.terminatingSenderIP : ConfigurationConstants.terBindIP;
		leg.port = dialog.terminatingSenderPort != null ? dialog.terminatingSenderPort : ConfigurationConstants.terBindPort;

		RouteInfoDTO route = currentRoute(dialog);
		// The To user comes, in this order, from m_TerToUserName, the route's dialed number, then
		// the caller's dialed number.
		byte[] toUser = dialog.m_TerToUserName;

		if (toUser == null && route != null && route.dialedNumber != null)
		{
			toUser = route.dialedNumber.getBytes();
		}

		if (toUser == null && dialog.m_orgDialedNumber != null)
		{
			toUser = dialog.m_orgDialedNumber.getBytes();
		}

		// A stored ter Request-URI wins. Otherwise it is sip:[user@]TerminatingIP[:port] of the
		// current route.
		if (dialog.m_terRequestURI != null && dialog.m_terRequestURI.length > 0)
		{
			leg.requestUri = withScheme(dialog.m_terRequestURI.arr, dialog.m_terRequestURI.offset, dialog.m_terRequestURI.length);
		}
		else
		{
			leg.requestUri = new ByteArray();
			leg.requestUri.append(m_sipScheme);

			if (toUser != null)
			{
				leg.requestUri.append(toUser).append('@');
			}

			if (route != null)
			{
				leg.requestUri.append(route.TerminatingIP.getBytes());

				if (route.TerminatingPort > 0)
				{
					leg.requestUri.append(':').append(String.valueOf(route.TerminatingPort).getBytes());
				}
			}
		}

		leg.to = new ByteArray();
		leg.to.append('<');

		// With a route, To names the route host. Without one, To repeats the Request-URI.
		if (route != null)
		{
			leg.to.append(m_sipScheme);

			if (toUser != null)
			{
				leg.to.append(toUser).append('@');
			}
			leg.to.append(route.TerminatingIP.getBytes());

			if (route.TerminatingPort > 0)
			{
				leg.to.append(':').append(String.valueOf(route.TerminatingPort).getBytes());
			}
		}
		else
		{
			leg.to.append(leg.requestUri.arr, leg.requestUri.offset, leg.requestUri.length);
		}
		leg.to.append('>');

		if (withToTag && dialog.m_TerToTag != null)
		{
			leg.to.append(m_tagParam).append(dialog.m_TerToTag);
		}

		leg.localUser = terFromUser(dialog, route);

		// The From tag is created once and then kept for the whole leg.
		if (dialog.m_TerFromTag == null)
		{
			dialog.m_TerFromTag = MessageUtil.pickTag();
		}

		leg.from = new ByteArray();
		int[] orgFrom = dialog.m_SipDTO == null ? null : findHeader(dialog.m_SipDTO.m_data, NAME_FROM);

		// The caller's display name is shown on the ter leg.
		if (orgFrom != null)
		{
			appendDisplayName(leg.from, dialog.m_SipDTO.m_data, orgFrom[2], orgFrom[3]);
		}
		leg.from.append('<').append(m_sipScheme).append(leg.localUser).append('@').append(leg.host).append(':').append(leg.port).append('>');
		leg.from.append(m_tagParam).append(dialog.m_TerFromTag);

		// The dialog keeps the first Call-ID it sees. A different callId passed later is still
		// used in this message.
		if (dialog.m_TerCallID == null)
		{
			dialog.m_TerCallID = new ByteArray(callId != null ? callId : MessageUtil.pickCallID());
		}

		if (callId == null)
		{
			callId = copy(dialog.m_TerCallID.arr, dialog.m_TerCallID.offset, dialog.m_TerCallID.length);
		}
		leg.callId = callId;

		// The route set belongs only to an established leg, the same case that carries the To tag.
		if (withToTag && dialog.m_RoutesHeader != null && dialog.m_RoutesHeader.length > 0)
		{
			leg.routes.add(copy(dialog.m_RoutesHeader.arr, dialog.m_RoutesHeader.offset, dialog.m_RoutesHeader.length));
		}

		if (route != null)
		{
			leg.destinationIP = route.TerminatingIP;
			// SIP_DEFAULT_PORT is used when the route names no port.
			leg.destinationPort = route.TerminatingPort > 0 ? route.TerminatingPort : SIP_DEFAULT_PORT;
			leg.lorreNo = route.isEncoded;
			leg.lorreNoHeader = route.lorreNoHeader;
			leg.dynamicKey = route.isDynamicKey;
		}
		else
		{
			setDestination(leg, leg.requestUri);
		}
		return leg;
	}

	private Leg orgLeg(Dialog dialog, byte[] callId) throws Exception
	{
		SIPDTO dto = dialog.m_SipDTO;
		byte[] data = dto.m_data;
		Leg leg = new Leg();
		// The local address is that of the socket the caller's INVITE came in on.
		byte[][] local = localAddress(dto, false);
		leg.host = local[0];
		leg.port = local[1];

		int[] to = findHeader(data, NAME_TO);
		int[] from = findHeader(data, NAME_FROM);

		// This tag is created once; localTag returns the same one, so requests and responses on
		// the org leg agree.
		if (dialog.m_orgToTag == null)
		{
			dialog.m_orgToTag = MessageUtil.pickTag();
		}

		leg.from = new ByteArray();

		if (to != null)
		{
			// The INVITE's To loses any tag of its own before the org tag is added.
			// "<sip:b@h>;tag=x" becomes "<sip:b@h>;tag=" followed by m_orgToTag.
			appendWithoutTag(leg.from, data, to[2], to[3]);
			leg.localUser = uriUser(data, to[2], to[3]);
		}
		leg.from.append(m_tagParam).append(dialog.m_orgToTag);

		if (leg.localUser == null)
		{
			leg.localUser = new byte[0];
		}

		leg.to = new ByteArray();

		if (from != null)
		{
			// To is the INVITE's From verbatim, including the caller's tag.
			leg.to.append(data, from[2], from[3] - from[2]);
		}

		// The Request-URI is m_orgRequestURI, else the INVITE's Contact URI, else
		// sip:[user@]source-address:port.
		if (dialog.m_orgRequestURI != null && dialog.m_orgRequestURI.length > 0)
		{
			leg.requestUri = withScheme(dialog.m_orgRequestURI.arr, dialog.m_orgRequestURI.offset, dialog.m_orgRequestURI.length);
		}
		else
		{
			int[] contact = findHeader(data, NAME_CONTACT);
			int[] uri = contact == null ? null : uriOf(data, contact[2], contact[3]);

			if (uri != null && uri[1] > uri[0])
			{
				leg.requestUri = withScheme(data, uri[0], uri[1] - uri[0]);
			}
			else
			{
				leg.requestUri = new ByteArray();
				leg.requestUri.append(m_sipScheme);
				byte[] user = from == null ? null : uriUser(data, from[2], from[3]);

				if (user != null)
				{
					leg.requestUri.append(user).append('@');
				}
				leg.requestUri.append(sourceAddress(dto).getHostAddress().getBytes()).append(':').append(String.valueOf(sourcePort(dto)).getBytes());
			}
		}

		if (callId == null)
		{
			int[] c = findHeader(data, NAME_CALL_ID);
			callId = c == null ? MessageUtil.pickCallID() : copy(data, c[2], c[3] - c[2]);
		}
		leg.callId = callId;

		if (dialog.m_OrgRoutesHeader != null && dialog.m_OrgRoutesHeader.length > 0)
		{
			leg.routes.add(copy(dialog.m_OrgRoutesHeader.arr, dialog.m_OrgRoutesHeader.offset, dialog.m_OrgRoutesHeader.length));
		}
		else
		{
			// As the callee of the INVITE, the route set is its Record-Route in received order.
			// createACK_200OK reverses an answer's Record-Route instead.
			ArrayList<int[]> recordRoutes = findHeaders(data, NAME_RECORD_ROUTE);

			for (int i = 0; i < recordRoutes.size(); i++)
			{
				int[] rr = recordRoutes.get(i);
				leg.routes.add(copy(data, rr[2], rr[3] - rr[2]));
			}
		}

		// Requests on the org leg go to where the INVITE came from.
		leg.destination = sourceAddress(dto);
		leg.destinationPort = sourcePort(dto);
		leg.lorreNo = dto.m_lorreNo;
		leg.lorreNoHeader = senderHeader(dto);
		leg.dynamicKey = dto.dynamicKey;
		return leg;
	}

	private static RouteInfoDTO currentRoute(Dialog dialog)
	{
		// An index outside the list means there is no current route.
		if (dialog.m_Routes != null && dialog.m_CurrentRoute >= 0 && dialog.m_CurrentRoute < dialog.m_Routes.size())
		{
			return dialog.m_Routes.get(dialog.m_CurrentRoute);
		}
		return null;
	}

	// the calling number shown on the ter leg
	private static byte[] terFromUser(Dialog dialog, RouteInfoDTO route)
	{
		// The calling number comes, in this order, from m_TerFromUserName, the route's gateway
		// user, the caller ID, then the user of the caller's From; otherwise it is empty.
		if (dialog.m_TerFromUserName != null)
		{
			return dialog.m_TerFromUserName;
		}

		if (route != null && route.gatewayUserName != null && route.gatewayUserName.length() > 0)
		{
			return route.gatewayUserName.getBytes();
		}

		if (dialog.m_callerID != null && dialog.m_callerID.length() > 0)
		{
			return dialog.m_callerID.getBytes();
		}

		if (dialog.m_SipDTO != null)
		{
			int[] from = findHeader(dialog.m_SipDTO.m_data, NAME_FROM);
			byte[] user = from == null ? null : uriUser(dialog.m_SipDTO.m_data, from[2], from[3]);

			if (user != null)
			{
				return user;
			}
		}
		return new byte[0];
	}

	private static byte[] terBranch(Dialog dialog)
	{
		if (dialog.m_TerBranch == null)
		{
			dialog.m_TerBranch = MessageUtil.pickBranch();
		}
		return dialog.m_TerBranch;
	}

	private static byte[] terCSeq(Dialog dialog)
	{
		if (dialog.m_TerCSeq == null)
		{
			dialog.m_TerCSeq = MessageUtil.pickCSeqNo();
		}
		return dialog.m_TerCSeq;
	}

	// the CSeq of a new request on the leg, kept in the dialog
	private static byte[] nextCSeq(Dialog dialog, boolean ter)
	{
		if (ter)
		{
			// nextByte works on a copy, so the array written earlier or held elsewhere keeps its
			// old value.
			dialog.m_TerCSeq = dialog.m_TerCSeq == null ? MessageUtil.pickCSeqNo() : MessageUtil.nextByte(dialog.m_TerCSeq.clone());
			return dialog.m_TerCSeq;
		}
		dialog.m_OrgCSeqNo = dialog.m_OrgCSeqNo == null ? MessageUtil.pickCSeqNo() : MessageUtil.nextByte(dialog.m_OrgCSeqNo.clone());
		return dialog.m_OrgCSeqNo;
	}

	private static byte[] localTag(Dialog dialog, boolean ter)
	{
		if (dialog == null)
		{
			return MessageUtil.pickTag();
		}

		if (ter)
		{
			// On the ter side a missing tag is made up but not stored.
			return dialog.m_TerFromTag != null ? dialog.m_TerFromTag : MessageUtil.pickTag();
		}

		if (dialog.m_orgToTag == null)
		{
			dialog.m_orgToTag = MessageUtil.pickTag();
		}
		return dialog.m_orgToTag;
	}

	private static boolean isTerCallId(Dialog dialog, SIPDTO sipDto)
	{
		// The caller's INVITE itself is never ter.
		if (dialog.m_TerCallID == null || sipDto == dialog.m_SipDTO)
		{
			return false;
		}
		int[] c = findHeader(sipDto.m_data, NAME_CALL_ID);
		return c != null && MessageUtil.equals(sipDto.m_data, c[2], c[3] - c[2], dialog.m_TerCallID.arr, dialog.m_TerCallID.offset, dialog.m_TerCallID.length);
	}

	/*
	 * The switch's host and port as seen by the sender of sipDto: the socket it came in on, else the
	 * ter or org side of the configuration.
	 */
	private static byte[][] localAddress(SIPDTO sipDto, boolean ter)
	{
		DatagramSocket socket = sipDto == null ? null : sipDto.receiverSocket;

		if (socket != null && socket == iTelSwitchApplication.terSocket)
		{
			return new byte[][] { ConfigurationConstants.terBindIP, ConfigurationConstants.terBindPort };
		}

		if (socket != null && socket == iTelSwitchApplication.orgSocket)
		{
			return new byte[][] { ConfigurationConstants.orgBindIP, ConfigurationConstants.orgBindPort };
		}

		// Any other socket gives the org IP with that socket's own port.
		if (socket != null && socket.getLocalPort() > 0)
		{
			return new byte[][] { ConfigurationConstants.orgBindIP, String.valueOf(socket.getLocalPort()).getBytes() };
		}

		if (ter)
		{
			return new byte[][] { ConfigurationConstants.terBindIP, ConfigurationConstants.terBindPort };
		}
		return new byte[][] { ConfigurationConstants.orgBindIP, ConfigurationConstants.orgBindPort };
	}

	// where a message from the sender of sipDto goes back to (the original source when relayed by the master)
	private static InetAddress sourceAddress(SIPDTO sipDto) throws UnknownHostException
	{
		// orgSrcIP counts only together with a positive orgSrcPort; sourcePort uses the same test,
		// and both must stay in step. getByName may do a name lookup.
		if (sipDto.orgSrcIP != null && sipDto.orgSrcIP.length() > 0 && sipDto.orgSrcPort > 0)
		{
			return InetAddress.getByName(sipDto.orgSrcIP);
		}
		return sipDto.m_IpAddress;
	}

	private static int sourcePort(SIPDTO sipDto)
	{
		if (sipDto.orgSrcIP != null && sipDto.orgSrcIP.length() > 0 && sipDto.orgSrcPort > 0)
		{
			return sipDto.orgSrcPort;
		}
		return sipDto.m_PortNo;
	}

	private static byte[] senderHeader(SIPDTO sipDto)
	{
		return sipDto.lorreNoSenderHeader != null ? sipDto.lorreNoSenderHeader : ConfigurationConstants.lorreNoSenderHeader;
	}

	// host and port of a sip URI (5060 when it names none)
	private static void setDestination(Leg leg, ByteArray uri)
	{
		byte[] d = uri.arr;
		int start = uri.offset;
		int end = uri.offset + uri.length;
		int at = indexOf(d, start, end, '@');
		int hostStart = at >= 0 ? at + 1 : schemeEnd(d, start, end);
		int hostEnd = hostStart;

		while (hostEnd < end && d[hostEnd] != ';' && d[hostEnd] != '?' && d[hostEnd] != '>')
		{
			hostEnd++;
		}
		int colon = indexOf(d, hostStart, hostEnd, ':');
		leg.destinationPort = SIP_DEFAULT_PORT;

		if (colon >= 0)
		{
			leg.destinationIP = new String(d, hostStart, colon - hostStart);
			leg.destinationPort = (int) MessageUtil.byteToLong(d, colon + 1, hostEnd - colon - 1);
		}
		else
		{
			leg.destinationIP = new String(d, hostStart, hostEnd - hostStart);
		}
	}

	/*
	 * ---------------------------------------------------------------- writing
	 */

	private static ByteArrayBuffer buffer(DatagramPacket packet)
	{
		if (packet.getData() == null || packet.getData().length < MIN_PACKET_SIZE)
		{
			packet.setData(new byte[MIN_PACKET_SIZE]);
		}
		return new ByteArrayBuffer(packet.getData());
	}

	private static void writeRequestHead(ByteArrayBuffer buf, byte[] method, Leg leg, byte[] branch, byte[] cseq, boolean withRoutes)
	{
		// Header order: request line, Via, Route, Max-Forwards, From, To, Call-ID, then CSeq as
		// "<number> <method>".
		buf.append(method).append(' ').append(leg.requestUri).append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');
		appendVia(buf, leg, branch);

		if (withRoutes)
		{
			appendRoutes(buf, leg);
		}
		buf.append(DeclareHeaderValue.m_headerMaxForwards).append(' ').append(MAX_FORWARDS).append('\r', '\n');
		buf.append(DeclareHeaderValue.m_headerFrom).append(' ').append(leg.from).append('\r', '\n');
		buf.append(DeclareHeaderValue.m_headerTo).append(' ').append(leg.to).append('\r', '\n');
		buf.append(DeclareHeaderValue.m_headerCallID).append(' ').append(leg.callId).append('\r', '\n');
		buf.append(DeclareHeaderValue.m_headerCseq).append(' ').append(cseq).append(' ').append(method).append('\r', '\n');
	}

	private static void appendVia(ByteArrayBuffer buf, Leg leg, byte[] branch)
	{
		buf.append(DeclareHeaderValue.m_headerVia).append(' ').append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ');
		buf.append(leg.host).append(':').append(leg.port).append(';');
		buf.append(DeclareHeaderValue.m_ViaParamBranch).append('=').append(branch).append('\r', '\n');
	}

	private static void appendRoutes(ByteArrayBuffer buf, Leg leg)
	{
		for (int i = 0; i < leg.routes.size(); i++)
		{
			buf.append(DeclareHeaderValue.m_Route).append(' ').append(leg.routes.get(i)).append('\r', '\n');
		}
	}

	// Contact of the switch on the leg: sip:localUser@host:port, or @contactDomain when given
	private static void appendContact(ByteArrayBuffer buf, Leg leg, byte[] contactDomain)
	{
		buf.append(DeclareHeaderValue.m_headerContact).append(' ', '<').append(m_sipScheme).append(leg.localUser).append('@');

		if (contactDomain != null && contactDomain.length > 0)
		{
			buf.append(contactDomain);
		}
		else
		{
			buf.append(leg.host).append(':').append(leg.port);
		}
		buf.append('>').append('\r', '\n');
	}

	// Contact of a response: the given value (a URI, a header value or a host:port), else To user @ switch
	private static void appendResponseContact(ByteArrayBuffer buf, SIPDTO request, int responseCode, byte[] contactValue, byte[][] local)
	{
		// A 100 Trying gets no Contact.
		if (responseCode == Status.STATUS_CODE_TRYING)
		{
			return;
		}
		int[] to = findHeader(request.m_data, NAME_TO);
		byte[] user = to == null ? null : uriUser(request.m_data, to[2], to[3]);
		buf.append(DeclareHeaderValue.m_headerContact).append(' ');

		if (contactValue != null && contactValue.length > 0)
		{
			if (contactValue[0] == '<' || contactValue[0] == '"')
			{
				buf.append(contactValue);
			}
			else
			{
				buf.append('<');

				if (schemeEnd(contactValue, 0, contactValue.length) == 0)
				{
					buf.append(m_sipScheme);

					if (user != null && indexOf(contactValue, 0, contactValue.length, '@') < 0)
					{
						buf.append(user).append('@');
					}
				}
				buf.append(contactValue).append('>');
			}
		}
		else
		{
			buf.append('<').append(m_sipScheme);

			if (user != null)
			{
				buf.append(user).append('@');
			}
			buf.append(local[0]).append(':').append(local[1]).append('>');
		}
		buf.append('\r', '\n');
	}

	// P-Asserted-Identity from a URI, a header value or a bare user (then @host)
	private static void appendPAI(ByteArrayBuffer buf, byte[] value, byte[] host)
	{
		if (value == null || value.length == 0)
		{
			return;
		}
		buf.append(DeclareHeaderValue.m_PAssertedIdentityHeader).append(' ');

		if (value[0] == '<' || value[0] == '"')
		{
			buf.append(value);
		}
		else
		{
			buf.append('<');

			if (schemeEnd(value, 0, value.length) == 0)
			{
				buf.append(m_sipScheme).append(value);

				if (indexOf(value, 0, value.length, '@') < 0)
				{
					buf.append('@').append(host);
				}
			}
			else
			{
				buf.append(value);
			}
			buf.append('>');
		}
		buf.append('\r', '\n');
	}

	// (Proxy-)Authorization with the digest response of the challenge held by authenticate
	private static void appendAuthorization(ByteArrayBuffer buf, ProxyAuthorizationHeader authenticate, ByteArray requestUri)
	{
		// the digest is over the Request-URI written in the request line
		authenticate.uri = requestUri;
		// headerType 2 writes Authorization; any other value writes Proxy-Authorization.
		buf.append(authenticate.headerType == 2 ? DeclareHeaderValue.m_headerAuthorization : DeclareHeaderValue.m_headerProxyAuthorization);
		buf.append(m_digestOpen).append(authenticate.username).append('"');

		if (authenticate.realm != null)
		{
			buf.append(',').append(DeclareHeaderValue.m_paramRealm).append('=', '"').append(authenticate.realm).append('"');
		}
		buf.append(',').append(DeclareHeaderValue.m_paramNonce).append('=', '"').append(authenticate.nonce).append('"');
		buf.append(',').append(DeclareHeaderValue.m_paramUri).append('=', '"').append(authenticate.uri).append('"');
		buf.append(',').append(DeclareHeaderValue.m_paramResponse).append('=', '"');
		// This response must be computed after authenticate.uri has been set above.
		ByteArrayBuffer response = authenticate.getAuthResponse();
		buf.append(response.arr, response.offset, response.length).append('"');
		buf.append(',').append(m_algorithmMD5);

		// nc and cnonce are written only together with qop.
		if (authenticate.qop != null)
		{
			buf.append(',').append(DeclareHeaderValue.m_paramQop).append('=').append(authenticate.qop);

			if (authenticate.nc != null)
			{
				buf.append(',').append(DeclareHeaderValue.m_paramNc).append('=').append(authenticate.nc);
			}

			if (authenticate.cnonce != null)
			{
				buf.append(',').append(DeclareHeaderValue.m_paramCnonce).append('=', '"').append(authenticate.cnonce).append('"');
			}
		}
		buf.append('\r', '\n');
	}

	/*
	 * Status line and the headers a response copies from its request: Via, Record-Route (not for
	 * 100), From, To (with toTag when it has none, not for 100), Call-ID, CSeq.
	 */
	private static void writeResponseHead(ByteArrayBuffer buf, int responseCode, SIPDTO request, byte[] toTag)
	{
		byte[] data = request.m_data;
		buf.append(DeclareHeaderValue.m_SipVersion).append(' ');

		// A code with no entry in Responses.response is written as the bare number; 486 without an
		// entry gives "SIP/2.0 486".
		if (responseCode >= 0 && responseCode < Responses.response.length && Responses.response[responseCode] != null)
		{
			buf.append(Responses.response[responseCode]);
		}
		else
		{
			buf.append(responseCode);
		}
		buf.append('\r', '\n');

		copyHeaderLines(buf, data, NAME_VIA);

		if (responseCode != Status.STATUS_CODE_TRYING)
		{
			copyHeaderLines(buf, data, NAME_RECORD_ROUTE);
		}
		copyHeaderLines(buf, data, NAME_FROM);

		int[] to = findHeader(data, NAME_TO);

		if (to != null)
		{
			buf.append(data, to[0], to[1] - to[0]);

			// The tag is added only when the request's To has none, and never for 100.
			if (responseCode != Status.STATUS_CODE_TRYING && toTag != null && tagOf(data, to[2], to[3]) == null)
			{
				buf.append(m_tagParam).append(toTag);
			}
			buf.append('\r', '\n');
		}
		copyHeaderLines(buf, data, NAME_CALL_ID);
		copyHeaderLines(buf, data, NAME_CSEQ);
	}

	// Content-Type (with a body), Content-Length, the empty line and the body
	private static void finish(ByteArrayBuffer buf, byte[] contentType, byte[] body, int offset, int length)
	{
		if (body == null)
		{
			length = 0;
		}

		// Content-Type is written only with a non-empty body. Content-Length is always written, 0
		// when there is no body.
		if (length > 0 && contentType != null)
		{
			buf.append(DeclareHeaderValue.m_headerContentType).append(' ').append(contentType).append('\r', '\n');
		}
		buf.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(length).append('\r', '\n');
		buf.append('\r', '\n');

		if (length > 0)
		{
			buf.append(body, offset, length);
		}
	}

	// ends the message with the body (and its Content-Type) of sipDto
	private static void finishWithBodyOf(ByteArrayBuffer buf, SIPDTO sipDto)
	{
		byte[] data = sipDto.m_data;
		int start = bodyStart(data);
		int length = 0;

		// Without the empty line ending the header (start -1) nothing is copied as a body.
		if (start > 0)
		{
			int[] cl = findHeader(data, NAME_CONTENT_LENGTH);
			// The Content-Length header wins over m_ContentLength. The length is clamped to the
			// bytes present: 300 declared with 120 bytes after the header gives 120.
			length = cl != null ? (int) MessageUtil.byteToLong(data, cl[2], tokenEnd(data, cl[2], cl[3]) - cl[2]) : sipDto.m_ContentLength;
			length = Math.max(0, Math.min(length, data.length - start));
		}

		if (length > 0)
		{
			copyHeaderLines(buf, data, NAME_CONTENT_TYPE);
		}
		finish(buf, null, data, start, length);
	}

	// frames the message for LorreNo peers, then points the packet at it and at the leg's destination
	private static void send(DatagramPacket packet, ByteArrayBuffer buf, Leg leg) throws UnknownHostException
	{
		if (leg.destination == null && leg.destinationIP != null)
		{
			leg.destination = InetAddress.getByName(leg.destinationIP);
		}
		int length = buf.length;

		// The LorreNo encoder rewrites buf.arr and returns the new length.
		if (leg.lorreNo)
		{
			if (leg.dynamicKey)
			{
				length = LorreNo.getInstance().encodeWithDynamickey(buf.arr, buf.length);
			}
			else
			{
				length = LorreNo.getInstance().encode(buf.arr, buf.offset, buf.length, buf.arr, buf.offset, leg.lorreNoHeader, leg.dynamicKey);
			}
		}
		packet.setData(buf.arr, buf.offset, length);
		packet.setLength(length);

		// Without a destination, the packet keeps the address it already had.
		if (leg.destination != null)
		{
			packet.setAddress(leg.destination);
		}

		// A port outside 1..65535 leaves the packet's current port.
		if (leg.destinationPort > 0 && leg.destinationPort <= 0xFFFF)
		{
			packet.setPort(leg.destinationPort);
		}
	}

	// to the sender of request
	private static void sendBack(DatagramPacket packet, ByteArrayBuffer buf, SIPDTO request) throws UnknownHostException
	{
		Leg leg = new Leg();
		leg.destination = sourceAddress(request);
		leg.destinationPort = sourcePort(request);
		leg.lorreNo = request.m_lorreNo;
		leg.lorreNoHeader = senderHeader(request);
		leg.dynamicKey = request.dynamicKey;
		send(packet, buf, leg);
	}

	/*
	 * ---------------------------------------------------------------- reading the received text
	 */

	/*
	 * Header lines of the given names, in order: {line start, line end, value start, value end},
	 * the value trimmed. Folded lines are part of their header.
	 */
	static ArrayList<int[]> findHeaders(byte[] d, String[] names)
	{
		ArrayList<int[]> found = new ArrayList<int[]>();
		scanHeaders(d, names, found, false);
		return found;
	}

	static int[] findHeader(byte[] d, String[] names)
	{
		ArrayList<int[]> found = new ArrayList<int[]>(1);
		scanHeaders(d, names, found, true);
		return found.size() > 0 ? found.get(0) : null;
	}

	private static void scanHeaders(byte[] d, String[] names, ArrayList<int[]> found, boolean firstOnly)
	{
		if (d == null)
		{
			return;
		}
		// Scanning starts after the start line and stops at the empty line or at a zero byte,
		// where a zero-filled buffer ends.
		int pos = nextLine(d, 0);

		while (pos < d.length && d[pos] != '\r' && d[pos] != '\n' && d[pos] != 0)
		{
			int end = lineEnd(d, pos);
			int next = nextLine(d, pos);

			// Lines starting with a space or tab continue the header above and are part of its
			// value.
			while (next < d.length && (d[next] == ' ' || d[next] == '\t'))
			{
				end = lineEnd(d, next);
				next = nextLine(d, next);
			}
			int colon = indexOf(d, pos, end, ':');

			if (colon > pos && nameMatches(d, pos, colon, names))
			{
				int vs = colon + 1;
				int ve = end;

				while (vs < ve && (d[vs] == ' ' || d[vs] == '\t'))
				{
					vs++;
				}

				while (ve > vs && (d[ve - 1] == ' ' || d[ve - 1] == '\t'))
				{
					ve--;
				}
				found.add(new int[] { pos, end, vs, ve });

				if (firstOnly)
				{
					return;
				}
			}
			pos = next;
		}
	}

	private static boolean nameMatches(byte[] d, int start, int colon, String[] names)
	{
		int end = colon;

		// Spaces before the colon are allowed: "To :" matches "To".
		while (end > start && (d[end - 1] == ' ' || d[end - 1] == '\t'))
		{
			end--;
		}

		for (int n = 0; n < names.length; n++)
		{
			String name = names[n];

			if (name.length() != end - start)
			{
				continue;
			}
			int i = 0;

			while (i < name.length() && Character.toLowerCase((char) d[start + i]) == Character.toLowerCase(name.charAt(i)))
			{
				i++;
			}

			if (i == name.length())
			{
				return true;
			}
		}
		return false;
	}

	private static int lineEnd(byte[] d, int pos)
	{
		// A zero byte ends a line as well, so unused buffer space is never read as text.
		while (pos < d.length && d[pos] != '\r' && d[pos] != '\n' && d[pos] != 0)
		{
			pos++;
		}
		return pos;
	}

	private static int nextLine(byte[] d, int pos)
	{
		pos = lineEnd(d, pos);

		// CRLF, a bare CR or a bare LF each end one line.
		if (pos < d.length && d[pos] == '\r')
		{
			pos++;
		}

		if (pos < d.length && d[pos] == '\n')
		{
			pos++;
		}
		return pos;
	}

	// first byte of the body, or -1 when the header has no end
	static int bodyStart(byte[] d)
	{
		int pos = nextLine(d, 0);

		// The body starts after the first empty line; reaching the data's end or a zero byte first
		// gives -1.
		while (pos < d.length && d[pos] != 0)
		{
			if (d[pos] == '\r' || d[pos] == '\n')
			{
				return nextLine(d, pos);
			}
			pos = nextLine(d, pos);
		}
		return -1;
	}

	private static void copyHeaderLines(ByteArrayBuffer buf, byte[] d, String[] names)
	{
		ArrayList<int[]> lines = findHeaders(d, names);

		for (int i = 0; i < lines.size(); i++)
		{
			int[] line = lines.get(i);
			buf.append(d, line[0], line[1] - line[0]).append('\r', '\n');
		}
	}

	// the X-... headers of a relayed request, but the source address the master adds for its backup
	private static void copyExtensionHeaders(ByteArrayBuffer buf, byte[] d)
	{
		int pos = nextLine(d, 0);
		int end = bodyStart(d);

		if (end < 0)
		{
			return;
		}

		while (pos < end)
		{
			int lineEnd = lineEnd(d, pos);

			// The "X-" prefix is compared case-sensitively. The header named by
			// m_headerOrgSrcIpAdnPort is dropped.
			if (lineEnd > pos && startsWith(d, pos, lineEnd, m_xHeaderPrefix) && !startsWith(d, pos, lineEnd, DeclareHeaderValue.m_headerOrgSrcIpAdnPort))
			{
				buf.append(d, pos, lineEnd - pos).append('\r', '\n');
			}
			pos = nextLine(d, pos);
		}
	}

	private static boolean isResponse(byte[] d)
	{
		// Anything not starting with "SIP/2.0 " is taken as a request.
		return d != null && startsWith(d, 0, d.length, m_statusLinePrefix);
	}

	private static byte[] requestMethod(byte[] d)
	{
		int end = 0;

		// The method is the first token of the start line.
		while (end < d.length && d[end] != ' ' && d[end] != '\r' && d[end] != '\n')
		{
			end++;
		}
		return copy(d, 0, end);
	}

	// {start, end} of the URI of a From/To/Contact-like value
	static int[] uriOf(byte[] d, int start, int end)
	{
		int lt = indexOf(d, start, end, '<');

		// With '<', the URI is the text inside the brackets, up to the end when '>' is missing.
		// Without it, the URI runs to ';', a space or ','.
		if (lt >= 0)
		{
			int gt = indexOf(d, lt + 1, end, '>');
			return new int[] { lt + 1, gt >= 0 ? gt : end };
		}
		int e = start;

		while (e < end && d[e] != ';' && d[e] != ' ' && d[e] != ',')
		{
			e++;
		}
		return new int[] { start, e };
	}

	// user part of the URI of a From/To/Contact-like value, null when it has none
	static byte[] uriUser(byte[] d, int start, int end)
	{
		int[] uri = uriOf(d, start, end);
		// "\"A\" <sip:100:pw@h;x=1>" gives 100: the user stops at ':' or ';'. A URI without '@'
		// has no user.
		int at = indexOf(d, uri[0], uri[1], '@');
		int userStart = schemeEnd(d, uri[0], uri[1]);

		if (at < 0)
		{
			return null;
		}
		int userEnd = userStart;

		while (userEnd < at && d[userEnd] != ':' && d[userEnd] != ';')
		{
			userEnd++;
		}
		return userEnd > userStart ? copy(d, userStart, userEnd - userStart) : null;
	}

	// tag parameter of a From/To value, null when it has none
	static byte[] tagOf(byte[] d, int start, int end)
	{
		int[] tag = tagParam(d, start, end);
		return tag == null ? null : copy(d, tag[1], tag[2] - tag[1]);
	}

	// {";tag=" start, value start, value end} of a From/To value
	private static int[] tagParam(byte[] d, int start, int end)
	{
		int gt = indexOf(d, start, end, '>');
		// The search starts after '>', so URI parameters inside the brackets are never taken for
		// the tag.
		int pos = gt >= 0 ? gt + 1 : start;

		for (; pos + m_tagParam.length <= end; pos++)
		{
			if (d[pos] != ';')
			{
				continue;
			}
			int p = pos + 1;

			while (p < end && d[p] == ' ')
			{
				p++;
			}

			// ";tag=", "; TAG=" and similar forms are all accepted.
			if (p + 4 <= end && (d[p] | 0x20) == 't' && (d[p + 1] | 0x20) == 'a' && (d[p + 2] | 0x20) == 'g' && d[p + 3] == '=')
			{
				int vs = p + 4;
				int ve = vs;

				while (ve < end && d[ve] != ';' && d[ve] != ',' && d[ve] != ' ' && d[ve] != '\t')
				{
					ve++;
				}
				return new int[] { pos, vs, ve };
			}
		}
		return null;
	}

	private static void appendWithoutTag(ByteArray out, byte[] d, int start, int end)
	{
		int[] tag = tagParam(d, start, end);

		if (tag == null)
		{
			out.append(d, start, end - start);
			return;
		}
		out.append(d, start, tag[0] - start);
		// Text after the tag value, such as further parameters, is kept.
		out.append(d, tag[2], end - tag[2]);
	}

	private static void appendDisplayName(ByteArray out, byte[] d, int start, int end)
	{
		int lt = indexOf(d, start, end, '<');

		// Only text before '<' is a display name; it is copied trimmed, followed by one space.
		if (lt > start)
		{
			int e = lt;

			while (e > start && (d[e - 1] == ' ' || d[e - 1] == '\t'))
			{
				e--;
			}

			if (e > start)
			{
				out.append(d, start, e - start).append(' ');
			}
		}
	}

	// first byte after "sip:", "sips:" or "tel:", else start
	private static int schemeEnd(byte[] d, int start, int end)
	{
		int i = start;

		// At most five letters are looked at, enough for "sips". Any other scheme, or none,
		// returns start.
		while (i < end && i - start < 5 && Character.isLetter((char) d[i]))
		{
			i++;
		}

		if (i < end && i > start && d[i] == ':')
		{
			String scheme = new String(d, start, i - start).toLowerCase();

			if (scheme.equals("sip") || scheme.equals("sips") || scheme.equals("tel"))
			{
				return i + 1;
			}
		}
		return start;
	}

	private static ByteArray withScheme(byte[] d, int offset, int length)
	{
		ByteArray uri = new ByteArray();

		// "sip:" is added only when the URI names none of sip, sips or tel.
		if (schemeEnd(d, offset, offset + length) == offset)
		{
			uri.append(m_sipScheme);
		}
		return uri.append(d, offset, length);
	}

	// end of the first token of a value (the number of a CSeq, Content-Length)
	private static int tokenEnd(byte[] d, int start, int end)
	{
		int e = start;

		while (e < end && d[e] != ' ' && d[e] != '\t')
		{
			e++;
		}
		return e;
	}

	// an SDP passed in a larger zero-filled buffer ends at its last non-zero byte
	private static int sdpLength(byte[] sdp)
	{
		// An SDP of 310 bytes passed in a 2048-byte zero-filled array gives 310.
		if (sdp == null)
		{
			return 0;
		}
		int length = sdp.length;

		while (length > 0 && sdp[length - 1] == 0)
		{
			length--;
		}
		return length;
	}

	private static boolean startsWith(byte[] d, int start, int end, byte[] prefix)
	{
		if (end - start < prefix.length)
		{
			return false;
		}

		for (int i = 0; i < prefix.length; i++)
		{
			if (d[start + i] != prefix[i])
			{
				return false;
			}
		}
		return true;
	}

	private static int indexOf(byte[] d, int start, int end, char c)
	{
		for (int i = start; i < end; i++)
		{
			if (d[i] == c)
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean equals(byte[] a, byte[] b, int offset, int length)
	{
		// The whole of a is compared with the slice of b.
		return MessageUtil.equals(a, 0, a.length, b, offset, length);
	}

	private static byte[] copy(byte[] d, int offset, int length)
	{
		// A negative length gives an empty array.
		byte[] c = new byte[Math.max(length, 0)];
		System.arraycopy(d, offset, c, 0, c.length);
		return c;
	}
}
