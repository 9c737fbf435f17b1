package messageprocessor;

import billing.AuthorizationProcessor;

import client.CallerIDRepository;
import client.ClientBalanceRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;

import core.ConfigurationConstants;

import did.DIDCallingCardDTO;
import did.DIDCallingCardRepository;

import elrovex.PinGenerator;

import factory.MessageFactory;

import ivr.IVRCurrencyDTO;
import ivr.IVRCurrencyRepository;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import media.MediaServerMessageProcessor;

import obnenia.Status;

import org.apache.log4j.Logger;

import pin.PinRepository;

import queuemanager.QueueManager;

import recharge.RechargeUtil;

import registrar.Registrar;
import registrar.RegistrationDTO;
import registrar.UserInfo;
import registrar.UserRepository;

import state.Dialog;
import state.Dialog.ProxyState;

import timers.DTMFTimerThread;
import timers.TimerConstants;

import util.ByteArray;
import util.CallBackUtil;
import util.CallForwardUtil;
import util.MediaUtils;
import util.NumberPlay;

import voicemail.SendToEmail;
import voicemail.VoiceMailDAO;
import voicemail.VoiceMailDTO;
import voicemail.VoiceMailProcessor;
import voicemail.VoiceMailRepository;

/**
 * The IVR services of the switch, played by the media node (the messages of
 * RTPPortRequestImplementation, types 5-9).
 *
 * A call to an IVR number (takeIVRCall, from SIPProcessorImplementation.processNewInvite) gets its
 * call type (SIPProcessor.CALLTYPE_*) from the number dialled: ivrNumber (DB key 11) the balance,
 * rechargeAccessNumber (key 47) the recharge menu (1 = recharge by card, 2 = balance transfer),
 * callBackRegistraionNumber the call-back registration of the caller ID, and the short codes
 * callForwardedShortCode (key 78), packageDialingShortCode (key 79), rechargeShortCode (key 86) and
 * voiceMailExtension (server.cfg), each alone (the IVR asks for the number, package code or card) or
 * followed by it. voiceMailExtension alone is the caller's mailbox menu (VoiceMailProcessor and the
 * vbIvrMenu states of IVRStateRepository), followed by a number it leaves a message in that
 * number's mailbox. The caller is known by its gateway, caller ID or registration; an unknown caller
 * is signed up when vbSignupInfo has an entry for its number (PinGenerator.generatePin), else only
 * the recharges by card are open to it (RechargeUtil.createAndRechargeAccount makes its account) and
 * the others play dialog.m_playIvrFile (CALLTYPE_IVR_PLAY_ERROR).
 *
 * The call asks a media node for ports like a proxied call; SIP's sendInvite hands it back here
 * (answerIVRCall): 200 to the caller with the node's address, then the service's first prompt. The
 * node reports the end of each prompt (the DTMF time-out starts, TimerConstants.DTMF_TIME_OUT) and
 * each key pressed; the keys gather in dialog.dtmfArray until # (or * / # as the only key) or the
 * time-out (DTMFTimerThread), then processReceivedDTMF runs the step of dialog.ivrCurrentState. A
 * last prompt asks the node to hang up once played (its BYE ends the call, cause 702).
 *
 * The calling-card access: a number of vbDIDCallingCard of type DID_TYPE_CALLING_CARD (called from
 * one of its allowed IPs, when it lists some), as the RADIUS side's ralrozo.agi.BasicCallingCard plays
 * it for Asterisk. The caller known by its caller ID or gateway (AccountingAuthenticationUtil
 * .authenticateOriginatingClient) goes on at once, else it enters its PIN (3 tries, "card-is-invalid"
 * after a wrong one); the DID may announce the balance; then the number, authorized with
 * authorizeOriginatingClient ("you-dialed-wrong-number" and the end when refused) and, when the DID
 * asks for it, the talk time announced. The call (Dialog.callingCardCall, billed to the PIN's account,
 * accountingCallType CALL_ACCT_TYPE_CALLING_CARD_CALL) then takes the normal path with the PIN as
 * its user name and the number as its dialled number: authorization, accounting set-up, INVITE to
 * the route with the node's ports facing the route. The caller's leg stays the one the IVR answered;
 * the route's answer is not relayed to it, and a refusal or a failed route ends it with a BYE
 * (handleCallingCardCallAuthorizationAndRoutingResult).
 */
public class DTMFProcessorImplementation extends DTMFProcessor
{
	static Logger logger = Logger.getLogger(DTMFProcessorImplementation.class);

	// dialog.ivrCurrentState of the services (the mailbox menu has the vbIvrMenu states instead)
	static final int STATE_DONE = 0;
	static final int STATE_RECHARGE_MENU = 1;
	static final int STATE_CARD_NUMBER = 2;
	static final int STATE_TRANSFER_PIN = 3;
	static final int STATE_TRANSFER_AMOUNT = 4;
	static final int STATE_FORWARD_NUMBER = 5;
	static final int STATE_PACKAGE_CODE = 6;
	static final int STATE_LEAVE_MESSAGE = 7;
	static final int STATE_RECORDING = 8;
	static final int STATE_CC_PIN = 9;
	static final int STATE_CC_NUMBER = 10;
	static final int STATE_CC_ANNOUNCE = 11;

	// the call type of the calling-card access (after SIPProcessor's), until the call is routed
	static final byte CALLTYPE_CALLING_CARD = 9;
	/**
	 * This counts wrong PINs; the third one ends the call.
	 */
	static final int MAX_PIN_TRIES = 3;

	/**
	 * * and # as the media node reports them, also the input when pressed alone.
	 */
	static final int DIGIT_STAR = 10;
	static final int DIGIT_HASH = 11;

