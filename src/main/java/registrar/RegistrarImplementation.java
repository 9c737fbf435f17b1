package registrar;

import billing.PinFirtUseTimeUpdater;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import factory.MessageFactory;
import factory.Responses;

import galmeTix.IMEIDAO;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import lorreno.LorreNo;

import obnenia.Authorization;
import obnenia.DeclareHeaderValue;
import obnenia.EndPointHeader;
import obnenia.Header;
import obnenia.PidfInformationHeader;
import obnenia.SIPDTO;
import obnenia.Status;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.GroupChatDTO;
import presence.IMProcessor;
import presence.MessageHistoryParamDTO;
import presence.OldMessageSenderThread;
import presence.PublishInfoDTO;
import presence.PushNotificationRepository;

import queuemanager.QueueManager;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MD5;
import util.MessageUtil;

/**
 * The registrar: reads QueueManager.m_RegisterQueue and answers REGISTER (digest
 * authentication against the PIN's billing password), OPTIONS, INFO, NOTIFY,
 * PUBLISH (presence state with SIP-ETag / SIP-If-Match) and SUBSCRIBE (presence of
 * a buddy or of all buddies, NOTIFYs through NotifyMessageSender), hands UPDATE to
 * IMProcessor and keeps the registrations and the published states.
 */
public class RegistrarImplementation extends Registrar
{
	private static final int PACKET_SIZE = 2048;
	/**
	 * These defaults are for SUBSCRIBE and PUBLISH without an expiry; REGISTER uses the configured
	 * max instead.
	 */
	private static final int DEFAULT_SUBSCRIPTION_EXPIRES = 3600;
	private static final int DEFAULT_PUBLISH_EXPIRES = 3600;

	/**
	 * These are the parameter values of the 401 challenge and its stale flag.
	 */
	private static final byte[] m_algorithmMD5 = "MD5".getBytes();
	private static final byte[] m_staleTrue = "true".getBytes();
	/**
	 * Compact forms are listed too, so a request written with them is still echoed. CSeq has no
	 * compact form.
	 */
	private static final byte[][] m_viaNames = { DeclareHeaderValue.m_headerVia, DeclareHeaderValue.m_headerViaCompact };
	private static final byte[][] m_fromNames = { DeclareHeaderValue.m_headerFrom, DeclareHeaderValue.m_headerFromCompact };
	private static final byte[][] m_toNames = { DeclareHeaderValue.m_headerTo, DeclareHeaderValue.m_headerToCompact };
	private static final byte[][] m_callIDNames = { DeclareHeaderValue.m_headerCallID, DeclareHeaderValue.m_headerCallIDCompact };
	private static final byte[][] m_cseqNames = { DeclareHeaderValue.m_headerCseq };
	private static final byte[][] m_contactNames = { DeclareHeaderValue.m_headerContact, DeclareHeaderValue.m_headerContactCompact };

	// user name -> the registered devices of the user; each list is replaced, never changed in place,
	// so that RegistrationSender can serialize the map while the registrar works
	ConcurrentHashMap<ByteArray, ArrayList<RegistrationDTO>> registrations;
	// user name -> the published states of the user's devices (same rule)
	ConcurrentHashMap<ByteArray, ArrayList<PublishInfoDTO>> publishInfoByUser;

	SIPDTO sipDTO;
	IMEIDAO imeiDAO = new IMEIDAO();

	// set while answering: the nonce of a 401 was stale / the SIP-ETag of a PUBLISH answer
	boolean staleNonce = false;
	byte[] sipETag = null;

	public RegistrarImplementation()
	{
		super();
		registrations = new ConcurrentHashMap<ByteArray, ArrayList<RegistrationDTO>>();
		publishInfoByUser = new ConcurrentHashMap<ByteArray, ArrayList<PublishInfoDTO>>();
		sdpBuffer = new byte[PACKET_SIZE];
	}

	public void run()
	{
		running = true;
		logger.debug("Registrar started");

		while (running)
		{
			try
			{
				sipDTO = QueueManager.m_RegisterQueue.take();
				processMessage(sipDTO);
			}
			catch (InterruptedException ie)
			{
				logger.debug("Registrar interrupted");
			}
			catch (Exception ee)
			{
				logger.fatal("Exception at processing message of the register queue:", ee);
			}
		}
		logger.debug("Registrar stopped");
	}

	public void shutdown()
	{
		super.shutdown();
		interrupt();
	}

