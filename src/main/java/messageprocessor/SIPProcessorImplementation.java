package messageprocessor;

import billing.ActiveCall;
import billing.AuthorizationProcessor;
import billing.RouteInfoDTO;

import callroute.StopFailOverCodesRepository;

import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import dorriVan.accounting.RadiusAccountRequestSender;
import dorriVan.auth.RadiusAuthorizationRequestSender;

import factory.MessageFactory;

import forward.ForwardRepository;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.ConfigurationRepository;
import org.apache.log4j.Logger;

import obnenia.DeclareHeaderValue;
import obnenia.SIPDTO;
import obnenia.SdpConnection;
import obnenia.SdpMedia;
import obnenia.Status;

import pin.PinDTO;
import pin.PinRepository;

import presence.MessageInfoDTO;
import presence.PushNotificationRepository;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import registrar.Registrar;
import registrar.RegistrationDTO;

import renvaRex.cca.DiameterCCRInit;
import renvaRex.cca.DiameterCCRTermination;
import renvaRex.cca.DiameterCCRUpdate;

import state.Dialog;
import state.Dialog.ProxyState;

import timers.TimeOutElement;
import timers.TimerConstants;
import timers.TimerManager;

import util.ByteArray;
import util.MessageUtil;
import util.logger.EventLoggerDTO;

/**
 * The call state machine of the switch, a B2BUA: reads QueueManager.m_NonRegisterQueue.
 *
 * A call has two legs (see factory.MessageFactoryImplementation): the originating (org) leg, where
 * the switch answers the caller's INVITE, and the terminating (ter) leg, where it calls the route.
 * The dialog is kept in QueueManager.m_OrgTable under the caller's Call-ID (orgTableKey, also the
 * accounting session id) and in QueueManager.m_TerTable under the Call-ID of its current ter leg
 * (m_TerCallID, a new one for each route tried).
 *
 * INVITE -> 100 -> authorization (AuthorizationProcessor, or the RADIUS / Diameter client) which
 * answers through sendInvite / sendErrorMessage -> INVITE to the route -> 1xx and 200 relayed to the
 * caller -> ACK -> BYE from either end. An error or no answer from a route moves to the next route;
 * a CANCEL from the caller cancels the route. Each request or final response the switch sends is
 * retransmitted by a timers.TimeOutElement while the dialog stays in the state the sending left it
 * in; a connected call is on the duration heap (TimerManager) of CallAuthorizationTimer, which renews
 * its balance lease. Dialogs whose state has not changed for a minute are cleared by a sweep of the
 * tables (Dialog.orgClearingTime / terClearingTime).
 *
 * In a call: re-INVITEs (hold, resume, new media) are relayed to the other leg, asking the media node
 * for video ports first when a proxied call adds video (sendOnCallVideoInvite); a REFER of the callee
 * transfers the caller to its target (processREFER: the target's call is a new dialog on the caller's
 * leg, authorized like a new call, NOTIFYs to the transferor); a call its callee does not take goes to
 * the callee's forward number (forwardCall, Diversion); the media node records proxied calls asked to
 * (sendRequestToMediaToStartRecording). With externalAuthType 1 / 2 the RADIUS / Diameter server
 * authorizes and accounts the calls (externalAccounting).
 */
public class SIPProcessorImplementation extends SIPProcessor
{
	static Logger logger = Logger.getLogger(SIPProcessorImplementation.class);

	/**
	 * In milliseconds. With the 1 s poll, a sweep can run up to about a second late when no
	 * messages arrive.
	 */
	static final long SWEEP_INTERVAL = 5000;
	// who asked for a call's recording (sendRequestToMediaToStartRecording)
	static final int RECORD_BY_SWITCH = 1;		// recordMedia of server.cfg
	static final int RECORD_BY_CLIENT = 2;		// the caller's account (vbClient call recording)
	static final int RECORD_BY_CALLER = 3;		// the INVITE's X-iTelCallRecord header
	/**
	 * Each prefix includes its trailing space, so only that exact media type matches.
	 */
	static final byte[] m_sdpAudio = "m=audio ".getBytes();
	static final byte[] m_sdpVideo = "m=video ".getBytes();
	static final byte[] m_sdpMessage = "m=message ".getBytes();
	static final byte[] m_sdpConnection = "c=".getBytes();
	static final byte[] m_sdpOrigin = "o=".getBytes();
	static final byte[] m_sdpIP4 = "c=IN IP4 ".getBytes();

	/**
	 * Cleared by shutdown; the loop ends after the current poll returns.
	 */
	boolean running;
	long lastSweepTime;

	// the message run() is processing, its Call-ID and its dialog (for the process*Message methods)
	SIPDTO m_SipDTO;
	/**
	 * These are set for each message and are valid only while run() handles it.
	 */
	ByteArray m_CallID;
	Dialog m_Dialog;

	// dialogs whose caller already has its final answer (an error, or 487 after a CANCEL)
	Set<Dialog> finalAnswerSent = ConcurrentHashMap.newKeySet();
	// the last final status a route gave, for the caller when no route is left
	ConcurrentHashMap<Dialog, Integer> lastRouteStatus = new ConcurrentHashMap<Dialog, Integer>();
	// dialogs whose registered contacts have been put in their route list
	Set<Dialog> contactRoutesAdded = ConcurrentHashMap.newKeySet();
	// a re-INVITE being relayed, by dialog: the request received, to be answered with the answer of the other leg
	ConcurrentHashMap<Dialog, SIPDTO> pendingReInvite = new ConcurrentHashMap<Dialog, SIPDTO>();
	// the call to a transfer target (REFER), until it is answered or refused: the dialog of the call transferred
	ConcurrentHashMap<Dialog, Dialog> transfers = new ConcurrentHashMap<Dialog, Dialog>();
	// header lines added to the INVITE to the route: Diversion of a forwarded call, Replaces of an attended transfer
	ConcurrentHashMap<Dialog, String> inviteHeaders = new ConcurrentHashMap<Dialog, String>();

	public SIPProcessorImplementation()
	{
		super();
		setName("SIPProcessor");
	}

	public void run()
	{
		running = true;
		lastSweepTime = System.currentTimeMillis();
		logger.debug("SIP processor started");
		while (running)
		{
			try
			{
				// The timeout lets the sweep run even when no messages arrive.
				SIPDTO sipDTO = QueueManager.m_NonRegisterQueue.poll(1, TimeUnit.SECONDS);
				if (sipDTO != null)
				{
					requestsReceived++;
					processMessage(sipDTO);
				}
				if (System.currentTimeMillis() - lastSweepTime > SWEEP_INTERVAL)
				{
					lastSweepTime = System.currentTimeMillis();
					sweepDialogs();
				}
			}
			catch (InterruptedException ie)
			{
				logger.debug("SIP processor interrupted");
			}
			catch (Exception e)
			{
				// One bad message is logged and skipped; the thread keeps running.
				logger.fatal("Exception at processing SIP message:", e);
			}
		}
		logger.debug("SIP processor stopped");
	}

	/*
	 * ---------------------------------------------------------------- received messages
	 */

	void processMessage(SIPDTO sipDTO)
	{
		m_SipDTO = sipDTO;
		m_CallID = callIdOf(sipDTO);
		m_Dialog = null;
		int status = sipDTO.m_Status.m_statusName;
		if (m_CallID == null)
		{
			logger.debug("message without Call-ID dropped");
			return;
		}

		// A response has its code in m_statusName, and a request has a METHOD_* constant there.
		// This split treats every value of 100 and up as a response, so the method constants have
		// to stay below 100.
		if (status >= 100)
		{
			// The ter table is looked up first because most responses answer requests the switch
			// sent to the route. The caller's leg is looked up next, for answers to a BYE,
			// re-INVITE or NOTIFY the switch sent there. The two legs have different Call-IDs.
			boolean fromTer = true;
			m_Dialog = QueueManager.m_TerTable.get(m_CallID);
			if (m_Dialog == null)
			{
				fromTer = false;
				m_Dialog = QueueManager.m_OrgTable.get(m_CallID);
			}
			if (m_Dialog == null)
			{
				logger.debug("no dialog for response " + status + " of Call-ID " + m_CallID);
				return;
			}
			synchronized (m_Dialog)
			{
				int method = cseqMethod(sipDTO);
				// Only the answer to the INVITE to the current route goes through set-up while the
				// call is unanswered. Once m_connectTime is set, a 200 the route sends again goes
				// to processInDialogInviteResponse, which ACKs it again.
				if (method == Status.METHOD_INVITE && fromTer && m_Dialog.m_connectTime == 0)
				{
					if (status < 200)
					{
						processProvisionalMesssage();
					}
					else if (status < 300)
					{
						process200OKMessage();
					}
					else if (status < 400)
					{
						processMOVEDTEMPORARILY();
					}
					else
					{
						processTERMINATEDMessage();
					}
				}
				else if (method == Status.METHOD_INVITE)
				{
					processInDialogInviteResponse(fromTer);
				}
				else if (method == Status.METHOD_BYE && status >= 200)
				{
					// the answer to a BYE of the switch: that leg is over
					if (m_Dialog.m_CurState == ProxyState.BYE_SENT)
					{
						setState(m_Dialog, ProxyState.BYE_OK_RECEIVED);
					}
					if (fromTer)
					{
						removeTer(m_Dialog);
					}
					else
					{
						removeOrg(m_Dialog);
					}
				}
				else if (method == Status.METHOD_CANCEL && m_Dialog.m_CurState == ProxyState.CANCEL_SENT && status >= 200)
				{
					setState(m_Dialog, ProxyState.CANCEL_OK_RECEIVED);
				}
			}
			return;
		}

		switch (status)
		{
		case Status.METHOD_INVITE:
			processInvite();
			break;
		case Status.METHOD_ACK:
			processACKMessage();
			break;
		case Status.METHOD_BYE:
			processBYEMessage();
			break;
		default:
			processOtherMessages();
		}
	}

	// an INVITE: a new call, its retransmission, the INVITE again after a challenge, or a re-INVITE
	void processInvite()
	{
		Dialog dialog = QueueManager.m_OrgTable.get(m_CallID);
		if (dialog == null)
		{
			dialog = QueueManager.m_TerTable.get(m_CallID);
			if (dialog != null)
			{
				synchronized (dialog)
				{
					m_Dialog = dialog;
					sendReInvite(dialog, null, null, null);
				}
				return;
			}
			processNewInvite();
			return;
		}
		synchronized (dialog)
		{
			m_Dialog = dialog;
			if (sameCSeq(dialog.m_SipDTO, m_SipDTO))
			{
				// a retransmission: the 100 again while the call is set up
				if (dialog.m_connectTime == 0 && !finalAnswerSent.contains(dialog))
				{
					// The final answer has its own retransmission. Here only the 100 is sent
					// again.
					sendToOrg(dialog, dialog.m_SipDTO.receiverSocket, response(m_SipDTO, Status.STATUS_CODE_TRYING, dialog));
				}
				return;
			}
			// An INVITE with a new CSeq on a connected call is a re-INVITE.
			if (dialog.m_connectTime > 0 && !dialog.m_accountingStop)
			{
				sendReInvite(dialog, null, null, null);
				return;
			}
			// With no ter leg and no SETUP yet, the new CSeq is the INVITE sent again after a 407.
			// The old dialog is dropped and a new one built. Otherwise the first INVITE is still
			// being routed, and the new one gets 491.
			if (dialog.m_TerCallID == null && !dialog.m_accountingSetUp && !dialog.m_accountingStop)
			{
				// the INVITE again, with the credentials asked by a challenge
				removeOrg(dialog);
			}
			else
			{
				sendToOrg(dialog, m_SipDTO.receiverSocket, response(m_SipDTO, 491, null));
				return;
			}
		}
		processNewInvite();
	}

	void processNewInvite()
	{
		SIPDTO sipDTO = m_SipDTO;
		long now = System.currentTimeMillis();
		inviteReceived++;
		iTelSwitchApplication.totalInviteReceived++;

		Dialog dialog = new Dialog(sipDTO);
		dialog.orgTableKey = m_CallID;
		dialog.acctSessionID = m_CallID.toString();
		// The dialled number comes from the Request-URI user when configured and present,
		// otherwise from the To user.
		if (ConfigurationConstants.dialedNumberFromRequestURI && sipDTO.m_HeaderRequestLine != null
				&& sipDTO.m_HeaderRequestLine.m_UserNameLength > 0)
		{
			dialog.m_orgDialedNumber = text(sipDTO, sipDTO.m_HeaderRequestLine.m_UserName, sipDTO.m_HeaderRequestLine.m_UserNameLength);
		}
		else
		{
			dialog.m_orgDialedNumber = text(sipDTO, sipDTO.m_HeaderTo.m_UserName, sipDTO.m_HeaderTo.m_UserNameLength);
		}
		dialog.m_callerID = text(sipDTO, sipDTO.m_HeaderFrom.m_UserName, sipDTO.m_HeaderFrom.m_UserNameLength);
		dialog.m_UserName = dialog.m_callerID;
		dialog.callGeneratorIP = sourceIP(sipDTO);
		dialog.callGeneratorPort = sourcePort(sipDTO);
		dialog.m_ORGIpAddress = dialog.callGeneratorIP;
		if (sipDTO.receiverSocket != null)
		{
			dialog.orgSenderSocket = sipDTO.receiverSocket;
		}
		readOriginatingMedia(dialog, sipDTO);
		dialog.m_Routes = new Vector<RouteInfoDTO>();
		dialog.m_Forwards = new Vector<billing.ForwardInfo>();
		dialog.m_setupTime = now;
		dialog.inviteReceiveTime = now;
		dialog.m_callToRegisterdUser = isRegisteredUser(dialog.m_orgDialedNumber);
		// The dialog is in the table before the 100 and the authorization, which act on it from
		// other threads.
		QueueManager.m_OrgTable.put(dialog.orgTableKey, dialog);

		synchronized (dialog)
		{
			m_Dialog = dialog;
			sendToOrg(dialog, dialog.orgSenderSocket, response(sipDTO, Status.STATUS_CODE_TRYING, dialog));
			setState(dialog, ProxyState.TRYING_SENT);
		}

		if (AuthorizationProcessor.getInstance().sendChallenge(dialog))
		{
			// the authorization side answered the INVITE (407, or the digest refused)
			synchronized (dialog)
			{
				// The authorization side may already have moved the state on; AUTH_SENT only
				// replaces TRYING_SENT.
				if (dialog.m_CurState == ProxyState.TRYING_SENT)
				{
					setState(dialog, ProxyState.AUTH_SENT);
				}
			}
			return;
		}

		// A call taken by the IVR is not authorized here.
		if (DTMFProcessorImplementation.takeIVRCall(dialog))
		{
			return;
		}
		authorize(dialog);
	}

