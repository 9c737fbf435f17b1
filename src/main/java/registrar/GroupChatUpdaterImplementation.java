package registrar;

import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import lorreno.LorreNo;

import obnenia.DeclareHeaderValue;

import presence.GroupChatDTO;
import presence.IMProcessorImplementation;
import presence.IMTimeOutElement;
import presence.PublishInfoDTO;

import util.BuddyUtil;
import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;

/**
 * The group chat worker: takes the GroupChatDTOs of the Group Chat SUBSCRIBEs (Registrar; action in
 * X-Member-Status) and of the group typing notices (IMProcessor), carries out actions 0-8 through the
 * BuddyUtil group methods (vbGroupChat, vbGroupChatDetails, vbGroupChatPendingNotification) and tells the
 * online members with a NOTIFY (Event: Group Chat, X-GroupID, X-Member-Status = action, Subject = topic,
 * X-Members, Timestamp). A member acknowledges a stored notice with action 6 and its Timestamp; action 0
 * and 7 ask for the notices not acknowledged yet, 4 for the member list.
 */
public class GroupChatUpdaterImplementation extends GroupChatUpdater
{
	private static final int PACKET_SIZE = 4096;

	BuddyUtil buddyUtil = BuddyUtil.getInstance();

	/**
	 * The queue and cache exist before start(), so run() never sees them null. setDaemon has to
	 * come before start().
	 */
	public GroupChatUpdaterImplementation()
	{
		super();
		setName("GroupChatUpdater");
		m_GroupChatUpdaterQueue = new LinkedBlockingQueue<GroupChatDTO>();
		goupChatDTOByGroupID = new ConcurrentHashMap<Long, GroupChatDTO>();
		setDaemon(true);
		start();
	}

	public void addToQueue(GroupChatDTO dto)
	{
		// The queue is unbounded, so offer never blocks and never refuses.
		m_GroupChatUpdaterQueue.offer(dto);
	}

	/**
	 * Groups are cached by ID and loaded from BuddyUtil on a miss. An unknown group is not cached
	 * and is looked up again each time. Every action that changes a group removes its entry so the
	 * next read reloads it.
	 */
	public GroupChatDTO getGroupChatDTO(long groupID)
	{
		GroupChatDTO dto = goupChatDTOByGroupID.get(groupID);
		if (dto == null)
		{
			dto = buddyUtil.getGroupChatDetails(groupID);
			if (dto != null)
			{
				goupChatDTOByGroupID.put(groupID, dto);
			}
		}
		return dto;
	}