	protected void processMessage(SIPDTO sipDto) throws Exception
	{
		// m_statusName holds a method code below 100 for requests and the status code for
		// responses.
		int method = sipDto.m_Status.m_statusName;

		if (method >= 100)
		{
			processResponse(sipDto);
			return;
		}

		switch (method)
		{
			case Status.METHOD_REGISTER:
				processRegister(sipDto);
				break;
			case Status.METHOD_INFO:
			case Status.METHOD_NOTIFY:
				if (isCallMessage(sipDto))
				{
					toSIPProcessor(sipDto);
				}
				else
				{
					// INFO and NOTIFY outside a call just get a 200.
					sendResponse(sipDto, Status.STATUS_CODE_OK, -1, null, null);
				}
				break;
			case Status.METHOD_OPTION:
				sendResponse(sipDto, Status.STATUS_CODE_OK, -1, null, null);
				break;
			case Status.METHOD_PUBLISH:
				processPublish(sipDto);
				break;
			case Status.METHOD_SUBSCRIBE:
				processSubscribe(sipDto);
				break;
			case Status.METHOD_UPDATE:
				// UPDATE is handed over with a fresh packet buffer.
				IMProcessor.getInstance().processStatusUpdate(sipDto, new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE));
				break;
			default:
				logger.debug("Registrar got a request it does not handle, method:" + method);
		}
	}

	/*
	 * Responses in the register queue: to the NOTIFYs the switch sent (stop the retransmission), to the
	 * SUBSCRIBEs it sent (uninstall notices), to UPDATE (IMProcessor) and to the REGISTERs relayed to the
	 * external registrar.
	 */
	protected void processResponse(SIPDTO sipDto)
	{
		int statusCode = sipDto.m_Status.m_statusName;
		byte[] data = sipDto.m_data;

		if (isCSeqMethod(sipDto, DeclareHeaderValue.m_methodNotify))
		{
			ByteArray callID = getCallID(sipDto);
			// A 1xx leaves the entry in place; only a final answer removes it.
			if (callID == null || NotifyMessageSender.notifyDToByCallID == null || !NotifyMessageSender.notifyDToByCallID.containsKey(callID))
			{
				// not a presence NOTIFY of the switch (e.g. a NOTIFY of a REFER): the call's business
				toSIPProcessor(sipDto);
			}
			else if (statusCode >= 200)
			{
				logger.debug("NOTIFY answered with " + statusCode + " for call id:" + callID);
				NotifyMessageSender.notifyDToByCallID.remove(callID);
			}
		}
		else if (isCSeqMethod(sipDto, DeclareHeaderValue.m_methodSubscribe))
		{
			ByteArray event = getHeaderValue(sipDto, sipDto.m_HeaderEvent);
			// Only a 2xx to an uninstall SUBSCRIBE is acted on.
			if (statusCode >= 200 && statusCode < 300 && event != null && tokenEquals(event, DeclareHeaderValue.m_EventValueUninstalled))
			{
				ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
				dto.actionType = ImAndPresenceUtilDTO.ACTION_HANDLE_UNINSTALLED_RESPONSE;
				dto.srcUser = getUserName(data, sipDto.m_HeaderFrom).toString();
				dto.terUser = getUserName(data, sipDto.m_HeaderTo).toString();
				BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
			}
			else
			{
				logger.debug("response " + statusCode + " to SUBSCRIBE with event:" + event);
			}
		}
		else if (isCSeqMethod(sipDto, DeclareHeaderValue.m_methodUpdate))
		{
			IMProcessor.getInstance().processUpdate200Ok(sipDto);
		}
		else if (isCSeqMethod(sipDto, DeclareHeaderValue.m_methodRegister))
		{
			logger.debug("response " + statusCode + " to a relayed REGISTER from " + sipDto.m_IpAddress + ":" + sipDto.m_PortNo);
		}
		else
		{
			logger.debug("Registrar ignores response:" + statusCode);
		}
	}

	/*
	 * INFO and NOTIFY come here by their method; those of a call (Event: refer, or a Call-ID of a call
	 * dialog) belong to the SIPProcessor.
	 */
	private boolean isCallMessage(SIPDTO sipDto)
	{
		ByteArray event = getHeaderValue(sipDto, sipDto.m_HeaderEvent);
		if (event != null && tokenEquals(event, DeclareHeaderValue.m_EventHeaderRefer))
		{
			return true;
		}
		ByteArray callID = getCallID(sipDto);
		// A Call-ID known in either call table belongs to a call.
		return callID != null && (QueueManager.m_OrgTable.containsKey(callID) || QueueManager.m_TerTable.containsKey(callID));
	}

	private void toSIPProcessor(SIPDTO sipDto)
	{
		// queuePushTime is stamped when the message is handed over.
		sipDto.queuePushTime = System.currentTimeMillis();
		QueueManager.m_NonRegisterQueue.offer(sipDto);
	}

	/******************************************** REGISTER ********************************************/

	protected void processRegister(SIPDTO sipDto) throws Exception
	{
		byte[] data = sipDto.m_data;
		ByteArray userName = getUserName(data, sipDto.m_HeaderTo);

		// The To user is taken first, and the From user when To has none.
		if (userName == null || userName.length == 0)
		{
			userName = getUserName(data, sipDto.m_HeaderFrom);
		}
		if (userName == null || userName.length == 0)
		{
			sendResponse(sipDto, Status.STATUS_CODE_BAD_REQUEST, -1, null, null);
			return;
		}

		// The relay happens before authentication, so every REGISTER is copied out, even one
		// refused here.
		if (ConfigurationConstants.forwardRegistrationToOtherServer)
		{
			relayToExternalRegistrar(sipDto);
		}

		Authorization auth = sipDto.m_HeaderAuthorization;

		if (auth == null || !auth.m_Header || auth.m_AuthResponseLength <= 0)
		{
			logger.debug("REGISTER without credentials from user:" + userName + ", sending challenge");
			// Without credentials the answer is a 401 with the current nonce.
			sendResponse(sipDto, Status.STATUS_CODE_UNAUTHORIZED, -1, null, null);
			return;
		}

		ByteArray nonce = unquote(data, auth.m_AuthNonce, auth.m_AuthNonceLength);

		if (!isValidNonce(nonce))
		{
			logger.debug("stale nonce from user:" + userName + ", sending challenge");
			staleNonce = true;
			try
			{
				sendResponse(sipDto, Status.STATUS_CODE_UNAUTHORIZED, -1, null, null);
			}
			finally
			{
				staleNonce = false;
			}
			return;
		}

		ByteArray authUser = unquote(data, auth.m_AuthUser, auth.m_AuthUserLength);
		UserInfo userInfo = UserRepository.getInstance().getUserInformation(userName);
		ByteArray password = (ByteArray) UserRepository.getInstance().getPassword(userName);

		// The digest user name has to equal the registering user, so credentials of one account
		// never register another.
		if (userInfo == null || password == null || !userName.equals(authUser))
		{
			logger.debug("REGISTER refused, unknown user:" + userName + " auth user:" + authUser);
			sendResponse(sipDto, Status.STATUS_CODE_FORBIDDEN, -1, null, null);
			return;
		}

		// The method for HA2 comes from CSeq, which carries the request's method name.
		if (!isValidDigest(authUser, unquote(data, auth.m_AuthRealm, auth.m_AuthRealmLength), password, new ByteArray(data, sipDto.m_HeaderCseq.m_Method, sipDto.m_HeaderCseq.m_MethodLength),
				unquote(data, auth.m_AuthUri, auth.m_AuthUriLength), nonce, unquote(data, auth.m_AuthNC, auth.m_AuthNCLength), unquote(data, auth.m_AuthCnonce, auth.m_AuthCnonceLength),
				unquote(data, auth.m_AuthQop, auth.m_AuthQopLength), unquote(data, auth.m_AuthResponse, auth.m_AuthResponseLength)))
		{
			logger.debug("REGISTER refused, wrong password for user:" + userName);
			sendResponse(sipDto, Status.STATUS_CODE_FORBIDDEN, -1, null, null);
			return;
		}

		String imei = sipDto.m_imeiNumber;

		// Requests without an IMEI are not checked against the restriction.
		if (ConfigurationConstants.enableIMEIRestriction && imei != null && imei.length() > 0)
		{
			imeiDAO.updateIMEIRegistration(userName.toString(), imei);
			if (!imeiDAO.checkIMEIValidity(userName.toString(), imei))
			{
				logger.debug("REGISTER refused, IMEI:" + imei + " not allowed for user:" + userName);
				sendResponse(sipDto, Status.STATUS_CODE_FORBIDDEN, -1, null, null);
				return;
			}
		}

		// No expiry (-1) and anything above the max both become the max, e.g. a max of 1800 turns
		// 7200 into 1800. 0 unregisters.
		int expires = getRequestedExpires(sipDto);
		int maxExpires = getMaxExpires();

		if (expires < 0 || expires > maxExpires)
		{
			expires = maxExpires;
		}

		if (expires == 0)
		{
			// "Contact: *" removes every device of the user. Otherwise only the device matching
			// this request goes, by IMEI, else by IP and port.
			if (isStarContact(sipDto))
			{
				removeRegistrations(userName, null);
			}
			else
			{
				removeRegistrations(userName, createRegistrationDTO(sipDto, userName, 0));
			}
			// The unregister answer carries Expires 0.
			sendResponse(sipDto, Status.STATUS_CODE_OK, 0, userInfo, MessageUtil.pickTag());
			logger.debug("user:" + userName + " unregistered");
			return;
		}

		RegistrationDTO regDTO = createRegistrationDTO(sipDto, userName, expires);
		// Several devices are kept only when both the user's flag and the switch allow it.
		// Otherwise the new device replaces all others.
		boolean newRegistration = addRegistration(userName, regDTO, userInfo.m_multipleRegitration && iTelSwitchApplication.allowMultiterminality);

		// The 200 goes out before the push URL, PIN and buddy work is queued.
		sendResponse(sipDto, Status.STATUS_CODE_OK, expires, userInfo, MessageUtil.pickTag());
		logger.debug("user:" + userName + " registered from " + regDTO.m_reqIP + ":" + regDTO.m_reqPort + " for " + expires + " s");

		if (regDTO.pushURL != null)
		{
			// The push URL is queued only when it differs from the stored one.
			String oldURL = PushNotificationRepository.getInstance().getPushNotificationURLByUser(userName.toString());
			if (!regDTO.pushURL.equals(oldURL))
			{
				ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
				dto.actionType = ImAndPresenceUtilDTO.ACTION_UPDATE_PUSH_URL;
				dto.srcUser = userName.toString();
				dto.urlOrName = regDTO.pushURL;
				PushURLUpdater.getInstance().addToQueue(dto);
			}
		}

		if (newRegistration)
		{
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName.toString());
			if (pinDTO != null)
			{
				// A pinLastRegistrationTime of 0 marks an account that never registered. Its
				// pending subscriptions are resolved; otherwise pending notifications are sent.
				boolean firstRegistration = (pinDTO.pinLastRegistrationTime == 0);
				PinFirtUseTimeUpdater.getInstance().pinAccountIDQueue.offer(pinDTO.pinAccountID);

				ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
				dto.srcUser = pinDTO.pinNO;
				dto.actionType = firstRegistration ? ImAndPresenceUtilDTO.ACTION_UPDATE_PENDING_SUBSCRIBER : ImAndPresenceUtilDTO.ACTION_SEND_PENDING_NOTIFICATION;
				BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
			}
		}
	}

	public static boolean isValidNonce(ByteArray nonce)
	{
		if (nonce == null || nonce.length == 0)
		{
			return false;
		}
		byte[] nonceInMessage = MessageUtil.copy(nonce.arr, nonce.offset, nonce.length);
		// The previous nonce is accepted too, so a client challenged just before the nonce changed
		// still passes.
		return Arrays.equals(MessageFactory.getNonce(), nonceInMessage) || Arrays.equals(MessageFactory.getOldNonce(), nonceInMessage);
	}

	/*
	 * RFC 2617 digest: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri),
	 * response = MD5(HA1:nonce[:nc:cnonce:qop]:HA2), from the unquoted pieces of the credentials
	 * (a null realm is the switch's). The check of a REGISTER's Authorization and of an INVITE's
	 * Proxy-Authorization (AuthorizationProcessorImplementation).
	 */
	public static boolean isValidDigest(ByteArray user, ByteArray realm, ByteArray password, ByteArray method, ByteArray uri, ByteArray nonce, ByteArray nc, ByteArray cnonce, ByteArray qop, ByteArray response)
	{
		ByteArrayBuffer secretInDigest = new ByteArrayBuffer(new byte[1024]);
		ByteArrayBuffer responseInDigest = new ByteArrayBuffer(new byte[1024]);
		secretInDigest.append(user).append(':');
		if (realm != null)
		{
			secretInDigest.append(realm);
		}
		else
		{
			secretInDigest.append(ConfigurationConstants.realm);
		}
		secretInDigest.append(':').append(password);
		byte[] secretDigest = MD5.digest(secretInDigest);

		// The buffer is reused for the final digest input. It is laid out as
		// HA1hex:nonce:nc:cnonce:qop:HA2hex, or HA1hex:nonce:HA2hex when there is no qop.
		secretInDigest.reset();
		MessageUtil.toHex(secretDigest, secretInDigest);
		secretInDigest.append(':').append(nonce).append(':');
		if (qop != null && qop.length > 0)
		{
			secretInDigest.append(nc).append(':');
			secretInDigest.append(cnonce).append(':');
			secretInDigest.append(qop).append(':');
		}

		responseInDigest.append(method);
		responseInDigest.append(':');
		if (uri != null)
		{
			responseInDigest.append(uri);
		}
		// HA2's hex is appended straight after the last colon.
		MessageUtil.toHex(MD5.digest(responseInDigest), secretInDigest);

		responseInDigest.reset();
		MessageUtil.toHex(MD5.digest(secretInDigest), responseInDigest);

		// Hex is compared ignoring case, so a client sending upper-case hex still matches. A null
		// response never matches.
		return response != null && new String(responseInDigest.arr, responseInDigest.offset, responseInDigest.length).equalsIgnoreCase(response.toString());
	}

	private RegistrationDTO createRegistrationDTO(SIPDTO sipDto, ByteArray userName, int expires) throws UnknownHostException
	{
		long currentTime = System.currentTimeMillis();
		InetAddress address = sipDto.m_IpAddress;
		int port = sipDto.m_PortNo;

		// When the request names the client's original source, that address and port identify the
		// device, not the packet's sender.
		if (sipDto.orgSrcIP != null && sipDto.orgSrcIP.length() > 0 && sipDto.orgSrcPort > 0)
		{
			address = InetAddress.getByName(sipDto.orgSrcIP);
			port = sipDto.orgSrcPort;
		}

		// The expiry is in ms, e.g. 3600 s from now t gives t + 3,600,000. The 1000L keeps the
		// product in long arithmetic.
		RegistrationDTO regDTO = new RegistrationDTO(userName, address, port, currentTime + expires * 1000L);
		regDTO.m_reqTime = currentTime;
		regDTO.isEncoded = sipDto.m_lorreNo;
		regDTO.newKey = sipDto.newLorreNoKey;
		regDTO.dynamickey = sipDto.dynamicKey;
		if (sipDto.lorreNoSenderHeader != null)
		{
			regDTO.lorreNoHeader = sipDto.lorreNoSenderHeader;
		}
		regDTO.originalSrcIP = address.getHostAddress();
		regDTO.orginalSrcPort = port;
		regDTO.imei = sipDto.m_imeiNumber;

		ByteArray pushURL = getHeaderValue(sipDto, sipDto.m_HeaderPushNotification);
		if (pushURL != null && pushURL.length > 0)
		{
			regDTO.pushURL = pushURL.toString();
		}

		ByteArray location = getHeaderValue(sipDto, sipDto.m_LocationHeader);
		if (location != null)
		{
			// The location is split on ',', ';', ':' or blanks, and both parts have to be
			// integers, e.g. "23,90". A part that does not parse stops there, and what was set
			// before stays.
			String[] latitudeAndLongitude = location.toString().split("[,;: ]+");
			if (latitudeAndLongitude.length >= 2)
			{
				try
				{
					regDTO.latitude = Long.parseLong(latitudeAndLongitude[0].trim());
					regDTO.longitude = Long.parseLong(latitudeAndLongitude[1].trim());
				}
				catch (Exception e)
				{
					logger.debug("could not read location:" + location);
				}
			}
		}
		return regDTO;
	}

	/*
	 * Stores the registration; returns true when the device was not registered before (or moved).
	 */
	private synchronized boolean addRegistration(ByteArray userName, RegistrationDTO regDTO, boolean multipleRegistration)
	{
		// The method is synchronized with the other writers of the maps. The list is always
		// rebuilt, never changed in place.
		ArrayList<RegistrationDTO> oldList = registrations.get(userName);
		ArrayList<RegistrationDTO> newList = new ArrayList<RegistrationDTO>();
		boolean newRegistration = true;

		if (oldList != null)
		{
			for (int i = 0; i < oldList.size(); i++)
			{
				RegistrationDTO oldDTO = oldList.get(i);
				if (isSameDevice(oldDTO, regDTO))
				{
					// The device is counted as new unless the stored entry equals this one. It
					// keeps its NOTIFY sequence either way.
					newRegistration = !oldDTO.equals(regDTO);
					regDTO.m_notifySeq = oldDTO.m_notifySeq;
				}
				else if (multipleRegistration)
				{
					newList.add(oldDTO);
				}
			}
		}
		// The registration just made always ends up last in the list.
		newList.add(regDTO);
		registrations.put(userName, newList);
		return newRegistration;
	}

	/*
	 * Removes the given device of the user, or every device when regDTO is null; the user's published
	 * state of a removed device goes too.
	 */
	private void removeRegistrations(ByteArray userName, RegistrationDTO regDTO)
	{
		ArrayList<RegistrationDTO> removed = new ArrayList<RegistrationDTO>();

		// The list is rebuilt under the lock. Published states are removed after it is released,
		// so buddy notices are queued without holding it.
		synchronized (this)
		{
			ArrayList<RegistrationDTO> oldList = registrations.get(userName);
			if (oldList == null)
			{
				return;
			}
			ArrayList<RegistrationDTO> newList = new ArrayList<RegistrationDTO>();
			for (int i = 0; i < oldList.size(); i++)
			{
				RegistrationDTO oldDTO = oldList.get(i);
				if (regDTO == null || isSameDevice(oldDTO, regDTO))
				{
					removed.add(oldDTO);
				}
				else
				{
					newList.add(oldDTO);
				}
			}
			if (newList.size() == 0)
			{
				// An empty list removes the key, since getRegistrations returning null means "not
				// registered" to PUBLISH and SUBSCRIBE.
				registrations.remove(userName);
			}
			else
			{
				registrations.put(userName, newList);
			}
		}

		for (int i = 0; i < removed.size(); i++)
		{
			RegistrationDTO oldDTO = removed.get(i);
			removePublishInfo(userName, oldDTO.imei, oldDTO.m_reqIP, oldDTO.m_reqPort);
		}
	}

	private boolean isSameDevice(RegistrationDTO first, RegistrationDTO second)
	{
		// The IMEI decides when both entries have one; otherwise IP and port do.
		if (first.imei != null && second.imei != null)
		{
			return first.imei.equals(second.imei);
		}
		return first.m_reqIP.equals(second.m_reqIP) && first.m_reqPort == second.m_reqPort;
	}

	/*
	 * Sends a copy of the REGISTER to externalRegistrarIP:externalRegistrarPort with the source of
	 * the client in X-iTelSrcIPAndPort, as the copies to the backup server carry it.
	 */
	private void relayToExternalRegistrar(SIPDTO sipDto)
	{
		try
		{
			byte[] data = sipDto.m_data;
			int length = getMessageLength(data);
			String srcIPAndPort = DeclareHeaderValue.orgSrcIpAndPortStr + sipDto.m_IpAddress.getHostAddress() + ":" + sipDto.m_PortNo + "\r\n";
			// The header end is the start of the blank line, so the added line lands after the
			// last header and before the body.
			int headerEnd = findHeaderEnd(data, length);
			// The buffer is sized exactly as the REGISTER plus the added line.
			ByteArrayBuffer relay = new ByteArrayBuffer(new byte[length + srcIPAndPort.length()]);
			relay.append(data, 0, headerEnd);
			relay.append(srcIPAndPort.getBytes());
			relay.append(data, headerEnd, length - headerEnd);

			DatagramPacket packet = new DatagramPacket(relay.arr, relay.offset, relay.length, InetAddress.getByName(ConfigurationConstants.externalRegistrarIP), ConfigurationConstants.externalRegistrarPort);
			iTelSwitchApplication.sendSignalMessage(sipDto.receiverSocket != null ? sipDto.receiverSocket : iTelSwitchApplication.orgSocket, packet, null, MessageUtil.ORG_OUT);
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at relaying REGISTER to external registrar:", ee);
		}
	}

	/******************************************** PUBLISH ********************************************/

	protected void processPublish(SIPDTO sipDto) throws Exception
	{
		byte[] data = sipDto.m_data;
		ByteArray userName = getUserName(data, sipDto.m_HeaderFrom);

		// Only registered users may publish; anyone else gets 403.
		if (userName == null || getRegistrations(userName) == null)
		{
			logger.debug("PUBLISH refused, user not registered:" + userName);
			sendResponse(sipDto, Status.STATUS_CODE_FORBIDDEN, -1, null, null);
			return;
		}

		// A PUBLISH without an expiry gets 3600 s. Unlike REGISTER, there is no upper bound.
		int expires = getRequestedExpires(sipDto);
		if (expires < 0)
		{
			expires = DEFAULT_PUBLISH_EXPIRES;
		}

		InetAddress address = sipDto.m_IpAddress;
		int port = sipDto.m_PortNo;
		if (sipDto.orgSrcIP != null && sipDto.orgSrcIP.length() > 0 && sipDto.orgSrcPort > 0)
		{
			address = InetAddress.getByName(sipDto.orgSrcIP);
			port = sipDto.orgSrcPort;
		}

		ByteArray ifMatch = getHeaderValue(sipDto, sipDto.m_HeaderSipIfMatch);
		PublishInfoDTO oldDTO = null;
		ArrayList<PublishInfoDTO> publishList = publishInfoByUser.get(userName);

		// SIP-If-Match has to name an ETag this user holds, else the answer is 412. Without it the
		// device is matched by IMEI or by source.
		if (ifMatch != null && ifMatch.length > 0)
		{
			if (publishList != null)
			{
				for (int i = 0; i < publishList.size(); i++)
				{
					PublishInfoDTO dto = publishList.get(i);
					if (dto.sipEntityTag != null && MessageUtil.equals(dto.sipEntityTag, 0, dto.sipEntityTag.length, ifMatch.arr, ifMatch.offset, ifMatch.length))
					{
						oldDTO = dto;
						break;
					}
				}
			}
			if (oldDTO == null)
			{
				logger.debug("PUBLISH of user:" + userName + " names unknown entity tag:" + ifMatch);
				sendResponse(sipDto, Status.STATUS_CODE_CONDITIONAL_REQUEST_FAILED, -1, null, null);
				return;
			}
		}
		else if (publishList != null)
		{
			for (int i = 0; i < publishList.size(); i++)
			{
				PublishInfoDTO dto = publishList.get(i);
				if (isSamePublisher(dto, sipDto.m_imeiNumber, address, port))
				{
					oldDTO = dto;
					break;
				}
			}
		}

		if (expires == 0)
		{
			if (oldDTO != null)
			{
				removePublishInfo(userName, oldDTO.imei, oldDTO.m_publishIP, oldDTO.m_publishPort);
			}
			// An expiry of 0 removes the state, and the 200 still carries the removed ETag.
			sipETag = (oldDTO != null) ? oldDTO.sipEntityTag : null;
			try
			{
				sendResponse(sipDto, Status.STATUS_CODE_OK, 0, null, null);
			}
			finally
			{
				sipETag = null;
			}
			return;
		}

		PublishInfoDTO publishDTO = new PublishInfoDTO();
		publishDTO.m_PublishUserName = userName;
		publishDTO.publishExpirationTime = System.currentTimeMillis() + expires * 1000L;
		// Every PUBLISH gets a new ETag, so the previous one no longer matches a later
		// SIP-If-Match.
		publishDTO.sipEntityTag = MessageUtil.pickTag();
		publishDTO.m_publishIP = address;
		publishDTO.m_publishPort = port;
		publishDTO.receiverSocket = sipDto.receiverSocket;
		publishDTO.isLorreNo = sipDto.m_lorreNo;
		publishDTO.isDynamicKey = sipDto.dynamicKey;
		if (sipDto.lorreNoSenderHeader != null)
		{
			publishDTO.lorreNoSenderHeader = sipDto.lorreNoSenderHeader;
		}
		publishDTO.imei = sipDto.m_imeiNumber;
		publishDTO.m_callID = copyHeader(data, sipDto.m_HeaderCallId);
		publishDTO.m_fromTag = MessageUtil.copy(data, sipDto.m_HeaderFrom.m_Tag, sipDto.m_HeaderFrom.m_TagLength);
		publishDTO.m_toTag = MessageUtil.copy(data, sipDto.m_HeaderTo.m_Tag, sipDto.m_HeaderTo.m_TagLength);

		// A refresh without a PIDF body keeps the previous state, note and location.
		if (oldDTO != null)
		{
			publishDTO.m_BasicStatus = oldDTO.m_BasicStatus;
			publishDTO.m_note = oldDTO.m_note;
			publishDTO.m_IMStatus = oldDTO.m_IMStatus;
			publishDTO.m_Location = oldDTO.m_Location;
			publishDTO.m_notifySeq = oldDTO.m_notifySeq;
			publishDTO.sendNonDeliveredMessage = oldDTO.sendNonDeliveredMessage;
		}

		PidfInformationHeader pidf = sipDto.m_pidfInfoHeader;
		if (pidf != null && pidf.header)
		{
			ByteArray status = trim(data, pidf.m_pidfStatus, pidf.m_pidfStatusLength);
			// Any status but "closed" counts as open, including a missing one.
			if (status != null && tokenEquals(status, DeclareHeaderValue.m_statusClosed))
			{
				publishDTO.m_BasicStatus = PublishInfoDTO.STATUS_CLOSED;
			}
			else
			{
				publishDTO.m_BasicStatus = PublishInfoDTO.STATUS_OPEN;
			}
			publishDTO.m_note = MessageUtil.copy(data, pidf.m_pidfNote, pidf.m_pidfNoteLength);
			publishDTO.m_IMStatus = MessageUtil.copy(data, pidf.m_pidfStatusIM, pidf.m_pidfStatusIMLength);
			publishDTO.m_Location = MessageUtil.copy(data, pidf.m_pidfStatusLocation, pidf.m_pidfStatusLocationLength);
		}
		if (publishDTO.m_note == null)
		{
			// a state without a note (no PIDF, or a PIDF without <note>) still goes into the NOTIFYs
			publishDTO.m_note = new byte[0];
		}

		synchronized (this)
		{
			// The new state goes first in the rebuilt list. getPublishInfo with no originator and
			// the SUBSCRIBE answer both read index 0, so the device that published last is the one
			// reported.
			ArrayList<PublishInfoDTO> oldList = publishInfoByUser.get(userName);
			ArrayList<PublishInfoDTO> newList = new ArrayList<PublishInfoDTO>();
			newList.add(publishDTO);
			if (oldList != null)
			{
				for (int i = 0; i < oldList.size(); i++)
				{
					PublishInfoDTO dto = oldList.get(i);
					// The replaced entry and any other entry of the same device are dropped, so a
					// device never has two states.
					if (dto != oldDTO && !isSamePublisher(dto, publishDTO.imei, address, port))
					{
						newList.add(dto);
					}
				}
			}
			publishInfoByUser.put(userName, newList);
		}

		sipETag = publishDTO.sipEntityTag;
		try
		{
			sendResponse(sipDto, Status.STATUS_CODE_OK, expires, null, null);
		}
		finally
		{
			sipETag = null;
		}
		logger.debug("user:" + userName + " published status:" + publishDTO.m_BasicStatus + " etag:" + new String(publishDTO.sipEntityTag));

		// Buddies are told only on a first publish or when open/closed changes.
		if (oldDTO == null || oldDTO.m_BasicStatus != publishDTO.m_BasicStatus)
		{
			notifyBuddies(userName, publishDTO.m_BasicStatus);
		}
	}

	private boolean isSamePublisher(PublishInfoDTO dto, String imei, InetAddress address, int port)
	{
		if (dto.imei != null && imei != null)
		{
			return dto.imei.equals(imei);
		}
		return dto.m_publishIP != null && dto.m_publishIP.equals(address) && dto.m_publishPort == port;
	}

	/*
	 * Removes the published state of one device; when the user has none left, the buddies are told
	 * the user went offline.
	 */
	private void removePublishInfo(ByteArray userName, String imei, InetAddress address, int port)
	{
		boolean wentOffline = false;

		synchronized (this)
		{
			ArrayList<PublishInfoDTO> oldList = publishInfoByUser.get(userName);
			if (oldList == null)
			{
				return;
			}
			ArrayList<PublishInfoDTO> newList = new ArrayList<PublishInfoDTO>();
			for (int i = 0; i < oldList.size(); i++)
			{
				PublishInfoDTO dto = oldList.get(i);
				if (!isSamePublisher(dto, imei, address, port))
				{
					newList.add(dto);
				}
			}
			if (newList.size() == 0)
			{
				publishInfoByUser.remove(userName);
				wentOffline = true;
			}
			else
			{
				publishInfoByUser.put(userName, newList);
			}
		}

		if (wentOffline)
		{
			notifyBuddies(userName, PublishInfoDTO.STATUS_CLOSED);
		}
	}

	/*
	 * Tells the online buddies of the user about the user's new state, when the switch sends
	 * online/offline notifications by itself (sendAutomaticOnlineOfflineNotification).
	 */
	private void notifyBuddies(ByteArray userName, byte status)
	{
		if (!ConfigurationConstants.sendAutomaticOnlineOfflineNotification)
		{
			return;
		}
		try
		{
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName.toString());
			if (pinDTO == null)
			{
				return;
			}
			HashMap<Long, BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(pinDTO.pinAccountID);
			if (buddyMap == null)
			{
				return;
			}
			ArrayList<Long> buddyIDList = new ArrayList<Long>(buddyMap.keySet());
			for (int i = 0; i < buddyIDList.size(); i++)
			{
				long buddyID = buddyIDList.get(i);
				BuddyInfoDTO buddyInfoDTO = buddyMap.get(buddyID);
				// The user itself and buddies with notices switched off are skipped. A buddy
				// without an info entry is still told.
				if (buddyID == pinDTO.pinAccountID || (buddyInfoDTO != null && !buddyInfoDTO.sendOnlineOfflineNotification))
				{
					continue;
				}
				// The buddy's account ID goes in as enrolTimeStamp, with 2 as the sending
				// direction.
				sendNotificationToOnlineBuddy(userName, status, pinDTO, buddyID, 2);
			}
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at notifying buddies of user:" + userName, ee);
		}
	}

	/******************************************** SUBSCRIBE ********************************************/

	protected void processSubscribe(SIPDTO sipDto) throws Exception
	{
		byte[] data = sipDto.m_data;
		ByteArray subscriberUserName = getUserName(data, sipDto.m_HeaderFrom);
		ByteArray toUserName = getUserName(data, sipDto.m_HeaderTo);
		ByteArray event = getHeaderValue(sipDto, sipDto.m_HeaderEvent);

		if (subscriberUserName == null || toUserName == null)
		{
			sendResponse(sipDto, Status.STATUS_CODE_BAD_REQUEST, -1, null, null);
			return;
		}

		// Uninstall, Group Chat and IM History are handled before presence. Group Chat and IM
		// History do their own registration check.
		if (event != null && tokenEquals(event, DeclareHeaderValue.m_EventValueUninstalled))
		{
			ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
			dto.actionType = ImAndPresenceUtilDTO.ACTION_HANDLE_UNINSTALL_DIALER;
			dto.srcUser = subscriberUserName.toString();
			dto.terUser = toUserName.toString();
			BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
			sendResponse(sipDto, Status.STATUS_CODE_OK, 0, null, MessageUtil.pickTag());
			return;
		}

		if (event != null && tokenEquals(event, DeclareHeaderValue.m_EventValueGroupChat))
		{
			processGroupChatSubscribe(sipDto, subscriberUserName);
			return;
		}

		if (event != null && tokenEquals(event, DeclareHeaderValue.m_EventIMHistory))
		{
			processIMHistorySubscribe(sipDto, subscriberUserName, toUserName);
			return;
		}

		if (event == null || !tokenEquals(event, DeclareHeaderValue.m_EventValuePresence))
		{
			logger.debug("SUBSCRIBE with event not handled here:" + event);
			// Any other or missing event is answered 489.
			sendResponse(sipDto, Status.STATUS_CODE_BAD_EVENT, -1, null, null);
			return;
		}

		PinDTO subscriberPinDTO = PinRepository.getInstance().getPinByPinNO(subscriberUserName.toString());
		if (subscriberPinDTO == null || getRegistrations(subscriberUserName) == null)
		{
			logger.debug("SUBSCRIBE refused, subscriber not registered:" + subscriberUserName);
			sendResponse(sipDto, Status.STATUS_CODE_FORBIDDEN, -1, null, null);
			return;
		}

		int expires = getRequestedExpires(sipDto);
		if (expires < 0)
		{
			expires = DEFAULT_SUBSCRIPTION_EXPIRES;
		}

		// To "*" means all buddies. getUserName copies the name into its own array, so comparing
		// whole arrays is exact.
		boolean allBuddies = Arrays.equals(toUserName.arr, MessageUtil.star);
		PinDTO buddyPinDTO = allBuddies ? null : PinRepository.getInstance().getPinByPinNO(toUserName.toString());
		byte[] toTag = MessageUtil.pickTag();
		// An unknown number gets 202 and goes into the pending subscriptions.
		int reason = (allBuddies || buddyPinDTO != null) ? Status.STATUS_CODE_OK : Status.STATUS_CODE_ACCEPTED;

		sendResponse(sipDto, reason, expires, null, toTag);

		if (!allBuddies && expires > 0)
		{
			updateBuddyList(sipDto, subscriberPinDTO, buddyPinDTO, toUserName);
		}

		// No NOTIFY follows an unsubscribe or a SUBSCRIBE to an unknown number.
		if (expires == 0 || (!allBuddies && buddyPinDTO == null))
		{
			return;
		}

		NotifySendingDTO notifyDTO = new NotifySendingDTO();
		notifyDTO.subscriberUserName = subscriberUserName;
		notifyDTO.toUserName = toUserName;
		// The tags are swapped for the NOTIFY: the To tag of this answer becomes its From tag, and
		// the subscriber's From tag becomes its To tag. The Call-ID is that of the SUBSCRIBE.
		notifyDTO.m_fromTag = toTag;
		notifyDTO.m_toTag = MessageUtil.copy(data, sipDto.m_HeaderFrom.m_Tag, sipDto.m_HeaderFrom.m_TagLength);
		notifyDTO.notifyCallID = copyHeader(data, sipDto.m_HeaderCallId);
		if (notifyDTO.notifyCallID == null)
		{
			notifyDTO.notifyCallID = MessageUtil.pickCallID();
		}
		if (notifyDTO.m_toTag == null)
		{
			notifyDTO.m_toTag = MessageUtil.pickTag();
		}
		notifyDTO.subscribedToDisplayName = MessageUtil.copy(data, sipDto.m_HeaderTo.m_UserDisplayName, sipDto.m_HeaderTo.m_UserDisplayNameLength);
		// The state is closed unless the buddy has a published state, and then it is that of the
		// most recent publish.
		notifyDTO.notificationStatus = PublishInfoDTO.STATUS_CLOSED;

		if (!allBuddies)
		{
			ArrayList<PublishInfoDTO> buddyPublishList = getPublishInfoList(toUserName);
			if (buddyPublishList != null && buddyPublishList.size() > 0)
			{
				notifyDTO.notificationStatus = buddyPublishList.get(0).m_BasicStatus;
			}
		}
		notifyDTO.publishUserStatus = notifyDTO.notificationStatus;

		NotifyMessageSender.getInstance().addToQueue(notifyDTO);
	}

	/*
	 * Event: Group Chat: the action (X-Member-Status, 0-8 of GroupChatDTO) on the group X-GroupID with
	 * Subject (topic), X-Members (comma separated), Timestamp, X-iTelGroupType goes to the GroupChatUpdater.
	 */
	private void processGroupChatSubscribe(SIPDTO sipDto, ByteArray subscriberUserName) throws Exception
	{
		if (getRegistrations(subscriberUserName) == null)
		{
			logger.debug("Group Chat SUBSCRIBE refused, subscriber not registered:" + subscriberUserName);
			sendResponse(sipDto, Status.STATUS_CODE_FORBIDDEN, -1, null, null);
			return;
		}
		GroupChatDTO dto = new GroupChatDTO();
		dto.fromUser = subscriberUserName.toString();
		dto.fromUserImei = sipDto.m_imeiNumber;
		dto.groupType = sipDto.groupType;
		dto.timeStamp = System.currentTimeMillis();

		ByteArray value = getHeaderValue(sipDto, sipDto.m_HeaderMemberStatus);
		// A missing X-Member-Status means the subscribe action. An unreadable one gives -1, which
		// the range check refuses.
		int action = (value != null) ? parseInt(value.arr, value.offset, value.length) : GroupChatDTO.GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE;
		value = getHeaderValue(sipDto, sipDto.m_HeaderGroupId);
		dto.groupID = (value != null) ? parseLong(value) : -1;
		value = getHeaderValue(sipDto, sipDto.m_HeaderTimeStamp);
		// The client's Timestamp is used when it is positive; otherwise the arrival time.
		if (value != null && parseLong(value) > 0)
		{
			dto.timeStamp = parseLong(value);
		}
		value = getHeaderValue(sipDto, sipDto.m_HeaderSubject);
		if (value != null)
		{
			dto.groupChatTopicName = MessageUtil.copy(value.arr, value.offset, value.length);
		}
		value = getHeaderValue(sipDto, sipDto.m_HeaderMembers);
		if (value != null)
		{
			dto.memberList = new ArrayList<String>();
			// Members are split on ',' or ';' and blanks are dropped, e.g. "a, b,,c" gives a, b,
			// c.
			String[] members = value.toString().split("[,;]");
			for (int i = 0; i < members.length; i++)
			{
				if (members[i].trim().length() > 0)
				{
					dto.memberList.add(members[i].trim());
				}
			}
		}
		// The action has to lie between the subscribe and typing codes. Every action except
		// subscribe, pending and create needs a group ID above 0.
		if (action < GroupChatDTO.GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE || action > GroupChatDTO.GROUP_CHAT_UPDATE_TYPING_NOTIFICATION
			|| (action != GroupChatDTO.GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE && action != GroupChatDTO.GROUP_CHAT_PENDING_EVENT
				&& action != GroupChatDTO.GROUP_CHAT_GROUP_CREATE && dto.groupID <= 0))
		{
			sendResponse(sipDto, Status.STATUS_CODE_BAD_REQUEST, -1, null, null);
			return;
		}
		dto.actionType = (byte) action;
		// The 200 only confirms receipt; the outcome goes out later by NOTIFY.
		sendResponse(sipDto, Status.STATUS_CODE_OK, 0, null, MessageUtil.pickTag());
		GroupChatUpdater.getInstance().addToQueue(dto);
	}

	/*
	 * Event: IM History: To * = the last message of each chat, To a user = the messages with that user
	 * (X-iTelFromtime / X-iTelTotime), To the subscriber = the messages not delivered yet; sent by
	 * OldMessageSenderThread through IMProcessor.
	 */
	private void processIMHistorySubscribe(SIPDTO sipDto, ByteArray subscriberUserName, ByteArray toUserName) throws Exception
	{
		PinDTO subscriberPinDTO = PinRepository.getInstance().getPinByPinNO(subscriberUserName.toString());
		if (subscriberPinDTO == null || getRegistrations(subscriberUserName) == null)
		{
			logger.debug("IM History SUBSCRIBE refused, subscriber not registered:" + subscriberUserName);
			sendResponse(sipDto, Status.STATUS_CODE_FORBIDDEN, -1, null, null);
			return;
		}
		MessageHistoryParamDTO param = new MessageHistoryParamDTO();
		param.requestByClientID = subscriberPinDTO.pinAccountID;
		param.imei = sipDto.m_imeiNumber;
		param.fromTime = sipDto.m_FromTime;
		param.toTime = sipDto.m_ToTime;
		ByteArray groupID = getHeaderValue(sipDto, sipDto.m_HeaderGroupId);
		if (groupID != null)
		{
			param.groupID = parseLong(groupID);
		}
		// "*" asks for the last message of each chat. To equal to the subscriber leaves both
		// fields unset.
		if (Arrays.equals(toUserName.arr, MessageUtil.star))
		{
			param.lastMessageOnly = true;
		}
		else if (!toUserName.equals(subscriberUserName))
		{
			PinDTO buddyPinDTO = PinRepository.getInstance().getPinByPinNO(toUserName.toString());
			if (buddyPinDTO == null)
			{
				// An unknown number is answered 404 and nothing is queued.
				sendResponse(sipDto, Status.STATUS_CODE_NOTFOUND, -1, null, null);
				return;
			}
			param.messageHistoryOfClientID = buddyPinDTO.pinAccountID;
		}
		sendResponse(sipDto, Status.STATUS_CODE_OK, 0, null, MessageUtil.pickTag());
		OldMessageSenderThread.getInstance().addToQueue(param);
	}

	private long parseLong(ByteArray value)
	{
		try
		{
			// Any unreadable value gives -1, the same as an absent header.
			return Long.parseLong(value.toString().trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/*
	 * A SUBSCRIBE to a number puts that number into the subscriber's buddy list (the name is the display
	 * name of To), or into the pending subscriptions when the number has no account yet.
	 */
	private void updateBuddyList(SIPDTO sipDto, PinDTO subscriberPinDTO, PinDTO buddyPinDTO, ByteArray toUserName)
	{
		byte[] data = sipDto.m_data;
		ByteArray displayName = unquote(data, sipDto.m_HeaderTo.m_UserDisplayName, sipDto.m_HeaderTo.m_UserDisplayNameLength);
		String name = (displayName != null) ? displayName.toString() : "";

		ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
		dto.srcUser = subscriberPinDTO.pinNO;
		dto.terUser = toUserName.toString();
		dto.urlOrName = name;

		if (buddyPinDTO == null)
		{
			dto.actionType = ImAndPresenceUtilDTO.ACTION_ADD_TO_PENDING_SUBSCRIBER;
		}
		else
		{
			HashMap<Long, BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(subscriberPinDTO.pinAccountID);
			BuddyInfoDTO buddyInfoDTO = (buddyMap != null) ? buddyMap.get(buddyPinDTO.pinAccountID) : null;
			if (buddyInfoDTO == null)
			{
				dto.actionType = ImAndPresenceUtilDTO.ACTION_ADD_BUDDY;
			}
			else if (name.length() > 0 && !name.equals(buddyInfoDTO.buddyNameInContact))
			{
				dto.actionType = ImAndPresenceUtilDTO.ACTION_UPDATE_BUDDY_NAME;
			}
			else
			{
				return;
			}
		}
		BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
	}

	public void sendNotificationToOnlineBuddy(ByteArray subscriberUserName, byte status, PinDTO buddyPinDTO, long enrolTimeStamp, int timeOffset)
	{
		// subscriberUserName is the user whose state changed (buddyPinDTO is its PIN), enrolTimeStamp the
		// account id of the subscriber to tell, timeOffset the notify sending direction
		try
		{
			PinDTO subscriberPinDTO = PinRepository.getInstance().getPinByAccountID(enrolTimeStamp);
			if (subscriberPinDTO == null || subscriberPinDTO.pinNO == null || subscriberPinDTO.pinNO.length() == 0)
			{
				return;
			}
			ByteArray subscriber = new ByteArray(subscriberPinDTO.pinNO.getBytes());
			ArrayList<PublishInfoDTO> subscriberPublishList = getPublishInfoList(subscriber);
			// A subscriber without a published state counts as offline, and nothing is queued.
			if (subscriberPublishList == null || subscriberPublishList.size() == 0)
			{
				logger.debug("subscriber:" + subscriber + " is offline, no notification about:" + subscriberUserName);
				return;
			}

			NotifySendingDTO notifyDTO = new NotifySendingDTO();
			notifyDTO.subscriberUserName = subscriber;
			notifyDTO.toUserName = new ByteArray(subscriberUserName.toString().getBytes());
			notifyDTO.notificationStatus = status;
			notifyDTO.publishUserStatus = status;
			notifyDTO.notifySendingDirection = (byte) timeOffset;
			// Every notice gets a Call-ID and tags of its own.
			notifyDTO.notifyCallID = MessageUtil.pickCallID();
			notifyDTO.m_fromTag = MessageUtil.pickTag();
			notifyDTO.m_toTag = MessageUtil.pickTag();
			NotifyMessageSender.getInstance().addToQueue(notifyDTO);
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at sending notification to online buddy:", ee);
		}
	}

	/******************************************** queries and cleanup ********************************************/

	public ConcurrentHashMap<ByteArray, ArrayList<RegistrationDTO>> getCurrentRegistrations()
	{
		// This is the live map, not a copy. Its lists are replaced, never changed, so a reader
		// sees a whole list.
		return registrations;
	}

	public ArrayList<RegistrationDTO> getRegistrations(ByteArray userName)
	{
		if (userName == null)
		{
			return null;
		}
		return registrations.get(userName);
	}

	public PublishInfoDTO getPublishInfo(ByteArray userName, String orginator)
	{
		ArrayList<PublishInfoDTO> publishList = getPublishInfoList(userName);
		if (publishList == null || publishList.size() == 0)
		{
			return null;
		}
		// With no originator the first state (latest publish) is returned. Otherwise the state
		// with that IMEI, or null.
		if (orginator == null)
		{
			return publishList.get(0);
		}
		for (int i = 0; i < publishList.size(); i++)
		{
			PublishInfoDTO dto = publishList.get(i);
			if (orginator.equals(dto.imei))
			{
				return dto;
			}
		}
		return null;
	}

	public ArrayList<PublishInfoDTO> getPublishInfoList(ByteArray ba)
	{
		if (ba == null)
		{
			return null;
		}
		return publishInfoByUser.get(ba);
	}

	public void cleanupExpiredRegistration()
	{
		long currentTime = System.currentTimeMillis();
		Iterator<ByteArray> iter = registrations.keySet().iterator();

		while (iter.hasNext())
		{
			ByteArray userName = iter.next();
			// The list is fetched once. removeRegistrations puts a new list in the map rather than
			// changing this one, so the loop walks an unchanged list. The map's iterator tolerates
			// the removals.
			ArrayList<RegistrationDTO> list = registrations.get(userName);
			if (list == null)
			{
				continue;
			}
			for (int i = 0; i < list.size(); i++)
			{
				RegistrationDTO regDTO = list.get(i);
				if (regDTO.m_reqExpireTimeInMS < currentTime)
				{
					logger.debug("registration expired for user:" + userName + " at " + regDTO.m_reqIP + ":" + regDTO.m_reqPort);
					removeRegistrations(userName, regDTO);
				}
			}
		}
	}

	public void cleanupExpiredPublish()
	{
		long currentTime = System.currentTimeMillis();
		Iterator<ByteArray> iter = publishInfoByUser.keySet().iterator();

		while (iter.hasNext())
		{
			ByteArray userName = iter.next();
			ArrayList<PublishInfoDTO> list = publishInfoByUser.get(userName);
			if (list == null)
			{
				continue;
			}
			for (int i = 0; i < list.size(); i++)
			{
				// The same rule as for registrations holds: removePublishInfo replaces the list,
				// so this one does not change underfoot.
				PublishInfoDTO dto = list.get(i);
				if (dto.publishExpirationTime < currentTime)
				{
					logger.debug("publish expired for user:" + userName);
					removePublishInfo(userName, dto.imei, dto.m_publishIP, dto.m_publishPort);
				}
			}
		}
	}

	/******************************************** responses ********************************************/

	private void sendResponse(SIPDTO sipDto, int reason, int expires, UserInfo userInfo, byte[] toTag) throws Exception
	{
		DatagramPacket packet = createResponseMessage(sipDto, reason, expires, new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE), userInfo, null, (toTag != null) ? toTag : MessageUtil.pickTag());

		// Over TCP the answer goes back on the request's connection; over UDP it goes out through
		// the receiving socket.
		if (sipDto.receiverTcpSocket != null)
		{
			OutputStream out = sipDto.receiverTcpSocket.getOutputStream();
			out.write(packet.getData(), packet.getOffset(), packet.getLength());
			out.flush();
			return;
		}
		iTelSwitchApplication.sendSignalMessage(sipDto.receiverSocket != null ? sipDto.receiverSocket : iTelSwitchApplication.orgSocket, packet, null, MessageUtil.ORG_OUT);
	}

	/*
	 * Builds the response to the request in serverTransactionDTO into incomingPacket (a new packet when
	 * null), addressed to the request's source. Via, From, CSeq are those of the request; To gets toTag
	 * when it has none; callID, when given, replaces the request's Call-ID. A 401 carries the digest
	 * challenge; expires >= 0 adds Expires (and, for REGISTER, the Contact with its expiry).
	 */
	public DatagramPacket createResponseMessage(SIPDTO serverTransactionDTO, int reason, int expires, DatagramPacket incomingPacket, UserInfo userInfo, byte[] callID, byte[] toTag) throws UnknownHostException
	{
		SIPDTO sipDto = serverTransactionDTO;
		byte[] data = sipDto.m_data;
		// This is the whole array length. findHeaderEnd also stops at a 0 byte, so padding after
		// the message is not read as headers.
		int dataLength = getMessageLength(data);
		DatagramPacket packet = incomingPacket;

		if (packet == null)
		{
			packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
		}
		ByteArrayBuffer response = new ByteArrayBuffer(packet.getData());
		response.offset = packet.getOffset();

		response.append(DeclareHeaderValue.m_SipVersion).append(' ').append(Responses.response[reason]).append('\r', '\n');

		// Every Via line is copied in order. Compact names come out under the full header name.
		appendHeaderLines(response, data, dataLength, m_viaNames, DeclareHeaderValue.m_headerVia);
		appendHeaderLines(response, data, dataLength, m_fromNames, DeclareHeaderValue.m_headerFrom);

		ByteArray to = findHeaderValue(data, dataLength, m_toNames);
		response.append(DeclareHeaderValue.m_headerTo).append(' ');
		if (to != null)
		{
			response.append(to);
		}
		// The tag is added only when the request's To has none, so a request inside a dialog keeps
		// its own.
		if (toTag != null && sipDto.m_HeaderTo.m_TagLength <= 0)
		{
			response.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(toTag);
		}
		response.append('\r', '\n');

		response.append(DeclareHeaderValue.m_headerCallID).append(' ');
		if (callID != null)
		{
			response.append(callID);
		}
		else
		{
			ByteArray requestCallID = findHeaderValue(data, dataLength, m_callIDNames);
			if (requestCallID != null)
			{
				response.append(requestCallID);
			}
		}
		response.append('\r', '\n');

		appendHeaderLines(response, data, dataLength, m_cseqNames, DeclareHeaderValue.m_headerCseq);

		boolean isRegister = isCSeqMethod(sipDto, DeclareHeaderValue.m_methodRegister);

		// The challenge always carries the current nonce, plus stale when set.
		if (reason == Status.STATUS_CODE_UNAUTHORIZED)
		{
			response.append(DeclareHeaderValue.m_headerWwwAuthenticate).append(' ').append(DeclareHeaderValue.m_digest).append(' ');
			response.append(DeclareHeaderValue.m_paramRealm).append('=').append('"').append(ConfigurationConstants.realm).append('"').append(',');
			response.append(DeclareHeaderValue.m_paramNonce).append('=').append('"').append(MessageFactory.getNonce()).append('"').append(',');
			// MD5 is the only algorithm offered.
			response.append(DeclareHeaderValue.m_paramAlgorithm).append('=').append(m_algorithmMD5);
			if (staleNonce)
			{
				response.append(',').append(DeclareHeaderValue.m_paramStale).append('=').append(m_staleTrue);
			}
			response.append('\r', '\n');
		}

		// Expires is added only to a 2xx with an expiry of 0 or more; -1 means none.
		if (reason >= 200 && reason < 300 && expires >= 0)
		{
			// A REGISTER 2xx echoes the Contact without its parameters plus the granted expiry,
			// e.g. "<uri>;x=1" becomes "<uri>;expires=3600".
			if (isRegister && expires > 0)
			{
				ByteArray contact = findHeaderValue(data, dataLength, m_contactNames);
				if (contact != null)
				{
					response.append(DeclareHeaderValue.m_headerContact).append(' ');
					response.append(contactAddress(contact));
					response.append(';').append(DeclareHeaderValue.m_expires).append('=').append(expires).append('\r', '\n');
				}
			}
			response.append(DeclareHeaderValue.m_headerExpires).append(' ').append(expires).append('\r', '\n');
		}

		// sipETag is set only around the PUBLISH answers.
		if (sipETag != null)
		{
			response.append(DeclareHeaderValue.m_headerSipEtag).append(' ').append(sipETag).append('\r', '\n');
		}

		response.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(0).append('\r', '\n');
		response.append('\r', '\n');

		// The answer is encoded when the request was. It uses the request's sender header, else
		// the configured one.
		if (sipDto.m_lorreNo)
		{
			byte[] lorreNoSenderHeader = (sipDto.lorreNoSenderHeader != null) ? sipDto.lorreNoSenderHeader : ConfigurationConstants.lorreNoSenderHeader;
			if (sipDto.dynamicKey)
			{
				response.length = LorreNo.getInstance().encodeWithDynamickey(response.arr, response.length);
			}
			else
			{
				response.length = LorreNo.getInstance().encode(response.arr, response.offset, response.length, response.arr, response.offset, lorreNoSenderHeader, sipDto.dynamicKey);
			}
		}

		packet.setData(response.arr, response.offset, response.length);
		packet.setLength(response.length);
		// The answer goes to the packet's source, not to orgSrcIP.
		packet.setAddress(sipDto.m_IpAddress);
		packet.setPort(sipDto.m_PortNo);
		return packet;
	}

	/******************************************** helpers ********************************************/

	private boolean isStarContact(SIPDTO sipDto)
	{
		return sipDto.m_HeaderContact != null && sipDto.m_HeaderContact.m_starLength > 0;
	}

	/*
	 * The expiry asked for: the Contact's expires parameter, else the Expires header, else -1.
	 */
	private int getRequestedExpires(SIPDTO sipDto)
	{
		byte[] data = sipDto.m_data;

		if (sipDto.m_HeaderContact != null && sipDto.m_HeaderContact.m_ExpiresLength > 0)
		{
			int value = parseInt(data, sipDto.m_HeaderContact.m_Expires, sipDto.m_HeaderContact.m_ExpiresLength);
			// A Contact expires that cannot be read falls back to the Expires header.
			if (value >= 0)
			{
				return value;
			}
		}
		ByteArray expires = getHeaderValue(sipDto, sipDto.m_HeaderExpires);
		if (expires != null)
		{
			return parseInt(expires.arr, expires.offset, expires.length);
		}
		return -1;
	}

	private int getMaxExpires()
	{
		try
		{
			return Integer.parseInt(new String(ConfigurationConstants.expires).trim());
		}
		catch (Exception e)
		{
			return Integer.parseInt(ConfigurationConstants.defaultExpires);
		}
	}

	private boolean isCSeqMethod(SIPDTO sipDto, byte[] method)
	{
		return sipDto.m_HeaderCseq != null && MessageUtil.equals(method, 0, method.length, sipDto.m_data, sipDto.m_HeaderCseq.m_Method, sipDto.m_HeaderCseq.m_MethodLength);
	}

	private ByteArray getCallID(SIPDTO sipDto)
	{
		byte[] callID = copyHeader(sipDto.m_data, sipDto.m_HeaderCallId);
		return (callID != null) ? new ByteArray(callID) : null;
	}

	private byte[] copyHeader(byte[] data, Header header)
	{
		if (header == null || header.m_Length <= 0)
		{
			return null;
		}
		ByteArray value = trim(data, header.m_StartIndex, header.m_Length);
		return (value != null) ? MessageUtil.copy(value.arr, value.offset, value.length) : null;
	}

	/*
	 * The user part of a From/To, copied into an array of its own (a map key).
	 */
	private ByteArray getUserName(byte[] data, EndPointHeader header)
	{
		if (header == null || header.m_UserNameLength <= 0)
		{
			return null;
		}
		return new ByteArray(MessageUtil.copy(data, header.m_UserName, header.m_UserNameLength));
	}

	/*
	 * The value of a header as the parser gives it (without name and blanks), or null when absent.
	 */
	private ByteArray getHeaderValue(SIPDTO sipDto, Header header)
	{
		if (header == null || !header.m_Header)
		{
			return null;
		}
		return trim(sipDto.m_data, header.m_StartIndex, header.m_Length);
	}

	/*
	 * The contact address without its parameters: "<uri>" up to '>' or the bare uri up to ';'.
	 */
	private ByteArray contactAddress(ByteArray contact)
	{
		int end = contact.offset + contact.length;
		byte stop = ';';
		for (int i = contact.offset; i < end; i++)
		{
			if (contact.arr[i] == '<')
			{
				stop = '>';
				break;
			}
		}
		for (int i = contact.offset; i < end; i++)
		{
			if (contact.arr[i] == stop)
			{
				return new ByteArray(contact.arr, contact.offset, i - contact.offset + (stop == '>' ? 1 : 0));
			}
		}
		return contact;
	}

	/*
	 * Appends every header line of the request that has one of the given names, as "outName value".
	 */
	private void appendHeaderLines(ByteArrayBuffer response, byte[] data, int length, byte[][] names, byte[] outName)
	{
		int headerEnd = findHeaderEnd(data, length);
		int lineStart = firstLineEnd(data, headerEnd);

		while (lineStart < headerEnd)
		{
			int lineEnd = lineEnd(data, lineStart, headerEnd);
			for (int i = 0; i < names.length; i++)
			{
				if (startsWithIgnoreCase(data, lineStart, lineEnd - lineStart, names[i]))
				{
					ByteArray value = trim(data, lineStart + names[i].length, lineEnd - lineStart - names[i].length);
					response.append(outName).append(' ');
					if (value != null)
					{
						response.append(value);
					}
					response.append('\r', '\n');
					break;
				}
			}
			lineStart = nextLine(data, lineEnd, headerEnd);
		}
	}

	private ByteArray findHeaderValue(byte[] data, int length, byte[][] names)
	{
		int headerEnd = findHeaderEnd(data, length);
		int lineStart = firstLineEnd(data, headerEnd);

		while (lineStart < headerEnd)
		{
			int lineEnd = lineEnd(data, lineStart, headerEnd);
			for (int i = 0; i < names.length; i++)
			{
				if (startsWithIgnoreCase(data, lineStart, lineEnd - lineStart, names[i]))
				{
					return trim(data, lineStart + names[i].length, lineEnd - lineStart - names[i].length);
				}
			}
			lineStart = nextLine(data, lineEnd, headerEnd);
		}
		return null;
	}

	private int getMessageLength(byte[] data)
	{
		return (data != null) ? data.length : 0;
	}

	/*
	 * Index of the empty line that ends the headers (or the end of the data).
	 */
	private int findHeaderEnd(byte[] data, int length)
	{
		for (int i = 0; i + 1 < length; i++)
		{
			// For "...\r\n\r\n" this returns the index of the second "\r", the start of the blank
			// line.
			if (data[i] == '\n' && (data[i + 1] == '\n' || (data[i + 1] == '\r' && i + 2 < length && data[i + 2] == '\n')))
			{
				return i + 1;
			}
			if (data[i] == 0)
			{
				return i;
			}
		}
		return length;
	}

	private int firstLineEnd(byte[] data, int headerEnd)
	{
		// This skips the request or status line.
		return nextLine(data, lineEnd(data, 0, headerEnd), headerEnd);
	}

	private int lineEnd(byte[] data, int start, int end)
	{
		int i = start;
		while (i < end && data[i] != '\r' && data[i] != '\n')
		{
			i++;
		}
		return i;
	}

	private int nextLine(byte[] data, int lineEnd, int end)
	{
		int i = lineEnd;
		if (i < end && data[i] == '\r')
		{
			i++;
		}
		if (i < end && data[i] == '\n')
		{
			i++;
		}
		// When no line break was consumed, the header end is returned, which ends the callers'
		// loops.
		return (i == lineEnd) ? end : i;
	}

	private boolean startsWithIgnoreCase(byte[] data, int offset, int length, byte[] prefix)
	{
		if (length < prefix.length)
		{
			return false;
		}
		for (int i = 0; i < prefix.length; i++)
		{
			if (Character.toLowerCase((char) data[offset + i]) != Character.toLowerCase((char) prefix[i]))
			{
				return false;
			}
		}
		return true;
	}

	/*
	 * True when the value, up to its first ';', is the token (case-insensitive).
	 */
	private boolean tokenEquals(ByteArray value, byte[] token)
	{
		int length = 0;
		while (length < value.length && value.arr[value.offset + length] != ';')
		{
			length++;
		}
		ByteArray tokenValue = trim(value.arr, value.offset, length);
		// E.g. "presence;id=1" matches "presence", but "presences" does not.
		return tokenValue != null && tokenValue.length == token.length && startsWithIgnoreCase(tokenValue.arr, tokenValue.offset, tokenValue.length, token);
	}

	private static ByteArray trim(byte[] data, int offset, int length)
	{
		// An empty, all-blank or out-of-range span gives null.
		if (data == null || length <= 0 || offset < 0 || offset + length > data.length)
		{
			return null;
		}
		int start = offset;
		int end = offset + length;
		while (start < end && (data[start] == ' ' || data[start] == '\t' || data[start] == '\r' || data[start] == '\n'))
		{
			start++;
		}
		while (end > start && (data[end - 1] == ' ' || data[end - 1] == '\t' || data[end - 1] == '\r' || data[end - 1] == '\n'))
		{
			end--;
		}
		if (start == end)
		{
			return null;
		}
		return new ByteArray(data, start, end - start);
	}

	public static ByteArray unquote(byte[] data, int offset, int length)
	{
		ByteArray value = trim(data, offset, length);
		// Quotes are stripped only when both ends have one, e.g. "\"abc\"" gives abc.
		if (value != null && value.length >= 2 && value.arr[value.offset] == '"' && value.arr[value.offset + value.length - 1] == '"')
		{
			value = new ByteArray(value.arr, value.offset + 1, value.length - 2);
		}
		return value;
	}

	private int parseInt(byte[] data, int offset, int length)
	{
		ByteArray value = trim(data, offset, length);
		if (value == null)
		{
			return -1;
		}
		int result = 0;
		int digits = 0;
		// Only the leading digits are read, e.g. "3600;x" gives 3600 and "abc" gives -1. There is
		// no sign, so the result is never negative except -1.
		for (int i = value.offset; i < value.offset + value.length && data[i] >= '0' && data[i] <= '9'; i++)
		{
			result = result * 10 + (data[i] - '0');
			digits++;
		}
		return (digits > 0) ? result : -1;
	}
}