	// the authorization and routes of a call: the switch's own, or the RADIUS / Diameter server's
	static void authorize(Dialog dialog)
	{
		switch (ConfigurationConstants.externalAuthType)
		{
		case ConfigurationConstants.EXTERNAL_AUTH_RADIUS:
			RadiusAuthorizationRequestSender.getInstance().addToQueue(dialog);
			break;
		case ConfigurationConstants.EXTERNAL_AUTH_DIAMETER:
			DiameterCCRInit.getInstance().diameterCCRInitQueue.offer(dialog);
			break;
		default:
			QueueManager.m_authorizationQueue.offer(dialog);
		}
	}

	public void processACKMessage()
	{
		Dialog dialog = QueueManager.m_OrgTable.get(m_CallID);
		if (dialog == null)
		{
			// an ACK of the route (to a re-INVITE answered by the switch) or of a cleared call
			return;
		}
		synchronized (dialog)
		{
			m_Dialog = dialog;
			// The ACK to the 200 changes the state, which stops the 200 retransmitting.
			if (dialog.m_CurState == ProxyState.INVITE_OK_SENT)
			{
				setState(dialog, ProxyState.INVITE_ACK_RECEIVED);
			}
			else if (dialog.m_CurState == ProxyState.TERMINATED_SENT)
			{
				// The ACK to an error ends the caller's leg.
				setState(dialog, ProxyState.TERMINATED_ACK_RECEIVED);
				removeOrg(dialog);
			}
			else if (finalAnswerSent.contains(dialog))
			{
				// Covers the ACK to a 487 or another final answer sent in a different state.
				removeOrg(dialog);
			}
		}
	}

	// the dialog found in one table, else the one of the Call-ID in the other table; none: 481 to the sender, null
	private Dialog dialogOr481(Dialog dialog, ConcurrentHashMap<ByteArray, Dialog> otherTable)
	{
		if (dialog == null)
		{
			dialog = otherTable.get(m_CallID);
		}
		if (dialog == null)
		{
			sendToOrg(null, m_SipDTO.receiverSocket, response(m_SipDTO, Status.STATUS_CODE_TRANSACTION_DOES_NOT_EXISTS, null));
		}
		return dialog;
	}

	public void processBYEMessage()
	{
		Dialog dialog = QueueManager.m_OrgTable.get(m_CallID);
		boolean fromOrg = dialog != null;
		dialog = dialogOr481(dialog, QueueManager.m_TerTable);
		if (dialog == null)
		{
			return;
		}
		synchronized (dialog)
		{
			m_Dialog = dialog;
			// The BYE is answered on the leg it came from before anything else, so its sender
			// stops repeating it even when the call has already ended.
			DatagramPacket packet = response(m_SipDTO, Status.STATUS_CODE_OK, dialog);
			if (fromOrg)
			{
				sendToOrg(dialog, m_SipDTO.receiverSocket, packet);
			}
			else
			{
				sendToTer(dialog, m_SipDTO.receiverSocket, packet);
			}
			if (dialog.m_accountingStop)
			{
				// BYEs crossed, or the call is already over
				return;
			}
			if (dialog.m_connectTime == 0)
			{
				// a BYE before the call was answered ends its set-up
				if (fromOrg && dialog.callingCardCall)
				{
					// the caller leaves a calling-card call being routed: nothing more to tell it
					finalAnswerSent.add(dialog);
				}
				// The caller gets STATUS_CODE_REQUEST_TERMINATED unless it is the one who left a
				// calling-card call, since finalAnswerSent was set above.
				endSetup(dialog, fromOrg ? DISCONNECT_CAUSE_BYE_FROM_ORIGINATOR : DISCONNECT_CAUSE_BYE_FROM_TERMINATOR, Status.STATUS_CODE_REQUEST_TERMINATED);
				return;
			}
			if (!fromOrg && transfers.containsValue(dialog))
			{
				// the transferor leaves while the target is called: the caller waits for the target
				dialog.mediaAddress = null;
				// mediaAddress was cleared just above. The transfer target's dialog shares these
				// media ports (transferDialog copies mediaAddress), so this Stop must not release
				// them.
				endConnectedCall(dialog, DISCONNECT_CAUSE_BYE_FROM_TERMINATOR, true);
				removeTer(dialog);
				return;
			}
			setState(dialog, ProxyState.BYE_RECEIVED);
			if (fromOrg)
			{
				sendBYEtoTER(dialog, null);
			}
			else
			{
				sendBYEtoORG(dialog, null);
			}
			// orgAlive is false when the caller sent the BYE.
			endConnectedCall(dialog, fromOrg ? DISCONNECT_CAUSE_BYE_FROM_ORIGINATOR : DISCONNECT_CAUSE_BYE_FROM_TERMINATOR, !fromOrg);
			// The leg that sent the BYE is cleared now. The other leg is cleared by its 200 or by
			// the BYE_SENT time-out.
			if (fromOrg)
			{
				removeOrg(dialog);
			}
			else
			{
				removeTer(dialog);
			}
		}
	}

	// a 1xx of the route to the INVITE
	public void processProvisionalMesssage()
	{
		Dialog dialog = m_Dialog;
		int status = m_SipDTO.m_Status.m_statusName;
		if (dialog.m_accountingStop || !waitingForRoute(dialog))
		{
			return;
		}
		// The first 1xx changes the state and stops the INVITE retransmitting.
		if (dialog.m_CurState == ProxyState.INVITE_SENT || dialog.m_CurState == ProxyState.INVITE_SENT_WITH_AUTH)
		{
			setState(dialog, ProxyState.TRYING_RECEIVED);
		}
		if (status == Status.STATUS_CODE_TRYING)
		{
			return;
		}
		// The ringing time is kept from the first 18x only.
		if (dialog.m_ringingReceivedTime == 0)
		{
			dialog.m_ringingReceivedTime = System.currentTimeMillis();
		}
		if (dialog.callingCardCall)
		{
			// the caller's leg was answered by the IVR
			return;
		}
		Dialog transferred = transfers.get(dialog);
		if (transferred != null)
		{
			// the transferor hears how the call to the target goes
			notifyTransfer(transferred, status + " " + (status == Status.STATUS_CODE_RINGING ? "Ringing" : "Session Progress"), false);
			setState(dialog, ProxyState.RINGING_SENT);
			return;
		}
		relayResponseToOrg(dialog, m_SipDTO, status, null);
		setState(dialog, status == Status.STATUS_CODE_SESSION_PROGRESS ? ProxyState.SESSION_PROGRESS_SENT : ProxyState.RINGING_SENT);
	}

	// the 200 of the route to the INVITE: ACK it, relay it to the caller, start the accounting and the lease
	public void process200OKMessage()
	{
		Dialog dialog = m_Dialog;
		SIPDTO sipDTO = m_SipDTO;
		long now = System.currentTimeMillis();
		// The To tag, Contact and route set must be read before the ACK is built, since the ACK
		// and every later request on the ter leg use them.
		readTerDialog(dialog, sipDTO);
		// The route's 200 is ACKed even when the call is about to be torn down, because the route
		// keeps sending its 200 until it gets an ACK.
		sendToTer(dialog, dialog.terSenderSocket, ack200(dialog, sipDTO));
		if (dialog.m_accountingStop || finalAnswerSent.contains(dialog))
		{
			// answered after the caller left: end the route's call
			sendBYEtoTER(dialog, null);
			return;
		}
		Dialog transferred = transfers.remove(dialog);
		// The call being transferred is no longer in m_OrgTable under its own key, so the caller
		// has gone. The Stop is sent before m_connectTime is set, so the target's call is
		// accounted as not connected.
		if (transferred != null && QueueManager.m_OrgTable.get(transferred.orgTableKey) != transferred)
		{
			// a transfer target answering after the caller left
			sendBYEtoTER(dialog, null);
			dialog.mediaAddress = null;
			sendAccounting(dialog, ACCOUNTING_STOP, DISCONNECT_CAUSE_BYE_FROM_ORIGINATOR, false);
			removeOrg(dialog);
			return;
		}
		// From here m_connectTime > 0 is what marks the call as answered for every other path:
		// CANCEL, BYE, re-INVITE, time-outs, forwarding and accounting.
		dialog.m_connectTime = now;
		dialog.OKReceivedTime = now;
		OKreceived++;
		// OKTime divided by OKreceived gives the average time from the INVITE to the route until
		// its 200.
		OKTime += now - dialog.inviteForwardTime;
		setState(dialog, ProxyState.INVITE_OK_RECEIVED);
		if (transferred != null)
		{
			completeTransfer(dialog, transferred, sipDTO);
			// The caller's leg is already connected and the target's 200 has been ACKed above, so
			// no 200 goes to the caller.
			setState(dialog, ProxyState.INVITE_ACK_RECEIVED);
		}
		else if (dialog.callingCardCall)
		{
			// the caller's leg was answered by the IVR: the media node bridges it to the route's
			setState(dialog, ProxyState.INVITE_ACK_RECEIVED);
		}
		else
		{
			DatagramPacket packet = relayResponseToOrg(dialog, sipDTO, Status.STATUS_CODE_OK, null);
			setState(dialog, ProxyState.INVITE_OK_SENT);
			// The 200 is sent again until the caller's ACK moves the state off INVITE_OK_SENT.
			// With no ACK, processingTimeOutEvent ends the call with DISCONNECT_CAUSE_ACK_TIMEOUT.
			retransmit(dialog, packet, orgSocket(dialog), MessageUtil.ORG_OUT);
		}

		sendAccounting(dialog, ACCOUNTING_START, -1, true);
		if (dialog.m_Forwards != null && !dialog.m_Forwards.isEmpty())
		{
			sendAccounting(dialog, FORWARD_ACCOUNTING_START, -1, true);
		}
		dialog.leaseEffectiveTime = now;
		// Example: a lease of actualDuration 60000 ms taken at connect time t forces the end at t
		// + 60000. CallAuthorizationTimer renews the lease from the duration heap.
		dialog.m_ForcedEndTime = now + dialog.actualDuration;
		QueueManager.m_ActiveCall.put(dialog.orgTableKey, dialog);
		// takeOffDurationHeap makes the same call after setting m_ForcedEndTime to -1.
		TimerManager.heapOperation(dialog, 2);

		int wayOfRecording = recordingAsked(dialog);
		if (wayOfRecording > 0)
		{
			// Each leg is recorded to its own file.
			sendRequestToMediaToStartRecording(wayOfRecording, dialog, null, true);
			sendRequestToMediaToStartRecording(wayOfRecording, dialog, null, false);
		}
	}

	// who asks for the call to be recorded: 0 nobody, else RECORD_BY_*
	static int recordingAsked(Dialog dialog)
	{
		// Who asked decides in this order: the caller's header, then the caller's account, then
		// the switch setting.
		if (dialog.m_SipDTO != null && dialog.m_SipDTO.recordCall)
		{
			return RECORD_BY_CALLER;
		}
		ClientDTO client = dialog.m_orgClientID > 0 ? ClientRepository.getInstance().getClient(dialog.m_orgClientID) : null;
		if (client != null && client.callRecord)
		{
			return RECORD_BY_CLIENT;
		}
		return dialog.recordCall ? RECORD_BY_SWITCH : 0;
	}

	// a 3xx of the route: taken as a failure of the route
	public void processMOVEDTEMPORARILY()
	{
		processRouteFailure(m_Dialog, m_SipDTO, DISCONNECT_CAUSE_MOVED_TEMPORARILY);
	}

	// a 4xx-6xx of the route to the INVITE
	public void processTERMINATEDMessage()
	{
		int status = m_SipDTO.m_Status.m_statusName;
		// Busy (486 or 600) maps to DISCONNECT_CAUSE_TERMINATION_BUSY; any other status is its own
		// cause.
		int cause = status == Status.STATUS_CODE_BUSY_HERE || status == 600 ? DISCONNECT_CAUSE_TERMINATION_BUSY : status;
		processRouteFailure(m_Dialog, m_SipDTO, cause);
	}

	void processRouteFailure(Dialog dialog, SIPDTO sipDTO, int cause)
	{
		int status = sipDTO.m_Status.m_statusName;
		// The error's To tag is read so the ACK below matches the route's transaction. The ACK
		// goes out in every case, so the route stops repeating the error.
		readToTag(dialog, sipDTO);
		DatagramPacket packet = newPacket();
		MessageFactory.getInstance().createACKMessage(dialog, packet, null);
		sendToTer(dialog, dialog.terSenderSocket, packet);
		// The 487 answering the switch's CANCEL lands here. After the ACK only the ter entry is
		// dropped; the caller already has its answer.
		if (dialog.m_accountingStop || finalAnswerSent.contains(dialog))
		{
			// the answer to a CANCEL, or a route answering after the call ended
			removeTer(dialog);
			return;
		}
		// A repeated error, or one that arrives after a later state such as CANCEL_SENT, changes
		// nothing.
		if (!waitingForRoute(dialog))
		{
			return;
		}
		logger.debug("route " + dialog.m_CurrentRoute + " refused call " + dialog.acctSessionID + " with " + status);
		setState(dialog, status == Status.STATUS_CODE_BUSY_HERE ? ProxyState.BUSY_RECEIVED : ProxyState.TERMINATED_RECEIVED);
		lastRouteStatus.put(dialog, status);
		// Routes are tried in order. Example: with 3 routes, a failure on route 1 moves to route
		// 2, and a failure on route 2 fails the call. A stop-failover code fails the call at once,
		// even with routes left.
		if (!StopFailOverCodesRepository.getInstance().getStopFailOverStatusByCode(status) && dialog.m_CurrentRoute + 1 < dialog.m_Routes.size())
		{
			sendInviteToNextRoute(dialog, null, null);
		}
		else
		{
			failCall(dialog, status, cause);
		}
	}

	// CANCEL, REFER and the rest
	public void processOtherMessages()
	{
		int status = m_SipDTO.m_Status.m_statusName;
		if (status == Status.METHOD_CANCEL)
		{
			processCANCEL();
		}
		else if (status == Status.METHOD_REFER)
		{
			processREFER();
		}
		else if (status > 0)
		{
			// Any other parsed request gets NOT_IMPLEMENTED; a message whose method was not
			// recognised is dropped.
			sendToOrg(null, m_SipDTO.receiverSocket, response(m_SipDTO, Status.NOT_IMPLEMENTED, null));
		}
		else
		{
			logger.debug("unknown message dropped, Call-ID " + m_CallID);
		}
	}