	// the prompts (files of the media node)
	public static final String FILE_YOUR_BALANCE_IS = "your-balance-is";
	public static final String FILE_DEFAULT_CURRENCY = "dollars";
	public static final String FILE_DEFAULT_COIN = "cents";
	public static final String FILE_RECHARGE_MENU = "press-1-to-recharge-press-2-to-transfer-balance";
	public static final String FILE_ENTER_CARD = "please-enter-recharge-card-number-followed-by-hash";
	public static final String FILE_ENTER_PIN = "please-enter-pin-number-followed-by-hash";
	public static final String FILE_ENTER_AMOUNT = "please-enter-amount-followed-by-hash";
	public static final String FILE_ENTER_FORWARD_NUMBER = "please-enter-forward-number-followed-by-hash";
	public static final String FILE_ENTER_PACKAGE_CODE = "please-enter-package-code-followed-by-hash";
	public static final String FILE_RECHARGE_FAILED = "recharge-failed";
	public static final String FILE_TRANSFER_DONE = "balance-transfer-successful";
	public static final String FILE_TRANSFER_FAILED = "balance-transfer-failed";
	public static final String FILE_FORWARD_DONE = "call-forward-set";
	public static final String FILE_FORWARD_FAILED = "call-forward-failed";
	public static final String FILE_PACKAGE_DONE = "package-activated";
	public static final String FILE_PACKAGE_FAILED = "package-activation-failed";
	public static final String FILE_CALLBACK_DONE = "callback-registration-successful";
	public static final String FILE_CALLBACK_FAILED = "callback-registration-failed";
	public static final String FILE_VOICEMAIL_WELCOME = "welcome-to-voicemail-enter-password-followed-by-hash";
	public static final String FILE_LEAVE_MESSAGE = "please-leave-your-message-after-the-tone";
	public static final String FILE_MESSAGE_SAVED = "your-message-has-been-saved-goodbye";
	public static final String FILE_WRONG_INPUT = "you-dialed-wrong-number-pls-check-and-redial";
	public static final String FILE_GOODBYE = "goodbye";
	// the calling card (the names of ralrozo.agi.BasicCallingCard)
	public static final String FILE_WELCOME = "welcome";
	public static final String FILE_CARD_INVALID = "card-is-invalid";
	public static final String FILE_ENTER_NUMBER = "pls-entr-num-uwish2-call";
	public static final String FILE_WRONG_NUMBER = "you-dialed-wrong-number";
	public static final String FILE_TRY_LATER = "please-try-again-later";
	public static final String FILE_VM_GOODBYE = "vm-goodbye";
	public static final String FILE_YOU_HAVE = "vm-youhave";
	public static final String FILE_HOURS = "hours";
	public static final String FILE_MINUTES = "minutes";
	public static final String FILE_SECONDS = "seconds";

	// the mailbox owner of each call leaving a message
	private final Map<Dialog, Long> mailboxOwnerByDialog = new ConcurrentHashMap<Dialog, Long>();
	// the file of each message being recorded
	private final Map<Dialog, String> recordingByDialog = new ConcurrentHashMap<Dialog, String>();
	// the wrong PINs of each calling-card call
	private final Map<Dialog, Integer> pinTriesByDialog = new ConcurrentHashMap<Dialog, Integer>();
	// the buffer of the calls from the media thread (the DTMF timer thread brings its own)
	private final byte[] mediaMessageBuffer = new byte[1024];

	public DTMFProcessorImplementation()
	{
	}

	/* ---------------------------------------------------------------- the call */

	// the IVR call type of a dialled number, CALLTYPE_DEFAULT for the other calls
	public static byte getCallType(String number)
	{
		if (number == null || number.length() == 0)
		{
			return SIPProcessor.CALLTYPE_DEFAULT;
		}
		if (number.equals(ConfigurationConstants.ivrNumber))
		{
			return SIPProcessor.CALLTYPE_IVR_BALANCE_ENQUERY;
		}
		if (number.equals(ConfigurationConstants.rechargeAccessNumber))
		{
			return SIPProcessor.CALLTYPE_IVR_RECHARGE_ACCOUNT;
		}
		if (number.equals(ConfigurationConstants.callBackRegistraionNumber))
		{
			return SIPProcessor.CALLTYPE_CALLBACK_REGISTRATION;
		}
		// Exact numbers are tested before the short codes, and the short codes in this order, so
		// the first matching prefix wins. The calling-card DID comes last, so a DID equal to an
		// IVR number, or starting with a short code, is never a calling card.
		if (startsWithCode(number, ConfigurationConstants.callForwardedShortCode))
		{
			return SIPProcessor.CALLTYPE_CALL_FORWARD;
		}
		if (startsWithCode(number, ConfigurationConstants.packageDialingShortCode))
		{
			return SIPProcessor.CALLTYPE_PACKAGE_SUBSCRIPTION_CALL;
		}
		if (startsWithCode(number, ConfigurationConstants.rechargeShortCode))
		{
			return SIPProcessor.CALLTYPE_RECHARGE_BY_SHORT_CODE;
		}
		if (startsWithCode(number, ConfigurationConstants.voicemailShortCode))
		{
			return SIPProcessor.CALLTYPE_VOICE_MAIL;
		}
		DIDCallingCardDTO did = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(number);
		if (did != null && did.getDidType() == DIDCallingCardDTO.DID_TYPE_CALLING_CARD)
		{
			return CALLTYPE_CALLING_CARD;
		}
		return SIPProcessor.CALLTYPE_DEFAULT;
	}

	static boolean startsWithCode(String number, String code)
	{
		// A null or empty code never matches, so an unset short code takes no calls. With code
		// "*21", "*215551234" matches and "*2" does not.
		return code != null && code.length() > 0 && number.startsWith(code);
	}