	/**
	 * A single thread works the queue, so actions on all groups run one after another in arrival
	 * order. An exception is logged and the loop goes on; an interrupt alone does not end it.
	 */
	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				GroupChatDTO dto = m_GroupChatUpdaterQueue.take();
				processAction(dto);
			}
			catch (InterruptedException ie)
			{
				logger.debug("GroupChatUpdater interrupted");
			}
			catch (Exception ee)
			{
				logger.fatal("Exception at processing group chat update:", ee);
			}
		}
	}

	private void processAction(GroupChatDTO dto) throws Exception
	{
		logger.debug("group chat action:" + dto.actionType + " group:" + dto.groupID + " from:" + dto.fromUser);
		ByteArray fromUser = new ByteArray(dto.fromUser.getBytes());
		// The Timestamp header value is the decimal text of dto.timeStamp, e.g. 12345 gives
		// "12345".
		byte[] timeStamp = String.valueOf(dto.timeStamp).getBytes();
		GroupChatDTO group;

		switch (dto.actionType)
		{
			case GroupChatDTO.GROUP_CHAT_GROUP_CREATE:
			{
				// A groupID of 0 or less means the client has none. The switch then takes one from
				// the vbGroupChat sequence, and only then does the creator get the notice too, so
				// that it learns the ID.
				boolean newID = dto.groupID <= 0;
				if (newID)
				{
					dto.groupID = DatabaseManager.getInstance().getNextSequenceId("vbGroupChat");
				}
				if (dto.memberList == null)
				{
					dto.memberList = new ArrayList<String>();
				}
				// The creator is always a member and stands first. It is never added twice.
				if (!dto.memberList.contains(dto.fromUser))
				{
					dto.memberList.add(0, dto.fromUser);
				}
				if (dto.groupChatTopicName == null)
				{
					// An absent topic is stored as empty, which leaves Subject out of the NOTIFYs.
					dto.groupChatTopicName = new byte[0];
				}
				buddyUtil.createGroupChat(dto);
				goupChatDTOByGroupID.remove(dto.groupID);
				sendToMembers(fromUser, dto, dto.memberList, newID, timeStamp);
				break;
			}
			case GroupChatDTO.GROUP_CHAT_MEMBER_ADD:
			{
				group = getGroupChatDTO(dto.groupID);
				if (!isMember(group, dto.fromUser) || dto.memberList == null)
				{
					break;
				}
				// This snapshot is taken before the store changes. After the reload, the members
				// not in it are the new ones.
				ArrayList<String> oldMembers = new ArrayList<String>(group.memberList);
				buddyUtil.addMembertoGroup(new ArrayList<String>(dto.memberList), dto.fromUser, dto.groupID, dto.timeStamp);
				goupChatDTOByGroupID.remove(dto.groupID);
				group = getGroupChatDTO(dto.groupID);
				dto.groupChatTopicName = group.groupChatTopicName;
				// the members before hear of the new ones, a new member gets the whole group
				sendToMembers(fromUser, dto, oldMembers, false, timeStamp);
				// New members get a creation notice with the whole group instead. The copy shares
				// the reloaded group's member list and topic.
				GroupChatDTO groupDTO = copyOf(group, GroupChatDTO.GROUP_CHAT_GROUP_CREATE);
				for (int i = 0; i < group.memberList.size(); i++)
				{
					if (!oldMembers.contains(group.memberList.get(i)))
					{
						createGroupUpdateMessage(DeclareHeaderValue.m_methodNotify, fromUser, group.memberList.get(i), groupDTO, 0, timeStamp);
					}
				}
				break;
			}
			case GroupChatDTO.GROUP_CHAT_MEMBER_DELETE:
			{
				group = getGroupChatDTO(dto.groupID);
				if (!isMember(group, dto.fromUser) || dto.memberList == null)
				{
					break;
				}
				ArrayList<String> oldMembers = new ArrayList<String>(group.memberList);
				// The removed members are still in oldMembers, so they are told of their removal
				// too. The notice lists the removed members.
				buddyUtil.removeMemberFromGroup(dto.memberList, dto.fromUser, dto.groupID, dto.timeStamp);
				goupChatDTOByGroupID.remove(dto.groupID);
				dto.groupChatTopicName = group.groupChatTopicName;
				sendToMembers(fromUser, dto, oldMembers, false, timeStamp);
				break;
			}
			case GroupChatDTO.GROUP_CHAT_MEMEMBER_LIST:
			{
				group = getGroupChatDTO(dto.groupID);
				if (!isMember(group, dto.fromUser))
				{
					break;
				}
				GroupChatDTO listDTO = copyOf(group, GroupChatDTO.GROUP_CHAT_MEMEMBER_LIST);
				// The member list reply names the group's creator as its sender.
				createGroupUpdateMessage(DeclareHeaderValue.m_methodNotify, new ByteArray(group.fromUser.getBytes()), dto.fromUser, listDTO, 0, timeStamp);
				break;
			}
			case GroupChatDTO.GROUP_CHAT_TOPIC_UPDATE:
			{
				group = getGroupChatDTO(dto.groupID);
				if (!isMember(group, dto.fromUser) || dto.groupChatTopicName == null)
				{
					break;
				}
				buddyUtil.updateGroupTopic(dto.groupID, new String(dto.groupChatTopicName), dto.fromUser, dto.timeStamp);
				goupChatDTOByGroupID.remove(dto.groupID);
				// Without a member list the notice has no X-Members line, only the new Subject.
				dto.memberList = null;
				sendToMembers(fromUser, dto, group.memberList, false, timeStamp);
				break;
			}
			case GroupChatDTO.GROUP_CHAT_EVENT_RESPONSE:
			{
				// This is an acknowledgement only: there is no membership check and no NOTIFY.
				buddyUtil.upateEventResponse(dto.fromUser, dto.groupID, dto.timeStamp);
				break;
			}
			case GroupChatDTO.GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE:
			case GroupChatDTO.GROUP_CHAT_PENDING_EVENT:
			{
				ArrayList<GroupChatDTO> pendingList = buddyUtil.getPendingGroupChatNotification(dto.fromUser);
				for (int i = 0; i < pendingList.size(); i++)
				{
					GroupChatDTO pending = pendingList.get(i);
					// A stored creation notice is replayed as a create action with the group's
					// present topic and type. Each notice keeps its own sender and Timestamp, so
					// the member can acknowledge it with action 6.
					if (pending.actionType == GroupChatDTO.GROUP_CHAT_MEESAGE_TYPE_SUBSCRIBE)
					{
						// a stored creation notice: the group as it was made
						pending.actionType = GroupChatDTO.GROUP_CHAT_GROUP_CREATE;
						group = getGroupChatDTO(pending.groupID);
						if (group != null)
						{
							pending.groupChatTopicName = group.groupChatTopicName;
							pending.groupType = group.groupType;
						}
					}
					createGroupUpdateMessage(DeclareHeaderValue.m_methodNotify, new ByteArray(pending.fromUser.getBytes()), dto.fromUser, pending, 0, String.valueOf(pending.timeStamp).getBytes());
				}
				break;
			}
			case GroupChatDTO.GROUP_CHAT_UPDATE_TYPING_NOTIFICATION:
			{
				group = getGroupChatDTO(dto.groupID);
				if (!isMember(group, dto.fromUser))
				{
					break;
				}
				// Typing goes to every member but the typer (mode 1) and carries no Timestamp, so
				// it is never acknowledged with action 6.
				dto.memberList = group.memberList;
				createGroupUpdateMessage(DeclareHeaderValue.m_methodNotify, fromUser, dto.fromUser, dto, 1, null);
				break;
			}
			default:
				logger.debug("unknown group chat action:" + dto.actionType);
		}
	}

	private boolean isMember(GroupChatDTO group, String user)
	{
		if (group == null || group.memberList == null || !group.memberList.contains(user))
		{
			logger.debug("user:" + user + " is no member of the group");
			return false;
		}
		return true;
	}

	/**
	 * This is a shallow copy. Topic and member list are shared with the cached group, so callers
	 * must not change them.
	 */
	private GroupChatDTO copyOf(GroupChatDTO group, byte actionType)
	{
		GroupChatDTO dto = new GroupChatDTO();
		dto.actionType = actionType;
		dto.groupID = group.groupID;
		dto.groupChatTopicName = group.groupChatTopicName;
		dto.memberList = group.memberList;
		dto.fromUser = group.fromUser;
		dto.groupType = group.groupType;
		dto.e2e = group.e2e;
		return dto;
	}

	/*
	 * The notice of the action to each member but the one who did it (to that one too when the group
	 * got its ID from the switch).
	 */
	private void sendToMembers(ByteArray fromUser, GroupChatDTO dto, ArrayList<String> members, boolean toSenderToo, byte[] timeStamp)
	{
		for (int i = 0; i < members.size(); i++)
		{
			String member = members.get(i);
			if (toSenderToo || !member.equals(dto.fromUser))
			{
				createGroupUpdateMessage(DeclareHeaderValue.m_methodNotify, fromUser, member, dto, 0, timeStamp);
			}
		}
	}

	/*
	 * Sends method (NOTIFY for group notices, SUBSCRIBE for the uninstall notice when dto is null) from
	 * fromUserName to every device of userName, or, with multipleRecipientUpdate 1, of every member of
	 * dto.memberList but fromUserName. A NOTIFY's Call-ID goes into NotifyMessageSender.notifyDToByCallID
	 * so that the Registrar takes its 200.
	 */
	public void createGroupUpdateMessage(byte[] method, ByteArray fromUserName, String userName, GroupChatDTO dto, int multipleRecipientUpdate, byte[] timeStamp)
	{
		ArrayList<String> recipients = new ArrayList<String>();
		if (multipleRecipientUpdate == 1 && dto != null && dto.memberList != null)
		{
			for (int i = 0; i < dto.memberList.size(); i++)
			{
				if (!dto.memberList.get(i).equals(fromUserName.toString()))
				{
					recipients.add(dto.memberList.get(i));
				}
			}
		}
		else
		{
			recipients.add(userName);
		}

		boolean notify = MessageUtil.equals(method, 0, method.length, DeclareHeaderValue.m_methodNotify, 0, DeclareHeaderValue.m_methodNotify.length);

		for (int i = 0; i < recipients.size(); i++)
		{
			ByteArray recipient = new ByteArray(recipients.get(i).getBytes());
			ArrayList<PublishInfoDTO> targets = IMProcessorImplementation.getTargets(recipient, null);
			if (targets.size() == 0)
			{
				// An offline member gets nothing here. Notices not yet acknowledged are fetched
				// later with action 0 or 7.
				logger.debug("group update not sent, user offline:" + recipient);
				continue;
			}
			for (int j = 0; j < targets.size(); j++)
			{
				try
				{
					PublishInfoDTO target = targets.get(j);
					// Each device gets its own Call-ID, so each 200 settles exactly one entry.
					byte[] callID = MessageUtil.pickCallID();
					// A fresh buffer is used per device, since the encoding rewrites it in place.
					ByteArrayBuffer request = new ByteArrayBuffer(new byte[PACKET_SIZE]);
					writeRequest(request, method, fromUserName, recipient, target, callID, dto, timeStamp);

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
					DatagramPacket packet = new DatagramPacket(request.arr, request.offset, request.length, target.m_publishIP, target.m_publishPort);
					if (notify)
					{
						// The Call-ID goes into the map before the packet is sent, so a 200 that
						// comes back at once already finds its entry.
						NotifyMessageSender.notifyDToByCallID.put(new ByteArray(callID), IMTimeOutElement.IM_STATE.IM_NOTIFY_SEND);
					}
					// The device's own socket is used when its publish named one, else the
					// switch's main socket.
					iTelSwitchApplication.sendSignalMessage(target.receiverSocket != null ? target.receiverSocket : iTelSwitchApplication.orgSocket, packet, null, MessageUtil.ORG_OUT);
				}
				catch (Exception ee)
				{
					// A failure for one device does not stop the sends to the others.
					logger.fatal("Exception at sending group update to:" + recipient, ee);
				}
			}
		}
	}

	private void writeRequest(ByteArrayBuffer request, byte[] method, ByteArray fromUser, ByteArray toUser, PublishInfoDTO target, byte[] callID, GroupChatDTO dto, byte[] timeStamp)
	{
		// branch, tag and CSeq picked in this order (the branch is made from the last tag and CSeq)
		byte[] branch = MessageUtil.pickBranch();
		byte[] fromTag = MessageUtil.pickTag();
		IMProcessorImplementation.writeDialogHeaders(request, method, fromUser, toUser, target, new ByteArray(callID), fromTag, branch, MessageUtil.pickCSeqNo());

		request.append(DeclareHeaderValue.m_headerEvent).append(' ');
		// A null dto is the uninstall notice: Event only, with no group headers.
		if (dto == null)
		{
			request.append(DeclareHeaderValue.m_EventValueUninstalled).append('\r', '\n');
		}
		else
		{
			request.append(DeclareHeaderValue.m_EventValueGroupChat).append('\r', '\n');
			request.append(DeclareHeaderValue.m_subscriptionState).append(' ').append(DeclareHeaderValue.m_subscriptionStatus[0]).append('\r', '\n');
			request.append(DeclareHeaderValue.m_headerGroupId).append(' ').append(String.valueOf(dto.groupID).getBytes()).append('\r', '\n');
			request.append(DeclareHeaderValue.m_headerMember_Status).append(' ').append(dto.actionType).append('\r', '\n');
			request.append(DeclareHeaderValue.m_headerGroupType).append(' ').append(dto.groupType).append('\r', '\n');
			if (dto.fromUser != null)
			{
				request.append(DeclareHeaderValue.m_headerGroupCreator).append(' ').append(dto.fromUser.getBytes()).append('\r', '\n');
			}
			if (dto.groupChatTopicName != null && dto.groupChatTopicName.length > 0)
			{
				request.append(DeclareHeaderValue.m_headerSubject).append(' ').append(dto.groupChatTopicName).append('\r', '\n');
			}
			// Members are joined by commas, e.g. a,b,c. The Registrar splits X-Members on ',' or
			// ';', so the list reads back the same.
			if (dto.memberList != null && dto.memberList.size() > 0)
			{
				request.append(DeclareHeaderValue.m_headerMembers).append(' ');
				for (int i = 0; i < dto.memberList.size(); i++)
				{
					if (i > 0)
					{
						request.append(',');
					}
					request.append(dto.memberList.get(i).getBytes());
				}
				request.append('\r', '\n');
			}
		}
		if (timeStamp != null)
		{
			request.append(DeclareHeaderValue.m_headerTimestamp).append(' ').append(timeStamp).append('\r', '\n');
		}
		if (target.imei != null && target.imei.trim().length() > 0)
		{
			request.append(DeclareHeaderValue.m_HeaderXiTelIMEI).append(' ').append(target.imei.getBytes()).append('\r', '\n');
		}
		request.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(0).append('\r', '\n');
		request.append('\r', '\n');
	}
}