	// the caller gives up: 200 to the CANCEL, CANCEL to the route, 487 to the caller, failed CDR (706)
	void processCANCEL()
	{
		Dialog dialog = QueueManager.m_OrgTable.get(m_CallID);
		if (dialog == null)
		{
			sendToOrg(null, m_SipDTO.receiverSocket, response(m_SipDTO, Status.STATUS_CODE_TRANSACTION_DOES_NOT_EXISTS, null));
			return;
		}
		synchronized (dialog)
		{
			m_Dialog = dialog;
			sendToOrg(dialog, m_SipDTO.receiverSocket, response(m_SipDTO, Status.STATUS_CODE_OK, dialog));
			// A CANCEL that arrives after the answer or after the final answer ends nothing.
			if (dialog.m_connectTime > 0 || finalAnswerSent.contains(dialog) || dialog.m_accountingStop)
			{
				return;
			}
			endSetup(dialog, DISCONNECT_CAUSE_ORIGINATOR_CANCEL, Status.STATUS_CODE_REQUEST_TERMINATED);
		}
	}

	// a response to a re-INVITE relayed to the other leg, or a 200 of the route sent again
	void processInDialogInviteResponse(boolean fromTer)
	{
		Dialog dialog = m_Dialog;
		SIPDTO sipDTO = m_SipDTO;
		int status = sipDTO.m_Status.m_statusName;
		if (status < 200)
		{
			return;
		}
		SIPDTO request = pendingReInvite.get(dialog);
		// A response from the caller always answers the pending re-INVITE. From the route it does
		// so only with the CSeq of the re-INVITE relayed to it; any other final response is the
		// initial INVITE's 200 sent again.
		boolean answersReInvite = request != null && (!fromTer || sameCSeqNumber(sipDTO, dialog.m_TerCSeq));
		// Every 2xx is ACKed on the leg it came from. So is a response that does not answer the
		// pending re-INVITE.
		if (status < 300 || !answersReInvite)
		{
			sendToLeg(dialog, fromTer, ack200(dialog, sipDTO));
		}
		if (!answersReInvite)
		{
			return;
		}
		// The pending entry is removed before the answer goes out, so the next re-INVITE of either
		// leg is accepted.
		pendingReInvite.remove(dialog);
		byte[] sdp = null;
		if (sipDTO.m_ContentLength > 0)
		{
			sdp = fromTer ? sdpForOrg(dialog, sipDTO) : sdpForTer(dialog, sipDTO);
		}
		DatagramPacket packet = newPacket();
		try
		{
			// The answer is built on the original re-INVITE and goes to the leg that sent it, with
			// the SDP rewritten for that side.
			MessageFactory.getInstance().createHoldResponse(request, dialog, status, false, packet, sdp, null);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at answering re-INVITE", e);
			return;
		}
		sendToLeg(dialog, !fromTer, packet);
	}

	/*
	 * ---------------------------------------------------------------- the ter leg
	 */

	public void sendInvite(Dialog dialog, DatagramPacket receivedPacket, byte[] compressedPayload)
	{
		synchronized (dialog)
		{
			// Once the final answer is out or the call is stopped, the caller has gone. The Stop
			// is written once, and the media ports taken for the call are released.
			if (dialog.m_accountingStop || finalAnswerSent.contains(dialog))
			{
				// the caller left while the call was authorized
				if (!dialog.m_accountingStop)
				{
					sendAccounting(dialog, ACCOUNTING_STOP, DISCONNECT_CAUSE_ORIGINATOR_CANCEL, false);
				}
				stopRtpTrasmission(dialog, compressedPayload);
				return;
			}
			// A connected call reaches sendInvite only through the media node's answer to a
			// request for video ports made for a re-INVITE.
			if (dialog.m_connectTime > 0)
			{
				// the media node's answer to the request of video ports for a re-INVITE
				sendOnCallVideoInvite(dialog, receivedPacket, compressedPayload);
				return;
			}
			if (dialog.CallType != CALLTYPE_DEFAULT)
			{
				// an IVR call: the media node gave its ports
				DTMFProcessorImplementation.answerIVRCall(dialog);
				return;
			}
			if (dialog.m_callToRegisterdUser)
			{
				addContactRoutes(dialog, dialog.m_CurrentRoute);
			}
			// When no route is left, the caller gets the last status a route gave, or
			// STATUS_CODE_NOTFOUND when no route answered.
			if (dialog.m_Routes == null || dialog.m_CurrentRoute >= dialog.m_Routes.size())
			{
				Integer status = lastRouteStatus.get(dialog);
				failCall(dialog, status != null ? status : Status.STATUS_CODE_NOTFOUND, AuthorizationProcessor.DISCONNECT_CAUSE_NO_ROUTE_FOUND);
				return;
			}
			RouteInfoDTO route = dialog.m_Routes.get(dialog.m_CurrentRoute);
			// A proxied route needs the media proxy's ports in the SDP. The request goes to the
			// media node, which calls sendInvite again with callTerminatingMediaProxyIP set, so
			// this branch is taken once per call.
			if (route.isProxy && dialog.callTerminatingMediaProxyIP == null)
			{
				// the media proxy's ports first; the media side calls sendInvite again
				QueueManager.m_rtpPortRequest.offer(dialog);
				return;
			}
			// Toward a proxied route (and in a calling-card call) the SDP offers the media node's
			// terminating side. Otherwise it offers the caller's own address and ports, so the
			// media flows directly.
			if (route.isProxy || dialog.callingCardCall)
			{
				// a calling-card call: the media node keeps the caller's side
				dialog.m_TerMediaProxyIP = dialog.callTerminatingMediaProxyIP;
				dialog.m_TerMediaProxyPort = dialog.callTerminatingMediaProxyAudioPort;
				dialog.m_TerVideoPort = dialog.callTerminatingMediaProxyVideoPort;
			}
			else
			{
				dialog.m_TerMediaProxyIP = dialog.orginatingMediaIP;
				dialog.m_TerMediaProxyPort = dialog.orginatingAudioPort;
				dialog.m_TerVideoPort = dialog.orginatingVideoPort;
			}
			if (transfers.containsKey(dialog))
			{
				handleTransferCallAfterAuthAndRouteCheck(dialog, compressedPayload, receivedPacket, null);
				return;
			}
			if (route.pushURL != null)
			{
				sendPushCall(dialog, receivedPacket);
				return;
			}
			DatagramPacket packet = inviteToRoute(dialog, route);
			// Calls to app users are retransmitted on the PinTimer ladder that starts at
			// firstPinTimerInterval. Other routes use the fixed ladder from
			// iTelSwitchApplication.timerStart.
			if (dialog.m_callToRegisterdUser)
			{
				// the retransmission ladder of calls to app users (PinTimer)
				TimerManager.getPinTimerQueue(firstPinTimerInterval()).offer(new TimeOutElement(packet, dialog.terSenderSocket, MessageUtil.TER_OUT, dialog,
						dialog.inviteForwardTime + firstPinTimerInterval(), TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT));
			}
			else
			{
				retransmit(dialog, packet, dialog.terSenderSocket, MessageUtil.TER_OUT);
			}
		}
	}

	// the INVITE to the current route, on a ter leg of its own, with the SDP of dialog.m_TerMediaProxy*
	DatagramPacket inviteToRoute(Dialog dialog, RouteInfoDTO route)
	{
		// Without a body in the caller's INVITE, the INVITE to the route also goes out without
		// SDP.
		byte[] sdp = dialog.m_SipDTO.m_ContentLength > 0 ? rewriteSdp(dialog.m_SipDTO, dialog.m_TerMediaProxyIP, dialog.m_TerMediaProxyPort, dialog.m_TerVideoPort) : null;
		DatagramPacket packet = newPacket();
		MessageFactory.getInstance().createInviteMessage(dialog, packet, sdp, null, false, null);
		String headers = inviteHeaders.get(dialog);
		// A route marked isEncoded gets the INVITE without the Diversion or Replaces lines.
		if (headers != null && !route.isEncoded)
		{
			insertHeaders(packet, headers);
		}
		// The dialog is registered under the new leg's Call-ID before the INVITE goes out, so the
		// route's first response finds it.
		QueueManager.m_TerTable.put(dialog.m_TerCallID, dialog);
		long now = System.currentTimeMillis();
		dialog.inviteForwardTime = now;
		// Every route gets inviteRouteTimeOutForPinCall as its time-out, not only calls to app
		// users.
		dialog.inviteTimeout = now + ConfigurationConstants.inviteRouteTimeOutForPinCall;
		setState(dialog, ProxyState.INVITE_SENT);
		if (route.routeID > 0)
		{
			synchronized (totalCallByRouteID)
			{
				Integer calls = totalCallByRouteID.get(route.routeID);
				totalCallByRouteID.put(route.routeID, calls == null ? 1 : calls + 1);
			}
			route.decreased = false;
		}
		sendToTer(dialog, dialog.terSenderSocket, packet);
		iTelSwitchApplication.totalInviteProcessed++;
		// This adds the time from the caller's INVITE to the INVITE to this route, summed over all
		// routes tried.
		INVITETIME += now - dialog.inviteReceiveTime;
		return packet;
	}

	public void sendInviteToNextRoute(Dialog dialog, DatagramPacket p, byte[] compressedPayload)
	{
		synchronized (dialog)
		{
			// a new ter leg for the next route
			dropTerLeg(dialog);
			// dropTerLeg above releases the current route's call before the index moves on.
			// UPDATE_TER_ROUTE_INFO is sent only when a next route exists; sendInvite handles the
			// case of none left.
			dialog.m_CurrentRoute++;
			if (dialog.m_Routes != null && dialog.m_CurrentRoute < dialog.m_Routes.size())
			{
				sendAccounting(dialog, UPDATE_TER_ROUTE_INFO, -1, true);
			}
			sendInvite(dialog, p, compressedPayload);
		}
	}

	// the next route after the call-back delay (iTelSwitchApplication.callBackFireTimer)
	public void sendDelayedInviteToNextRoute(Dialog dialog, DatagramPacket p, byte[] compressedPayload)
	{
		synchronized (dialog)
		{
			// GATEWAY_TRANSITION_STATE lets the PROCESSING time-out below reach
			// sendInviteToNextRoute through processingTimeOutEvent.
			setState(dialog, ProxyState.GATEWAY_TRANSITION_STATE);
			// The timer element needs a packet; an empty one is made when none was received.
			DatagramPacket packet = p != null && p.getLength() > 0 ? p : newPacket();
			TimerManager.getPinTimerQueue(TimerConstants.CALL_BACK_CALL_DELAYED_INVITE).offer(new TimeOutElement(packet, dialog.terSenderSocket, MessageUtil.TER_OUT, dialog,
					System.currentTimeMillis() + TimerConstants.CALL_BACK_CALL_DELAYED_INVITE, TimeOutElement.TimeOutType.PROCESSING_TIMEOUT));
		}
	}

	public void sendBYEtoTER(Dialog dialog, DatagramPacket dpkt)
	{
		// A call that never reached a route has no ter leg to end.
		if (dialog.m_TerCallID == null)
		{
			return;
		}
		DatagramPacket packet = newPacket();
		MessageFactory.getInstance().createORG_BYE(bytes(dialog.m_TerCallID), dialog, packet);
		// BYE_SENT keeps the BYE retransmitting until the 200 (BYE_OK_RECEIVED) or the time-out,
		// which clears both legs.
		setState(dialog, ProxyState.BYE_SENT);
		sendToTer(dialog, dialog.terSenderSocket, packet);
		retransmit(dialog, packet, dialog.terSenderSocket, MessageUtil.TER_OUT);
	}

	public void sendBYEtoORG(Dialog dialog, DatagramPacket receivedPacket)
	{
		DatagramPacket packet = newPacket();
		MessageFactory.getInstance().createORG_BYE(bytes(orgCallId(dialog)), dialog, packet);
		setState(dialog, ProxyState.BYE_SENT);
		sendToOrg(dialog, orgSocket(dialog), packet);
		retransmit(dialog, packet, orgSocket(dialog), MessageUtil.ORG_OUT);
	}

	public void sendCANCEL(Dialog dialog, DatagramPacket dpkt)
	{
		if (dialog.m_TerCallID == null)
		{
			return;
		}
		DatagramPacket packet = newPacket();
		MessageFactory.getInstance().createCANCELMessage(dialog, packet, null);
		// CANCEL_SENT takes the dialog out of the waitingForRoute range, so later 1xx responses
		// from this route are ignored.
		setState(dialog, ProxyState.CANCEL_SENT);
		sendToTer(dialog, dialog.terSenderSocket, packet);
		retransmit(dialog, packet, dialog.terSenderSocket, MessageUtil.TER_OUT);
	}

	/*
	 * ---------------------------------------------------------------- ending calls
	 */

	public void sendErrorMessage(Dialog dialog, int statusCode, DatagramPacket receivedPacket)
	{
		synchronized (dialog)
		{
			// Only one final answer is sent per dialog, and never one after the call was answered.
			if (finalAnswerSent.contains(dialog) || dialog.m_connectTime > 0)
			{
				return;
			}
			// The dialog is marked before anything is sent, so a CANCEL, BYE or late route answer
			// arriving afterwards takes it as answered.
			finalAnswerSent.add(dialog);
			// A failed transfer target ends only the target's dialog. The caller's leg stays with
			// the call being transferred.
			Dialog transferred = transfers.remove(dialog);
			if (transferred != null)
			{
				// the transfer target was not reached: the transferor is told, the call goes on
				dialog.mediaAddress = null;
				setState(dialog, ProxyState.CALL_FAILED);
				synchronized (transferred)
				{
					// If the transferor has already left, a BYE to the caller ends the call that
					// was waiting on the transfer.
					if (transferred.m_accountingStop)
					{
						// the transferor has left: nobody is left for the caller
						sendBYEtoORG(transferred, null);
					}
					else
					{
						notifyTransfer(transferred, statusCode + " Transfer Failed", true);
					}
				}
				removeOrg(dialog);
				return;
			}
			// In a calling-card call the IVR has answered the caller's leg, so the IVR handles the
			// failure.
			if (dialog.callingCardCall && dialog.CallType == CALLTYPE_DEFAULT)
			{
				// the caller's leg was answered by the IVR
				DTMFProcessor.getInstance().handleCallingCardCallAuthorizationAndRoutingResult(dialog, null, null, receivedPacket, null);
				return;
			}
			DatagramPacket packet = response(dialog.m_SipDTO, statusCode, dialog);
			// TERMINATED_SENT keeps the error retransmitting until the caller's ACK or the
			// time-out, and both of those clear the dialog.
			setState(dialog, ProxyState.TERMINATED_SENT);
			sendToOrg(dialog, orgSocket(dialog), packet);
			retransmit(dialog, packet, orgSocket(dialog), MessageUtil.ORG_OUT);
		}
	}