	/**
	 * A new INVITE (SIPProcessorImplementation.processNewInvite, after the challenge): a call to an
	 * IVR number is taken here (true) and its media node asked for ports; the rest goes to the
	 * authorization (false).
	 */
	public static boolean takeIVRCall(Dialog dialog)
	{
		byte callType = getCallType(dialog.m_orgDialedNumber);
		if (callType == SIPProcessor.CALLTYPE_DEFAULT)
		{
			return false;
		}
		if (callType == CALLTYPE_CALLING_CARD)
		{
			ArrayList<String> allowedIPs = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(dialog.m_orgDialedNumber).getDIDAllowedIPs();
			// An empty or missing list of allowed IPs lets every IP in. A caller from an IP not on
			// a list returns false, and the call goes on to the authorization as a normal call.
			if (allowedIPs != null && allowedIPs.size() > 0 && !allowedIPs.contains(dialog.callGeneratorIP))
			{
				return false;
			}
			// the caller is known once it has logged in; no accounting before the call is authorized
			dialog.CallType = callType;
			dialog.callingCardCall = true;
			logger.debug("calling card call to " + dialog.m_orgDialedNumber + ", call id:" + dialog.acctSessionID);
			// The calling-card call asks the node for ports with no accounting, since no account
			// is known before the login.
			QueueManager.m_rtpPortRequest.offer(dialog);
			return true;
		}
		dialog.CallType = callType;
		long accountID = getCallerAccountID(dialog);
		// A PIN is generated only for an unknown caller, and only when the sign-up succeeds are
		// the repositories reloaded, so the new account, balance, PIN and caller ID are found. The
		// new account is read back from dialog.m_orgClientID.
		if (accountID == -1 && PinGenerator.getInstance().generatePin(dialog))
		{
			// the new account, its PIN and caller ID are known from now on
			ClientRepository.getInstance().reload(false);
			ClientBalanceRepository.getInstance().reload(false);
			PinRepository.getInstance().reload(false);
			CallerIDRepository.getInstance().reload(false);
			accountID = dialog.m_orgClientID;
		}
		dialog.m_orgClientID = accountID;
		ClientDTO clientDTO = accountID == -1 ? null : ClientRepository.getInstance().getClient(accountID);
		if (clientDTO != null)
		{
			// The caller's IVR language replaces the dialog's only when it is set (above 0).
			if (clientDTO.getIVRLanguage() > 0)
			{
				dialog.m_ivrLanguage = clientDTO.getIVRLanguage();
			}
			if (clientDTO.getParentAccountNo() != -1)
			{
				dialog.eventsResellerID = clientDTO.getParentAccountNo();
			}
		}
		else if (callType != SIPProcessor.CALLTYPE_IVR_RECHARGE_ACCOUNT && callType != SIPProcessor.CALLTYPE_RECHARGE_BY_SHORT_CODE)
		{
			logger.debug("unknown caller " + dialog.m_callerID + " at the IVR, call id:" + dialog.acctSessionID);
			dialog.CallType = SIPProcessor.CALLTYPE_IVR_PLAY_ERROR;
		}
		logger.debug("IVR call type " + dialog.CallType + " for " + dialog.m_orgDialedNumber + " of account " + accountID + ", call id:" + dialog.acctSessionID);
		// IVR calls are set up in accounting here, while calling-card calls are set up only once
		// they are routed.
		SIPProcessor.getInstance().sendAccounting(dialog, SIPProcessor.ACCOUNTING_SETUP, -1, false);
		QueueManager.m_rtpPortRequest.offer(dialog);
		return true;
	}

	// the caller's account as the authorization finds it: gateway, caller ID or PIN, else registered user; -1 when unknown
	static long getCallerAccountID(Dialog dialog)
	{
		long accountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(dialog.m_UserName, dialog.m_orgDialedNumber, dialog.m_callerID,
				dialog.callGeneratorIP, dialog.callGeneratorPort);
		// A registered user is looked up only when the caller is not known otherwise and has at
		// least one live registration.
		if (accountID == -1 && dialog.m_UserName != null)
		{
			ArrayList<RegistrationDTO> registrations = Registrar.getInstance().getRegistrations(new ByteArray(dialog.m_UserName.getBytes()));
			UserInfo userInfo = registrations == null || registrations.size() == 0 ? null : UserRepository.getInstance().getUserInformation(new ByteArray(dialog.m_UserName.getBytes()));
			if (userInfo != null)
			{
				accountID = userInfo.m_accountID;
			}
		}
		return accountID;
	}

	/**
	 * SIPProcessorImplementation.sendInvite of an IVR call (the media node gave its ports): 200 to
	 * the caller with the node's address, then the service starts. The caller holds the dialog.
	 */
	public static void answerIVRCall(Dialog dialog)
	{
		DatagramPacket answer = SIPProcessorImplementation.newPacket();
		try
		{
			MessageFactory.getInstance().createHoldResponse(dialog.m_SipDTO, dialog, Status.STATUS_CODE_OK, false, answer,
					SIPProcessorImplementation.sdpForOrg(dialog, dialog.m_SipDTO), null);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at answering IVR call " + dialog.acctSessionID, e);
			return;
		}
		// The connect time counts from the IVR's answer. routeCallingCardCall sets it back to 0
		// for calling-card calls.
		long now = System.currentTimeMillis();
		dialog.m_connectTime = now;
		dialog.OKReceivedTime = now;
		SIPProcessorImplementation.setState(dialog, ProxyState.INVITE_OK_SENT);
		SIPProcessorImplementation.sendToOrg(dialog, SIPProcessorImplementation.orgSocket(dialog), answer);
		// A calling-card call gets no accounting start at the answer. Its accounting starts
		// through the normal path once it is routed.
		if (!dialog.callingCardCall)
		{
			SIPProcessor.getInstance().sendAccounting(dialog, SIPProcessor.ACCOUNTING_START, -1, true);
		}
		((DTMFProcessorImplementation) getInstance()).startService(dialog);
	}

