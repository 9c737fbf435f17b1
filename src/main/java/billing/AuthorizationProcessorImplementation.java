package billing;

import callroute.PrefixBasedRouteReposity;
import callroute.PrefixTranslationDTO;
import callroute.PrefixTranslationRepository;
import callroute.RouteDTO;
import callroute.RouteRepository;
import callroute.RouteRequestDTO;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import destination.DestinationDTO;
import destination.DestinationRepository;

import factory.MessageFactory;
import factory.Responses;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lorreno.LorreNo;

import messageprocessor.SIPProcessor;
import messageprocessor.SIPProcessorImplementation;

import obnenia.ProxyAuthorization;
import obnenia.SIPDTO;
import obnenia.Status;

import org.apache.log4j.Logger;

import pin.GatewayPinBatchRepository;
import pin.PinBatchDTO;
import pin.PinBatchRepository;
import pin.PinDTO;
import pin.PinRepository;

import portability.PortabilityRepoLookupUtil;

import queuemanager.QueueManager;

import rate.RateDTO;
import rate.RateRepository;
import rate.SlotDTO;
import rate.SlottedRateRepository;

import registrar.Registrar;
import registrar.RegistrarImplementation;
import registrar.RegistrationDTO;
import registrar.UserRepository;

import state.Dialog;

import util.ByteArray;
import util.MessageUtil;

/**
 * Decides the calls that SIPProcessorImplementation puts on QueueManager.m_authorizationQueue.
 *
 * - checkAuthorization: licence cap (DB key 19 against vbRunningCall), the caller by gateway IP:port,
 *   caller ID, PIN or registered user (AccountingAuthenticationUtil.getOriginatingClientAccountID and
 *   the Registrar), the checks of the caller and of its parent resellers (causes 801-818), the rate
 *   (RatePlan/DestinationRatePlan/Rate repositories), the first lease, and the routes
 *   (RouteRepository.getLowCostRouteByClientSwitchID by destination, prefix translation, strip digits,
 *   route prefix, prefix based routes, portability). The dialog is then handed on the way
 *   dorriVan/auth/RadiusAuthorizationResponseReceiver does it.
 * - The lease: rateInfoByOriginatingKey holds one RateAndLeaseDetailsDTO per account that pays for the call
 *   (element 0 the caller, then its parents). m_LastLeaseAmount is the amount this call holds leased on
 *   that account and not billed (it is part of leaseAmountByAccountID), m_lastBilledDuration the billed
 *   seconds the leases cover. getLeaseTimeForCall / calculateLeaseAmount(dialog, false) renew it
 *   (CallAuthorizationTimer); calculateBilledAmount(dialog, ms) fills m_billedDuration /
 *   m_AggregateBilledAmount with the bill of the connected time and leaves in m_LastLeaseAmount only the
 *   unbilled rest, which calculateLeaseAmount(dialog, true) (or SIPProcessor.revertBackLeaseAmount) gives
 *   back; the CDR writer takes the billed part off the lease when it charges the balance.
 * - sendChallenge: 407 with Proxy-Authenticate (realm DB key 23, nonce MessageFactory.getNonce) when the
 *   caller must authenticate, and the digest check of the INVITE that answers it.
 */
public class AuthorizationProcessorImplementation extends AuthorizationProcessor
{
	static Logger logger = Logger.getLogger(AuthorizationProcessorImplementation.class);

	private volatile boolean running;
	private Random random = new Random();

	public AuthorizationProcessorImplementation()
	{
		super();
		setName("AuthorizationProcessor");
		// leaseAmountByAccountID is also used by the static getLease, so there is one map for all
		// instances. It is created only once.
		if (leaseAmountByAccountID == null)
		{
			leaseAmountByAccountID = new ConcurrentHashMap<Long, LeaseDTO>();
		}
	}

	public void run()
	{
		running = true;
		while (running)
		{
			Dialog dialog = null;
			try
			{
				// The timeout lets the loop see running turn false within a second.
				dialog = QueueManager.m_authorizationQueue.poll(1, TimeUnit.SECONDS);
				if (dialog != null)
				{
					checkAuthorization(dialog);
				}
			}
			catch (InterruptedException e)
			{
				// shutdown clears running before it interrupts, so continue ends the loop at the
				// next check.
				continue;
			}
			catch (Exception e)
			{
				logger.fatal("Exception at authorizing call", e);
				// authResult 0 means the call is not decided yet. A call that was already accepted
				// (1) or refused (a cause) is not refused a second time.
				if (dialog != null && dialog.authResult == 0)
				{
					refuse(dialog, DISCONNECT_CAUSE_EXCEPTION, DISCONNECT_REASON_EXCEPTION);
				}
			}
		}
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}

	/* ------------------------------------------------------------------ authorization */