	public void sendBYEtoBothEnd(Dialog dialog, int disconnectType, DatagramPacket receivedPacket, byte[] compressedPayload)
	{
		synchronized (dialog)
		{
			// The call is already stopped, but its duration-heap entry may remain and fire this
			// again, so only that entry is removed.
			if (dialog.m_accountingStop)
			{
				takeOffDurationHeap(dialog);
				return;
			}
			logger.debug("ending call " + dialog.acctSessionID + " with cause " + disconnectType);
			if (dialog.m_connectTime == 0)
			{
				// An unanswered call gets STATUS_CODE_INTERNAL_SERVER_ERROR at shutdown and
				// STATUS_CODE_TEMPORARY_UNAVAILABLE for any other cause.
				endSetup(dialog, disconnectType, disconnectType == DISCONNECT_CAUSE_SWITCH_SHUTDOWN ? Status.STATUS_CODE_INTERNAL_SERVER_ERROR : Status.STATUS_CODE_TEMPORARY_UNAVAILABLE);
				return;
			}
			sendBYEtoORG(dialog, receivedPacket);
			sendBYEtoTER(dialog, receivedPacket);
			endConnectedCall(dialog, disconnectType, true);
		}
	}

	// the accounting and the clearing of a call that was connected
	void endConnectedCall(Dialog dialog, int cause, boolean orgAlive)
	{
		// The call is taken off the heap first, so the lease timer cannot end the same call again
		// while it is being stopped.
		takeOffDurationHeap(dialog);
		QueueManager.m_ActiveCall.remove(dialog.orgTableKey);
		sendAccounting(dialog, ACCOUNTING_STOP, cause, orgAlive);
		stopRtpTrasmission(dialog, null);
	}

	// a call not answered yet: CANCEL to the route if it has the INVITE, the status to the caller, failed CDR
	void endSetup(Dialog dialog, int cause, int status)
	{
		// A CANCEL goes only to a route that has the INVITE and has not yet answered or refused
		// it.
		if (dialog.m_TerCallID != null && waitingForRoute(dialog))
		{
			sendCANCEL(dialog, null);
		}
		failCall(dialog, status, cause);
	}

	void failCall(Dialog dialog, int status, int cause)
	{
		// A forward tried here keeps the call alive: no Stop and no error go to the caller.
		if (forwardCall(dialog, status, cause))
		{
			return;
		}
		if (!dialog.m_accountingStop)
		{
			// Only an authorized call gets the route's status in its failure reason. For a call
			// refused at authorization, the reason set there is kept.
			if (dialog.m_accountingSetUp || dialog.authResult == 1)
			{
				dialog.authFailedReason = CALL_FAILED_REASON + status;
			}
			sendAccounting(dialog, ACCOUNTING_STOP, cause, true);
		}
		sendErrorMessage(dialog, status, null);
		stopRtpTrasmission(dialog, null);
	}

	void takeOffDurationHeap(Dialog dialog)
	{
		// This removes a connected call from the heap only once; m_ForcedEndTime of -1 marks it as
		// already off.
		if (dialog.m_connectTime > 0 && dialog.m_ForcedEndTime >= 0)
		{
			dialog.m_ForcedEndTime = -1;
			TimerManager.heapOperation(dialog, 2);
		}
	}

	public void processingTimeOutEvent(Dialog dialog, DatagramPacket dpkt)
	{
		synchronized (dialog)
		{
			switch (dialog.m_CurState)
			{
			// A PROCESSING time-out in INVITE_SENT counts only once the INVITE to the current
			// route is nearly MAX_RETRANSMISSION_TIME old. The second of slack allows for a timer
			// that fires slightly early. An element left from an earlier route is ignored, because
			// inviteForwardTime was reset for the new route.
			case INVITE_SENT:
				// only the time-out of the INVITE to the current route counts
				if (System.currentTimeMillis() - dialog.inviteForwardTime >= TimeOutElement.MAX_RETRANSMISSION_TIME - 1000)
				{
					inviteTimeOutEvent(dialog, dpkt, null, null, true);
				}
				break;
			// The caller never ACKed the 200.
			case INVITE_OK_SENT:
				sendBYEtoBothEnd(dialog, DISCONNECT_CAUSE_ACK_TIMEOUT, dpkt, null);
				break;
			// The caller never ACKed the error; the dialog is dropped.
			case TERMINATED_SENT:
				removeOrg(dialog);
				break;
			// The BYE got no 200 in time, so both legs are cleared.
			case BYE_SENT:
				removeOrg(dialog);
				removeTer(dialog);
				break;
			case CANCEL_SENT:
				removeTer(dialog);
				break;
			// This is the delayed INVITE of sendDelayedInviteToNextRoute coming due.
			case GATEWAY_TRANSITION_STATE:
				sendInviteToNextRoute(dialog, dpkt, null);
				break;
			default:
			}
		}
	}

	// no answer from the current route in time: the next route, or the caller gets the failure
	public void inviteTimeOutEvent(Dialog dialog, DatagramPacket receivedPacket, byte[] compressedPayload, byte[] temp, boolean isARBTCall)
	{
		synchronized (dialog)
		{
			if (dialog.m_accountingStop || dialog.m_Routes == null || dialog.m_CurrentRoute >= dialog.m_Routes.size())
			{
				return;
			}
			RouteInfoDTO route = dialog.m_Routes.get(dialog.m_CurrentRoute);
			// A push route also times out after its 180 (IVR_PROGRESS_SENT). Any other state means
			// the route has answered or the dialog has moved on.
			if (!(dialog.m_CurState == ProxyState.INVITE_SENT || (dialog.m_CurState == ProxyState.IVR_PROGRESS_SENT && route.pushURL != null)))
			{
				return;
			}
			logger.debug("no answer from route " + dialog.m_CurrentRoute + " for " + dialog.acctSessionID);
			// A push-only route (port 0) sent no INVITE. The woken app may have registered since
			// then, so its new contacts go right after this route.
			if (route.pushURL != null && route.TerminatingPort == 0)
			{
				// the callee woken by the push may have registered since
				addContactRoutes(dialog, dialog.m_CurrentRoute + 1);
			}
			// A call to an app user that does not answer gives the caller
			// STATUS_CODE_TEMPORARY_UNAVAILABLE; other routes give STATUS_CODE_TIMEOUT.
			lastRouteStatus.put(dialog, dialog.m_callToRegisterdUser ? Status.STATUS_CODE_TEMPORARY_UNAVAILABLE : Status.STATUS_CODE_TIMEOUT);
			if (dialog.m_CurrentRoute + 1 < dialog.m_Routes.size())
			{
				sendInviteToNextRoute(dialog, receivedPacket, compressedPayload);
			}
			else
			{
				failCall(dialog, lastRouteStatus.get(dialog), DISCONNECT_CAUSE_INVITE_TIMEOUT);
			}
		}
	}

	// the route rang too long without answering: CANCEL it, then the next route or the failure
	public void processRingingTimeOut(Dialog dialog, DatagramPacket dpkt, byte[] compressedPayload, byte[] temp, ArrayList<String> infoList)
	{
		synchronized (dialog)
		{
			if (dialog.m_accountingStop || dialog.m_connectTime > 0 || !waitingForRoute(dialog))
			{
				return;
			}
			lastRouteStatus.put(dialog, Status.STATUS_CODE_TEMPORARY_UNAVAILABLE);
			// The ringing route is cancelled before the next route's leg replaces it in
			// m_TerTable.
			sendCANCEL(dialog, dpkt);
			if (dialog.m_CurrentRoute + 1 < dialog.m_Routes.size())
			{
				sendInviteToNextRoute(dialog, dpkt, compressedPayload);
			}
			else
			{
				failCall(dialog, Status.STATUS_CODE_TEMPORARY_UNAVAILABLE, DISCONNECT_CAUSE_INVITE_TIMEOUT);
			}
		}
	}

	/*
	 * ---------------------------------------------------------------- calls to registered users
	 */

	boolean isRegisteredUser(String userName)
	{
		if (userName == null || userName.length() == 0)
		{
			return false;
		}
		ArrayList<RegistrationDTO> registrations = Registrar.getInstance().getRegistrations(new ByteArray(userName.getBytes()));
		// A user with only a push URL and no registration still counts as registered.
		return (registrations != null && registrations.size() > 0) || pushURL(userName) != null;
	}

	static String pushURL(String userName)
	{
		String url = PushNotificationRepository.getInstance().getPushNotificationURLByUser(userName);
		return url == null || url.length() == 0 ? null : url;
	}

	// puts the contacts the dialled user registered (or a push to it) in the route list at index
	void addContactRoutes(Dialog dialog, int index)
	{
		// At the current index, contacts are added once per dialog (contactRoutesAdded.add returns
		// false the second time). Insertions further along are limited only by hasRoute.
		if (index == dialog.m_CurrentRoute && !contactRoutesAdded.add(dialog))
		{
			return;
		}
		String userName = dialog.m_orgDialedNumber;
		ArrayList<RegistrationDTO> registrations = Registrar.getInstance().getRegistrations(new ByteArray(userName.getBytes()));
		PinDTO pin = PinRepository.getInstance().getPinByPinNO(userName);
		Vector<RouteInfoDTO> contacts = new Vector<RouteInfoDTO>();
		for (int i = 0; registrations != null && i < registrations.size(); i++)
		{
			RegistrationDTO registration = registrations.get(i);
			// A registration relayed on behalf of the app carries the app's own address in
			// originalSrcIP and orginalSrcPort; otherwise the request's source address is used.
			boolean relayed = registration.originalSrcIP != null && registration.orginalSrcPort > 0;
			RouteInfoDTO route = new RouteInfoDTO();
			route.TerminatingIP = relayed ? registration.originalSrcIP : registration.m_reqIP.getHostAddress();
			route.TerminatingPort = relayed ? registration.orginalSrcPort : registration.m_reqPort;
			if (hasRoute(dialog, index, route.TerminatingIP, route.TerminatingPort))
			{
				continue;
			}
			route.isEncoded = registration.isEncoded;
			route.isNewKey = registration.newKey;
			route.lorreNoHeader = registration.lorreNoHeader;
			route.isDynamicKey = registration.dynamickey;
			route.pushURL = registration.pushURL;
			route.imei = registration.imei;
			contacts.add(route);
		}
		// The push-only route is added only when there are no registrations at all and the insert
		// is at the current route.
		if (contacts.isEmpty() && index == dialog.m_CurrentRoute && (registrations == null || registrations.isEmpty()))
		{
			// not registered: only a push can reach the user (TerminatingPort 0: no INVITE)
			String pushURL = pushURL(userName);
			if (pushURL != null)
			{
				RouteInfoDTO route = new RouteInfoDTO();
				route.TerminatingIP = ConfigurationConstants.orgBindIPStr;
				// Port 0 marks a route that gets no INVITE; sendPushCall only pushes for it.
				// TerminatingIP is the switch's own address.
				route.TerminatingPort = 0;
				route.pushURL = pushURL;
				contacts.add(route);
			}
		}
		for (int i = 0; i < contacts.size(); i++)
		{
			RouteInfoDTO route = contacts.get(i);
			route.dialedNumber = userName;
			// isProxy follows whether the media proxy's terminating ports were already taken for
			// this call.
			route.isProxy = dialog.callTerminatingMediaProxyIP != null;
			route.terminatingClientAccountID = pin != null ? pin.pinAccountID : -1;
		}
		// Math.min keeps the index in range. Example: index 3 with 2 routes in the list inserts at
		// 2.
		dialog.m_Routes.addAll(Math.min(index, dialog.m_Routes.size()), contacts);
	}

	// a route to ip:port from index on
	static boolean hasRoute(Dialog dialog, int index, String ip, int port)
	{
		// Only routes from index onward are checked, so a contact tried before index can be added
		// again.
		for (int i = index; i < dialog.m_Routes.size(); i++)
		{
			RouteInfoDTO route = dialog.m_Routes.get(i);
			if (route.TerminatingPort == port && ip.equals(route.TerminatingIP))
			{
				return true;
			}
		}
		return false;
	}