	// the first step of the call's service
	void startService(Dialog dialog)
	{
		ArrayList<String> files = new ArrayList<String>();
		String number = dialog.m_orgDialedNumber;
		// Each service starts with no keys and no empty rounds.
		dialog.dtmfArray.reset();
		dialog.m_dtmfTryCount = 0;
		switch (dialog.CallType)
		{
		case SIPProcessor.CALLTYPE_IVR_BALANCE_ENQUERY:
			addBalance(dialog, files);
			finish(dialog, files);
			break;
		case SIPProcessor.CALLTYPE_IVR_RECHARGE_ACCOUNT:
			ask(dialog, dialog.m_orgClientID == -1 ? STATE_CARD_NUMBER : STATE_RECHARGE_MENU, mediaMessageBuffer);
			break;
		case SIPProcessor.CALLTYPE_CALLBACK_REGISTRATION:
			files.add(new CallBackUtil().RegisterCallerIDToCallBackPIN(dialog.m_orgClientID, dialog.m_callerID, dialog.m_ivrLanguage) ? FILE_CALLBACK_DONE : FILE_CALLBACK_FAILED);
			finish(dialog, files);
			break;
		case SIPProcessor.CALLTYPE_CALL_FORWARD:
			// getCallType matched this short code as a prefix, so the rest is the number typed
			// after it, possibly empty.
			step(dialog, STATE_FORWARD_NUMBER, number.substring(ConfigurationConstants.callForwardedShortCode.length()));
			break;
		case SIPProcessor.CALLTYPE_PACKAGE_SUBSCRIPTION_CALL:
			step(dialog, STATE_PACKAGE_CODE, number.substring(ConfigurationConstants.packageDialingShortCode.length()));
			break;
		case SIPProcessor.CALLTYPE_RECHARGE_BY_SHORT_CODE:
			step(dialog, STATE_CARD_NUMBER, number.substring(ConfigurationConstants.rechargeShortCode.length()));
			break;
		case SIPProcessor.CALLTYPE_VOICE_MAIL:
			String mailbox = number.substring(ConfigurationConstants.voicemailShortCode.length());
			// The voicemail code alone is the caller's own mailbox. Anything after it is the
			// number whose mailbox receives the message.
			if (mailbox.length() == 0)
			{
				// the caller's own mailbox: its password, then the vbIvrMenu states from state 0
				dialog.ivrCurrentState = 0;
				files.add(FILE_VOICEMAIL_WELCOME);
				sendRequestToMediaToPlayFile(files, dialog, mediaMessageBuffer, false);
				break;
			}
			// The mailbox owner is the account of the PIN typed after the code, and it needs an
			// existing voicemail box.
			long owner = PinRepository.getInstance().getAccountID(mailbox);
			if (owner == -1 || !VoiceMailRepository.getInstance().voiceMailExists(owner))
			{
				logger.debug("no voicemail box for " + mailbox + ", call id:" + dialog.acctSessionID);
				files.add(dialog.m_playIvrFile);
				finish(dialog, files);
				break;
			}
			// playFinished starts the recording once the prompt is over, as long as the owner is
			// listed here.
			mailboxOwnerByDialog.put(dialog, owner);
			dialog.ivrCurrentState = STATE_LEAVE_MESSAGE;
			files.add(FILE_LEAVE_MESSAGE);
			sendRequestToMediaToPlayFile(files, dialog, mediaMessageBuffer, false);
			break;
		case CALLTYPE_CALLING_CARD:
			startCallingCard(dialog);
			break;
		default:
			files.add(dialog.m_playIvrFile);
			finish(dialog, files);
		}
	}

	// a step whose input came with the dialled number (short code + input), else asked for
	void step(Dialog dialog, int state, String input)
	{
		dialog.ivrCurrentState = state;
		if (input.length() == 0)
		{
			ask(dialog, state, mediaMessageBuffer);
			return;
		}
		// The input from the dialled number is put in dtmfArray as if typed, since the steps read
		// the keys from there. It is cleared afterwards so the caller's own keys start empty.
		dialog.dtmfArray.reset();
		dialog.dtmfArray.append(input.getBytes());
		processReceivedDTMF(dialog, null, mediaMessageBuffer, null, null);
		dialog.dtmfArray.reset();
	}

	/* ---------------------------------------------------------------- the caller's keys */

