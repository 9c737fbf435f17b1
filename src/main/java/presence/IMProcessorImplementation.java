package presence;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lorreno.LorreNo;

import obnenia.DeclareHeaderValue;
import obnenia.EndPointHeader;
import obnenia.Header;
import obnenia.SIPDTO;
import obnenia.Status;

import pin.PinDTO;
import pin.PinRepository;

import queuemanager.QueueManager;

import registrar.GroupChatUpdater;
import registrar.Registrar;
import registrar.RegistrationDTO;

import timers.TimerManager;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;

/**
 * The IM processor: reads QueueManager.m_IMMessageQueue (MESSAGE requests and the responses to the
 * MESSAGEs the switch sent) and takes the UPDATEs (read / typing status) and their 200s from the
 * Registrar.
 *
 * A MESSAGE from a registered user to a known user is stored (vbIMMessageHistory through
 * IMUtilDBActionHAndler) and relayed to every device of the recipient (its published states, else its
 * registrations) with a Call-ID of its own (the ter Call-ID, the key of terMessageMap, with ":imei"
 * when the device has an IMEI); ImAndPresenceRetransmitter retransmits it (IMTimeOutElement) until the
 * device answers. The sender gets 200 when a device answered, 202 when the recipient is offline or
 * no device answered within the retransmissions (the message stays stored, a push goes out, and it is
 * delivered when the recipient registers again); an unknown recipient gets 404, an unregistered
 * sender 403. Delivery and read status of a message whose sender is no longer waiting go to the
 * sender's devices as UPDATE (Call-ID of the sender's MESSAGE, X-Status: delivered / read) and are
 * retransmitted until answered; the sender's 200 acknowledges them (status 2 / 5).
 * Group messages (X-GroupID) go to every member; future messages (X-iTelSendTimestamp) wait in the
 * history table until their time; edits (X-iTelEditCount, X-iTelOldTimestamp) replace the stored text.
 */
public class IMProcessorImplementation extends IMProcessor
{
	private static final int PACKET_SIZE = 8192;
	private static final int FIRST_RETRANSMISSION_MS = 400;
	private static final long HOUSEKEEPING_INTERVAL = 1000;
	private static final long FUTURE_MESSAGE_INTERVAL = 5000;

	static final byte[] m_statusDelivered = "delivered".getBytes();
	static final byte[] m_headerMaxForwards = "Max-Forwards: 70".getBytes();
	static final String X_STATUS = "X-Status:";

	/*
	 * A MESSAGE received from a sender: its response, sent or still to send.
	 */
	static class OrgTransaction
	{
		SIPDTO request;
		byte[] toTag;
		/**
		 * 0 while the sender has no answer yet.
		 */
		int responseCode;
		/**
		 * 0 means no deadline is set.
		 */
		long answerDeadline;
		long clearingTime;
	}

	/*
	 * terMessageMap and orgMessageMap are read by the retransmitter thread too.
	 */
	static class SynchronizedMap extends HashMap<ByteArray, MessageInfoDTO>
	{
		private static final long serialVersionUID = 1L;

		public synchronized MessageInfoDTO get(Object key)
		{
			return super.get(key);
		}

		public synchronized MessageInfoDTO put(ByteArray key, MessageInfoDTO value)
		{
			return super.put(key, value);
		}

		public synchronized MessageInfoDTO remove(Object key)
		{
			return super.remove(key);
		}

		public synchronized boolean containsKey(Object key)
		{
			return super.containsKey(key);
		}
	}

	IMUtil imUtil = new IMUtil();
	HashMap<ByteArray, OrgTransaction> orgTransactions = new HashMap<ByteArray, OrgTransaction>();
	// ter Call-IDs whose answer tells nobody (history, broadcast)
	HashSet<ByteArray> silentKeys = new HashSet<ByteArray>();
	// ter Call-IDs already answered by one of the recipient's devices
	HashSet<ByteArray> delivered = new HashSet<ByteArray>();
	// Call-ID of a status UPDATE to a sender -> ter Call-ID of the message it is about
	HashMap<ByteArray, ByteArray> terCallIDByStatusCallID = new HashMap<ByteArray, ByteArray>();
	// user/device of the registrations seen at the last scan
	HashSet<String> knownDevices = new HashSet<String>();
	/**
	 * Zero, so the first housekeeping call runs at once.
	 */
	long lastHousekeeping = 0;
	long lastDeviceScan = 0;
	long lastFutureMessageCheck = 0;

	public IMProcessorImplementation()
	{
		super();
		setName("IMProcessor");
		terMessageMap = new SynchronizedMap();
		orgMessageMap = new SynchronizedMap();
		buffer = new byte[PACKET_SIZE];
		packet = new DatagramPacket(buffer, PACKET_SIZE);
	}

	public void run()
	{
		running = true;
		logger.debug("IMProcessor started");

		while (running)
		{
			try
			{
				// The timeout keeps housekeeping running about once a second even when the queue
				// is empty.
				sipDTO = QueueManager.m_IMMessageQueue.poll(HOUSEKEEPING_INTERVAL, TimeUnit.MILLISECONDS);
				if (sipDTO != null)
				{
					processMessage(sipDTO);
				}
				// Runs after every message, but housekeeping() itself returns early until
				// HOUSEKEEPING_INTERVAL has passed.
				housekeeping();
			}
			catch (InterruptedException ie)
			{
				logger.debug("IMProcessor interrupted");
			}
			catch (Exception ee)
			{
				logger.fatal("Exception at processing IM message:", ee);
			}
		}
		logger.debug("IMProcessor stopped");
	}

	public void shutdown()
	{
		running = false;
		// The interrupt wakes the blocking poll so the loop can re-check running.
		interrupt();
	}

	/**
	 * Synchronized together with the public entry points, which other threads call.
	 */
	protected synchronized void processMessage(SIPDTO sipDto) throws Exception
	{
		int method = sipDto.m_Status.m_statusName;

		// Responses are told apart from requests by their status value: method codes stay below
		// 100.
		if (method >= 100)
		{
			processResponse(sipDto);
		}
		else if (method == Status.METHOD_MESSAGE)
		{
			processIncomingMessage(sipDto);
		}
		else
		{
			logger.debug("IMProcessor ignores method:" + method);
		}
	}

	/******************************************** MESSAGE from a sender ********************************************/