	public void checkAuthorization(Dialog dialog)
	{
		String dialedNumber = dialog.m_orgDialedNumber;
		String callerID = dialog.m_callerID;
		String userName = dialog.m_UserName;
		String switchIP = ConfigurationConstants.orgBindIPStr;
		logger.debug("authorizing session:" + dialog.acctSessionID + " user:" + userName + " caller ID:" + callerID + " dialed:" + dialedNumber + " from " + dialog.callGeneratorIP + ":" + dialog.callGeneratorPort);

		if (dialedNumber == null || dialedNumber.length() == 0)
		{
			refuse(dialog, DISCONNECT_CAUSE_RATE_NOT_FOUND, DISCONNECT_REASON_RATE_NOT_FOUND + " " + dialedNumber);
			return;
		}
		if (AccountingAuthenticationUtil.isTotalLimitExceeded())
		{
			refuse(dialog, DISCONNECT_CAUSE_LICENSE_EXCEEDED, DISCONNECT_REASON_LICENSE_EXCEEDED);
			return;
		}

		// the caller: gateway IP:port, caller ID, PIN; else a registered user
		long accountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(userName, dialedNumber, callerID, dialog.callGeneratorIP, dialog.callGeneratorPort);
		// A registered user counts as the caller only when the registration comes from the same
		// IP:port as the INVITE.
		if (accountID == -1 && userName != null && isRegisteredFrom(userName, dialog.callGeneratorIP, dialog.callGeneratorPort))
		{
			registrar.UserInfo userInfo = UserRepository.getInstance().getUserInformation(new ByteArray(userName.getBytes()));
			if (userInfo != null)
			{
				accountID = userInfo.m_accountID;
			}
		}
		ClientDTO clientDTO = accountID == -1 ? null : ClientRepository.getInstance().getClient(accountID);
		// Only originating or both-way customers may place calls.
		if (clientDTO == null || (clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_ORIGINATING && clientDTO.getCustomerTypeID() != ClientDTO.CUSTOMER_TYPE_BOTH))
		{
			refuse(dialog, DISCONNECT_CAUSE_CLIENT_NOT_FOUND, DISCONNECT_REASON_CLIENT_NOT_FOUND);
			return;
		}
		dialog.m_orgClientID = accountID;
		if (clientDTO.getParentAccountNo() != -1)
		{
			dialog.eventsResellerID = clientDTO.getParentAccountNo();
		}
		GatewayDTO gatewayDTO = dialog.callGeneratorIP == null ? null : GatewayRepository.getInstance().getGateway(dialog.callGeneratorIP, dialog.callGeneratorPort, 1);
		dialog.isGatewayOrPrefixClient = gatewayDTO != null && gatewayDTO.getAccountID() == accountID;

		// The free PIN route is looked up before the balance check, so a free PIN-to-PIN call
		// passes even with a zero balance.
		RouteInfoDTO freeRoute = getFreePinRoute(accountID, dialedNumber);
		if (freeRoute == null && clientDTO.getTotalLimit() <= 0.0)
		{
			refuse(dialog, DISCONNECT_CAUSE_BALANCE_ZERO_OR_NEGATIVE, DISCONNECT_REASON_BALANCE_ZERO_OR_NEGATIVE);
			return;
		}
		if (clientDTO.getStatusID() == ClientDTO.STATUS_BLOCKED)
		{
			refuse(dialog, DISCONNECT_CAUSE_ACCOUNT_BLOCKED, DISCONNECT_REASON_ACCOUNT_BLOCKED);
			return;
		}
		// A limit of -1 means no limit.
		if (clientDTO.getMaxConcurrentCallLimit() != -1 && ActiveCall.getTotalRunningCalls(clientDTO) >= clientDTO.getMaxConcurrentCallLimit())
		{
			refuse(dialog, DISCONNECT_CAUSE_CALL_LIMIT_EXCEEDED, DISCONNECT_REASON_CALL_LIMIT_EXCEEDED);
			return;
		}
		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(accountID);
		if (pinDTO != null)
		{
			// An expiration time of 0 or less means the PIN never expires.
			if (pinDTO.pinExpirationTime > 0 && pinDTO.pinExpirationTime < System.currentTimeMillis())
			{
				refuse(dialog, DISCONNECT_CAUSE_PIN_EXPIRED, DISCONNECT_REASON_PIN_EXPIRED);
				return;
			}
			PinBatchDTO pinBatchDTO = pinDTO.pinBatchID == -1 ? null : PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
			// A value of 1 for ALLOW_ALL_GATEWAYS skips this check. Otherwise the batch must be
			// allowed on this switch, looked up by the key "batchID;switchIP".
			if (pinBatchDTO != null && !"1".equals(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_ALL_GATEWAYS))
					&& !GatewayPinBatchRepository.getInstance().checkGateway(pinBatchDTO.getpinBatchID() + ";" + switchIP))
			{
				refuse(dialog, DISCONNECT_CAUSE_UNAUTHORIZED_NASIP, DISCONNECT_REASON_UNAUTHORIZED_NAS_IP);
				return;
			}
			// A PIN limited to one call, or one from a batch without multi-call, is refused while
			// it already has a call.
			if ((clientDTO.getMaxConcurrentCallLimit() == 1 || (pinBatchDTO != null && !pinBatchDTO.m_multiCallAllow))
					&& AccountingAuthenticationUtil.isOriginatingPINBusy(accountID))
			{
				refuse(dialog, DISCONNECT_CAUSE_PIN_BUSY, DISCONNECT_REASON_PIN_BUSY);
				return;
			}
		}

		if (freeRoute != null)
		{
			// a free call between two PIN users: no rate nor lease, a lease time of maxTalkTime, a CDR of amount 0
			dialog.accountingCallType = dialog.orginatingVideoPort != null ? CALL_ACCT_TYPE_FREE_VIDEO_CALL : CALL_ACCT_TYPE_FREE_AUDIO_CALL;
			ArrayList<RouteInfoDTO> routes = new ArrayList<RouteInfoDTO>();
			routes.add(freeRoute);
			// maxTalkTime is in ms; the lease time is in seconds.
			accept(dialog, routes, (int) (ConfigurationConstants.maxTalkTime / 1000));
			return;
		}

		// the caller's prefix (calling ID) in front of the dialed number
		String callingID = null;
		ArrayList<String> callingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(accountID);
		if (callingIDList != null)
		{
			for (String prefix : callingIDList)
			{
				// The longest matching calling-ID prefix wins. With "88" and "8801", the number
				// 8801711 takes "8801".
				if (dialedNumber.startsWith(prefix) && (callingID == null || callingID.length() < prefix.length()))
				{
					callingID = prefix;
				}
			}
		}
		String number = callingID == null ? dialedNumber : dialedNumber.substring(callingID.length());