	/**
	 * The keys gathered in dialog.dtmfArray (empty: none before the time-out) for the step of
	 * dialog.ivrCurrentState.
	 */
	public void processReceivedDTMF(Dialog dialog, DatagramPacket dtmfPacket, byte[] originalPayload, byte[] data, ArrayList<String> infoList)
	{
		synchronized (dialog)
		{
			// A call whose accounting has stopped, or whose key in m_OrgTable now holds another
			// dialog, is over. Its PIN tries are dropped so the map does not keep the dialog.
			if (dialog.m_accountingStop || QueueManager.m_OrgTable.get(dialog.orgTableKey) != dialog)
			{
				pinTriesByDialog.remove(dialog);
				return;
			}
			String digits = dialog.dtmfArray.toString();
			logger.debug("DTMF '" + digits + "' in state " + dialog.ivrCurrentState + " of call type " + dialog.CallType + ", call id:" + dialog.acctSessionID);
			// Only a call leaving a message has a mailbox owner. The caller's own mailbox menu
			// goes to VoiceMailProcessor, under its lock, before the states of this class are
			// read.
			if (dialog.CallType == SIPProcessor.CALLTYPE_VOICE_MAIL && !mailboxOwnerByDialog.containsKey(dialog))
			{
				VoiceMailProcessor voiceMailProcessor = VoiceMailProcessor.getInstance();
				synchronized (voiceMailProcessor)
				{
					voiceMailProcessor.processVoiceMail(dialog, originalPayload);
				}
				return;
			}
			// In these states the call is playing its last prompt, waiting to record, recording or
			// announcing the talk time, so keys are ignored.
			if (dialog.ivrCurrentState == STATE_DONE || dialog.ivrCurrentState == STATE_LEAVE_MESSAGE || dialog.ivrCurrentState == STATE_RECORDING
					|| dialog.ivrCurrentState == STATE_CC_ANNOUNCE)
			{
				return;
			}
			// No keys means the time-out fired. After MAX_DTMF_RETRY empty rounds in a row the
			// call ends with goodbye, else the same prompt plays again.
			if (digits.length() == 0)
			{
				if (++dialog.m_dtmfTryCount >= MAX_DTMF_RETRY)
				{
					ArrayList<String> files = new ArrayList<String>();
					files.add(FILE_GOODBYE);
					finish(dialog, files, originalPayload);
				}
				else
				{
					ask(dialog, dialog.ivrCurrentState, originalPayload);
				}
				return;
			}
			// Any input resets the count of empty rounds.
			dialog.m_dtmfTryCount = 0;
			ArrayList<String> files = new ArrayList<String>();
			switch (dialog.ivrCurrentState)
			{
			case STATE_RECHARGE_MENU:
				// The keys are compared with the constant written as a string.
				if (digits.equals("" + SIPProcessor.RECHARGE_TYPE_RECHARGE_BY_CARD))
				{
					ask(dialog, STATE_CARD_NUMBER, originalPayload);
				}
				else if (digits.equals("" + SIPProcessor.RECHARGE_TYPE_BALANCE_TRANSFER))
				{
					ask(dialog, STATE_TRANSFER_PIN, originalPayload);
				}
				else
				{
					wrongInput(dialog, originalPayload);
				}
				return;
			case STATE_CARD_NUMBER:
				boolean recharged;
				// An unknown caller (-1) gets a new account made from the card.
				if (dialog.m_orgClientID == -1)
				{
					// a new account for the caller, from the card (its number is in dtmfArray)
					recharged = new RechargeUtil().createAndRechargeAccount(dialog, files);
				}
				else
				{
					recharged = new RechargeUtil().rechargeAccount(dialog.m_orgClientID, digits, files);
				}
				logger.debug("recharge of account " + dialog.m_orgClientID + " by card " + digits + ": " + recharged);
				if (!recharged)
				{
					// On failure, any prompts the recharge added are dropped and only
					// recharge-failed plays.
					files.clear();
					files.add(FILE_RECHARGE_FAILED);
				}
				break;
			case STATE_TRANSFER_PIN:
				// The target PIN is kept in m_TerToUserName until the amount is entered.
				dialog.m_TerToUserName = digits.getBytes();
				ask(dialog, STATE_TRANSFER_AMOUNT, originalPayload);
				return;
			case STATE_TRANSFER_AMOUNT:
				boolean transferred = new RechargeUtil().transferBalance(dialog.m_orgClientID, new String(dialog.m_TerToUserName), digits);
				logger.debug("transfer of " + digits + " from account " + dialog.m_orgClientID + " to " + new String(dialog.m_TerToUserName) + ": " + transferred);
				files.add(transferred ? FILE_TRANSFER_DONE : FILE_TRANSFER_FAILED);
				break;
			case STATE_FORWARD_NUMBER:
				files.add(new CallForwardUtil().updateCallForward(digits, 1, dialog.m_orgClientID) ? FILE_FORWARD_DONE : FILE_FORWARD_FAILED);
				break;
			case STATE_PACKAGE_CODE:
				boolean assigned = false;
				try
				{
					// Input that is not a number, or is too large for an int, plays
					// package-activation-failed.
					assigned = new CallForwardUtil().assignPackageToClient(dialog.m_orgClientID, Integer.parseInt(digits), 1);
				}
				catch (NumberFormatException e)
				{
					logger.debug("package code not a number: " + digits);
				}
				files.add(assigned ? FILE_PACKAGE_DONE : FILE_PACKAGE_FAILED);
				break;
			case STATE_CC_PIN:
				pinEntered(dialog, digits, originalPayload);
				return;
			case STATE_CC_NUMBER:
				numberEntered(dialog, digits, originalPayload);
				return;
			default:
				return;
			}
			finish(dialog, files, originalPayload);
		}
	}

	/**
	 * A key the media node reports: digits gather until the DTMF time-out; # ends the input, and
	 * * or # pressed alone is the input itself ("10" / "11", as VoiceMailProcessor reads it). The
	 * recharge menu takes its one key at once.
	 */
	public void dtmfReceived(Dialog dialog, int digit)
	{
		synchronized (dialog)
		{
			// Digits 0-9 gather. * or # alone becomes the input "10" or "11". # after digits ends
			// the input without being added. Any other code is ignored.
			if (digit >= 0 && digit <= 9)
			{
				dialog.dtmfArray.append((char) ('0' + digit));
				// Only the recharge menu, outside voicemail, acts on a single digit at once. Every
				// other state waits for more keys or the time-out.
				if (dialog.ivrCurrentState != STATE_RECHARGE_MENU || dialog.CallType == SIPProcessor.CALLTYPE_VOICE_MAIL)
				{
					waitForDTMF(dialog);
					return;
				}
				// a menu of one key: no need to wait for more
			}
			else if (digit != DIGIT_STAR && digit != DIGIT_HASH)
			{
				return;
			}
			else if (dialog.dtmfArray.length == 0)
			{
				dialog.dtmfArray.append(("" + digit).getBytes());
			}
			// The timer must not run the same input a second time once the keys have been handled
			// here.
			dialog.checkDTMFtimeOut = false;
			processReceivedDTMF(dialog, null, mediaMessageBuffer, null, null);
			// The keys are cleared after the step, so the next prompt starts empty.
			dialog.dtmfArray.reset();
		}
	}

	// the node has played the last prompt: the caller's keys are awaited, or the recording starts
	public void playFinished(Dialog dialog)
	{
		synchronized (dialog)
		{
			// A call that hung up during a prompt clears its map entries, and nothing more is
			// played.
			if (dialog.m_accountingStop)
			{
				pinTriesByDialog.remove(dialog);
				if (dialog.ivrCurrentState == STATE_LEAVE_MESSAGE)
				{
					mailboxOwnerByDialog.remove(dialog);
				}
				return;
			}
			if (dialog.ivrCurrentState == STATE_LEAVE_MESSAGE && mailboxOwnerByDialog.containsKey(dialog))
			{
				startRecording(dialog, mailboxOwnerByDialog.get(dialog));
				return;
			}
			if (dialog.ivrCurrentState == STATE_CC_ANNOUNCE)
			{
				routeCallingCardCall(dialog);
				return;
			}
			// STATE_DONE is 0, and 0 is also the first vbIvrMenu state of the mailbox menu. That
			// is why a voicemail call in state 0 still waits for keys, while any other call in
			// STATE_DONE has had its last prompt.
			if (dialog.ivrCurrentState == STATE_DONE && dialog.CallType != SIPProcessor.CALLTYPE_VOICE_MAIL)
			{
				// the last prompt: the node hangs up
				return;
			}
			waitForDTMF(dialog);
		}
	}