	private void processIncomingMessage(SIPDTO sipDto) throws Exception
	{
		ByteArray callID = getCallID(sipDto);
		if (callID == null)
		{
			sendResponse(sipDto, Status.STATUS_CODE_BAD_REQUEST, MessageUtil.pickTag());
			return;
		}

		// A Call-ID already seen is the sender retransmitting. It gets the stored answer again,
		// with the same To tag. While responseCode is still 0 (a device of the recipient is being
		// tried) it gets no answer at all.
		OrgTransaction transaction = orgTransactions.get(callID);
		if (transaction != null)
		{
			// a retransmission of the sender: the same answer again, or nothing while the recipient is tried
			if (transaction.responseCode > 0)
			{
				sendResponse(transaction.request, transaction.responseCode, transaction.toTag);
			}
			return;
		}

		long currentTime = System.currentTimeMillis();
		transaction = new OrgTransaction();
		transaction.request = sipDto;
		transaction.toTag = MessageUtil.pickTag();
		// The transaction outlives the relay: the retransmission window plus the clearing time.
		// Once the sender is answered, answer() restarts the clearing time from then.
		transaction.clearingTime = currentTime + retransmissionWindow() + MessageInfoDTO.MESSAGE_CLEARING_TIME_IN_MILLIS;
		// The transaction is stored before any check. A retransmitted request that is refused
		// below then gets the same refusal from the block above.
		orgTransactions.put(callID, transaction);

		ByteArray srcUser = getUserName(sipDto, sipDto.m_HeaderFrom);
		ByteArray terUser = getUserName(sipDto, sipDto.m_HeaderTo);
		if (srcUser == null || terUser == null)
		{
			answer(transaction, Status.STATUS_CODE_BAD_REQUEST);
			return;
		}

		PinDTO srcPinDTO = PinRepository.getInstance().getPinByPinNO(srcUser.toString());
		if (srcPinDTO == null || Registrar.getInstance().getRegistrations(srcUser) == null)
		{
			logger.debug("MESSAGE refused, sender not registered:" + srcUser);
			answer(transaction, Status.STATUS_CODE_FORBIDDEN);
			return;
		}

		byte[] groupID = getHeaderBytes(sipDto, sipDto.m_HeaderGroupId);
		String status = getRawHeader(sipDto.m_data, X_STATUS);

		// Typing is answered 200 and passed on. Nothing is stored and nothing is put in
		// orgMessageMap.
		if (status != null && status.equalsIgnoreCase(new String(DeclareHeaderValue.m_IMStatusValueTyping)))
		{
			answer(transaction, Status.STATUS_CODE_OK);
			sendTyping(sipDto, srcUser, terUser, groupID);
			return;
		}

		MessageInfoDTO info = createMessageInfo(sipDto, callID, srcUser, srcPinDTO);
		// Stored before the group and recipient checks so the sender's ACK finds the message
		// through processACKMessage.
		orgMessageMap.put(callID, info);

		if (groupID != null)
		{
			processGroupMessage(transaction, info, groupID, sipDto.xReceiver);
			return;
		}

		PinDTO terPinDTO = PinRepository.getInstance().getPinByPinNO(terUser.toString());
		if (terPinDTO == null)
		{
			logger.debug("MESSAGE refused, unknown user:" + terUser);
			answer(transaction, Status.STATUS_CODE_NOTFOUND);
			return;
		}
		info.terUser = terUser;
		info.terClientID = terPinDTO.pinAccountID;

		if (info.messageEditCount != 0 && info.messageOldTimestamp > 0)
		{
			findEditedMessage(info, -1);
		}

		// Only a time still in the future is kept (createMessageInfo zeroes the rest).
		// deliveryStatus -1 marks a row that waits for sendDueFutureMessages.
		if (info.messagefutureTimeStamp > currentTime)
		{
			logger.debug("MESSAGE from:" + srcUser + " to:" + terUser + " kept until:" + info.messagefutureTimeStamp);
			info.deliveryStatus = -1;
			save(info);
			answer(transaction, Status.STATUS_CODE_ACCEPTED);
			return;
		}

		if (sendToUser(info, sipDto.xReceiver, true))
		{
			// the 200 goes to the sender when a device of the recipient answers
			transaction.answerDeadline = currentTime + retransmissionWindow();
		}
		else
		{
			logger.debug("recipient:" + terUser + " offline, MESSAGE stored");
			PushNotificationSenderThread.pushNotificationQueue.offer(info);
			answer(transaction, Status.STATUS_CODE_ACCEPTED);
		}
	}

	private MessageInfoDTO createMessageInfo(SIPDTO sipDto, ByteArray callID, ByteArray srcUser, PinDTO srcPinDTO) throws Exception
	{
		long currentTime = System.currentTimeMillis();
		MessageInfoDTO info = new MessageInfoDTO();
		byte[] data = sipDto.m_data;

		info.srcCallID = callID;
		info.srcFromTag = MessageUtil.copy(data, sipDto.m_HeaderFrom.m_Tag, sipDto.m_HeaderFrom.m_TagLength);
		info.srcUser = srcUser;
		info.orgClientID = srcPinDTO.pinAccountID;
		info.srcAddress = sipDto.m_IpAddress;
		info.srcPort = sipDto.m_PortNo;
		// When orgSrcIP is set with a valid port, it replaces the packet's source as the sender's
		// address.
		if (sipDto.orgSrcIP != null && sipDto.orgSrcIP.length() > 0 && sipDto.orgSrcPort > 0)
		{
			info.srcAddress = java.net.InetAddress.getByName(sipDto.orgSrcIP);
			info.srcPort = sipDto.orgSrcPort;
		}
		ByteArray cseq = new ByteArray(MessageUtil.copy(data, sipDto.m_HeaderCseq.m_CseqNo, sipDto.m_HeaderCseq.m_CseqNoLength));
		// Layout: "callID;cseq;fromTag". sendDueFutureMessages takes the part before the first ';'
		// back as srcCallID, e.g. "c1;12;t9" gives "c1".
		info.sessionID = callID + ";" + cseq + ";" + (info.srcFromTag != null ? new String(info.srcFromTag) : "");
		info.message = getHeaderBytes(sipDto, sipDto.m_IMBodyHeader);
		if (info.message == null)
		{
			info.message = new byte[0];
		}
		info.timeStamp = getHeaderBytes(sipDto, sipDto.m_HeaderTimeStamp);
		info.srcTimeStamp = currentTime;
		if (info.timeStamp != null)
		{
			try
			{
				// A time stamp that does not parse is replaced by the server time below.
				info.srcTimeStamp = Long.parseLong(new String(info.timeStamp).trim());
			}
			catch (Exception e)
			{
				info.timeStamp = null;
			}
		}
		if (info.timeStamp == null)
		{
			info.timeStamp = String.valueOf(currentTime).getBytes();
		}
		info.multipart = getHeaderBytes(sipDto, sipDto.m_HeaderXiTelMultipart);
		info.messageEditCount = sipDto.xiTelEditCount;
		info.messageOldTimestamp = sipDto.messageOldTimeStamp;
		info.messagefutureTimeStamp = (sipDto.messageFutureTimeStamp > currentTime) ? sipDto.messageFutureTimeStamp : 0;
		info.burnAfterReadInSec = sipDto.messageBurnAfter;
		info.itelInfo = sipDto.itelInfo;
		info.srcIMEI = sipDto.m_imeiNumber;
		info.messageReceivedTime = currentTime;
		// A fresh Call-ID for the relay, distinct from the sender's. The From tag and CSeq are
		// picked here too, so every device gets the same ones while the branch is new per device.
		info.tertableKey = new ByteArray(MessageUtil.pickCallID());
		info.terFromTag = MessageUtil.pickTag();
		info.terCSeq = MessageUtil.pickCSeqNo();
		info.type = PushNotificationSenderThread.TYPE_MESSAGE;
		return info;
	}

	/*
	 * An edit (or a delete, edit count -1) names the stored message by its old time stamp: the relay
	 * keeps that message's ter Call-ID and the row is updated instead of added.
	 */
	private void findEditedMessage(MessageInfoDTO info, long groupID)
	{
		MessageInfoDTO old = imUtil.getMessageFromDB(info.messageOldTimestamp, info.orgClientID, info.terClientID, groupID, null);
		if (old == null)
		{
			logger.debug("edited message not found, time stamp:" + info.messageOldTimestamp + " from:" + info.srcUser);
			return;
		}
		// Reusing the stored row's id makes save() queue an UPDATE instead of an INSERT.
		info.messageHistoryId = old.messageHistoryId;
		info.oldmessage = (old.message != null) ? new String(old.message) : null;
		// The edit keeps the old relay Call-ID. Its entry under the bare Call-ID and its delivered
		// mark are dropped so the new text is relayed and its answer counts again.
		if (old.tertableKey != null)
		{
			terMessageMap.remove(old.tertableKey);
			delivered.remove(old.tertableKey);
			info.tertableKey = old.tertableKey;
		}
	}