	/*
	 * A route to an app user with a push URL: the INVITE once to its contact (none when it is not
	 * registered), a push to wake the app, 180 to the caller (sendRingingForPushCall), and the PinTimer's
	 * time-out (inviteTimeOutEvent) when the app does not answer.
	 */
	public void sendPushCall(Dialog dialog, DatagramPacket receivedPacket)
	{
		synchronized (dialog)
		{
			RouteInfoDTO route = dialog.m_Routes.get(dialog.m_CurrentRoute);
			long now = System.currentTimeMillis();
			// A registered contact gets the INVITE as well as the push. A push-only route gets no
			// INVITE, only a ter Call-ID and From tag of its own, so the app's answer on that leg
			// finds the dialog in m_TerTable.
			if (route.TerminatingPort > 0)
			{
				inviteToRoute(dialog, route);
			}
			else
			{
				dialog.m_TerCallID = new ByteArray(MessageUtil.pickCallID());
				dialog.m_TerFromTag = MessageUtil.pickTag();
				QueueManager.m_TerTable.put(dialog.m_TerCallID, dialog);
				dialog.inviteForwardTime = now;
				dialog.inviteTimeout = now + ConfigurationConstants.inviteRouteTimeOutForPinCall;
				setState(dialog, ProxyState.INVITE_SENT);
			}

			MessageInfoDTO messageDTO = new MessageInfoDTO();
			messageDTO.srcUser = new ByteArray(dialog.m_UserName.getBytes());
			messageDTO.terUser = new ByteArray(dialog.m_orgDialedNumber.getBytes());
			messageDTO.tertableKey = dialog.m_TerCallID;
			messageDTO.type = PushNotificationSenderThread.TYPE_CALL;
			ByteArray message = new ByteArray();
			message.append(dialog.m_TerMediaProxyIP == null ? new byte[0] : dialog.m_TerMediaProxyIP).append(':');
			message.append(dialog.m_TerMediaProxyPort == null ? new byte[0] : dialog.m_TerMediaProxyPort).append(':');
			if (dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.size() > 0)
			{
				SdpMedia sdpMedia = dialog.m_SipDTO.m_SdpMessage.m_headerSdpMediaList.get(0);
				for (int i = 0; i < sdpMedia.m_payloadList.size(); i++)
				{
					int[] payload = sdpMedia.m_payloadList.get(i);
					if (i > 0)
					{
						message.append(' ');
					}
					message.append(dialog.m_SipDTO.m_data, payload[0], payload[1]);
				}
			}
			message.append(':').append(dialog.m_TerFromTag);
			messageDTO.message = message.toString().getBytes();
			PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);

			// This list is per dialled user and is shared with other threads, so it is changed
			// only under its own lock. removeOrg takes the dialog out again.
			ArrayList<Dialog> calls = QueueManager.pushNotificationCallListByUser.computeIfAbsent(dialog.m_orgDialedNumber, k -> new ArrayList<Dialog>());
			synchronized (calls)
			{
				calls.add(dialog);
			}

			DatagramPacket packet;
			// The 180 moves the dialog to IVR_PROGRESS_SENT, and inviteTimeOutEvent also accepts
			// that state for push routes.
			if (ConfigurationConstants.sendRigingForPushCall)
			{
				packet = relayResponseToOrg(dialog, dialog.m_SipDTO, Status.STATUS_CODE_RINGING, null);
				setState(dialog, ProxyState.IVR_PROGRESS_SENT);
			}
			else
			{
				// This is an empty packet for the timer element when no 180 is sent.
				packet = newPacket();
				packet.setLength(0);
			}
			TimerManager.getPinTimerQueue(firstPinTimerInterval()).offer(new TimeOutElement(packet, orgSocket(dialog), MessageUtil.ORG_OUT, dialog,
					now + firstPinTimerInterval(), TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT));
		}
	}

	// the time-out of the first PinTimer, as iTelSwitchApplication.readConfigFromFile made the ladder
	static int firstPinTimerInterval()
	{
		int increase = ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission;
		int time = increase;
		if (increase > 0)
		{
			time = Math.min(time, ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall);
		}
		else
		{
			time = Math.max(500 + time, ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall);
		}
		// Example: an increase of 1000 with a maximum of 3000 gives 1500 ms. An increase of -200
		// with a minimum of 400 gives max(300, 400) + 500 = 900 ms.
		return 500 + time;
	}

	/*
	 * ---------------------------------------------------------------- accounting
	 */

	public void sendAccounting(Dialog dialog, int accountingType, int cause, boolean orgAlive)
	{
		synchronized (dialog)
		{
			// The request is built before the type check, so it reflects the route in use at this
			// moment.
			AccountingRequestDTO dto = accountingRequest(dialog);
			dto.Acct_Status_Type = accountingType;
			ArrayList<RateAndLeaseDetailsDTO> rates = AuthorizationProcessor.rateInfoByOriginatingKey.get(dialog.orgTableKey);
			switch (accountingType)
			{
			case ACCOUNTING_SETUP:
				// The m_accountingSetUp, m_accountingStart and m_accountingStop flags make each of
				// these run once per dialog, however many paths end the call.
				if (dialog.m_accountingSetUp)
				{
					return;
				}
				dialog.m_accountingSetUp = true;
				ActiveCall.getInstance().activeCallDTO.offer(dto);
				// These running-call counters are paired with the decrements in stopAccounting
				// through totalCallIncreased and clientWiseCallIncreased.
				totalRunningCalls++;
				dialog.totalCallIncreased = true;
				if (rates != null)
				{
					increaseTotalCallsForClient(rates);
					dialog.clientWiseCallIncreased = true;
				}
				logEvent(dialog, CALL_IN_PROGRESS, "Call In Progress", -1);
				break;
			case ACCOUNTING_START:
				if (dialog.m_accountingStart)
				{
					return;
				}
				dialog.m_accountingStart = true;
				ActiveCall.getInstance().activeCallDTO.offer(dto);
				logEvent(dialog, CALL_CONNECTED, "Call Connected", -1);
				externalAccounting(dialog, dto);
				break;
			case ACCOUNTING_STOP:
				if (dialog.m_accountingStop)
				{
					return;
				}
				dialog.m_accountingStop = true;
				stopAccounting(dialog, dto, rates, cause);
				externalAccounting(dialog, dto);
				// A forwarded call also stops the forwarded leg's own row.
				if (dialog.m_Forwards != null && !dialog.m_Forwards.isEmpty())
				{
					AccountingRequestDTO forward = accountingRequest(dialog);
					forward.Acct_Status_Type = FORWARD_ACCOUNTING_STOP;
					ActiveCall.getInstance().activeCallDTO.offer(forward);
				}
				break;
			case UPDATE_TER_ROUTE_INFO:
			case FORWARD_ACCOUNTING_SETUP:
			case FORWARD_ACCOUNTING_START:
			case FORWARD_ACCOUNTING_STOP:
				ActiveCall.getInstance().activeCallDTO.offer(dto);
				break;
			default:
				logger.debug("unknown accounting type " + accountingType);
			}
		}
	}

	void stopAccounting(Dialog dialog, AccountingRequestDTO dto, ArrayList<RateAndLeaseDetailsDTO> rates, int cause)
	{
		long now = System.currentTimeMillis();
		dto.h323_disconnect_time = now;
		// The cause is written in hex. Example: 16 becomes "10".
		dto.h323_disconnect_cause = Integer.toHexString(cause);
		dto.rateAndLeaseDTOList = rates;
		// A call with a SETUP row gets a Stop carrying only its session id, to take it out of the
		// running calls.
		if (dialog.m_accountingSetUp)
		{
			AccountingRequestDTO remove = new AccountingRequestDTO();
			remove.Acct_Session_Id = dto.Acct_Session_Id;
			remove.Acct_Status_Type = ACCOUNTING_STOP;
			ActiveCall.getInstance().activeCallDTO.offer(remove);
		}
		if (dialog.totalCallIncreased)
		{
			totalRunningCalls--;
			dialog.totalCallIncreased = false;
		}
		if (dialog.clientWiseCallIncreased)
		{
			decreaseTotalCallsForClient(rates);
			dialog.clientWiseCallIncreased = false;
		}
		// The current route releases its call count here. dropTerLeg does the same for routes
		// given up earlier.
		if (dialog.m_Routes != null && dialog.m_CurrentRoute < dialog.m_Routes.size())
		{
			dialog.m_Routes.get(dialog.m_CurrentRoute).decreaseCall(dialog.acctSessionID);
		}

		boolean authorized = dialog.m_accountingSetUp || dialog.authResult == 1;
		// the RADIUS server writes the CDRs of the calls it authorized, the Diameter credit control server charges its own
		boolean localCDR = ConfigurationConstants.externalAuthType != ConfigurationConstants.EXTERNAL_AUTH_RADIUS
				&& ConfigurationConstants.externalAuthType != ConfigurationConstants.EXTERNAL_AUTH_DIAMETER;
		if (dialog.m_connectTime > 0)
		{
			long duration = now - dialog.m_connectTime;
			// Talk time is truncated to whole seconds. Example: 65400 ms gives 65.
			dto.Acct_Session_Time = duration / 1000;
			if (rates != null)
			{
				AuthorizationProcessor.getInstance().calculateBilledAmount(dialog, duration);
			}
			revertBackLeaseAmount(dialog);
			// With delaySuccessfulCDRWriting, answered calls go to m_CDRSQLQueue instead of
			// m_successfulStopAccountingQueue.
			if (localCDR && ConfigurationConstants.delaySuccessfulCDRWriting)
			{
				QueueManager.m_CDRSQLQueue.offer(dto);
			}
			else if (localCDR)
			{
				QueueManager.m_successfulStopAccountingQueue.offer(dto);
			}
			logEvent(dialog, CALL_COMPLETED_SUCCESSFULLY, "Call Completed", cause);
		}
		else if (authorized)
		{
			revertBackLeaseAmount(dialog);
			if (localCDR)
			{
				QueueManager.m_failedStopAccountingQueue.offer(dto);
			}
			logEvent(dialog, CALL_FAILED, dialog.authFailedReason, cause);
		}
		else
		{
			// the authorization side logged its own event
			QueueManager.m_authFailedStopAccountingQueue.offer(dto);
		}
		// The file log gets a clone, since dto itself has already been queued elsewhere.
		if (ConfigurationConstants.logCDRInFile)
		{
			QueueManager.m_CDRQueue.offer(dto.clone());
		}
		// The rates are dropped only after the billing and lease steps above have run.
		AuthorizationProcessor.rateInfoByOriginatingKey.remove(dialog.orgTableKey);
	}

	/*
	 * The accounting of a call authorized by the RADIUS server (Accounting Start, Interim, Stop) or by the
	 * Diameter credit control server (the first CCR-Update scheduled at the start, CCR-Termination at the stop).
	 */
	void externalAccounting(Dialog dialog, AccountingRequestDTO dto)
	{
		// Only calls the external server authorized (authResult 1) are accounted there.
		if (dialog.authResult != 1 || ConfigurationConstants.externalAuthType == ConfigurationConstants.EXTERNAL_AUTH_NONE)
		{
			return;
		}
		// The clone keeps the local CDR's connect time as it is.
		AccountingRequestDTO request = dto.clone();
		if (request.Acct_Status_Type == ACCOUNTING_STOP && request.h323_connect_time <= 0)
		{
			// not connected: no talk time
			request.h323_connect_time = request.h323_disconnect_time;
		}
		if (ConfigurationConstants.externalAuthType == ConfigurationConstants.EXTERNAL_AUTH_RADIUS)
		{
			RadiusAccountRequestSender.getInstance().addToQueue(request);
		}
		else if (request.Acct_Status_Type == ACCOUNTING_START)
		{
			// For Diameter, the start of the call only schedules the first CCR-Update.
			DiameterCCRUpdate.getInstance().fixPriorityQueue(dialog);
		}
		else
		{
			// no more updates; the Termination reports the time since the last update, for the subscriber of the Initial,
			// numbered after the last Initial/Update
			dialog.didSellingRateID = 0;
			DiameterCCRUpdate.getInstance().priorityBlockingQueue.remove(dialog);
			request.Acct_Session_Time = dialog.ivrDuration;
			request.callID = dialog.m_callerID;
			request.accessNumberBuyingRateId = dialog.m_dtmfTryCount;
			DiameterCCRTermination.getInstance().diameterCCRTerminationQueue.offer(request);
		}
	}

	AccountingRequestDTO accountingRequest(Dialog dialog)
	{
		AccountingRequestDTO dto = new AccountingRequestDTO();
		dto.Acct_Session_Id = dialog.acctSessionID;
		dto.callID = dialog.acctSessionID;
		// The setup time is added so that two rows with the same session id stay distinct.
		// Example: "abc_12345".
		dto.uniqueCheckingStr = dialog.acctSessionID + "_" + dialog.m_setupTime;
		dto.nas_IP_Address = ConfigurationConstants.orgBindIPStr;
		dto.h323_remote_address = dialog.callGeneratorIP;
		dto.orgPort = dialog.callGeneratorPort;
		dto.orginalSrcIP = IPConvert.stringToLong(dialog.callGeneratorIP);
		dto.orgSrcPort = dialog.callGeneratorPort;
		dto.User_Name = dialog.m_UserName;
		dto.Calling_Station_Id = dialog.m_callerID;
		dto.Called_Station_Id_In = dialog.m_orgDialedNumber;
		dto.Called_Station_Id_Out = dialog.m_orgDialedNumber;
		dto.orgClientAccountID = dialog.m_orgClientID;
		dto.h323_setup_time = dialog.m_setupTime;
		// -1 means not connected.
		dto.h323_connect_time = dialog.m_connectTime > 0 ? dialog.m_connectTime : -1;
		dto.callType = dialog.accountingCallType;
		dto.clientPackageID = dialog.packageID;
		dto.clientPackageHistoryID = dialog.packageHistoryID;
		dto.accessNumberBuyingRateId = dialog.didBuyingRateID;
		dto.accessNumberSellingRateId = dialog.didSellingRateID;
		dto.Src_Codec = firstPayload(dialog.m_SipDTO);
		dto.Dst_Codec = dto.Src_Codec;
		if (dialog.orginatingMediaIP != null)
		{
			dto.orgMediaIP = IPConvert.stringToLong(new String(dialog.orginatingMediaIP));
		}
		if (dialog.m_TerMediaProxyIP != null)
		{
			dto.terMediaIP = IPConvert.stringToLong(new String(dialog.m_TerMediaProxyIP));
		}
		ArrayList<RateAndLeaseDetailsDTO> rates = AuthorizationProcessor.rateInfoByOriginatingKey.get(dialog.orgTableKey);
		if (rates != null && rates.size() > 0)
		{
			dto.orgRateID = rates.get(0).m_rateID;
			dto.orgDestCode = rates.get(0).m_DestCode;
		}
		if (dialog.m_Routes != null && dialog.m_CurrentRoute < dialog.m_Routes.size())
		{
			RouteInfoDTO route = dialog.m_Routes.get(dialog.m_CurrentRoute);
			dto.terminating_IP_Address = route.TerminatingIP;
			dto.terminatingPort = route.TerminatingPort;
			dto.routeID = route.routeID;
			dto.terClientAccountID = route.terminatingClientAccountID;
			dto.terPrefix = route.terPrefix;
			dto.terDestCode = route.terDestCode;
			dto.terRateID = route.terRateID;
			dto.isProxyCall = route.isProxy;
			// For a contact or forward route, the number actually dialled out replaces the
			// caller's.
			if (route.dialedNumber != null)
			{
				dto.Called_Station_Id_Out = route.dialedNumber;
			}
		}
		return dto;
	}

	// a live event of the call (EventLogger)
	public static void logEvent(Dialog dialog, int callStatus, String message, int cause)
	{
		EventLoggerDTO event = new EventLoggerDTO();
		event.m_SessionID = dialog.acctSessionID;
		event.m_OriginatingClientID = dialog.m_orgClientID;
		if (dialog.m_Routes != null && dialog.m_CurrentRoute < dialog.m_Routes.size())
		{
			event.m_TerClientID = dialog.m_Routes.get(dialog.m_CurrentRoute).terminatingClientAccountID;
		}
		event.m_dialedNumber = dialog.m_orgDialedNumber;
		event.m_eventTime = System.currentTimeMillis();
		event.m_callStatus = callStatus;
		event.m_Message = message;
		event.m_eventResellerID = dialog.eventsResellerID;
		event.m_eventCause = cause;
		QueueManager.m_eventQueue.offer(event);
	}

	// gives the caller and its resellers back what the call holds leased beyond its bill (calculateBilledAmount)
	public void revertBackLeaseAmount(Dialog dialog)
	{
		AuthorizationProcessor.getInstance().calculateLeaseAmount(dialog, true);
	}

	public void increaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDetailList)
	{
		changeTotalCallsForClient(rateAndLeaseDetailList, 1);
	}

	public void decreaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDetailList)
	{
		changeTotalCallsForClient(rateAndLeaseDetailList, -1);
	}

	void changeTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> list, int change)
	{
		if (list == null)
		{
			return;
		}
		synchronized (totalCallByClientID)
		{
			for (int i = 0; i < list.size(); i++)
			{
				long accountID = list.get(i).m_accountID;
				Integer calls = totalCallByClientID.get(accountID);
				// The count never goes below 0. Every account in the rate list (the caller and its
				// resellers) is counted.
				totalCallByClientID.put(accountID, Math.max(0, (calls == null ? 0 : calls) + change));
			}
		}
	}

	/*
	 * ---------------------------------------------------------------- in-call requests
	 */

	// a re-INVITE (hold, resume, media change) of one leg: relayed to the other, its answer comes back
	public void sendReInvite(Dialog dialog, DatagramPacket receivedPacket, byte[] compressedPayload, byte[] temp)
	{
		// This reads the message run() is handling and its Call-ID. It is called only while
		// processing a received re-INVITE; sendOnCallVideoInvite works out the direction itself
		// from the kept request.
		SIPDTO request = m_SipDTO;
		// The direction comes from the Call-ID: the caller's Call-ID means the re-INVITE came from
		// the caller.
		boolean fromOrg = QueueManager.m_OrgTable.get(m_CallID) == dialog;
		// Only one re-INVITE per dialog is relayed at a time. The same CSeq means a retransmission
		// and is ignored. A different one while the first is pending gets 491.
		SIPDTO pending = pendingReInvite.putIfAbsent(dialog, request);
		if (pending != null)
		{
			if (!sameCSeq(pending, request))
			{
				sendToLeg(dialog, !fromOrg, response(request, 491, dialog));
			}
			return;
		}
		// The 100 goes back on the leg the re-INVITE came from.
		sendToLeg(dialog, !fromOrg, response(request, Status.STATUS_CODE_TRYING, dialog));
		// The body is taken as the last m_ContentLength bytes of m_data, so m_data must end where
		// the body ends. rewriteSdp makes the same assumption.
		String sdp = request.m_ContentLength > 0 ? new String(request.m_data, request.m_data.length - request.m_ContentLength, request.m_ContentLength) : "";
		// hold: sendonly / inactive, or the old form c=0.0.0.0; resumed by a re-INVITE without them
		dialog.callOnHold = sdp.contains("a=sendonly") || sdp.contains("a=inactive") || sdp.contains("IN IP4 0.0.0.0");
		// The video port is asked for only once per proxied call; after that
		// callOriginatingMediaProxyVideoPort is set.
		int video = sdp.indexOf("m=video ");
		if (video >= 0 && dialog.callOriginatingMediaProxyIP != null && dialog.callOriginatingMediaProxyVideoPort == null)
		{
			// video added to a proxied call: the media node's video ports first, then sendOnCallVideoInvite
			dialog.orginatingVideoPort = sdp.substring(video + 8).replaceAll("[ /\r\n].*", "").trim().getBytes();
			QueueManager.m_rtpPortRequest.offer(dialog);
			return;
		}
		relayReInvite(dialog, request, fromOrg);
	}

	// a re-INVITE to the other leg, with the media node's side of the SDP for a proxied call
	void relayReInvite(Dialog dialog, SIPDTO request, boolean fromOrg)
	{
		byte[] sdp = null;
		if (request.m_ContentLength > 0)
		{
			sdp = fromOrg ? sdpForTer(dialog, request) : sdpForOrg(dialog, request);
		}
		DatagramPacket packet = newPacket();
		// The request goes to the other leg, under that leg's Call-ID.
		ByteArray callId = fromOrg ? dialog.m_TerCallID : orgCallId(dialog);
		MessageFactory.getInstance().createORG_Request(bytes(callId), dialog, packet, sdp, false, null);
		sendToLeg(dialog, fromOrg, packet);
	}

	/*
	 * A re-INVITE that adds video to a proxied call whose media node has no video ports yet: the node is
	 * asked for them (RTPPortRequest), and its answer (MediaServerMessageProcessor -> sendInvite) sends
	 * the re-INVITE kept in pendingReInvite on with the node's video ports.
	 */
	public void sendOnCallVideoInvite(Dialog dialog, DatagramPacket p, byte[] compressedPayload)
	{
		synchronized (dialog)
		{
			SIPDTO request = pendingReInvite.get(dialog);
			if (request == null || dialog.m_accountingStop)
			{
				return;
			}
			// By now m_SipDTO holds some other message, so the direction is worked out again from
			// the kept request's Call-ID.
			relayReInvite(dialog, request, QueueManager.m_OrgTable.get(callIdOf(request)) == dialog);
		}
	}

	/*
	 * The call to a transfer target has been authorized and routed (sendInvite of its dialog): the INVITE
	 * goes to the target with the caller's media (the media node's ports of the call transferred).
	 */
	public void handleTransferCallAfterAuthAndRouteCheck(Dialog dialog, byte[] compressedPayload, DatagramPacket receivedPacket, byte[] dataPayload)
	{
		Dialog transferred = transfers.get(dialog);
		RouteInfoDTO route = dialog.m_Routes.get(dialog.m_CurrentRoute);
		// The target's INVITE offers the media node's ports already bridging the caller, so the
		// caller's media needs no change.
		if (transferred.callTerminatingMediaProxyIP != null)
		{
			dialog.m_TerMediaProxyIP = transferred.callTerminatingMediaProxyIP;
			dialog.m_TerMediaProxyPort = transferred.callTerminatingMediaProxyAudioPort;
			dialog.m_TerVideoPort = transferred.callTerminatingMediaProxyVideoPort;
		}
		DatagramPacket packet = inviteToRoute(dialog, route);
		retransmit(dialog, packet, dialog.terSenderSocket, MessageUtil.TER_OUT);
	}

	/*
	 * Asks the media node of a proxied call to record one leg (isOrg: the caller's) into
	 * <mediaPath of config/converter.properties><session>_org / _ter, the files org.DataConverterEngine
	 * merges into a WAV; wayofRecording says who asked (RECORD_BY_*).
	 */
	public void sendRequestToMediaToStartRecording(int wayofRecording, Dialog dialog, byte[] compressedPayload, boolean isOrg)
	{
		// Only a proxied call has a media node, so only a proxied call can be recorded.
		if (dialog.mediaAddress == null)
		{
			logger.debug("call " + dialog.acctSessionID + " is not proxied: no media node to record it");
			return;
		}
		// mediaPath ends with its separator (ConfigurationRepository)
		String path = ConfigurationRepository.getInstance().mediaPath + dialog.acctSessionID.replaceAll("[^A-Za-z0-9._@-]", "_") + (isOrg ? "_org" : "_ter");
		logger.debug("recording " + path + " asked by " + wayofRecording + ", call id:" + dialog.acctSessionID);
		// maxTalkTime is in milliseconds and the media node takes seconds.
		DTMFProcessorImplementation.sendRecord(dialog, orgCallId(dialog), path, (int) (ConfigurationConstants.maxTalkTime / 1000));
	}

	/*
	 * ---------------------------------------------------------------- transfer (REFER)
	 */

	/*
	 * A REFER of the route (the callee) of a connected call: 202, then the transfer target is called like
	 * a new call of the caller (its own dialog, authorization, routes and CDR); NOTIFYs tell the transferor
	 * how it goes (message/sipfrag). Blind: Refer-To names the target. Attended: Refer-To carries Replaces
	 * naming the transferor's leg of another call through the switch; the target of that call gets the
	 * INVITE with Replaces for its own leg. Answered, the target's call takes the caller's leg and the
	 * transferor's leg ends (BYE, Stop of the first call).
	 */
	void processREFER()
	{
		Dialog dialog = QueueManager.m_TerTable.get(m_CallID);
		boolean fromTer = dialog != null;
		dialog = dialogOr481(dialog, QueueManager.m_OrgTable);
		if (dialog == null)
		{
			return;
		}
		synchronized (dialog)
		{
			m_Dialog = dialog;
			String referTo = headerValue(m_SipDTO, "Refer-To", "r");
			String target = uriUser(referTo);
			// A REFER from the caller gets NOT_IMPLEMENTED.
			if (!fromTer)
			{
				// the caller's leg can't be handed to a target of its own: only the callee transfers
				sendToOrg(dialog, m_SipDTO.receiverSocket, response(m_SipDTO, Status.NOT_IMPLEMENTED, dialog));
				return;
			}
			// Only a connected call that is not ended can be transferred, and only one transfer at
			// a time. A Refer-To without a user gets STATUS_CODE_BAD_REQUEST; anything else
			// refused here gets STATUS_CODE_FORBIDDEN.
			if (dialog.m_connectTime == 0 || dialog.m_accountingStop || transfers.containsValue(dialog) || target == null)
			{
				sendToTer(dialog, m_SipDTO.receiverSocket, response(m_SipDTO, target == null ? Status.STATUS_CODE_BAD_REQUEST : Status.STATUS_CODE_FORBIDDEN, dialog));
				return;
			}
			sendToTer(dialog, m_SipDTO.receiverSocket, response(m_SipDTO, Status.STATUS_CODE_ACCEPTED, dialog));
			String replaces = null;
			int at = referTo.indexOf("Replaces=");
			if (at > 0)
			{
				// Replaces is taken from the escaped Refer-To. Example:
				// "Replaces=abc%40h%3Bto-tag%3D1%3Bfrom-tag%3D2>" gives
				// "abc@h;to-tag=1;from-tag=2".
				String value = referTo.substring(at + 9).replaceAll("[>&].*", "").replace("%3B", ";").replace("%3b", ";").replace("%3D", "=").replace("%3d", "=").replace("%40", "@");
				// The consulted call is looked up by the Call-ID in front of the first ';', as a
				// caller's leg through the switch.
				Dialog consulted = QueueManager.m_OrgTable.get(new ByteArray(value.replaceAll(";.*", "").getBytes()));
				// A consulted call that is not connected through a route, or not found, leaves the
				// transfer blind to the Refer-To user.
				if (consulted != null && consulted.m_TerCallID != null && consulted.m_TerToTag != null)
				{
					// the transferor called the target: the target's leg is the ter leg of that call
					target = consulted.m_orgDialedNumber;
					replaces = "Replaces: " + consulted.m_TerCallID + ";to-tag=" + new String(consulted.m_TerToTag) + ";from-tag=" + new String(consulted.m_TerFromTag) + "\r\n";
				}
			}
			Dialog transfer = transferDialog(dialog, target);
			if (replaces != null)
			{
				inviteHeaders.put(transfer, replaces);
			}
			logger.debug("call " + dialog.acctSessionID + " transferred (" + (replaces == null ? "blind" : "attended") + ") to " + target + " as " + transfer.acctSessionID);
			// NOTIFY "100 Trying" goes out first. notifyTransfer then follows the target's call
			// through 18x, 200 or failure.
			notifyTransfer(dialog, "100 Trying", false);
			authorize(transfer);
		}
	}

	// the dialog of the call from the caller of dialog to a transfer target, on the caller's leg of dialog
	Dialog transferDialog(Dialog dialog, String target)
	{
		long now = System.currentTimeMillis();
		Dialog transfer = new Dialog(dialog.m_SipDTO);
		// The target's call needs its own session id, table key and CDR. Example: "abc@h" at time
		// 5000 gives "abc@h;5000", which cannot clash with the caller's Call-ID in m_OrgTable.
		transfer.acctSessionID = dialog.acctSessionID + ";" + now;
		transfer.orgTableKey = new ByteArray(transfer.acctSessionID.getBytes());
		transfer.m_orgDialedNumber = target;
		transfer.m_callerID = dialog.m_callerID;
		transfer.m_UserName = dialog.m_UserName;
		transfer.callGeneratorIP = dialog.callGeneratorIP;
		transfer.callGeneratorPort = dialog.callGeneratorPort;
		transfer.m_ORGIpAddress = dialog.m_ORGIpAddress;
		// The new dialog answers on the caller's leg, so it copies that leg's socket, tags, CSeq,
		// Request-URI and media.
		transfer.orgSenderSocket = dialog.orgSenderSocket;
		transfer.m_orgToTag = dialog.m_orgToTag;
		transfer.m_OrgCSeqNo = dialog.m_OrgCSeqNo;
		transfer.m_orgRequestURI = dialog.m_orgRequestURI;
		transfer.orginatingMediaIP = dialog.orginatingMediaIP;
		transfer.orginatingAudioPort = dialog.orginatingAudioPort;
		transfer.orginatingVideoPort = dialog.orginatingVideoPort;
		transfer.callOriginatingMediaProxyIP = dialog.callOriginatingMediaProxyIP;
		transfer.callOriginatingMediaProxyAudioPort = dialog.callOriginatingMediaProxyAudioPort;
		transfer.callOriginatingMediaProxyVideoPort = dialog.callOriginatingMediaProxyVideoPort;
		transfer.callTerminatingMediaProxyIP = dialog.callTerminatingMediaProxyIP;
		transfer.callTerminatingMediaProxyAudioPort = dialog.callTerminatingMediaProxyAudioPort;
		transfer.callTerminatingMediaProxyVideoPort = dialog.callTerminatingMediaProxyVideoPort;
		transfer.mediaProxyServerIP = dialog.mediaProxyServerIP;
		transfer.mediaAddress = dialog.mediaAddress;
		transfer.mediaProxyPort = dialog.mediaProxyPort;
		transfer.mediaIndex = dialog.mediaIndex;
		// The target's call stays on the media node the caller already uses.
		transfer.tryNextMedia = false;
		transfer.m_Routes = new Vector<RouteInfoDTO>();
		transfer.m_Forwards = new Vector<billing.ForwardInfo>();
		transfer.m_setupTime = now;
		transfer.inviteReceiveTime = now;
		transfer.m_callToRegisterdUser = isRegisteredUser(target);
		// The pair is registered before the authorization starts. sendInvite and the response
		// handlers recognise a transfer target's call by it.
		transfers.put(transfer, dialog);
		QueueManager.m_OrgTable.put(transfer.orgTableKey, transfer);
		setState(transfer, ProxyState.TRYING_SENT);
		return transfer;
	}

	// NOTIFY of the refer subscription to the transferor (the ter leg of dialog), its body the sipfrag status line
	void notifyTransfer(Dialog dialog, String status, boolean terminated)
	{
		String body = "SIP/2.0 " + status + "\r\n";
		// The refer subscription stays active until the final status.
		String text = "NOTIFY sip:transfer SIP/2.0\r\nEvent: refer\r\nSubscription-State: " + (terminated ? "terminated;reason=noresource" : "active;expires=60")
				+ "\r\nContent-Type: message/sipfrag\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
		try
		{
			SIPDTO notify = SIPDTO.getInstance();
			// The text is parsed only to hand createORG_Request the Event, Subscription-State and
			// body. The packet goes out on the transferor's ter leg. Example body: "SIP/2.0 100
			// Trying\r\n", Content-Length 20.
			notify.init(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 0, null, null, false);
			DatagramPacket packet = newPacket();
			MessageFactory.getInstance().createORG_Request(bytes(dialog.m_TerCallID), dialog, packet, null, false, notify);
			sendToTer(dialog, dialog.terSenderSocket, packet);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at sending NOTIFY of transfer of " + dialog.acctSessionID, e);
		}
	}

	/*
	 * The transfer target answered: the transferor is told (NOTIFY 200) and its leg ends (BYE, Stop of the
	 * first call, the media node's ports kept for the caller); the target's call takes the caller's leg,
	 * and the caller's media goes to the target (re-INVITE) when the call is not proxied.
	 */
	void completeTransfer(Dialog transfer, Dialog transferred, SIPDTO answer)
	{
		synchronized (transferred)
		{
			// A transfer is attended when a Replaces line was prepared for the target's INVITE.
			transferred.transferType = inviteHeaders.containsKey(transfer) ? TRANSFER_TYPE_ATTENDED : TRANSFER_TYPE_BLIND;
			transferred.m_referedCallID = transfer.m_TerCallID;
			if (!transferred.m_accountingStop)
			{
				// else the transferor has already left
				notifyTransfer(transferred, "200 OK", true);
				// Clearing mediaAddress keeps stopRtpTrasmission in endConnectedCall from
				// releasing the media node's ports. The caller is still using those ports, now
				// with the target.
				transferred.mediaAddress = null;
				sendBYEtoTER(transferred, null);
				endConnectedCall(transferred, DISCONNECT_CAUSE_BYE_FROM_TERMINATOR, true);
			}
			// Any re-INVITE still pending on the old dialog is dropped, since the old dialog no
			// longer relays.
			pendingReInvite.remove(transferred);
			// From here on, the caller's Call-ID leads to the target's call. The caller's later
			// BYE or re-INVITE, sent with its old Call-ID, then reaches the dialog that now owns
			// its leg.
			QueueManager.m_OrgTable.put(transferred.orgTableKey, transfer);
		}
		// A call that is not proxied moves the caller's media to the target with a re-INVITE
		// carrying the target's SDP.
		if (transferred.callOriginatingMediaProxyIP == null && answer.m_ContentLength > 0)
		{
			DatagramPacket packet = newPacket();
			MessageFactory.getInstance().createORG_Request(bytes(orgCallId(transfer)), transfer, packet, sdpForOrg(transfer, answer), false);
			sendToOrg(transfer, orgSocket(transfer), packet);
		}
	}

	/*
	 * ---------------------------------------------------------------- forwarding
	 */

	/*
	 * A call its callee did not take (busy, no answer, unreachable): when the callee (an account of
	 * vbPin) forwards its calls (vbForward, frStatus 1), the call goes to the forward number, authorized
	 * and routed again, its INVITE with a Diversion header naming the callee; the forwarded leg has its
	 * vbRunningCall row (FORWARD_ACCOUNTING_*). True when the call is forwarded.
	 */
	boolean forwardCall(Dialog dialog, int status, int cause)
	{
		// A call is forwarded only once (m_Forwards empty), only when authorized and unanswered,
		// and never when the caller cancelled or hung up, at shutdown, or for a transfer target.
		if (dialog.m_accountingStop || finalAnswerSent.contains(dialog) || dialog.m_connectTime > 0 || dialog.authResult != 1 || dialog.m_Forwards == null
				|| !dialog.m_Forwards.isEmpty() || transfers.containsKey(dialog) || cause == DISCONNECT_CAUSE_ORIGINATOR_CANCEL || cause == DISCONNECT_CAUSE_BYE_FROM_ORIGINATOR
				|| cause == DISCONNECT_CAUSE_SWITCH_SHUTDOWN)
		{
			return false;
		}
		PinDTO callee = PinRepository.getInstance().getPinByPinNO(dialog.m_orgDialedNumber);
		String number = callee == null ? null : ForwardRepository.getInstance().getForwardedNumderForClient(callee.pinAccountID);
		// The forward number must be set and must differ from the number dialled, so a call cannot
		// forward to itself.
		if (number == null || number.length() == 0 || number.equals(dialog.m_orgDialedNumber))
		{
			return false;
		}
		// 486 or 600 gives user-busy, time-out or unavailable gives no-answer, and any other
		// status gives unconditional.
		String reason = status == Status.STATUS_CODE_BUSY_HERE || status == 600 ? "user-busy"
				: status == Status.STATUS_CODE_TIMEOUT || status == Status.STATUS_CODE_TEMPORARY_UNAVAILABLE ? "no-answer" : "unconditional";
		billing.ForwardInfo forward = new billing.ForwardInfo();
		forward.srcUser = dialog.m_orgDialedNumber;
		forward.forwardClientAccountID = callee.pinAccountID;
		forward.forwardedNumber = number;
		dialog.m_Forwards.add(forward);
		dialog.forwardingCall = true;
		logger.debug("call " + dialog.acctSessionID + " to " + forward.srcUser + " forwarded to " + number + " (" + reason + ")");

		// The route's leg and the lease of the first authorization are given up before the new
		// number is authorized and routed from scratch.
		dropTerLeg(dialog);
		revertBackLeaseAmount(dialog);
		dialog.m_Routes = new Vector<RouteInfoDTO>();
		dialog.m_CurrentRoute = 0;
		contactRoutesAdded.remove(dialog);
		lastRouteStatus.remove(dialog);
		dialog.m_orgDialedNumber = number;
		dialog.m_callToRegisterdUser = isRegisteredUser(number);
		// Example: 100 forwarded to 200 while busy gives "Diversion:
		// <sip:100@<orgBindIPStr>>;reason=user-busy;counter=1".
		inviteHeaders.put(dialog, "Diversion: <sip:" + forward.srcUser + "@" + ConfigurationConstants.orgBindIPStr + ">;reason=" + reason + ";counter=1\r\n");
		// FORWARD_ACCOUNTING_SETUP is sent once here; failCall finds the list no longer empty and
		// does not forward again.
		sendAccounting(dialog, FORWARD_ACCOUNTING_SETUP, -1, true);
		setState(dialog, ProxyState.TRYING_SENT);
		authorize(dialog);
		return true;
	}

	// the packet of a SIP message with header lines inserted after its first line
	static void insertHeaders(DatagramPacket packet, String headers)
	{
		byte[] data = packet.getData();
		int length = packet.getLength();
		// The headers go right after the first CRLF. Example: "INVITE ... SIP/2.0\r\nVia:..."
		// becomes "INVITE ... SIP/2.0\r\nDiversion:...\r\nVia:...". The inserted text must end
		// with CRLF.
		int lineEnd = 0;
		while (lineEnd + 1 < length && !(data[lineEnd] == '\r' && data[lineEnd + 1] == '\n'))
		{
			lineEnd++;
		}
		byte[] insert = headers.getBytes();
		// Without a CRLF, or without room in the buffer, the packet goes out unchanged.
		if (lineEnd + 1 >= length || length + insert.length > data.length)
		{
			return;
		}
		// The rest is shifted first and the headers written after; System.arraycopy handles the
		// overlapping ranges.
		System.arraycopy(data, lineEnd + 2, data, lineEnd + 2 + insert.length, length - lineEnd - 2);
		System.arraycopy(insert, 0, data, lineEnd + 2, insert.length);
		packet.setLength(length + insert.length);
	}

	// a proxied call is over: the media node frees its ports
	public void stopRtpTrasmission(Dialog dialog, byte[] compressedPayload)
	{
		if (dialog.callOriginatingMediaProxyIP == null || dialog.mediaAddress == null)
		{
			return;
		}
		RTPPortRequestImplementation.sendPortRelease(orgCallId(dialog), dialog.mediaAddress, dialog.mediaProxyPort);
		// mediaAddress is cleared once the ports are released, so a second call releases nothing.
		dialog.mediaAddress = null;
	}

	/*
	 * ---------------------------------------------------------------- lookups
	 */

	// the Request-URI of a received request
	public ByteArray getTerRequestURI(SIPDTO sipdto)
	{
		byte[] data = sipdto.m_data;
		int start = 0;
		while (start < data.length && data[start] != ' ')
		{
			start++;
		}
		// The URI lies between the request line's first and second spaces. Example: "INVITE
		// sip:200@h SIP/2.0" gives "sip:200@h".
		int end = ++start;
		while (end < data.length && data[end] != ' ' && data[end] != '\r' && data[end] != '\n')
		{
			end++;
		}
		return end > start ? new ByteArray(MessageUtil.copy(data, start, end - start)) : null;
	}

	public Dialog getOriginatingDialog(SIPDTO a_sipDTO, boolean a_inCaseOfHealthCheck)
	{
		ByteArray callId = callIdOf(a_sipDTO);
		if (callId == null)
		{
			return null;
		}
		Dialog dialog = QueueManager.m_OrgTable.get(callId);
		// A health check looks only at callers' legs.
		if (dialog == null && !a_inCaseOfHealthCheck)
		{
			dialog = QueueManager.m_TerTable.get(callId);
		}
		return dialog;
	}

	public void shutdown()
	{
		running = false;
		// Every dialog still in m_OrgTable is ended; a failure on one does not stop the rest.
		Iterator<Dialog> dialogs = QueueManager.m_OrgTable.values().iterator();
		while (dialogs.hasNext())
		{
			Dialog dialog = dialogs.next();
			try
			{
				sendBYEtoBothEnd(dialog, DISCONNECT_CAUSE_SWITCH_SHUTDOWN, null, null);
			}
			catch (Exception e)
			{
				logger.fatal("Exception at ending call " + dialog.acctSessionID, e);
			}
		}
		// interrupt wakes the poll in run(), which then sees running is false.
		interrupt();
	}

	/*
	 * ---------------------------------------------------------------- clearing
	 */

	void removeOrg(Dialog dialog)
	{
		if (dialog.orgTableKey != null)
		{
			// The two-argument remove takes the key out only while it still maps to this dialog. A
			// key that completeTransfer moved to the target's call stays with it.
			QueueManager.m_OrgTable.remove(dialog.orgTableKey, dialog);
		}
		// For a transfer target's call this is the caller's Call-ID. After completeTransfer that
		// Call-ID maps to this dialog, so clearing the target's call also frees the caller's key.
		if (dialog.m_SipDTO != null && callIdOf(dialog.m_SipDTO) != null)
		{
			// a transfer target's call on the caller's leg
			QueueManager.m_OrgTable.remove(callIdOf(dialog.m_SipDTO), dialog);
		}
		// All per-dialog entries of this processor are dropped together.
		transfers.remove(dialog);
		inviteHeaders.remove(dialog);
		finalAnswerSent.remove(dialog);
		lastRouteStatus.remove(dialog);
		contactRoutesAdded.remove(dialog);
		pendingReInvite.remove(dialog);
		ArrayList<Dialog> calls = dialog.m_orgDialedNumber == null ? null : QueueManager.pushNotificationCallListByUser.get(dialog.m_orgDialedNumber);
		if (calls != null)
		{
			synchronized (calls)
			{
				calls.remove(dialog);
			}
		}
	}

	void removeTer(Dialog dialog)
	{
		if (dialog.m_TerCallID != null)
		{
			QueueManager.m_TerTable.remove(dialog.m_TerCallID, dialog);
		}
	}

	// the ter leg of the current route given up: the route's call released, the dialog out of m_TerTable, the leg's ids cleared
	private void dropTerLeg(Dialog dialog)
	{
		if (dialog.m_Routes != null && dialog.m_CurrentRoute < dialog.m_Routes.size())
		{
			dialog.m_Routes.get(dialog.m_CurrentRoute).decreaseCall(dialog.acctSessionID);
		}
		removeTer(dialog);
		// Every id of the old leg is cleared, so the next INVITE builds a fresh leg and the old
		// route's answers no longer match.
		dialog.m_TerCallID = null;
		dialog.m_TerFromTag = null;
		dialog.m_TerToTag = null;
		dialog.m_TerBranch = null;
		dialog.m_TerCSeq = null;
		dialog.m_RoutesHeader = null;
		dialog.m_terRequestURI = null;
	}

	// clears the dialogs left for a minute in a state that waits for the other side
	void sweepDialogs()
	{
		long now = System.currentTimeMillis();
		for (Map.Entry<ByteArray, Dialog> entry : QueueManager.m_OrgTable.entrySet())
		{
			Dialog dialog = entry.getValue();
			synchronized (dialog)
			{
				// Only dialogs whose state has not changed since their clearing time was set are
				// swept.
				if (now < dialog.orgClearingTime || dialog.m_CurState != dialog.orgClearingState)
				{
					continue;
				}
				// A call that is ended, has its final answer, or waits on a challenge that was
				// never answered is dropped. Connected calls are left to the duration heap.
				if (dialog.m_accountingStop || finalAnswerSent.contains(dialog) || (dialog.m_CurState == ProxyState.AUTH_SENT && !dialog.m_accountingSetUp))
				{
					removeOrg(dialog);
					removeTer(dialog);
				}
				else if (dialog.m_connectTime == 0)
				{
					// A call still being set up ends with DISCONNECT_CAUSE_INVITE_TIMEOUT.
					sendBYEtoBothEnd(dialog, DISCONNECT_CAUSE_INVITE_TIMEOUT, null, null);
				}
			}
		}
		for (Map.Entry<ByteArray, Dialog> entry : QueueManager.m_TerTable.entrySet())
		{
			Dialog dialog = entry.getValue();
			// Ter entries of stopped calls are cleared once their org entry has gone and
			// terClearingTime has passed.
			if (dialog.m_accountingStop && now > dialog.terClearingTime && QueueManager.m_OrgTable.get(dialog.orgTableKey) != dialog)
			{
				QueueManager.m_TerTable.remove(entry.getKey(), dialog);
			}
		}
	}

	/*
	 * ---------------------------------------------------------------- sending
	 */

	static DatagramPacket newPacket()
	{
		return new DatagramPacket(new byte[DATAGRAM_PACKET_SIZE], DATAGRAM_PACKET_SIZE);
	}

	static void setState(Dialog dialog, ProxyState state)
	{
		dialog.m_CurState = state;
		// Every state change restarts both clearing clocks, which the sweep and the retransmission
		// timers rely on.
		dialog.updateOrgClearingTimeState();
		dialog.updateTerClearingTimeState();
	}

	// a response without body to a received request
	static DatagramPacket response(SIPDTO request, int status, Dialog dialog)
	{
		DatagramPacket packet = newPacket();
		MessageFactory.getInstance().createReponseMessage(request, status, packet, dialog);
		return packet;
	}

	DatagramPacket ack200(Dialog dialog, SIPDTO answer)
	{
		DatagramPacket packet = newPacket();
		MessageFactory.getInstance().createACK_200OK(dialog, answer, packet, null);
		return packet;
	}

	static DatagramSocket orgSocket(Dialog dialog)
	{
		// The order is the socket the INVITE arrived on, then orgSenderSocket, then the switch's
		// org socket.
		if (dialog.m_SipDTO != null && dialog.m_SipDTO.receiverSocket != null)
		{
			return dialog.m_SipDTO.receiverSocket;
		}
		return dialog.orgSenderSocket != null ? dialog.orgSenderSocket : iTelSwitchApplication.orgSocket;
	}

	static void sendToOrg(Dialog dialog, DatagramSocket socket, DatagramPacket packet)
	{
		iTelSwitchApplication.sendSignalMessage(socket != null ? socket : iTelSwitchApplication.orgSocket, packet, dialog == null ? null : dialog.acctSessionID, MessageUtil.ORG_OUT);
	}

	static void sendToTer(Dialog dialog, DatagramSocket socket, DatagramPacket packet)
	{
		// dialog must not be null here; sendToOrg accepts null for stray requests.
		iTelSwitchApplication.sendSignalMessage(socket != null ? socket : iTelSwitchApplication.terSocket, packet, dialog.acctSessionID, MessageUtil.TER_OUT);
	}

	static void sendToLeg(Dialog dialog, boolean ter, DatagramPacket packet)
	{
		if (ter)
		{
			sendToTer(dialog, dialog.terSenderSocket, packet);
		}
		else
		{
			sendToOrg(dialog, orgSocket(dialog), packet);
		}
	}

	// sent again by the timers while the dialog stays in its present state
	static void retransmit(Dialog dialog, DatagramPacket packet, DatagramSocket socket, short direction)
	{
		TimerManager.getPinTimerQueue(iTelSwitchApplication.timerStart).offer(new TimeOutElement(packet, socket, direction, dialog,
				System.currentTimeMillis() + iTelSwitchApplication.timerStart, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT));
	}

	// a response of the ter leg to the caller: the proxy's SDP in place of the route's for a proxied call
	DatagramPacket relayResponseToOrg(Dialog dialog, SIPDTO answer, int status, byte[] contact)
	{
		DatagramPacket packet = newPacket();
		try
		{
			// The caller's own INVITE, relayed as a 180 for push calls, is never rewritten.
			if (answer != dialog.m_SipDTO && answer.m_ContentLength > 0 && dialog.callOriginatingMediaProxyIP != null)
			{
				MessageFactory.getInstance().createHoldResponse(dialog.m_SipDTO, dialog, status, false, packet, sdpForOrg(dialog, answer), contact);
			}
			else
			{
				MessageFactory.getInstance().createResponseToOrg(answer, dialog, status, packet, null, contact);
			}
		}
		catch (Exception e)
		{
			logger.fatal("Exception at relaying " + status + " to the caller", e);
		}
		sendToOrg(dialog, orgSocket(dialog), packet);
		return packet;
	}

	// the SDP of sipDTO as it goes to the caller / to the route
	static byte[] sdpForOrg(Dialog dialog, SIPDTO sipDTO)
	{
		if (dialog.callOriginatingMediaProxyIP != null)
		{
			return rewriteSdp(sipDTO, dialog.callOriginatingMediaProxyIP, dialog.callOriginatingMediaProxyAudioPort, dialog.callOriginatingMediaProxyVideoPort);
		}
		return rewriteSdp(sipDTO, null, null, null);
	}

	static byte[] sdpForTer(Dialog dialog, SIPDTO sipDTO)
	{
		if (dialog.callTerminatingMediaProxyIP != null)
		{
			return rewriteSdp(sipDTO, dialog.callTerminatingMediaProxyIP, dialog.callTerminatingMediaProxyAudioPort, dialog.callTerminatingMediaProxyVideoPort);
		}
		return rewriteSdp(sipDTO, null, null, null);
	}

	/*
	 * The body of sipDTO with the connection address (c= and o= lines) and the audio and video ports
	 * replaced by the given ones (null keeps a value).
	 */
	static byte[] rewriteSdp(SIPDTO sipDTO, byte[] ip, byte[] audioPort, byte[] videoPort)
	{
		// The body is the last m_ContentLength bytes of m_data. Each line is copied or rewritten,
		// and every run of CR/LF becomes one CRLF. The result always ends with CRLF, even if the
		// original body did not.
		byte[] d = sipDTO.m_data;
		int end = d.length;
		int start = end - sipDTO.m_ContentLength;
		ByteArray out = new ByteArray();
		int line = start;
		while (line < end)
		{
			int lineEnd = line;
			while (lineEnd < end && d[lineEnd] != '\r' && d[lineEnd] != '\n')
			{
				lineEnd++;
			}
			int next = lineEnd;
			while (next < end && (d[next] == '\r' || d[next] == '\n'))
			{
				next++;
			}
			// The whole c= line is replaced with "c=IN IP4 " and the new address, so any other
			// address type or TTL on that line is dropped.
			if (ip != null && startsWith(d, line, lineEnd, m_sdpConnection))
			{
				out.append(m_sdpIP4).append(ip);
			}
			else if (ip != null && startsWith(d, line, lineEnd, m_sdpOrigin))
			{
				// In an o= line only the last field, the address, is replaced. The session id and
				// version are kept.
				int lastSpace = lineEnd;
				while (lastSpace > line && d[lastSpace - 1] != ' ')
				{
					lastSpace--;
				}
				out.append(d, line, lastSpace - line).append(ip);
			}
			else if (audioPort != null && (startsWith(d, line, lineEnd, m_sdpAudio) || startsWith(d, line, lineEnd, m_sdpMessage)))
			{
				// An m=message line takes the audio port too, so a proxied message session uses
				// the same port as the audio.
				appendMediaLine(out, d, line, lineEnd, audioPort);
			}
			else if (videoPort != null && startsWith(d, line, lineEnd, m_sdpVideo))
			{
				appendMediaLine(out, d, line, lineEnd, videoPort);
			}
			else
			{
				out.append(d, line, lineEnd - line);
			}
			out.append('\r').append('\n');
			line = next;
		}
		return MessageUtil.copy(out.arr, out.offset, out.length);
	}

	// an m= line with its port (the second field) replaced
	static void appendMediaLine(ByteArray out, byte[] d, int start, int end, byte[] port)
	{
		int portStart = start;
		while (portStart < end && d[portStart] != ' ')
		{
			portStart++;
		}
		portStart++;
		int portEnd = portStart;
		// The port ends at a space or '/'. Example: "m=audio 4000/2 RTP/AVP 0" with port 30000
		// gives "m=audio 30000/2 RTP/AVP 0".
		while (portEnd < end && d[portEnd] != ' ' && d[portEnd] != '/')
		{
			portEnd++;
		}
		out.append(d, start, portStart - start).append(port).append(d, portEnd, end - portEnd);
	}

	/*
	 * ---------------------------------------------------------------- reading messages
	 */

	// the Call-ID of the caller's leg (the orgTableKey but for a transfer target's call)
	static ByteArray orgCallId(Dialog dialog)
	{
		// The INVITE's Call-ID differs from orgTableKey only for a transfer target's call.
		ByteArray callId = dialog.m_SipDTO == null ? null : callIdOf(dialog.m_SipDTO);
		return callId != null ? callId : dialog.orgTableKey;
	}

	// the value of a header (full or compact name), or null
	static String headerValue(SIPDTO sipDTO, String name, String compact)
	{
		for (String line : new String(sipDTO.m_data).split("\r\n"))
		{
			int colon = line.indexOf(':');
			// The search stops at the blank line, so the body is never read as headers. The first
			// match wins.
			if (line.length() == 0)
			{
				break;
			}
			if (colon > 0 && (line.substring(0, colon).trim().equalsIgnoreCase(name) || line.substring(0, colon).trim().equalsIgnoreCase(compact)))
			{
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	// the user part of the SIP URI in a header value, or null
	static String uriUser(String value)
	{
		int start = value == null ? -1 : value.indexOf("sip:");
		int at = start < 0 ? -1 : value.indexOf('@', start);
		// Example: "<sip:300@host;x>" gives "300". "<sip:host>" gives null.
		return at > start + 4 ? value.substring(start + 4, at) : null;
	}

	static ByteArray callIdOf(SIPDTO sipDTO)
	{
		if (sipDTO.m_HeaderCallId == null || sipDTO.m_HeaderCallId.m_Length == 0)
		{
			return null;
		}
		return new ByteArray(MessageUtil.copy(sipDTO.m_data, sipDTO.m_HeaderCallId.m_StartIndex, sipDTO.m_HeaderCallId.m_Length));
	}

	static int cseqMethod(SIPDTO sipDTO)
	{
		byte[] d = sipDTO.m_data;
		int offset = sipDTO.m_HeaderCseq.m_Method;
		int length = sipDTO.m_HeaderCseq.m_MethodLength;
		if (MessageUtil.equals(DeclareHeaderValue.m_methodInvite, 0, DeclareHeaderValue.m_methodInvite.length, d, offset, length))
		{
			return Status.METHOD_INVITE;
		}
		if (MessageUtil.equals(DeclareHeaderValue.m_methodBye, 0, DeclareHeaderValue.m_methodBye.length, d, offset, length))
		{
			return Status.METHOD_BYE;
		}
		if (MessageUtil.equals(DeclareHeaderValue.m_methodCancel, 0, DeclareHeaderValue.m_methodCancel.length, d, offset, length))
		{
			return Status.METHOD_CANCEL;
		}
		// Other methods (NOTIFY, REFER, OPTIONS) give -1, and the processor ignores their
		// responses.
		return -1;
	}

	static boolean sameCSeq(SIPDTO first, SIPDTO second)
	{
		// Only the CSeq numbers are compared, not the methods.
		return MessageUtil.equals(first.m_data, first.m_HeaderCseq.m_CseqNo, first.m_HeaderCseq.m_CseqNoLength,
				second.m_data, second.m_HeaderCseq.m_CseqNo, second.m_HeaderCseq.m_CseqNoLength);
	}

	static boolean sameCSeqNumber(SIPDTO sipDTO, byte[] cseq)
	{
		return cseq != null && MessageUtil.equals(sipDTO.m_data, sipDTO.m_HeaderCseq.m_CseqNo, sipDTO.m_HeaderCseq.m_CseqNoLength, cseq, 0, cseq.length);
	}

	// the INVITE is at the route (the push sent, for a push call) and the call is neither answered nor refused
	static boolean waitingForRoute(Dialog dialog)
	{
		// The test relies on the order of ProxyState. Every state from IVR_PROGRESS_SENT to
		// RINGING_SENT must mean "INVITE at the route, no final answer". Reordering or inserting
		// enum constants changes which 1xx, errors, CANCELs and ringing time-outs are acted on.
		int state = dialog.m_CurState.ordinal();
		return dialog.m_TerCallID != null && state >= ProxyState.IVR_PROGRESS_SENT.ordinal() && state <= ProxyState.RINGING_SENT.ordinal();
	}

	// the To tag, Contact and Record-Route of the route's answer: the ter leg's dialog
	static void readTerDialog(Dialog dialog, SIPDTO answer)
	{
		readToTag(dialog, answer);
		if (answer.m_HeaderContact.m_Header && answer.m_HeaderContact.m_UserHostNameLength > 0)
		{
			ByteArray uri = new ByteArray();
			uri.append(DeclareHeaderValue.m_Sip);
			if (answer.m_HeaderContact.m_UserNameLength > 0)
			{
				uri.append(answer.m_data, answer.m_HeaderContact.m_UserName, answer.m_HeaderContact.m_UserNameLength).append('@');
			}
			uri.append(answer.m_data, answer.m_HeaderContact.m_UserHostName, answer.m_HeaderContact.m_UserHostNameLength);
			if (answer.m_HeaderContact.m_PortLength > 0)
			{
				uri.append(':').append(answer.m_data, answer.m_HeaderContact.m_Port, answer.m_HeaderContact.m_PortLength);
			}
			dialog.m_terRequestURI = uri;
		}
		if (answer.m_ListOfRecordRoute != null && answer.m_ListOfRecordRoute.size() > 0)
		{
			// the route set is the Record-Route read backwards
			ByteArray routes = new ByteArray();
			// The route set is built in reverse order, both across the Record-Route headers and
			// within each one.
			for (int i = answer.m_ListOfRecordRoute.size() - 1; i >= 0; i--)
			{
				Vector<int[]> list = answer.m_ListOfRecordRoute.get(i).m_recRoute;
				for (int j = list.size() - 1; j >= 0; j--)
				{
					if (routes.length > 0)
					{
						routes.append(',');
					}
					routes.append(answer.m_data, list.get(j)[0], list.get(j)[1]);
				}
			}
			dialog.m_RoutesHeader = routes;
		}
	}

	static void readToTag(Dialog dialog, SIPDTO answer)
	{
		if (answer.m_HeaderTo.m_TagLength > 0)
		{
			dialog.m_TerToTag = MessageUtil.copy(answer.m_data, answer.m_HeaderTo.m_Tag, answer.m_HeaderTo.m_TagLength);
		}
	}

	// the caller's media address and ports, from the SDP of its INVITE
	static void readOriginatingMedia(Dialog dialog, SIPDTO sipDTO)
	{
		byte[] d = sipDTO.m_data;
		// Only the first c= line is used.
		if (sipDTO.m_SdpMessage.m_headerSdpConnectionList.size() > 0)
		{
			SdpConnection connection = sipDTO.m_SdpMessage.m_headerSdpConnectionList.get(0);
			dialog.orginatingMediaIP = MessageUtil.copy(d, connection.m_Address, connection.m_AddressLength);
		}
		for (int i = 0; i < sipDTO.m_SdpMessage.m_headerSdpMediaList.size(); i++)
		{
			SdpMedia media = sipDTO.m_SdpMessage.m_headerSdpMediaList.get(i);
			byte[] port = MessageUtil.copy(d, media.m_mediaPort, media.m_mediaPortLength);
			// The last video line sets the video port, and the first line of any other type sets
			// the audio port.
			if (MessageUtil.equals(DeclareHeaderValue.m_sdpMediaVideo, 0, DeclareHeaderValue.m_sdpMediaVideo.length, d, media.m_mediaType, media.m_mediaTypeLength))
			{
				dialog.orginatingVideoPort = port;
			}
			else if (dialog.orginatingAudioPort == null)
			{
				dialog.orginatingAudioPort = port;
			}
		}
	}

	static String firstPayload(SIPDTO sipDTO)
	{
		// With no SDP, the codec is an empty string.
		if (sipDTO == null || sipDTO.m_SdpMessage.m_headerSdpMediaList.size() == 0 || sipDTO.m_SdpMessage.m_headerSdpMediaList.get(0).m_payloadList.size() == 0)
		{
			return "";
		}
		int[] payload = sipDTO.m_SdpMessage.m_headerSdpMediaList.get(0).m_payloadList.get(0);
		return new String(sipDTO.m_data, payload[0], payload[1]);
	}

	static String sourceIP(SIPDTO sipDTO)
	{
		// The relayed source is used only when both its address and its port are set.
		if (sipDTO.orgSrcIP != null && sipDTO.orgSrcIP.length() > 0 && sipDTO.orgSrcPort > 0)
		{
			return sipDTO.orgSrcIP;
		}
		return sipDTO.m_IpAddress.getHostAddress();
	}

	static int sourcePort(SIPDTO sipDTO)
	{
		if (sipDTO.orgSrcIP != null && sipDTO.orgSrcIP.length() > 0 && sipDTO.orgSrcPort > 0)
		{
			return sipDTO.orgSrcPort;
		}
		return sipDTO.m_PortNo;
	}

	static String text(SIPDTO sipDTO, int offset, int length)
	{
		// The bytes are decoded with the platform's default charset.
		return new String(sipDTO.m_data, offset, length);
	}

	static byte[] bytes(ByteArray value)
	{
		return MessageUtil.copy(value.arr, value.offset, value.length);
	}

	static boolean startsWith(byte[] d, int start, int end, byte[] prefix)
	{
		return end - start >= prefix.length && MessageUtil.equals(d, start, prefix.length, prefix, 0, prefix.length);
	}
}