	// the message is recorded (the time is up, or the caller hung up): mailed when its owner asks for it, the caller thanked
	public void recordFinished(Dialog dialog)
	{
		synchronized (dialog)
		{
			// Both entries are removed at once. A second report for the same recording, or one for
			// a call that never recorded, finds none and does nothing.
			Long owner = mailboxOwnerByDialog.remove(dialog);
			String fileName = recordingByDialog.remove(dialog);
			if (owner == null || fileName == null)
			{
				return;
			}
			VoiceMailDTO mailbox = VoiceMailRepository.getInstance().getVmuser(owner);
			// The message is mailed before the hang-up check, so it is mailed even when the caller
			// has already hung up.
			if (mailbox != null && mailbox.vuForwardToEmail > 0)
			{
				SendToEmail.getInstance().sendVoicemailToEmail(dialog.m_orgClientID, owner, fileName);
			}
			if (dialog.m_accountingStop)
			{
				return;
			}
			ArrayList<String> files = new ArrayList<String>();
			files.add(FILE_MESSAGE_SAVED);
			finish(dialog, files);
		}
	}

	// the call of a message being recorded, also after its caller hung up (then out of m_OrgTable)
	public Dialog recordingDialog(ByteArray callID)
	{
		// The dialogs of recordingByDialog are searched one by one. They stay there until
		// recordFinished, so a caller who hung up is still found.
		for (Dialog dialog : recordingByDialog.keySet())
		{
			if (dialog.orgTableKey.equals(callID))
			{
				return dialog;
			}
		}
		return null;
	}

	void waitForDTMF(Dialog dialog)
	{
		dialog.dtmfTimeOut = System.currentTimeMillis() + TimerConstants.DTMF_TIME_OUT;
		dialog.checkDTMFtimeOut = true;
		DTMFTimerThread.getInstance().addToDtmfTimeOutList(dialog);
	}

	/* ---------------------------------------------------------------- voicemail */

	/*
	 * The media node records the caller for voiceMailRecordingTime seconds at the most into
	 * voiceMailStoreLocation; the message is in the owner's mailbox from now on. Once recorded,
	 * SendToEmail mails it as a WAV when the owner has asked for it (vuForwardToEmail).
	 */
	void startRecording(Dialog dialog, long owner)
	{
		// For account 12 and owner 34 the name is "vm_12_34_" followed by the current
		// milliseconds. The store location is prefixed as it is, with no separator added.
		String fileName = "vm_" + dialog.m_orgClientID + "_" + owner + "_" + System.currentTimeMillis();
		String path = (ConfigurationConstants.voiceMailStoreLocation == null ? "" : ConfigurationConstants.voiceMailStoreLocation) + fileName;
		// The state changes before the record request, so keys pressed during the recording are
		// ignored.
		dialog.ivrCurrentState = STATE_RECORDING;
		logger.debug("recording voicemail " + path + " of account " + dialog.m_orgClientID + " for " + owner + ", call id:" + dialog.acctSessionID);
		sendRecord(dialog, dialog.orgTableKey, path, ConfigurationConstants.voiceMailDuration);
		// The mailbox row is written when the recording starts, not when it ends.
		new VoiceMailDAO().insertVoiceMail(dialog.m_orgClientID, owner, fileName);
		recordingByDialog.put(dialog, fileName);
	}

	/* ---------------------------------------------------------------- prompts */

	// the prompt of a step, which then waits for the caller's keys
	void ask(Dialog dialog, int state, byte[] buffer)
	{
		dialog.ivrCurrentState = state;
		ArrayList<String> files = new ArrayList<String>();
		switch (state)
		{
		case STATE_RECHARGE_MENU:
			files.add(FILE_RECHARGE_MENU);
			break;
		case STATE_CARD_NUMBER:
			files.add(FILE_ENTER_CARD);
			break;
		case STATE_TRANSFER_PIN:
			files.add(FILE_ENTER_PIN);
			break;
		case STATE_TRANSFER_AMOUNT:
			files.add(FILE_ENTER_AMOUNT);
			break;
		case STATE_FORWARD_NUMBER:
			files.add(FILE_ENTER_FORWARD_NUMBER);
			break;
		case STATE_PACKAGE_CODE:
			files.add(FILE_ENTER_PACKAGE_CODE);
			break;
		case STATE_CC_PIN:
			files.add(FILE_ENTER_PIN);
			break;
		case STATE_CC_NUMBER:
			files.add(FILE_ENTER_NUMBER);
			break;
		}
		sendRequestToMediaToPlayFile(files, dialog, buffer, false);
	}

	void wrongInput(Dialog dialog, byte[] buffer)
	{
		ArrayList<String> files = new ArrayList<String>();
		files.add(FILE_WRONG_INPUT);
		sendRequestToMediaToPlayFile(files, dialog, buffer, false);
	}

	void finish(Dialog dialog, ArrayList<String> files)
	{
		finish(dialog, files, mediaMessageBuffer);
	}

	// the last prompt: the node hangs up once it is played
	void finish(Dialog dialog, ArrayList<String> files, byte[] buffer)
	{
		// The PIN tries are dropped and the timer stopped, so no key or time-out acts after the
		// last prompt.
		pinTriesByDialog.remove(dialog);
		dialog.ivrCurrentState = STATE_DONE;
		dialog.checkDTMFtimeOut = false;
		sendRequestToMediaToPlayFile(files, dialog, buffer, true);
	}