	private void processGroupMessage(OrgTransaction transaction, MessageInfoDTO info, byte[] groupIDBytes, String receiverIMEI) throws Exception
	{
		// A group ID that does not parse stays -1. No group is looked up and the sender gets 404.
		long groupID = -1;
		try
		{
			groupID = Long.parseLong(new String(groupIDBytes).trim());
		}
		catch (Exception e)
		{
		}
		GroupChatDTO group = (groupID > 0) ? GroupChatUpdater.getInstance().getGroupChatDTO(groupID) : null;
		String sender = info.srcUser.toString();

		if (group == null || group.memberList == null || !group.memberList.contains(sender))
		{
			logger.debug("group MESSAGE refused, group:" + groupID + " unknown or sender:" + sender + " no member");
			answer(transaction, Status.STATUS_CODE_NOTFOUND);
			return;
		}
		info.groupID = String.valueOf(groupID).getBytes();
		// The sender's 200 comes before any member is tried. Group messages never set an answer
		// deadline.
		answer(transaction, Status.STATUS_CODE_OK);

		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < group.memberList.size(); i++)
		{
			String member = group.memberList.get(i);
			PinDTO memberPinDTO = PinRepository.getInstance().getPinByPinNO(member);
			// The sender and members without a pin are skipped.
			if (member.equals(sender) || memberPinDTO == null)
			{
				continue;
			}
			MessageInfoDTO memberInfo = info.clone();
			memberInfo.terUser = new ByteArray(member.getBytes());
			memberInfo.terClientID = memberPinDTO.pinAccountID;
			// Each member gets a Call-ID of its own so delivered and silentKeys track members
			// apart.
			memberInfo.tertableKey = new ByteArray(MessageUtil.pickCallID());
			if (memberInfo.messageEditCount != 0 && memberInfo.messageOldTimestamp > 0)
			{
				findEditedMessage(memberInfo, groupID);
			}
			if (memberInfo.messagefutureTimeStamp > currentTime)
			{
				memberInfo.deliveryStatus = -1;
				save(memberInfo);
				continue;
			}
			if (!sendToUser(memberInfo, receiverIMEI, true))
			{
				PushNotificationSenderThread.pushNotificationQueue.offer(memberInfo);
			}
		}
	}

	/*
	 * Stores the message (once) and relays it to every device of info.terUser; false when it has none.
	 */
	private boolean sendToUser(MessageInfoDTO info, String imei, boolean saveInDB)
	{
		if (saveInDB)
		{
			save(info);
		}
		ArrayList<PublishInfoDTO> targets = getTargets(info.terUser, imei);
		for (int i = 0; i < targets.size(); i++)
		{
			createMessageToSendToTer(info, null, targets.get(i), false, true);
		}
		// The message is stored even when this returns false.
		return targets.size() > 0;
	}

	private void save(MessageInfoDTO info)
	{
		MessageInfoDTO dbDTO = info.clone();
		// A row id from an edited message turns the save into an update.
		dbDTO.actionType = (info.messageHistoryId > 0) ? MessageInfoDTO.UPDATE_MESSAGE : MessageInfoDTO.INSERT_NEW_MESSAGE_TO_DB;
		IMUtilDBActionHAndler.getInstance().addToQueue(dbDTO);
	}

	private void updateStatusInDB(MessageInfoDTO info, ByteArray terCallID, int status, long time)
	{
		MessageInfoDTO dbDTO = info.clone();
		dbDTO.actionType = MessageInfoDTO.UPDATE_STATUS_IN_DB;
		dbDTO.tertableKey = terCallID;
		dbDTO.deliveryStatus = (short) status;
		dbDTO.messageDeliveryTime = time;
		dbDTO.messageSeenTime = time;
		IMUtilDBActionHAndler.getInstance().addToQueue(dbDTO);
	}

	/*
	 * Builds the MESSAGE for one device of messageInfo.terUser (every device when targetTERPublishInfoDTO
	 * is null), sends it and arms its retransmission. saveInDB stores the message first; without
	 * notifyOrigin the device's answer is told to nobody (history, broadcast).
	 */
	public synchronized void createMessageToSendToTer(MessageInfoDTO messageInfo, DatagramPacket p_notifyPacket, PublishInfoDTO targetTERPublishInfoDTO, boolean saveInDB, boolean notifyOrigin)
	{
		try
		{
			if (saveInDB)
			{
				save(messageInfo);
			}
			// A null target fans out over every device. saveInDB is passed as false so the message
			// is stored once, not once per device.
			if (targetTERPublishInfoDTO == null)
			{
				ArrayList<PublishInfoDTO> targets = getTargets(messageInfo.terUser, null);
				for (int i = 0; i < targets.size(); i++)
				{
					createMessageToSendToTer(messageInfo, null, targets.get(i), false, notifyOrigin);
				}
				return;
			}

			// One clone per device, so state and IMEI are kept apart for each of them.
			MessageInfoDTO dto = messageInfo.clone();
			dto.terIMEI = targetTERPublishInfoDTO.imei;
			dto.state = IMTimeOutElement.IM_STATE.IM_SEND;
			if (dto.terFromTag == null)
			{
				dto.terFromTag = MessageUtil.pickTag();
			}
			dto.terBranch = MessageUtil.pickBranch();
			if (dto.terCSeq == null)
			{
				dto.terCSeq = MessageUtil.pickCSeqNo();
			}
			// Housekeeping drops the entry once the retransmission window and the clearing time
			// have passed.
			dto.messageClearingTime = System.currentTimeMillis() + retransmissionWindow() + MessageInfoDTO.MESSAGE_CLEARING_TIME_IN_MILLIS;
			if (!notifyOrigin)
			{
				// Silence is kept per ter Call-ID, not per device.
				silentKeys.add(dto.tertableKey);
			}
			// Entered before sending so an answer that arrives at once already finds the entry.
			terMessageMap.put(getKey(dto.tertableKey, dto.terIMEI), dto);

			DatagramPacket sendPacket = (p_notifyPacket != null) ? p_notifyPacket : new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			ByteArrayBuffer request = new ByteArrayBuffer(new byte[PACKET_SIZE]);
			writeRequestHead(request, DeclareHeaderValue.m_methodMessage, dto.srcUser, dto.terUser, targetTERPublishInfoDTO, dto.tertableKey, dto.terFromTag, dto.terBranch, dto.terCSeq);

			if (dto.timeStamp != null)
			{
				request.append(DeclareHeaderValue.m_headerTimestamp).append(' ').append(dto.timeStamp).append('\r', '\n');
			}
			if (dto.messageReceivedTime > 0)
			{
				request.append(DeclareHeaderValue.m_headerServerTimeStamp).append(' ').append(String.valueOf(dto.messageReceivedTime).getBytes()).append('\r', '\n');
			}
			if (dto.multipart != null)
			{
				request.append(DeclareHeaderValue.m_HeaderXiTelMultiPartIM).append(' ').append(dto.multipart).append('\r', '\n');
			}
			if (dto.messageEditCount != 0)
			{
				request.append(DeclareHeaderValue.m_headerEditCount).append(' ').append(dto.messageEditCount).append('\r', '\n');
				request.append(DeclareHeaderValue.m_headerOldTimeStamp).append(' ').append(String.valueOf(dto.messageOldTimestamp).getBytes()).append('\r', '\n');
			}
			if (dto.burnAfterReadInSec > 0)
			{
				request.append(DeclareHeaderValue.m_headerBurnAfter).append(' ').append(dto.burnAfterReadInSec).append('\r', '\n');
			}
			if (dto.itelInfo != null)
			{
				request.append(DeclareHeaderValue.m_HeaderXiTelInfo).append(' ').append(dto.itelInfo.getBytes()).append('\r', '\n');
			}
			if (dto.groupID != null)
			{
				request.append(DeclareHeaderValue.m_headerGroupId).append(' ').append(dto.groupID).append('\r', '\n');
			}
			if (dto.imbroadcastInfoID > 0)
			{
				request.append(DeclareHeaderValue.m_HeaderXiTelBroadCastID).append(' ').append(String.valueOf(dto.imbroadcastInfoID).getBytes()).append('\r', '\n');
			}
			else if (!notifyOrigin)
			{
				request.append(DeclareHeaderValue.m_headerEvent).append(' ').append(DeclareHeaderValue.m_EventIMHistory).append('\r', '\n');
			}
			finishAndSend(request, DeclareHeaderValue.m_ContentTypeTextPlain, dto.message, sendPacket, targetTERPublishInfoDTO);

			// The timer element keeps the sent packet for retransmission. The first retransmission
			// is due 400 ms after sending.
			TimerManager.m_NotifyTimeOutQueue.offer(new IMTimeOutElement(sendPacket, socketOf(targetTERPublishInfoDTO), MessageUtil.ORG_OUT,
				System.currentTimeMillis() + FIRST_RETRANSMISSION_MS, IMTimeOutElement.IM_STATE.IM_SEND, dto));
			logger.debug("MESSAGE from:" + dto.srcUser + " sent to:" + dto.terUser + " at " + targetTERPublishInfoDTO.m_publishIP + ":" + targetTERPublishInfoDTO.m_publishPort + " call id:" + dto.tertableKey);
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at sending MESSAGE to ter:", ee);
		}
	}

	/******************************************** answers of the devices ********************************************/

	private void processResponse(SIPDTO sipDto)
	{
		int statusCode = sipDto.m_Status.m_statusName;
		// Provisional responses are ignored; only final ones settle a relay.
		if (statusCode < 200)
		{
			return;
		}
		MessageInfoDTO dto = findSentMessage(sipDto);
		if (dto == null)
		{
			logger.debug("response " + statusCode + " to an unknown MESSAGE:" + getCallID(sipDto));
			return;
		}
		// Only an entry still in IM_SEND takes an answer. A retransmitted 200 for a message
		// already answered, failed or read is dropped here.
		if (dto.state != IMTimeOutElement.IM_STATE.IM_SEND)
		{
			return;
		}
		// A refusal only marks this device's entry. The sender is not told; if no other device
		// answers, the answer deadline gives it 202.
		if (statusCode >= 300)
		{
			logger.debug("MESSAGE refused with " + statusCode + " by device of:" + dto.terUser);
			dto.state = IMTimeOutElement.IM_STATE.IM_FAILED;
			return;
		}
		dto.state = IMTimeOutElement.IM_STATE.IM_OK_RECEIVED;
		messageDelivered(dto);
	}

	private void messageDelivered(MessageInfoDTO dto)
	{
		ByteArray terCallID = dto.tertableKey;
		boolean silent = silentKeys.contains(terCallID);

		// delivered holds ter Call-IDs, not device keys. Only the first device that answers
		// counts. A silent relay is told to nobody, except a broadcast, whose status is still
		// stored.
		if ((silent && dto.imbroadcastInfoID <= 0) || delivered.contains(terCallID))
		{
			return;
		}
		long currentTime = System.currentTimeMillis();
		delivered.add(terCallID);
		logger.debug("MESSAGE " + terCallID + " delivered to:" + dto.terUser);
		updateStatusInDB(dto, terCallID, STATUS_DELIEVERED, currentTime);
		if (silent)
		{
			return;
		}

		OrgTransaction transaction = (dto.srcCallID != null) ? orgTransactions.get(dto.srcCallID) : null;
		// While the sender still waits, the 200 itself reports delivery, so the row goes straight
		// to acknowledged. Later, a status UPDATE goes to the sender's devices, but never for a
		// group message.
		if (transaction != null && transaction.responseCode == 0)
		{
			answer(transaction, Status.STATUS_CODE_OK);
			updateStatusInDB(dto, terCallID, STATUS_ACKNOWLEDGED, currentTime);
		}
		else if (dto.groupID == null)
		{
			sendStatusToOrigin(dto, STATUS_DELIEVERED, null);
		}
	}

	/*
	 * The answer's sent message: by Call-ID and the IMEI of the answering device (X-iTelIMEI, else the
	 * device registered at the answer's source), or by Call-ID alone.
	 */
	private MessageInfoDTO findSentMessage(SIPDTO sipDto)
	{
		ByteArray callID = getCallID(sipDto);
		if (callID == null)
		{
			return null;
		}
		MessageInfoDTO dto = null;
		// Lookup order: Call-ID with the answer's X-iTelIMEI, then the bare Call-ID, then the
		// Call-ID with the IMEI of the published device whose address and port match the answer's
		// source.
		if (sipDto.m_imeiNumber != null)
		{
			dto = terMessageMap.get(getKey(callID, sipDto.m_imeiNumber));
		}
		if (dto == null)
		{
			dto = terMessageMap.get(callID);
		}
		ByteArray toUser = getUserName(sipDto, sipDto.m_HeaderTo);
		if (dto == null && toUser != null)
		{
			ArrayList<PublishInfoDTO> targets = getTargets(toUser, null);
			for (int i = 0; dto == null && i < targets.size(); i++)
			{
				PublishInfoDTO target = targets.get(i);
				if (target.imei != null && target.m_publishPort == sipDto.m_PortNo && target.m_publishIP.equals(sipDto.m_IpAddress))
				{
					dto = terMessageMap.get(getKey(callID, target.imei));
				}
			}
		}
		return dto;
	}

	/*
	 * ACK of the sender for the 200 of its MESSAGE (handed on by the SIPProcessor).
	 */
	public synchronized void processACKMessage(SIPDTO sipDto)
	{
		ByteArray callID = getCallID(sipDto);
		MessageInfoDTO info = (callID != null) ? orgMessageMap.get(callID) : null;
		if (info != null)
		{
			info.state = IMTimeOutElement.IM_STATE.IM_ACK_RECEIVED;
			logger.debug("ACK received for MESSAGE:" + callID);
		}
	}

	/******************************************** status (UPDATE) ********************************************/

	/*
	 * An UPDATE from a device (the Registrar hands it on): X-Status: read names, by its Call-ID, a
	 * MESSAGE the switch delivered to the device; X-Status: typing goes on to To (or to the group).
	 */
	public synchronized void processStatusUpdate(SIPDTO sipDto, DatagramPacket p_Packet)
	{
		try
		{
			ByteArray callID = getCallID(sipDto);
			ByteArray fromUser = getUserName(sipDto, sipDto.m_HeaderFrom);
			ByteArray toUser = getUserName(sipDto, sipDto.m_HeaderTo);
			String status = getRawHeader(sipDto.m_data, X_STATUS);

			// Every UPDATE is answered 200 first, even one that is then ignored.
			sendResponse(sipDto, Status.STATUS_CODE_OK, MessageUtil.pickTag(), p_Packet);

			if (status == null || callID == null || fromUser == null)
			{
				return;
			}
			if (status.equalsIgnoreCase(new String(DeclareHeaderValue.m_IMStatusValueTyping)))
			{
				sendTyping(sipDto, fromUser, toUser, getHeaderBytes(sipDto, sipDto.m_HeaderGroupId));
			}
			else if (status.equalsIgnoreCase(new String(DeclareHeaderValue.m_IMStatusValueRead)))
			{
				MessageInfoDTO dto = null;
				if (sipDto.m_imeiNumber != null)
				{
					dto = terMessageMap.get(getKey(callID, sipDto.m_imeiNumber));
				}
				if (dto == null)
				{
					dto = terMessageMap.get(callID);
				}
				if (dto == null)
				{
					dto = imUtil.getMessageInfoByTerCallID(callID);
				}
				// A read status is taken only from the recipient of that message.
				if (dto == null || dto.terUser == null || !dto.terUser.equals(fromUser))
				{
					logger.debug("read status for unknown message:" + callID + " from:" + fromUser);
					return;
				}
				long currentTime = System.currentTimeMillis();
				dto.state = IMTimeOutElement.IM_STATE.IM_READ_OK_SEND;
				updateStatusInDB(dto, callID, STATUS_READ, currentTime);
				// A group message's read status is stored but never sent to its sender.
				if (dto.groupID == null || dto.groupID.length == 0)
				{
					dto.messageSeenTime = currentTime;
					sendStatusToOrigin(dto, STATUS_READ, null);
				}
			}
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at processing status UPDATE:", ee);
		}
	}

	/*
	 * 200 of a sender's device to a status UPDATE: the status is acknowledged.
	 */
	public synchronized void processUpdate200Ok(SIPDTO sipDto)
	{
		if (sipDto.m_Status.m_statusName < 200)
		{
			return;
		}
		MessageInfoDTO dto = findSentMessage(sipDto);
		if (dto == null)
		{
			return;
		}
		// A status UPDATE's Call-ID is the sender's Call-ID, so this looks up the ter Call-ID of
		// the message it was about.
		ByteArray terCallID = terCallIDByStatusCallID.get(dto.tertableKey);
		if (dto.state == IMTimeOutElement.IM_STATE.IM_ACK_SEND)
		{
			dto.state = IMTimeOutElement.IM_STATE.IM_ACK_RECEIVED;
			if (terCallID != null)
			{
				updateStatusInDB(dto, terCallID, STATUS_ACKNOWLEDGED, System.currentTimeMillis());
			}
		}
		else if (dto.state == IMTimeOutElement.IM_STATE.IM_READ_SEND)
		{
			dto.state = IMTimeOutElement.IM_STATE.IM_READ_OK_RECEIVED;
			if (terCallID != null)
			{
				updateStatusInDB(dto, terCallID, STATUS_READ_ACKNOWLEDGED, System.currentTimeMillis());
			}
		}
	}

	/*
	 * UPDATE with X-Status: delivered / read to the devices (imei: only that one) of the sender of the
	 * message, with the Call-ID of the sender's MESSAGE; retransmitted until answered.
	 */
	private void sendStatusToOrigin(MessageInfoDTO message, int status, String imei)
	{
		if (message.srcUser == null || message.srcCallID == null || message.tertableKey == null)
		{
			return;
		}
		ArrayList<PublishInfoDTO> targets = getTargets(message.srcUser, imei);
		IMTimeOutElement.IM_STATE state = (status == STATUS_READ) ? IMTimeOutElement.IM_STATE.IM_READ_SEND : IMTimeOutElement.IM_STATE.IM_ACK_SEND;

		for (int i = 0; i < targets.size(); i++)
		{
			try
			{
				PublishInfoDTO target = targets.get(i);
				MessageInfoDTO dto = message.clone();
				// The status UPDATE reuses the Call-ID of the sender's own MESSAGE so the sender's
				// device can match it. Its terMessageMap key is that Call-ID plus the sender
				// device's IMEI.
				dto.tertableKey = message.srcCallID;
				dto.terUser = message.srcUser;
				dto.terIMEI = target.imei;
				dto.deliveryStatus = (short) status;
				dto.state = state;
				dto.terFromTag = MessageUtil.pickTag();
				dto.terBranch = MessageUtil.pickBranch();
				dto.terCSeq = MessageUtil.pickCSeqNo();
				dto.messageClearingTime = System.currentTimeMillis() + retransmissionWindow() + MessageInfoDTO.MESSAGE_CLEARING_TIME_IN_MILLIS;

				ByteArray key = getKey(dto.tertableKey, dto.terIMEI);
				MessageInfoDTO old = terMessageMap.get(key);
				// An UPDATE in the same state already waiting for this device is not sent twice. A
				// read replaces a pending delivered.
				if (old != null && old.state == state)
				{
					continue;
				}
				terMessageMap.put(key, dto);
				// Lets the sender's 200 (processUpdate200Ok) find the ter Call-ID of the row whose
				// status it acknowledges.
				terCallIDByStatusCallID.put(dto.tertableKey, message.tertableKey);

				DatagramPacket sendPacket = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
				ByteArrayBuffer request = new ByteArrayBuffer(new byte[PACKET_SIZE]);
				// From is the message's recipient and To its sender, the reverse of the MESSAGE.
				writeRequestHead(request, DeclareHeaderValue.m_methodUpdate, message.terUser, message.srcUser, target, dto.tertableKey, dto.terFromTag, dto.terBranch, dto.terCSeq);
				request.append(X_STATUS.getBytes()).append(' ').append(status == STATUS_READ ? DeclareHeaderValue.m_IMStatusValueRead : m_statusDelivered).append('\r', '\n');
				if (message.timeStamp != null)
				{
					request.append(DeclareHeaderValue.m_headerTimestamp).append(' ').append(message.timeStamp).append('\r', '\n');
				}
				long time = (status == STATUS_READ) ? message.messageSeenTime : message.messageDeliveryTime;
				if (time <= 0)
				{
					time = System.currentTimeMillis();
				}
				request.append(DeclareHeaderValue.m_headerServerTimeStamp).append(' ').append(String.valueOf(time).getBytes()).append('\r', '\n');
				finishAndSend(request, null, null, sendPacket, target);

				TimerManager.m_NotifyTimeOutQueue.offer(new IMTimeOutElement(sendPacket, socketOf(target), MessageUtil.ORG_OUT,
					System.currentTimeMillis() + FIRST_RETRANSMISSION_MS, state, dto));
				logger.debug("status " + status + " of MESSAGE " + message.srcCallID + " sent to:" + message.srcUser);
			}
			catch (Exception ee)
			{
				logger.fatal("Exception at sending status to sender:", ee);
			}
		}
	}

	/*
	 * Typing notice: to the devices of toUser, or to the group's members through the GroupChatUpdater;
	 * sent once, nothing stored.
	 */
	private void sendTyping(SIPDTO sipDto, ByteArray fromUser, ByteArray toUser, byte[] groupID)
	{
		if (groupID != null)
		{
			GroupChatDTO groupDTO = new GroupChatDTO();
			groupDTO.actionType = GroupChatDTO.GROUP_CHAT_UPDATE_TYPING_NOTIFICATION;
			try
			{
				groupDTO.groupID = Long.parseLong(new String(groupID).trim());
			}
			catch (Exception e)
			{
				// A group ID that does not parse drops the typing notice.
				return;
			}
			groupDTO.fromUser = fromUser.toString();
			groupDTO.fromUserImei = sipDto.m_imeiNumber;
			groupDTO.timeStamp = System.currentTimeMillis();
			GroupChatUpdater.getInstance().addToQueue(groupDTO);
			return;
		}
		if (toUser == null)
		{
			return;
		}
		ArrayList<PublishInfoDTO> targets = getTargets(toUser, null);
		for (int i = 0; i < targets.size(); i++)
		{
			try
			{
				ByteArrayBuffer request = new ByteArrayBuffer(new byte[PACKET_SIZE]);
				// A typing notice has a fresh Call-ID and no terMessageMap entry. It is not
				// retransmitted, and the device's answer finds no message.
				writeRequestHead(request, DeclareHeaderValue.m_methodUpdate, fromUser, toUser, targets.get(i), new ByteArray(MessageUtil.pickCallID()), MessageUtil.pickTag(), MessageUtil.pickBranch(), MessageUtil.pickCSeqNo());
				request.append(X_STATUS.getBytes()).append(' ').append(DeclareHeaderValue.m_IMStatusValueTyping).append('\r', '\n');
				finishAndSend(request, null, null, new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE), targets.get(i));
			}
			catch (Exception ee)
			{
				logger.fatal("Exception at sending typing status:", ee);
			}
		}
	}

	/******************************************** stored messages and history ********************************************/

	/*
	 * The messages stored for the user (to the device tempParam.imei, else to all its devices): the
	 * messages to the user not delivered yet, the delivery / read status of the user's own messages,
	 * the broadcasts waiting for the user.
	 */
	public synchronized void deliverNonDeliveredMessageToUser(MessageHistoryParamDTO tempParam)
	{
		long accountID = tempParam.requestByClientID;
		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(accountID);
		if (pinDTO == null)
		{
			return;
		}
		ByteArray userName = new ByteArray(pinDTO.pinNO.getBytes());
		ArrayList<PublishInfoDTO> targets = getTargets(userName, tempParam.imei);
		// With no device to send to, nothing is read from the database.
		if (targets.size() == 0)
		{
			return;
		}

		ArrayList<MessageInfoDTO> list = imUtil.getNotDelieveredMessageDTO(accountID);
		logger.debug("delivering " + list.size() + " stored messages to user:" + userName);

		for (int i = 0; i < list.size(); i++)
		{
			MessageInfoDTO dto = list.get(i);
			if (dto.tertableKey == null)
			{
				continue;
			}
			dto.type = PushNotificationSenderThread.TYPE_MESSAGE;
			// A broadcast, or a message to this user, is relayed again. A broadcast is relayed
			// silently.
			if (dto.imbroadcastInfoID > 0 || dto.terClientID == accountID)
			{
				dto.terUser = userName;
				for (int j = 0; j < targets.size(); j++)
				{
					PublishInfoDTO target = targets.get(j);
					MessageInfoDTO sent = terMessageMap.get(getKey(dto.tertableKey, target.imei));
					// A device whose copy is still in IM_SEND is left to the retransmitter.
					if (sent == null || sent.state != IMTimeOutElement.IM_STATE.IM_SEND)
					{
						createMessageToSendToTer(dto, null, target, false, dto.imbroadcastInfoID <= 0);
					}
				}
			}
			else if (dto.orgClientID == accountID && (dto.deliveryStatus == STATUS_DELIEVERED || dto.deliveryStatus == STATUS_READ))
			{
				sendStatusToOrigin(dto, dto.deliveryStatus, tempParam.imei);
			}
		}
	}

	/*
	 * Earlier messages asked for by the user (IM History): sent to the user's devices, each with a
	 * Call-ID of its own, telling nobody when answered.
	 */
	public synchronized void deliverMesssageHistoryToUser(ArrayList<MessageInfoDTO> messageList, long toUserID)
	{
		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(toUserID);
		if (pinDTO == null)
		{
			return;
		}
		ByteArray userName = new ByteArray(pinDTO.pinNO.getBytes());
		ArrayList<PublishInfoDTO> targets = getTargets(userName, null);

		for (int i = 0; i < messageList.size(); i++)
		{
			MessageInfoDTO dto = messageList.get(i);
			if (dto.srcUser == null)
			{
				continue;
			}
			// The history copy goes to the requesting user. The other party travels in X-iTelInfo
			// as "receiver=..." when it is not the user.
			ByteArray peer = dto.terUser;
			dto.terUser = userName;
			// A new Call-ID keeps the copy apart from any live relay of the same message.
			// imbroadcastInfoID -1 makes it silent and marked with the history Event header.
			dto.tertableKey = new ByteArray(MessageUtil.pickCallID());
			dto.imbroadcastInfoID = -1;
			dto.itelInfo = (peer != null && !peer.equals(userName)) ? appendInfo(dto.itelInfo, "receiver=" + peer) : dto.itelInfo;
			for (int j = 0; j < targets.size(); j++)
			{
				createMessageToSendToTer(dto, null, targets.get(j), false, false);
			}
		}
	}

	private String appendInfo(String info, String value)
	{
		return (info == null || info.length() == 0) ? value : info + ";" + value;
	}

	/******************************************** housekeeping ********************************************/

	private synchronized void housekeeping()
	{
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastHousekeeping < HOUSEKEEPING_INTERVAL)
		{
			return;
		}
		lastHousekeeping = currentTime;

		// senders whose recipient did not answer within the retransmissions: stored for later
		Iterator<Map.Entry<ByteArray, OrgTransaction>> orgIter = orgTransactions.entrySet().iterator();
		while (orgIter.hasNext())
		{
			Map.Entry<ByteArray, OrgTransaction> entry = orgIter.next();
			OrgTransaction transaction = entry.getValue();
			// A deadline of 0 means none was set. Once the sender is answered, responseCode is
			// non-zero, so 202 goes out only once.
			if (transaction.responseCode == 0 && transaction.answerDeadline > 0 && transaction.answerDeadline < currentTime)
			{
				logger.debug("no device answered MESSAGE:" + entry.getKey() + ", kept for later");
				answer(transaction, Status.STATUS_CODE_ACCEPTED);
			}
			if (transaction.clearingTime < currentTime)
			{
				orgIter.remove();
				orgMessageMap.remove(entry.getKey());
			}
		}

		// The retransmitter thread uses terMessageMap too. SynchronizedMap locks each call on the
		// map itself, so iterating must hold that same lock.
		synchronized (terMessageMap)
		{
			Iterator<Map.Entry<ByteArray, MessageInfoDTO>> terIter = terMessageMap.entrySet().iterator();
			while (terIter.hasNext())
			{
				MessageInfoDTO dto = terIter.next().getValue();
				if (dto.messageClearingTime > 0 && dto.messageClearingTime < currentTime)
				{
					terIter.remove();
					// The side sets are keyed by ter Call-ID and are cleared along with the entry.
					silentKeys.remove(dto.tertableKey);
					delivered.remove(dto.tertableKey);
					terCallIDByStatusCallID.remove(dto.tertableKey);
				}
			}
		}

		scanDevices(currentTime);

		if (currentTime - lastFutureMessageCheck >= FUTURE_MESSAGE_INTERVAL)
		{
			lastFutureMessageCheck = currentTime;
			sendDueFutureMessages();
		}
	}

	/*
	 * A device that registered since the last scan (new, or refreshing after its messages went
	 * unanswered: sendNonDeliveredMessage) gets the messages stored for its user.
	 */
	private void scanDevices(long currentTime)
	{
		HashSet<String> currentDevices = new HashSet<String>();
		Iterator<Map.Entry<ByteArray, ArrayList<RegistrationDTO>>> iter = Registrar.getInstance().getCurrentRegistrations().entrySet().iterator();

		while (iter.hasNext())
		{
			Map.Entry<ByteArray, ArrayList<RegistrationDTO>> entry = iter.next();
			ByteArray userName = entry.getKey();
			ArrayList<RegistrationDTO> registrations = entry.getValue();
			ArrayList<PublishInfoDTO> publishList = Registrar.getInstance().getPublishInfoList(userName);

			for (int i = 0; i < registrations.size(); i++)
			{
				RegistrationDTO regDTO = registrations.get(i);
				// A device is user/IMEI, or user/ip:port when it has no IMEI.
				String device = userName + "/" + ((regDTO.imei != null) ? regDTO.imei : regDTO.m_reqIP.getHostAddress() + ":" + regDTO.m_reqPort);
				currentDevices.add(device);

				// A device not seen at the last scan gets its stored messages. So does one flagged
				// sendNonDeliveredMessage that registered again since the last scan.
				boolean deliver = !knownDevices.contains(device);
				if (publishList != null)
				{
					for (int j = 0; j < publishList.size(); j++)
					{
						PublishInfoDTO publishDTO = publishList.get(j);
						if (regDTO.imei == null || regDTO.imei.equals(publishDTO.imei))
						{
							if (publishDTO.sendNonDeliveredMessage && regDTO.m_reqTime > lastDeviceScan)
							{
								deliver = true;
							}
							if (deliver)
							{
								// The flag is cleared once delivery is queued, so a later scan
								// does not queue the same device again.
								publishDTO.sendNonDeliveredMessage = false;
							}
						}
					}
				}
				if (deliver)
				{
					PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName.toString());
					if (pinDTO != null)
					{
						MessageHistoryParamDTO param = new MessageHistoryParamDTO();
						param.requestByClientID = pinDTO.pinAccountID;
						param.imei = regDTO.imei;
						OldMessageSenderThread.getInstance().addToQueue(param);
					}
				}
			}
		}
		// The set is replaced whole: a device that left and comes back counts as new.
		knownDevices = currentDevices;
		lastDeviceScan = currentTime;
	}

	private void sendDueFutureMessages()
	{
		ArrayList<MessageInfoDTO> list = imUtil.getFutureMessageList();
		for (int i = 0; i < list.size(); i++)
		{
			MessageInfoDTO dto = list.get(i);
			if (dto.terUser == null || dto.tertableKey == null)
			{
				continue;
			}
			// The Call-ID of the sender's MESSAGE is not stored on its own; it is the first field
			// of sessionID.
			String[] session = (dto.sessionID != null) ? dto.sessionID.split(";") : new String[0];
			if (session.length > 0)
			{
				dto.srcCallID = new ByteArray(session[0].getBytes());
			}
			dto.type = PushNotificationSenderThread.TYPE_MESSAGE;
			// Zeroed so the message is not held back again. The row already exists, so sendToUser
			// is told not to store it a second time.
			dto.messagefutureTimeStamp = 0;
			updateStatusInDB(dto, dto.tertableKey, STATUS_IM_SEND, System.currentTimeMillis());
			if (!sendToUser(dto, null, false))
			{
				PushNotificationSenderThread.pushNotificationQueue.offer(dto);
			}
		}
	}

	/******************************************** sending ********************************************/

	private long retransmissionWindow()
	{
		// How long a relay may stay unanswered. With numberOfTimesToRetransmitMessage = 5 it is
		// 400 * 6 + 1000 = 3400 ms.
		return FIRST_RETRANSMISSION_MS * (ConfigurationConstants.numberOfTimesToRetransmitMessage + 1L) + 1000L;
	}

	/*
	 * The devices of the user: its published states, else its registrations (only the device with the
	 * given IMEI when imei is set); empty when the user is not registered.
	 */
	public static ArrayList<PublishInfoDTO> getTargets(ByteArray userName, String imei)
	{
		ArrayList<PublishInfoDTO> targets = new ArrayList<PublishInfoDTO>();
		ArrayList<RegistrationDTO> registrations = Registrar.getInstance().getRegistrations(userName);
		// A user with no registrations has no targets, whatever publish states remain.
		if (registrations == null || registrations.size() == 0)
		{
			return targets;
		}
		ArrayList<PublishInfoDTO> publishList = Registrar.getInstance().getPublishInfoList(userName);
		// Published states take precedence. Registrations are used only when the user published
		// none.
		if (publishList != null && publishList.size() > 0)
		{
			for (int i = 0; i < publishList.size(); i++)
			{
				PublishInfoDTO publishDTO = publishList.get(i);
				if (imei == null || imei.equals(publishDTO.imei))
				{
					targets.add(publishDTO);
				}
			}
			return targets;
		}
		for (int i = 0; i < registrations.size(); i++)
		{
			RegistrationDTO regDTO = registrations.get(i);
			if (imei != null && !imei.equals(regDTO.imei))
			{
				continue;
			}
			targets.add(targetOf(userName, regDTO));
		}
		return targets;
	}

	/*
	 * The device of a registration of the user as the target of a request (also used by
	 * registrar.GroupChatUpdaterImplementation).
	 */
	public static PublishInfoDTO targetOf(ByteArray userName, RegistrationDTO regDTO)
	{
		PublishInfoDTO target = new PublishInfoDTO();
		target.m_PublishUserName = userName;
		target.m_publishIP = regDTO.m_reqIP;
		target.m_publishPort = regDTO.m_reqPort;
		target.imei = regDTO.imei;
		target.isLorreNo = regDTO.isEncoded;
		target.isDynamicKey = regDTO.dynamickey;
		if (regDTO.lorreNoHeader != null)
		{
			target.lorreNoSenderHeader = regDTO.lorreNoHeader;
		}
		target.receiverSocket = iTelSwitchApplication.orgSocket;
		return target;
	}

	private void writeRequestHead(ByteArrayBuffer request, byte[] method, ByteArray fromUser, ByteArray toUser, PublishInfoDTO target, ByteArray callID, byte[] fromTag, byte[] branch, byte[] cseq)
	{
		writeDialogHeaders(request, method, fromUser, toUser, target, callID, fromTag, branch, cseq);

		// The IMEI header is added only for a device with a non-blank IMEI.
		if (target.imei != null && target.imei.trim().length() > 0)
		{
			request.append(DeclareHeaderValue.m_HeaderXiTelIMEI).append(' ').append(target.imei.getBytes()).append('\r', '\n');
		}
	}

	/*
	 * The request line, Via, From, To, Call-ID, CSeq, Max-Forwards and Contact of a request of the switch to
	 * the target (also used by registrar.GroupChatUpdaterImplementation).
	 */
	public static void writeDialogHeaders(ByteArrayBuffer request, byte[] method, ByteArray fromUser, ByteArray toUser, PublishInfoDTO target, ByteArray callID, byte[] fromTag, byte[] branch, byte[] cseq)
	{
		byte[] targetHost = target.m_publishIP.getHostAddress().getBytes();

		request.append(method).append(' ').append(DeclareHeaderValue.m_Sip).append(toUser).append('@');
		request.append(targetHost).append(':').append(target.m_publishPort);
		request.append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');

		request.append(DeclareHeaderValue.m_headerVia).append(' ').append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ');
		request.append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort);
		request.append(';').append(DeclareHeaderValue.m_ViaParamBranch).append('=').append(branch).append('\r', '\n');

		request.append(DeclareHeaderValue.m_headerFrom).append(' ', '<').append(DeclareHeaderValue.m_Sip).append(fromUser).append('@');
		request.append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort).append('>');
		request.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(fromTag).append('\r', '\n');

		request.append(DeclareHeaderValue.m_headerTo).append(' ', '<').append(DeclareHeaderValue.m_Sip).append(toUser).append('@');
		request.append(targetHost).append(':').append(target.m_publishPort).append('>').append('\r', '\n');

		request.append(DeclareHeaderValue.m_headerCallID).append(' ').append(callID).append('\r', '\n');
		request.append(DeclareHeaderValue.m_headerCseq).append(' ').append(cseq).append(' ').append(method).append('\r', '\n');
		request.append(m_headerMaxForwards).append('\r', '\n');

		request.append(DeclareHeaderValue.m_headerContact).append(' ', '<').append(DeclareHeaderValue.m_Sip).append(fromUser).append('@');
		request.append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort).append('>').append('\r', '\n');
	}

	private void finishAndSend(ByteArrayBuffer request, byte[] contentType, byte[] body, DatagramPacket sendPacket, PublishInfoDTO target)
	{
		// Content-Type only comes with a body. Content-Length is always written, as 0 when there
		// is none.
		int bodyLength = (body != null) ? body.length : 0;
		if (bodyLength > 0 && contentType != null)
		{
			request.append(DeclareHeaderValue.m_headerContentType).append(' ').append(contentType).append('\r', '\n');
		}
		request.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(bodyLength).append('\r', '\n');
		request.append('\r', '\n');
		if (bodyLength > 0)
		{
			request.append(body);
		}

		// Encoding runs on the finished message and replaces its length.
		if (target.isLorreNo)
		{
			if (target.isDynamicKey)
			{
				request.length = LorreNo.getInstance().encodeWithDynamickey(request.arr, request.length);
			}
			else
			{
				request.length = LorreNo.getInstance().encode(request.arr, request.offset, request.length, request.arr, request.offset, target.lorreNoSenderHeader, target.isDynamicKey);
			}
		}
		sendPacket.setData(request.arr, request.offset, request.length);
		sendPacket.setLength(request.length);
		sendPacket.setAddress(target.m_publishIP);
		sendPacket.setPort(target.m_publishPort);
		iTelSwitchApplication.sendSignalMessage(socketOf(target), sendPacket, null, MessageUtil.ORG_OUT);
	}

	private java.net.DatagramSocket socketOf(PublishInfoDTO target)
	{
		return (target.receiverSocket != null) ? target.receiverSocket : iTelSwitchApplication.orgSocket;
	}

	private void answer(OrgTransaction transaction, int responseCode)
	{
		transaction.responseCode = responseCode;
		// From now on only the clearing time is left before housekeeping drops the transaction.
		transaction.clearingTime = System.currentTimeMillis() + MessageInfoDTO.MESSAGE_CLEARING_TIME_IN_MILLIS;
		sendResponse(transaction.request, responseCode, transaction.toTag);
	}

	private void sendResponse(SIPDTO request, int responseCode, byte[] toTag)
	{
		sendResponse(request, responseCode, toTag, new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE));
	}

	private void sendResponse(SIPDTO request, int responseCode, byte[] toTag, DatagramPacket responsePacket)
	{
		try
		{
			DatagramPacket response = Registrar.getInstance().createResponseMessage(request, responseCode, -1, responsePacket, null, null, toTag);
			// A request that came over TCP is answered on its own stream.
			if (request.receiverTcpSocket != null)
			{
				OutputStream out = request.receiverTcpSocket.getOutputStream();
				out.write(response.getData(), response.getOffset(), response.getLength());
				out.flush();
				return;
			}
			iTelSwitchApplication.sendSignalMessage(request.receiverSocket != null ? request.receiverSocket : iTelSwitchApplication.orgSocket, response, null, MessageUtil.ORG_OUT);
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at answering MESSAGE:", ee);
		}
	}

	/******************************************** helpers ********************************************/

	/*
	 * The key of terMessageMap: the ter Call-ID, with ":imei" for a device with an IMEI (as
	 * IMTimeOutElement builds it).
	 */
	static ByteArray getKey(ByteArray callID, String imei)
	{
		// Example: Call-ID "c1" with IMEI "m1" gives "c1:m1"; without an IMEI, the key is the
		// Call-ID itself.
		if (imei == null)
		{
			return callID;
		}
		ByteArray key = new ByteArray(callID.toString().getBytes());
		key.append(':').append(imei.getBytes());
		return key;
	}

	private ByteArray getCallID(SIPDTO sipDto)
	{
		byte[] callID = getHeaderBytes(sipDto, sipDto.m_HeaderCallId);
		return (callID != null) ? new ByteArray(callID) : null;
	}

	private ByteArray getUserName(SIPDTO sipDto, EndPointHeader header)
	{
		if (header == null || header.m_UserNameLength <= 0)
		{
			return null;
		}
		return new ByteArray(MessageUtil.copy(sipDto.m_data, header.m_UserName, header.m_UserNameLength));
	}

	/*
	 * A copy of the header's value without surrounding blanks, or null when absent or empty.
	 */
	private byte[] getHeaderBytes(SIPDTO sipDto, Header header)
	{
		if (header == null || !header.m_Header || header.m_Length <= 0)
		{
			return null;
		}
		byte[] data = sipDto.m_data;
		int start = header.m_StartIndex;
		int end = Math.min(data.length, start + header.m_Length);
		// Leading blanks, and trailing blanks and line ends, are cut. A value made only of these
		// gives null.
		while (start < end && (data[start] == ' ' || data[start] == '\t'))
		{
			start++;
		}
		while (end > start && (data[end - 1] == ' ' || data[end - 1] == '\t' || data[end - 1] == '\r' || data[end - 1] == '\n'))
		{
			end--;
		}
		return (end > start) ? MessageUtil.copy(data, start, end - start) : null;
	}

	/*
	 * The value of a header the parser does not keep (X-Status), or null.
	 */
	static String getRawHeader(byte[] data, String name)
	{
		if (data == null)
		{
			return null;
		}
		String text = new String(data, 0, data.length);
		int headerEnd = text.indexOf("\r\n\r\n");
		if (headerEnd < 0)
		{
			headerEnd = text.length();
		}
		String[] lines = text.substring(0, headerEnd).split("\r?\n");
		// The first line, the request or status line, is skipped. Only headers before the blank
		// line are searched, by case-insensitive prefix; the first match wins.
		for (int i = 1; i < lines.length; i++)
		{
			if (lines[i].regionMatches(true, 0, name, 0, name.length()))
			{
				return lines[i].substring(name.length()).trim();
			}
		}
		return null;
	}
}