		// the rate of the caller, then of each parent reseller
		ArrayList<RateAndLeaseDetailsDTO> rateList = new ArrayList<RateAndLeaseDetailsDTO>();
		RateAndLeaseDetailsDTO callerRate = getRate(accountID, callingID, number, switchIP);
		if (callerRate == null)
		{
			refuse(dialog, DISCONNECT_CAUSE_RATE_NOT_FOUND, DISCONNECT_REASON_RATE_NOT_FOUND + " " + dialedNumber);
			return;
		}
		rateList.add(callerRate);
		HashSet<Long> seen = new HashSet<Long>();
		seen.add(accountID);
		long childID = accountID;
		long parentID = clientDTO.getParentAccountNo();
		// seen stops a loop in the parent chain. For A → B → A, the walk stops at the second A.
		while (parentID != -1 && seen.add(parentID))
		{
			ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentID);
			if (parentDTO == null)
			{
				break;
			}
			if (parentDTO.getMaxConcurrentCallLimit() != -1 && ActiveCall.getTotalRunningCalls(parentDTO) >= parentDTO.getMaxConcurrentCallLimit())
			{
				refuse(dialog, DISCONNECT_CAUSE_RESELLER_CALL_LIMIT_EXCCEDED, DISCONNECT_REASON_CALL_LIMIT_EXCEEDED);
				return;
			}
			RateAndLeaseDetailsDTO parentRate = getRate(parentID, callingID, number, switchIP);
			if (parentRate == null)
			{
				refuse(dialog, DISCONNECT_CAUSE_RESELLER_NO_RATE, DISCONNECT_REASON_RATE_NOT_FOUND + " " + dialedNumber);
				return;
			}
			if (parentDTO.getTotalLimit() <= 0.0)
			{
				refuse(dialog, DISCONNECT_CAUSE_RESELLER_BALANCE_ZERO_OR_NEGATIVE, DISCONNECT_REASON_BALANCE_ZERO_OR_NEGATIVE);
				return;
			}
			if (parentDTO.getStatusID() == ClientDTO.STATUS_BLOCKED)
			{
				refuse(dialog, DISCONNECT_CAUSE_RESELLER_ACCOUNT_BLOCKED, DISCONNECT_REASON_ACCOUNT_BLOCKED);
				return;
			}
			// The account below this reseller in the chain is recorded.
			parentRate.m_childAccountID = childID;
			rateList.add(parentRate);
			childID = parentID;
			parentID = parentDTO.getParentAccountNo();
		}

		// routes
		ArrayList<RouteInfoDTO> routes = getRoutes(dialog, clientDTO, callingID, number, callerRate, switchIP);
		if (routes.size() == 0)
		{
			refuse(dialog, DISCONNECT_CAUSE_NO_ROUTE_FOUND, "No Route Found");
			return;
		}

		// the first lease, on the caller and on each reseller
		int leaseTime;
		// The affordability check and the lease of every account happen under one lock. Otherwise
		// two calls could both see the same free balance and lease it twice.
		synchronized (leaseAmountByAccountID)
		{
			leaseTime = ConfigurationConstants.leaseTimeAtonce;
			for (int i = 0; i < rateList.size(); i++)
			{
				// The lease is the shortest that any account in the chain can pay. Refusal uses
				// the reseller cause when the account that can't pay is not the caller (i > 0).
				int affordable = getAffordableDuration(rateList.get(i), 0);
				if (affordable < 0)
				{
					refuse(dialog, i == 0 ? DISCONNECT_CAUSE_INSUFFICIENT_BALANCE : DISCONNECT_CAUSE_RESELLER_INSUFFICIENT_BALANCE, DISCONNECT_REASON_INSUFFICIENT_BALANCE);
					return;
				}
				leaseTime = Math.min(leaseTime, affordable);
			}
			// maxTalkTime is in ms; the lease is in seconds.
			if (ConfigurationConstants.maxTalkTime / 1000 < leaseTime)
			{
				leaseTime = (int) (ConfigurationConstants.maxTalkTime / 1000);
			}
			for (RateAndLeaseDetailsDTO dto : rateList)
			{
				lease(dto, leaseTime);
			}
		}
		synchronized (rateInfoByOriginatingKey)
		{
			// The rate list is stored only after the leases are taken. Renewals, billing and
			// give-back find it by dialog.orgTableKey.
			rateInfoByOriginatingKey.put(dialog.orgTableKey, rateList);
		}
		accept(dialog, routes, leaseTime);
	}

	/*
	 * Hands an authorized call on like RadiusAuthorizationResponseReceiver does for an Access-Accept.
	 */
	private void accept(Dialog dialog, ArrayList<RouteInfoDTO> routes, int leaseTime)
	{
		dialog.authResult = 1;
		dialog.terminatingSenderIP = ConfigurationConstants.orgBindIP;
		dialog.terminatingSenderPort = ConfigurationConstants.orgBindPort;
		dialog.terminatingSenderIpStr = ConfigurationConstants.orgBindIPStr;
		dialog.terminatingSenderPortInt = iTelSwitchApplication.orgPort;
		dialog.terSenderSocket = iTelSwitchApplication.orgSocket;
		dialog.m_Routes.addAll(routes);
		dialog.m_CurrentRoute = 0;
		dialog.currentLeaseDuration = leaseTime;
		// actualDuration holds the leased time in ms; renewals read it back as already leased.
		dialog.actualDuration = leaseTime * 1000L;
		logger.debug("authorized session:" + dialog.acctSessionID + " client:" + dialog.m_orgClientID + " routes:" + routes.size() + " lease:" + leaseTime + " s");

		// Setup accounting is sent only once per dialog.
		if (!dialog.m_accountingSetUp)
		{
			SIPProcessor.getInstance().sendAccounting(dialog, SIPProcessor.ACCOUNTING_SETUP, -1, false);
		}
		// Only the first route decides the media path. A non-proxy call sends its media directly,
		// so the terminating side gets the origin's media address and the INVITE goes out now. A
		// proxied call first waits for RTP ports on m_rtpPortRequest.
		if (!dialog.m_Routes.get(dialog.m_CurrentRoute).isProxy)
		{
			dialog.m_TerMediaProxyIP = dialog.orginatingMediaIP;
			dialog.m_TerMediaProxyPort = dialog.orginatingAudioPort;
			dialog.m_TerVideoPort = dialog.orginatingVideoPort;
			try
			{
				SIPProcessor.getInstance().sendInvite(dialog, null, null);
			}
			catch (Exception e)
			{
				logger.fatal("Exception at sending non proxy invite", e);
			}
		}
		else
		{
			QueueManager.m_rtpPortRequest.offer(dialog);
		}
	}

	/*
	 * Refuses the call like RadiusAuthorizationResponseReceiver does for an Access-Reject.
	 */
	public static void refuse(Dialog dialog, int cause, String reason)
	{
		logger.debug("refusing session:" + dialog.acctSessionID + " cause:" + cause + " " + reason);
		dialog.m_CurState = Dialog.ProxyState.CALL_FAILED;
		dialog.authResult = cause;
		dialog.authFailedReason = reason;
		// Stop accounting goes out before m_accountingStop is set.
		SIPProcessor.getInstance().sendAccounting(dialog, SIPProcessor.ACCOUNTING_STOP, cause, false);
		dialog.m_accountingStop = true;
		SIPProcessorImplementation.logEvent(dialog, SIPProcessor.CALL_AUTH_FAILED, reason, cause);
		dialog.updateOrgClearingTimeState();
		dialog.updateTerClearingTimeState();
		SIPProcessor.getInstance().sendErrorMessage(dialog, getStatusForCause(cause), null);
	}

	// the SIP status that answers a refusal
	static int getStatusForCause(int cause)
	{
		switch (cause)
		{
			case DISCONNECT_CAUSE_BALANCE_ZERO_OR_NEGATIVE:
			case DISCONNECT_CAUSE_INSUFFICIENT_BALANCE:
			case DISCONNECT_CAUSE_RESELLER_BALANCE_ZERO_OR_NEGATIVE:
			case DISCONNECT_CAUSE_RESELLER_INSUFFICIENT_BALANCE:
				return 402;
			case DISCONNECT_CAUSE_RATE_NOT_FOUND:
			case DISCONNECT_CAUSE_RESELLER_NO_RATE:
			case DISCONNECT_CAUSE_NO_ROUTE_FOUND:
				return 404;
			case DISCONNECT_CAUSE_PIN_BUSY:
				return 486;
			case DISCONNECT_CAUSE_LICENSE_EXCEEDED:
			case DISCONNECT_CAUSE_CALL_LIMIT_EXCEEDED:
			case DISCONNECT_CAUSE_RESELLER_CALL_LIMIT_EXCCEDED:
				return 503;
			case DISCONNECT_CAUSE_EXCEPTION:
			case DISCONNECT_CAUSE_MEDIA_PROCESSING_TIMEOUT:
				return 500;
			// Any cause not listed is answered with 403.
			default:
				return 403;
		}
	}

	/*
	 * The rate of an account for the number (without the caller's prefix): its rate plan through
	 * AccountingAuthenticationUtil.getOriginatingRateID, the time slot in force for slotted rates.
	 * Null when there is none.
	 */
	private RateAndLeaseDetailsDTO getRate(long accountID, String callingID, String number, String switchIP)
	{
		try
		{
			HashMap param = new HashMap();
			// getOriginatingRateID fills param with the destination code and the tax.
			long rateID = AccountingAuthenticationUtil.getOriginatingRateID(accountID, callingID, number, switchIP, param);
			RateDTO rateDTO = rateID == -1 ? null : RateRepository.getInstance().getRate(rateID);
			if (rateDTO == null)
			{
				return null;
			}
			RateAndLeaseDetailsDTO dto = new RateAndLeaseDetailsDTO();
			dto.m_accountID = accountID;
			dto.m_rateID = rateID;
			dto.m_rateType = rateDTO.getIsSlotted();
			dto.m_DestCode = (String) param.get(AccountingAuthenticationUtil.DESTINATION_CODE);
			dto.m_gracePeriod = rateDTO.getGracePeriod();
			dto.m_connectionFee = rateDTO.m_connectionFee;
			dto.m_failedCallDuration = rateDTO.getFailedCallDuration();
			Double tax = (Double) param.get(AccountingAuthenticationUtil.TAX);
			// A tax set on the rate itself wins over the tax from param.
			dto.m_originatingTax = rateDTO.taxPercentage > 0 ? rateDTO.taxPercentage : (tax == null ? 0 : tax.doubleValue());
			if (rateDTO.getIsSlotted() == RateDTO.RATE_TYPE_FLAT)
			{
				dto.m_orignatingFlatRate = rateDTO.getFlatRate();
				dto.m_firstInterval = rateDTO.getFirstInterval();
				dto.m_incrementalInterval = rateDTO.getIncrementInterval();
				return dto;
			}
			ArrayList<SlotDTO> slots = SlottedRateRepository.getInstance().getSlottedDTOListByRateID(rateID);
			long now = System.currentTimeMillis();
			BillGenerator billGenerator = new BillGenerator();
			// The first slot that covers the current time gives the rate. When no slot matches,
			// the method returns null and the call is refused for no rate.
			for (int i = 0; slots != null && i < slots.size(); i++)
			{
				SlotDTO slot = slots.get(i);
				if (billGenerator.checkForMatchingInterval(slot.m_slotDay, slot.m_slotStartHour, slot.m_slotStartMin, slot.m_slotEndHour, slot.m_slotEndMin, now, now))
				{
					dto.m_orignatingFlatRate = slot.m_slotRate;
					dto.m_firstInterval = slot.m_slotfirstInterval;
					dto.m_incrementalInterval = slot.m_slotincrementInterval;
					return dto;
				}
			}
		}
		catch (Exception e)
		{
			logger.fatal("Exception at getting rate of account:" + accountID, e);
		}
		return null;
	}

	private boolean isRegisteredFrom(String userName, String ip, int port)
	{
		ArrayList<RegistrationDTO> registrations = Registrar.getInstance().getRegistrations(new ByteArray(userName.getBytes()));
		if (registrations != null)
		{
			for (int i = 0; i < registrations.size(); i++)
			{
				RegistrationDTO reg = registrations.get(i);
				if (reg.m_reqIP != null && reg.m_reqIP.getHostAddress().equals(ip) && reg.m_reqPort == port)
				{
					return true;
				}
			}
		}
		return false;
	}

	/* ------------------------------------------------------------------ routes */

	/*
	 * The routes of the call: those of the caller, else of the first parent that has routes, by the
	 * destinations that prefix the number (longest first; only the longest when DB key 21 is 1).
	 */
	private ArrayList<RouteInfoDTO> getRoutes(Dialog dialog, ClientDTO clientDTO, String callingID, String number, RateAndLeaseDetailsDTO callerRate, String switchIP)
	{
		ArrayList<RouteInfoDTO> routes = new ArrayList<RouteInfoDTO>();
		ArrayList<PrefixTranslationDTO> translations = PrefixTranslationRepository.getInstance().getTransaltionByAccountID(clientDTO.getAccountID());
		PrefixTranslationDTO translation = null;
		for (int i = 0; translations != null && i < translations.size(); i++)
		{
			PrefixTranslationDTO t = translations.get(i);
			// The longest incoming prefix wins.
			if (t.getIncomingPrefix() != null && number.startsWith(t.getIncomingPrefix()) && (translation == null || translation.getIncomingPrefix().length() < t.getIncomingPrefix().length()))
			{
				translation = t;
			}
		}
		if (translation != null)
		{
			// A null replacement simply removes the prefix. For example, incoming "0", replacement
			// "88" and number 0171 give 88171.
			number = (translation.getReplacementPrefix() == null ? "" : translation.getReplacementPrefix()) + number.substring(translation.getIncomingPrefix().length());
		}
		String routingNumber = number;
		// The ported number is used only to find destinations. The routes still dial the
		// translated number.
		if (RadiusConfigurationConstants.portabilityEnabled == 1)
		{
			String ported = PortabilityRepoLookupUtil.lookupDestCodeFromPortabilityByPhoneNo(number);
			if (ported != null && !ported.equals(number))
			{
				routingNumber = ported;
				dialog.isPortableNumber = true;
			}
		}
		RouteRequestDTO request = new RouteRequestDTO();
		request.switchID = iTelSwitchApplication.sharedSecretID;
		request.dialedNumber = number;
		request.callingID = callingID;
		request.orgCallRate = callerRate.m_orignatingFlatRate;
		// The value is in the range 1..100.
		request.probability = random.nextInt(100) + 1;
		request.isPortableNumber = dialog.isPortableNumber;
		request.enableLossLessRouting = "1".equals(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ENABLE_LOSS_LESS_ROUTING));
		boolean longestOnly = "1".equals(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.USE_LONGEST_DESTINATION_CODE_ONLY_FOR_ROUTING));

		long routingAccountID = clientDTO.getAccountID();
		// The walk goes up to the first account in the chain that has routes of its own.
		while (routingAccountID != -1 && !RouteRepository.getInstance().isClientHaveRoute(routingAccountID))
		{
			ClientDTO dto = ClientRepository.getInstance().getClient(routingAccountID);
			routingAccountID = dto == null ? -1 : dto.getParentAccountNo();
		}
		HashSet<Long> routeIDs = new HashSet<Long>();
		HashMap<String, Double> rateByNumberAndPlan = new HashMap<String, Double>();
		HashMap<String, String> destCodeByNumberAndPlan = new HashMap<String, String>();
		HashSet<Long> seen = new HashSet<Long>();
		// If an account's destinations give no route, the next parent is tried. seen stops a loop
		// in the parent chain.
		while (routingAccountID != -1 && routes.size() == 0 && seen.add(routingAccountID))
		{
			request.orgAccountID = routingAccountID;
			// Destination codes are tried longest first. For 88017 with a maximum length of 4, the
			// order is 8801, 880, 88, 8.
			int codeLength = Math.min(DestinationRepository.getInstance().getMaxDestinationCodeLength(), routingNumber.length());
			// The map is shared with getLowCostRouteByClientSwitchID; once it holds "STOP_RETRY",
			// no shorter code is tried.
			for (; codeLength > 0 && !rateByNumberAndPlan.containsKey("STOP_RETRY"); codeLength--)
			{
				DestinationDTO destinationDTO = DestinationRepository.getInstance().getDestination(routingNumber.substring(0, codeLength));
				if (destinationDTO == null)
				{
					continue;
				}
				request.destinationID = destinationDTO.m_destinationID;
				ArrayList<RouteDTO> list = RouteRepository.getInstance().getLowCostRouteByClientSwitchID(request, rateByNumberAndPlan, destCodeByNumberAndPlan);
				if (list == null || list.size() == 0)
				{
					continue;
				}
				for (RouteDTO routeDTO : list)
				{
					// A route found under a longer code is not added twice. Routes tied to
					// prefixes must accept this callingID.
					if (routeIDs.contains(routeDTO.m_routeID) || !PrefixBasedRouteReposity.getInstance().isRouteValidForPrefix(routeDTO.m_routeID, callingID))
					{
						continue;
					}
					RouteInfoDTO info = toRouteInfo(routeDTO, number);
					if (info != null)
					{
						routeIDs.add(routeDTO.m_routeID);
						routes.add(info);
					}
				}
				// With longestOnly, only the longest code that returned routes is used.
				if (longestOnly)
				{
					break;
				}
			}
			ClientDTO dto = ClientRepository.getInstance().getClient(routingAccountID);
			routingAccountID = dto == null ? -1 : dto.getParentAccountNo();
		}
		return routes;
	}

	/*
	 * The route to the contact of the dialed PIN when the caller is a PIN too and calls between PIN users
	 * are free (DB key 30 is 1); null otherwise or when the dialed PIN is not registered.
	 */
	private RouteInfoDTO getFreePinRoute(long accountID, String dialedNumber)
	{
		PinDTO calledPinDTO = PinRepository.getInstance().getPinByPinNO(dialedNumber);
		// Both the caller and the dialed number must be PINs, and the setting must be 1.
		if (calledPinDTO == null || PinRepository.getInstance().getPinByAccountID(accountID) == null || !"1".equals(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.PIN_TO_PIN_CALL_FREE)))
		{
			return null;
		}
		RouteDTO routeDTO = new RouteDTO();
		routeDTO.routeGatewayType = RouteDTO.ROUTE_GATEWAY_TYPE_PIN;
		routeDTO.m_terminatingGWID = calledPinDTO.pinAccountID;
		routeDTO.rtpProxyEnabled = 0;
		return toRouteInfo(routeDTO, dialedNumber);
	}

	private RouteInfoDTO toRouteInfo(RouteDTO routeDTO, String number)
	{
		RouteInfoDTO info = new RouteInfoDTO();
		if (routeDTO.routeGatewayType == RouteDTO.ROUTE_GATEWAY_TYPE_PIN)
		{
			// a route to a registered PIN client
			PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(routeDTO.m_terminatingGWID);
			ArrayList<RegistrationDTO> registrations = pinDTO == null ? null : Registrar.getInstance().getRegistrations(new ByteArray(pinDTO.pinNO.getBytes()));
			if (registrations == null || registrations.size() == 0)
			{
				// An unregistered PIN gives no route, and the caller skips it.
				return null;
			}
			// Only the first registration of the PIN is used.
			RegistrationDTO reg = registrations.get(0);
			info.TerminatingIP = reg.m_reqIP.getHostAddress();
			info.TerminatingPort = reg.m_reqPort;
			info.terminatingClientAccountID = routeDTO.m_terminatingGWID;
			info.isEncoded = reg.isEncoded;
			info.lorreNoHeader = reg.lorreNoHeader;
			info.isDynamicKey = reg.dynamickey;
			info.pushURL = reg.pushURL;
			info.imei = reg.imei;
		}
		else
		{
			GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.m_terminatingGWID);
			if (gatewayDTO == null)
			{
				return null;
			}
			info.TerminatingIP = gatewayDTO.getGatewayIP();
			// A route port above 0 overrides the gateway's port.
			info.TerminatingPort = routeDTO.m_terminatingPort > 0 ? routeDTO.m_terminatingPort : gatewayDTO.m_gatewayPort;
			info.terminatingClientAccountID = gatewayDTO.getAccountID();
			info.gatewayUserName = gatewayDTO.getGatewayUserName();
			info.gatewayUserPassword = gatewayDTO.getGatewayUserPassword();
		}
		String prefix = routeDTO.m_prefix == null ? "" : routeDTO.m_prefix;
		// Digits are stripped only when fewer than the number's length. For example, strip 2 and
		// prefix "9" turn 00123 into 9123, and strip 5 leaves 00123 unchanged.
		String stripped = routeDTO.m_stripDigits > 0 && routeDTO.m_stripDigits < number.length() ? number.substring(routeDTO.m_stripDigits) : number;
		info.dialedNumber = prefix + stripped;
		info.terPrefix = prefix;
		info.protocolID = routeDTO.m_routingProtocolID;
		info.routeID = routeDTO.m_routeID;
		info.randomCallerID = routeDTO.setRandomCallerID;
		info.terDestCode = routeDTO.terDestCodeByRate;
		info.terRateID = routeDTO.terRateID;
		info.isProxy = routeDTO.rtpProxyEnabled == 1;
		return info;
	}

	/* ------------------------------------------------------------------ lease and bill */

	// the bill of a call of the given seconds at the rate's pulses, tax included
	static double getAmount(RateAndLeaseDetailsDTO dto, int billedDuration)
	{
		// No billed seconds means no charge, so not even the connection fee is billed.
		if (billedDuration <= 0)
		{
			return 0;
		}
		// The connection fee is taxed too. For example, 90 s at 2.0 per minute with fee 0.1 and
		// tax 5% gives 3.1 + 0.155 = 3.255.
		double amount = (billedDuration * dto.m_orignatingFlatRate) / 60 + dto.m_connectionFee;
		return amount + (amount * dto.m_originatingTax) / 100;
	}

	static int getBilledDuration(RateAndLeaseDetailsDTO dto, int seconds)
	{
		return BillGenerator.getBilledDuration(seconds, dto.m_gracePeriod, dto.m_firstInterval, dto.m_incrementalInterval);
	}

	private static LeaseDTO getLease(long accountID)
	{
		LeaseDTO leaseDTO = leaseAmountByAccountID.get(accountID);
		if (leaseDTO == null)
		{
			// putIfAbsent followed by get means concurrent callers all end up with the same
			// LeaseDTO.
			leaseAmountByAccountID.putIfAbsent(accountID, new LeaseDTO());
			leaseDTO = leaseAmountByAccountID.get(accountID);
		}
		return leaseDTO;
	}

	/*
	 * The seconds beyond alreadyLeased that the account of dto can pay for (the balance not leased,
	 * plus what this call holds leased), up to leaseTimeAtonce; -1 when it can't pay the first pulse.
	 */
	private int getAffordableDuration(RateAndLeaseDetailsDTO dto, int alreadyLeased)
	{
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(dto.m_accountID);
		if (clientDTO == null)
		{
			return -1;
		}
		// A zero or negative rate gets the full lease time with no balance check. This also keeps
		// the division below away from zero.
		if (dto.m_orignatingFlatRate <= 0)
		{
			return ConfigurationConstants.leaseTimeAtonce;
		}
		// This call's own unbilled lease is already part of the account's leaseAmount, so it is
		// added back; without it a renewal would count the call's lease against itself and shrink
		// or refuse the next lease.
		double money = clientDTO.getTotalLimit() - getLease(dto.m_accountID).leaseAmount + dto.m_LastLeaseAmount;
		// This inverts getAmount, where amount = (seconds * rate / 60 + connection fee) * (1 + tax
		// / 100). For example, money 10, tax 0, fee 0, and rate 6 per minute give 1.666 minutes.
		double minutes = (money * 100 / (100 + dto.m_originatingTax) - dto.m_connectionFee) / dto.m_orignatingFlatRate;
		// The small epsilon keeps an exact balance such as 1.0 minute from flooring to 59 s
		// because of double rounding.
		long billable = (long) Math.floor(minutes * 60 + 1e-6);
		if (billable < dto.m_firstInterval || billable <= 0)
		{
			return -1;
		}
		if (dto.m_incrementalInterval > 0)
		{
			// This rounds down to whole pulses so a lease never covers more than the balance. With
			// first 60 and increment 6, 100 s becomes 60 + (40 / 6) * 6 = 96 s.
			billable = dto.m_firstInterval + ((billable - dto.m_firstInterval) / dto.m_incrementalInterval) * dto.m_incrementalInterval;
		}
		// The result is only the extra seconds beyond what the call already holds leased. With 96
		// billable, grace 0 and 60 already leased, it is 36.
		long seconds = billable + dto.m_gracePeriod - alreadyLeased;
		if (seconds <= 0)
		{
			// On the first lease (alreadyLeased 0), nothing affordable means refuse (-1). On a
			// renewal it means no further lease (0).
			return alreadyLeased == 0 ? -1 : 0;
		}
		return (int) Math.min(seconds, ConfigurationConstants.leaseTimeAtonce);
	}

	// leases on dto's account the bill of totalSeconds of call, beyond what the call holds leased already
	private void lease(RateAndLeaseDetailsDTO dto, int totalSeconds)
	{
		int billed = getBilledDuration(dto, totalSeconds);
		double amount = getAmount(dto, billed);
		// Only the increase over this call's current lease is added to the account. For example, a
		// first lease of 0.5 renewed to 1.2 adds 0.7.
		getLease(dto.m_accountID).increaseLeaseAmount(amount - dto.m_LastLeaseAmount);
		dto.m_LastLeaseAmount = amount;
		dto.m_lastBilledDuration = billed;
	}

	private ArrayList<RateAndLeaseDetailsDTO> getRateList(Dialog dialog)
	{
		synchronized (rateInfoByOriginatingKey)
		{
			return dialog.orgTableKey == null ? null : rateInfoByOriginatingKey.get(dialog.orgTableKey);
		}
	}

	/*
	 * The next lease of a running call, in seconds: what every account of the call can still pay for,
	 * up to leaseTimeAtonce; 0 when one of them can't.
	 */
	public int getLeaseTimeForCall(Dialog dialog)
	{
		ArrayList<RateAndLeaseDetailsDTO> rateList = getRateList(dialog);
		if (rateList == null || rateList.size() == 0)
		{
			return 0;
		}
		// actualDuration (ms) holds the seconds leased so far.
		int leased = (int) (dialog.actualDuration / 1000);
		int leaseTime = ConfigurationConstants.leaseTimeAtonce;
		synchronized (leaseAmountByAccountID)
		{
			for (RateAndLeaseDetailsDTO dto : rateList)
			{
				// Math.max turns -1 into 0, so one account that can't pay stops the whole call's
				// renewal.
				leaseTime = Math.min(leaseTime, Math.max(getAffordableDuration(dto, leased), 0));
			}
		}
		logger.debug("next lease of session:" + dialog.acctSessionID + " is " + leaseTime + " s");
		return leaseTime;
	}

	/*
	 * isLeaseCompleted false: leases dialog.currentLeaseDuration more seconds on every account of the
	 * call (currentLeaseDuration becomes 0 when one of them can't pay it).
	 * isLeaseCompleted true: the call is over; gives back what is leased and not billed
	 * (after calculateBilledAmount: the lease beyond the bill; without it: all of it).
	 */
	public void calculateLeaseAmount(Dialog dialog, boolean isLeaseCompleted)
	{
		ArrayList<RateAndLeaseDetailsDTO> rateList = getRateList(dialog);
		if (rateList == null)
		{
			return;
		}
		synchronized (leaseAmountByAccountID)
		{
			if (isLeaseCompleted)
			{
				for (RateAndLeaseDetailsDTO dto : rateList)
				{
					if (dto.m_LastLeaseAmount > 0)
					{
						getLease(dto.m_accountID).decreaseLeaseAmount(dto.m_LastLeaseAmount);
					}
					// It is zeroed so that a second give-back returns nothing.
					dto.m_LastLeaseAmount = 0;
				}
				return;
			}
			// total is the seconds already leased plus the next lease. lease() prices the whole
			// total and adds only the difference.
			int total = (int) (dialog.actualDuration / 1000) + dialog.currentLeaseDuration;
			for (RateAndLeaseDetailsDTO dto : rateList)
			{
				// Every account is checked before any is leased, so either all accounts are leased
				// or none is.
				if (getAffordableDuration(dto, (int) (dialog.actualDuration / 1000)) < dialog.currentLeaseDuration)
				{
					logger.debug("account:" + dto.m_accountID + " can't pay the next lease of session:" + dialog.acctSessionID);
					dialog.currentLeaseDuration = 0;
					return;
				}
			}
			for (RateAndLeaseDetailsDTO dto : rateList)
			{
				lease(dto, total);
			}
		}
	}

	/*
	 * The bill of the connected time, at the pulses of each account's rate (with the floor/ceil
	 * setting of DB keys 26 and 36 like BillGenerator).
	 */
	public void calculateBilledAmount(Dialog dialog, long durationInMiliSegond)
	{
		ArrayList<RateAndLeaseDetailsDTO> rateList = getRateList(dialog);
		if (rateList == null)
		{
			return;
		}
		long adjust = 0;
		try
		{
			if ("0".equals(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.FLOOR_CALL_DURATION)))
			{
				String ceil = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.CALL_DURATION_FOR_CEIL_CALCULATION);
				// With floor off, a fraction of a second above the ceil setting (ms) rounds up.
				// With ceil 500 the adjustment is 499, so 10 500 ms bills 10 s and 10 501 ms bills
				// 11 s. With no ceil value, any fraction rounds up. An unparsable value leaves
				// adjust 0, which floors.
				adjust = 999 - (ceil == null ? 0 : Integer.parseInt(ceil));
			}
		}
		catch (Exception e)
		{
			logger.debug("Exception at getting floor/ceil setting", e);
		}
		int seconds = (int) ((durationInMiliSegond + adjust) / 1000);
		synchronized (leaseAmountByAccountID)
		{
			for (RateAndLeaseDetailsDTO dto : rateList)
			{
				// the billed part of the lease stays leased until the CDR writer charges it
				double leased = dto.m_LastLeaseAmount + dto.m_AggregateBilledAmount;
				// No duration, or a duration within the rate's failed-call seconds, bills nothing.
				// The whole lease then stays in m_LastLeaseAmount to be given back.
				if (durationInMiliSegond <= 0 || seconds <= dto.m_failedCallDuration)
				{
					dto.m_billedDuration = 0;
					dto.m_AggregateBilledAmount = 0;
				}
				else
				{
					dto.m_billedDuration = getBilledDuration(dto, seconds);
					dto.m_AggregateBilledAmount = getAmount(dto, dto.m_billedDuration);
				}
				// leased adds back the previously billed amount, so calling this twice for the
				// same call gives the same split. For example, lease 1.0 and bill 0.7 leave 0.3,
				// and a second call again gives 0.3 + 0.7 - 0.7. The amount never goes below 0
				// when the bill exceeds the lease.
				dto.m_LastLeaseAmount = Math.max(0, leased - dto.m_AggregateBilledAmount);
			}
		}
	}

	/* ------------------------------------------------------------------ challenge */

	/*
	 * True when this answered the INVITE itself: a 407 challenge (the caller must authenticate and sent
	 * no valid credentials yet, or a stale nonce), or a 403 (unknown user or wrong digest). A valid
	 * digest sets the caller's user name to the authenticated user.
	 */
	public boolean sendChallenge(Dialog dialog)
	{
		SIPDTO sipDTO = dialog.m_SipDTO;
		if (sipDTO == null)
		{
			return false;
		}
		ProxyAuthorization auth = sipDTO.m_HeaderProxyAuthorization;
		if (auth != null && auth.m_Header && auth.m_AuthResponseLength > 0)
		{
			byte[] data = sipDTO.m_data;
			ByteArray nonce = RegistrarImplementation.unquote(data, auth.m_AuthNonce, auth.m_AuthNonceLength);
			// A stale or unknown nonce is answered with a new 407 with stale=true, so the client
			// retries without asking the user again.
			if (!RegistrarImplementation.isValidNonce(nonce))
			{
				sendProxyAuthenticate(dialog, true);
				return true;
			}
			ByteArray authUser = RegistrarImplementation.unquote(data, auth.m_AuthUser, auth.m_AuthUserLength);
			ByteArray password = authUser == null ? null : (ByteArray) UserRepository.getInstance().getPassword(authUser);
			// The digest method comes from the CSeq header.
			if (password == null || !RegistrarImplementation.isValidDigest(authUser, RegistrarImplementation.unquote(data, auth.m_AuthRealm, auth.m_AuthRealmLength), password,
					new ByteArray(data, sipDTO.m_HeaderCseq.m_Method, sipDTO.m_HeaderCseq.m_MethodLength), RegistrarImplementation.unquote(data, auth.m_AuthUri, auth.m_AuthUriLength), nonce,
					RegistrarImplementation.unquote(data, auth.m_AuthNc, auth.m_AuthNcLength), RegistrarImplementation.unquote(data, auth.m_AuthCnonce, auth.m_AuthCnonceLength),
					RegistrarImplementation.unquote(data, auth.m_AuthQop, auth.m_AuthQopLength), RegistrarImplementation.unquote(data, auth.m_AuthResponse, auth.m_AuthResponseLength)))
			{
				logger.debug("INVITE refused, wrong credentials of user:" + authUser);
				sendResponse(dialog, Status.STATUS_CODE_FORBIDDEN);
				return true;
			}
			// A valid digest names the caller for checkAuthorization.
			dialog.m_UserName = authUser.toString();
			return false;
		}
		if (!mustAuthenticate(dialog))
		{
			return false;
		}
		sendProxyAuthenticate(dialog, false);
		return true;
	}

	/*
	 * doAuthentication (DB key 35) asks for the digest of every caller but the gateways known by their
	 * IP:port; a user registered from the INVITE's address only when sendChallengeForRegisterdUser (key 56).
	 */
	private boolean mustAuthenticate(Dialog dialog)
	{
		if (!ConfigurationConstants.doAuthentication)
		{
			return false;
		}
		GatewayDTO gatewayDTO = dialog.callGeneratorIP == null ? null : GatewayRepository.getInstance().getGateway(dialog.callGeneratorIP, dialog.callGeneratorPort, 1);
		if (gatewayDTO != null && (gatewayDTO.getGatewayTypeID() == 1 || gatewayDTO.getGatewayTypeID() == 3))
		{
			return false;
		}
		if (dialog.m_UserName != null && isRegisteredFrom(dialog.m_UserName, dialog.callGeneratorIP, dialog.callGeneratorPort))
		{
			return ConfigurationConstants.sendChallengeForRegisterdUser;
		}
		return true;
	}

	// the dialog stays in m_OrgTable: SIP absorbs the ACK and retransmissions, and clears it
	private void sendResponse(Dialog dialog, int status)
	{
		try
		{
			DatagramPacket packet = new DatagramPacket(new byte[SIPProcessor.DATAGRAM_PACKET_SIZE], SIPProcessor.DATAGRAM_PACKET_SIZE);
			MessageFactory.getInstance().createReponseMessage(dialog.m_SipDTO, status, packet, dialog);
			send(dialog, packet);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at sending " + status, e);
		}
	}

	private void send(Dialog dialog, DatagramPacket packet)
	{
		// The response goes out on the socket the INVITE came in on, or on orgSocket when none is
		// set.
		iTelSwitchApplication.sendSignalMessage(dialog.m_SipDTO.receiverSocket != null ? dialog.m_SipDTO.receiverSocket : iTelSwitchApplication.orgSocket, packet, dialog.acctSessionID, MessageUtil.ORG_OUT);
	}

	/*
	 * 407 with the Via, From, To (with a tag), Call-ID and CSeq of the INVITE and a Proxy-Authenticate
	 * of realm DB key 23 and the current nonce.
	 */
	private void sendProxyAuthenticate(Dialog dialog, boolean stale)
	{
		try
		{
			SIPDTO sipDTO = dialog.m_SipDTO;
			// ISO-8859-1 maps every byte to one char, so header bytes survive the conversion back.
			String request = new String(sipDTO.m_data, "ISO-8859-1");
			int end = request.indexOf("\r\n\r\n");
			String[] lines = (end < 0 ? request : request.substring(0, end)).split("\r\n");
			StringBuilder out = new StringBuilder("SIP/2.0 ").append(new String(Responses.response[Status.STATUS_CODE_PROXY_AUTHENTICATE_REQUIRED])).append("\r\n");
			for (int i = 1; i < lines.length; i++)
			{
				String line = lines[i];
				int colon = line.indexOf(':');
				String name = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase();
				// Compact header forms (v, f, i) are copied as well.
				if (name.equals("via") || name.equals("v") || name.equals("from") || name.equals("f") || name.equals("call-id") || name.equals("i") || name.equals("cseq"))
				{
					out.append(line).append("\r\n");
				}
				else if (name.equals("to") || name.equals("t"))
				{
					out.append(line);
					// A To tag is added when the INVITE carries none.
					if (line.toLowerCase().indexOf(";tag=") < 0)
					{
						out.append(";tag=").append(new String(MessageUtil.pickTag()));
					}
					out.append("\r\n");
				}
			}
			out.append("Proxy-Authenticate: Digest realm=\"").append(new String(ConfigurationConstants.realm)).append("\",nonce=\"").append(new String(MessageFactory.getNonce())).append("\",algorithm=MD5");
			if (stale)
			{
				out.append(",stale=true");
			}
			out.append("\r\nContent-Length: 0\r\n\r\n");
			byte[] message = out.toString().getBytes("ISO-8859-1");
			// The buffer is at least DATAGRAM_PACKET_SIZE and twice the message. LorreNo encodes
			// it in place and returns the length to send.
			byte[] buffer = new byte[Math.max(SIPProcessor.DATAGRAM_PACKET_SIZE, message.length * 2)];
			System.arraycopy(message, 0, buffer, 0, message.length);
			int length = message.length;
			if (sipDTO.m_lorreNo)
			{
				byte[] lorreNoSenderHeader = sipDTO.lorreNoSenderHeader != null ? sipDTO.lorreNoSenderHeader : ConfigurationConstants.lorreNoSenderHeader;
				length = sipDTO.dynamicKey ? LorreNo.getInstance().encodeWithDynamickey(buffer, length) : LorreNo.getInstance().encode(buffer, 0, length, buffer, 0, lorreNoSenderHeader, false);
			}
			DatagramPacket packet = new DatagramPacket(buffer, length, sipDTO.m_IpAddress, sipDTO.m_PortNo);
			logger.debug("sending 407 to " + sipDTO.m_IpAddress + ":" + sipDTO.m_PortNo + " for session:" + dialog.acctSessionID);
			send(dialog, packet);
		}
		catch (Exception e)
		{
			logger.fatal("Exception at sending 407", e);
		}
	}
}