	// the balance of the caller's account: the whole units, the currency, then the cents when DB key 14 asks for them
	void addBalance(Dialog dialog, ArrayList<String> files)
	{
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(dialog.m_orgClientID);
		double balance = clientDTO == null ? 0 : clientDTO.getTotalLimit();
		// The balance is played without its sign. 12.345 gives 1235 cents, played as 12 units and
		// 35 cents; -3.5 gives 350, played as 3 units and 50 cents.
		long cents = Math.round(Math.abs(balance) * 100);
		IVRCurrencyDTO currency = clientDTO == null ? null : IVRCurrencyRepository.getInstance().getCurrencyDTOByID(clientDTO.getIVRCurrency());
		files.add(FILE_YOUR_BALANCE_IS);
		NumberPlay.convertNumberToFileNames((int) (cents / 100), dialog.m_ivrLanguage, files);
		files.add(currency != null && currency.paperCurrencyName != null && currency.paperCurrencyName.length() > 0 ? currency.paperCurrencyName : FILE_DEFAULT_CURRENCY);
		// The cents are played only when announceFractionalMoney is set and they are not 0.
		if (ConfigurationConstants.announceFractionalMoney && cents % 100 > 0)
		{
			NumberPlay.convertNumberToFileNames((int) (cents % 100), dialog.m_ivrLanguage, files);
			files.add(currency != null && currency.coincurrencyName != null && currency.coincurrencyName.length() > 0 ? currency.coincurrencyName : FILE_DEFAULT_COIN);
		}
		logger.debug("balance " + balance + " of account " + dialog.m_orgClientID + ", call id:" + dialog.acctSessionID);
	}

	/**
	 * Asks the call's media node to play the files in order to the caller; with hangUp (the
	 * callers' last argument) the node ends the call once they are played.
	 */
	public void sendRequestToMediaToPlayFile(ArrayList<String> tempFileList, Dialog dialog, byte[] compressedPayload, boolean hangUp)
	{
		// A caller's buffer is used only when it holds at least 512 bytes, else the 1024-byte
		// mediaMessageBuffer. Calls from the DTMF timer thread pass their own, so they do not
		// write into the media thread's buffer.
		byte[] buffer = compressedPayload != null && compressedPayload.length >= 512 ? compressedPayload : mediaMessageBuffer;
		int length = MediaUtils.prepareMessage(buffer, RTPPortRequestImplementation.MEDIA_PLAY);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_CALL_ID, dialog.orgTableKey.arr, dialog.orgTableKey.offset, dialog.orgTableKey.length, buffer);
		for (String file : tempFileList)
		{
			// A file goes in only while length + 4 + its name + 8 stays within the buffer. A file
			// that would not fit is skipped, not cut, and a shorter one after it may still go in.
			// For example, with a 512-byte buffer and length 480, "goodbye" needs 480 + 4 + 7 + 8
			// = 499 and fits.
			if (file != null && file.length() > 0 && length + 4 + file.length() + 8 <= buffer.length)
			{
				length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_FILE, file, buffer);
			}
		}
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_HANGUP, hangUp ? 1 : 0, buffer);
		logger.debug("playing " + tempFileList + (hangUp ? " then hang up" : "") + ", call id:" + dialog.acctSessionID);
		sendToMedia(dialog, buffer, length);
	}

	// the media node records the call callId into path for seconds at the most
	static void sendRecord(Dialog dialog, ByteArray callId, String path, int seconds)
	{
		// Record requests use their own 512-byte buffer and not the shared one.
		byte[] buffer = new byte[512];
		int length = MediaUtils.prepareMessage(buffer, RTPPortRequestImplementation.MEDIA_RECORD);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_CALL_ID, callId.arr, callId.offset, callId.length, buffer);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_FILE, path, buffer);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_DURATION, seconds, buffer);
		sendToMedia(dialog, buffer, length);
	}

	static void sendToMedia(Dialog dialog, byte[] buffer, int length)
	{
		// A call without a media node gets no message, only a log line.
		if (dialog.mediaAddress == null)
		{
			logger.debug("no media node for call id:" + dialog.acctSessionID);
			return;
		}
		MediaServerMessageProcessor.getInstance().send(buffer, length, dialog.mediaAddress, dialog.mediaProxyPort);
	}

	/* ---------------------------------------------------------------- the calling card */

	// the welcome, then the PIN unless the caller is known by its caller ID or gateway
	void startCallingCard(Dialog dialog)
	{
		DIDCallingCardDTO did = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(dialog.m_orgDialedNumber);
		if (did != null && did.m_language > 0)
		{
			dialog.m_ivrLanguage = did.m_language;
		}
		ArrayList<String> files = new ArrayList<String>();
		files.add(did != null && did.welcomeFileName != null && did.welcomeFileName.length() > 0 ? did.welcomeFileName : FILE_WELCOME);
		HashMap param = new HashMap();
		// Result 1 means the caller ID, used as both login and password from the caller's IP and
		// port, is accepted.
		if (AccountingAuthenticationUtil.authenticateOriginatingClient(dialog.m_callerID, dialog.m_callerID, dialog.callGeneratorIP, dialog.callGeneratorPort,
				ConfigurationConstants.orgBindIPStr, param) == 1)
		{
			login(dialog, dialog.m_callerID, param, files, mediaMessageBuffer);
			return;
		}
		dialog.ivrCurrentState = STATE_CC_PIN;
		files.add(FILE_ENTER_PIN);
		sendRequestToMediaToPlayFile(files, dialog, mediaMessageBuffer, false);
	}

	void pinEntered(Dialog dialog, String pin, byte[] buffer)
	{
		HashMap param = new HashMap();
		int result = AccountingAuthenticationUtil.authenticateOriginatingClient(pin, pin, dialog.callGeneratorIP, dialog.callGeneratorPort, ConfigurationConstants.orgBindIPStr, param);
		logger.debug("calling card PIN " + pin + ": " + result + ", call id:" + dialog.acctSessionID);
		ArrayList<String> files = new ArrayList<String>();
		if (result == 1)
		{
			pinTriesByDialog.remove(dialog);
			DIDCallingCardDTO did = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(dialog.m_orgDialedNumber);
			// When the DID auto-registers, the caller ID is bound to the PIN's account so later
			// calls log in without a PIN.
			if (did != null && did.getANIAutoRegistration() && dialog.m_callerID != null && dialog.m_callerID.length() > 0)
			{
				// the caller ID logs in by itself from now on
				new CallBackUtil().RegisterCallerIDToCallBackPIN((Long) param.get(AccountingAuthenticationUtil.ACCOUNT_ID), dialog.m_callerID, dialog.m_ivrLanguage);
			}
			login(dialog, pin, param, files, buffer);
			return;
		}
		// The first wrong PIN counts 1. With MAX_PIN_TRIES 3, the first and second wrong PINs play
		// card-is-invalid and ask again, and the third ends the call.
		Integer tries = pinTriesByDialog.get(dialog);
		tries = tries == null ? 1 : tries + 1;
		if (tries >= MAX_PIN_TRIES)
		{
			files.add(FILE_TRY_LATER);
			files.add(FILE_VM_GOODBYE);
			finish(dialog, files, buffer);
			return;
		}
		pinTriesByDialog.put(dialog, tries);
		files.add(FILE_CARD_INVALID);
		files.add(FILE_ENTER_PIN);
		sendRequestToMediaToPlayFile(files, dialog, buffer, false);
	}

	// the caller's account is known: its balance when the DID announces it, then the number is asked
	void login(Dialog dialog, String login, HashMap param, ArrayList<String> files, byte[] buffer)
	{
		dialog.m_UserName = login;
		// The account comes from what the authentication put in param.
		dialog.m_orgClientID = (Long) param.get(AccountingAuthenticationUtil.ACCOUNT_ID);
		DIDCallingCardDTO did = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(dialog.m_orgDialedNumber);
		if (did != null && did.getBalanceIVR())
		{
			addBalance(dialog, files);
		}
		dialog.ivrCurrentState = STATE_CC_NUMBER;
		files.add(FILE_ENTER_NUMBER);
		sendRequestToMediaToPlayFile(files, dialog, buffer, false);
	}

	// the number is authorized for the caller's account, its talk time announced when the DID asks for it
	void numberEntered(Dialog dialog, String number, byte[] buffer)
	{
		HashMap param = new HashMap();
		String accessNumber = dialog.m_orgDialedNumber;
		int result = AccountingAuthenticationUtil.authorizeOriginatingClient(dialog.m_UserName, number, dialog.m_callerID, accessNumber, dialog.callGeneratorIP,
				dialog.callGeneratorPort, ConfigurationConstants.orgBindIPStr, param);
		logger.debug("calling card number " + number + " of " + dialog.m_UserName + ": " + result + ", call id:" + dialog.acctSessionID);
		ArrayList<String> files = new ArrayList<String>();
		if (result != 1)
		{
			files.add(FILE_WRONG_NUMBER);
			finish(dialog, files, buffer);
			return;
		}
		// The dialled number becomes the entered number only once it is authorized. accessNumber
		// keeps the DID for the lookup below.
		dialog.m_orgDialedNumber = number;
		dialog.accountingCallType = AuthorizationProcessor.CALL_ACCT_TYPE_CALLING_CARD_CALL;
		DIDCallingCardDTO did = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(accessNumber);
		Long talkTime = (Long) param.get(AccountingAuthenticationUtil.SOUNDED_TIME);
		// With no DID, no talk-time announcement asked for, or no positive talk time, the call is
		// routed at once without a prompt.
		if (did == null || !did.getMinutesIVR() || talkTime == null || talkTime <= 0)
		{
			routeCallingCardCall(dialog);
			return;
		}
		// For example, 3725 seconds plays as 1 hours, 2 minutes, 5 seconds. A part that is 0 is
		// left out.
		long seconds = talkTime;
		files.add(FILE_YOU_HAVE);
		if (seconds >= 3600)
		{
			NumberPlay.convertNumberToFileNames((int) (seconds / 3600), dialog.m_ivrLanguage, files);
			files.add(FILE_HOURS);
			seconds %= 3600;
		}
		if (seconds >= 60)
		{
			NumberPlay.convertNumberToFileNames((int) (seconds / 60), dialog.m_ivrLanguage, files);
			files.add(FILE_MINUTES);
			seconds %= 60;
		}
		if (seconds > 0)
		{
			NumberPlay.convertNumberToFileNames((int) seconds, dialog.m_ivrLanguage, files);
			files.add(FILE_SECONDS);
		}
		// playFinished routes the call once the announcement has been played.
		dialog.ivrCurrentState = STATE_CC_ANNOUNCE;
		sendRequestToMediaToPlayFile(files, dialog, buffer, false);
	}

	// the IVR is done: the call takes the normal path (authorization, routes, INVITE to the route)
	void routeCallingCardCall(Dialog dialog)
	{
		pinTriesByDialog.remove(dialog);
		dialog.ivrCurrentState = STATE_DONE;
		dialog.checkDTMFtimeOut = false;
		// With the default call type the call is no longer handled as an IVR call.
		dialog.CallType = SIPProcessor.CALLTYPE_DEFAULT;
		// the talk time starts when the route answers
		dialog.m_connectTime = 0;
		logger.debug("routing calling card call of " + dialog.m_UserName + " to " + dialog.m_orgDialedNumber + ", call id:" + dialog.acctSessionID);
		// The call now takes the normal path with the PIN as its user name and the entered number
		// as its dialled number.
		SIPProcessorImplementation.authorize(dialog);
	}

	/* ---------------------------------------------------------------- the rest */

	/**
	 * SIPProcessorImplementation.sendErrorMessage of a routed calling-card call: the authorization
	 * refused it or no route took it (its accounting is stopped). The caller's leg, answered by the
	 * IVR, ends with a BYE and the media node frees the ports.
	 */
	public void handleCallingCardCallAuthorizationAndRoutingResult(Dialog dialog, byte[] originalPayload, ArrayList<String> toDetailsHolder, DatagramPacket dtmfPacket, byte[] data)
	{
		logger.debug("calling card call not connected (" + dialog.authResult + " " + dialog.authFailedReason + "), call id:" + dialog.acctSessionID);
		// The caller's leg, answered by the IVR, ends with a BYE, and the node's ports are freed.
		SIPProcessor.getInstance().sendBYEtoORG(dialog, dtmfPacket);
		SIPProcessor.getInstance().stopRtpTrasmission(dialog, originalPayload);
	}

	// ends the route's leg of the call
	public void sendByeToTerLeg(Dialog dialog, DatagramPacket dtmfPacket)
	{
		SIPProcessor.getInstance().sendBYEtoTER(dialog, dtmfPacket);
	}
}
