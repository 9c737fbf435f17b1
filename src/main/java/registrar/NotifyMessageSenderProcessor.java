/*
 * Worker threads take presence notification jobs from QueueManager.statusNotifyQueue and turn each
 * one into a SIP NOTIFY with a PIDF presence body, sent over UDP to the subscriber's published
 * address. A job whose target is the star wildcard fans out into one NOTIFY per buddy in the
 * subscriber's list, and any other job produces a single NOTIFY. Addresses, status, note and
 * location come from Registrar publish records, and buddy-list flags decide whether a buddy is
 * skipped or its profile picture is withheld. Each sent NOTIFY is registered by call ID with
 * NotifyMessageSender and queued on TimerManager for timeout handling.
 */
package registrar;

import lorreno.LorreNo;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.IMTimeOutElement;
import presence.ProfilePictureDTO;
import presence.ProfilePictureRepository;
import presence.PublishInfoDTO;

import queuemanager.QueueManager;

import obnenia.DeclareHeaderValue;

import timers.TimerManager;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MessageUtil;

public class NotifyMessageSenderProcessor extends Thread
{
	static Logger logger = Logger.getLogger(NotifyMessageSenderProcessor.class);
	static NotifyMessageSenderProcessor notifyMessageSender;

	boolean running = false;
	/**
	 * Job currently being processed. run() writes a fresh call ID and to-tag into it for each
	 * buddy, and createNotifyMessageAndSendForSubscription and addNotifyContent read the display
	 * name and subscriber name from this field rather than from their parameters.
	 */
	NotifySendingDTO dto;
	/**
	 * When true, the thread retires itself once the queue has 50 or fewer jobs left after it
	 * finishes one.
	 */
	boolean onDemand = false;

	public NotifyMessageSenderProcessor(boolean onDemand)
	{
		this.onDemand = onDemand;
		// The thread starts inside the constructor, so onDemand must be assigned first; jobs are
		// taken as soon as the object exists.
		this.start();
	}

	public void run()
	{
		running = true;

		while (running)
		{
			try
			{
				logger.debug(" buddy status notify table size:" + QueueManager.statusNotifyQueue.size());
				dto = QueueManager.statusNotifyQueue.take();

				// A target name equal to MessageUtil.star means the subscriber wants the current
				// status of every buddy in its list.
				if (Arrays.equals(dto.toUserName.arr, MessageUtil.star))
				{
					logger.debug("Found subscription for all user");
					//send the status for all user of this subscriber
					ByteArray subscribedTOUserName = null;

					String fromUser = dto.subscriberUserName.toString();

					PinDTO subscriberPinDTO = PinRepository.getInstance().getPinByPinNO(fromUser);

					HashMap<Long, BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(subscriberPinDTO.pinAccountID);

					if (buddyMap != null)
					{
						logger.debug("buddy list size:" + buddyMap.size());

						Iterator<Long> iter = buddyMap.keySet().iterator();

						while (iter.hasNext())
						{
							// Status 2 is only a default until a publish record is found; a buddy
							// without a publish record gets no NOTIFY at all.
							byte notificationStatus = 2;
							long buddyID = iter.next();

							PinDTO buddyPinDTO = PinRepository.getInstance().getPinByAccountID(buddyID);

							if ((buddyPinDTO != null) && (buddyPinDTO.pinNO != null) && (buddyPinDTO.pinNO.length() != 0))
							{
								// Checks the reverse direction, the buddy's own list. An entry
								// there for the subscriber with sendOnlineOfflineNotification
								// false skips this buddy; a missing list or a missing entry does
								// not block the notify.
								HashMap<Long, BuddyInfoDTO> subscriberMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(buddyID);

								if (subscriberMap != null)
								{
									BuddyInfoDTO subscriberInfoDTO = subscriberMap.get(subscriberPinDTO.pinAccountID);

									if ((subscriberInfoDTO != null) && (!subscriberInfoDTO.sendOnlineOfflineNotification))
									{
										continue;
									}
								}

								String pinNO = buddyPinDTO.pinNO;
								subscribedTOUserName = new ByteArray(pinNO.getBytes());

								// Only the first publish record counts. For example, a buddy with
								// records [A, B] is reported with A's m_BasicStatus.
								ArrayList<PublishInfoDTO> publishInfoDTOList = Registrar.getInstance().getPublishInfoList(subscribedTOUserName);

								PublishInfoDTO pubDTO = null;

								if ((publishInfoDTOList != null) && (publishInfoDTOList.size() > 0))
								{
									pubDTO = (PublishInfoDTO) publishInfoDTOList.get(0);
								}

								// Each buddy's NOTIFY gets its own call ID and to-tag. They are
								// written into the shared job, so the previous buddy's values are
								// overwritten.
								dto.notifyCallID = MessageUtil.pickCallID();
								dto.m_toTag = MessageUtil.pickTag();

								if (pubDTO != null)
								{
									notificationStatus = pubDTO.m_BasicStatus;
									logger.debug("sending  statu for Buddy Pin NO:" + pinNO);
									createNotifyMessageAndSendForSubscription(dto.subscriberUserName, subscribedTOUserName, dto.m_toTag, notificationStatus, true, dto);
								}
							}
							else
							{
								logger.debug(" buddy pinDTO null or buddy pin is null for buddyID:" + buddyID);
							}
						}
					}
				}
				else
				{
					logger.debug("sending notify to user:" + dto.toUserName);
					// Single-target job: the status and to-tag come from the job as it was queued.
					createNotifyMessageAndSendForSubscription(dto.subscriberUserName, dto.toUserName, dto.m_toTag, dto.notificationStatus, true, dto);
				}

				// Checked after every job. An on-demand thread removes itself from
				// NotifyMessageSender's processor list and decrements the available-thread count;
				// for example, with 40 jobs left it stops, and with 51 it keeps going.
				if ((onDemand) && (QueueManager.statusNotifyQueue.size() <= 50))
				{
					logger.debug("shutting down on demand thread");
					NotifyMessageSender.getInstance().processorList.remove(this);
					NotifyMessageSender.currentAvailableThread--;
					running = false;
				}
			}
			catch (Exception ee)
			{
				logger.fatal("Exception at sending notification to buddy", ee);
			}
		}
	}

	/**
	 * Builds one NOTIFY to subscriberUserName reporting subscribeToUserName's presence, writes it
	 * into a datagram obtained from NotifyMessageSender, and sends it to the subscriber's first
	 * publish record. Nothing is sent if the subscriber has no publish record.
	 */
	protected void createNotifyMessageAndSendForSubscription(ByteArray subscriberUserName, ByteArray subscribeToUserName, byte[] toTag, byte status, boolean addBody, NotifySendingDTO p_dto)
	{
		logger.debug("subscriber user name:" + subscriberUserName + " Buddy:" + subscribeToUserName);
		DatagramPacket packet = NotifyMessageSender.getInstance().getDatagramPacket();
		try
		{
			ByteArrayBuffer response = new ByteArrayBuffer(packet.getData());
			ArrayList<PublishInfoDTO> publishList = Registrar.getInstance().getPublishInfoList(subscriberUserName);

			if ((publishList == null) || (publishList.size() == 0))
			{
				logger.debug("Found publish dto null for subscribe from user:" + subscriberUserName);
				return;
			}
			PublishInfoDTO publishDTO = (PublishInfoDTO) publishList.get(0);

			// The request line addresses the subscriber at the IP and port of its publish record.
			response.append(DeclareHeaderValue.m_methodNotify).append(' ');
			response.append(DeclareHeaderValue.m_Sip).append(subscriberUserName).append('@');
			response.append(publishDTO.m_publishIP.getHostAddress().getBytes()).append(':').append(publishDTO.m_publishPort);
			response.append(' ').append(DeclareHeaderValue.m_SipVersion).append('\r', '\n');

			// Via names this server's bind address with a freshly picked branch.
			response.append(DeclareHeaderValue.m_headerVia).append(' ');
			response.append(DeclareHeaderValue.m_SipVersionwithUDP).append(' ');
			response.append(ConfigurationConstants.orgBindIP);
			response.append(':').append(ConfigurationConstants.orgBindPort);
			response.append(';');
			response.append(DeclareHeaderValue.m_ViaParamBranch).append('=');
			response.append(MessageUtil.pickBranch());
			response.append('\r', '\n');

			response.append(DeclareHeaderValue.m_headerFrom).append(' ');

			// The display name, when present, precedes the From URI. From identifies the buddy at
			// this server's bind address, with the job's from-tag.
			if (dto.subscribedToDisplayName != null && (dto.subscribedToDisplayName.length > 0))
			{

				response.append(dto.subscribedToDisplayName);
			}

			response.append('<').append(DeclareHeaderValue.m_Sip).append(subscribeToUserName).append('@');
			response.append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort);
			response.append('>');
			response.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(p_dto.m_fromTag);
			response.append('\r', '\n');

			// To carries the subscriber's published user name and address, plus the to-tag set for
			// this notify.
			response.append(DeclareHeaderValue.m_headerTo).append(' ', '<').append(DeclareHeaderValue.m_Sip);
			response.append(publishDTO.m_PublishUserName).append('@').append(publishDTO.m_publishIP.getHostAddress().getBytes());
			response.append(':').append(publishDTO.m_publishPort);
			response.append('>');
			response.append(';').append(DeclareHeaderValue.m_Tag).append('=').append(p_dto.m_toTag);
			response.append('\r', '\n');

			response.append(DeclareHeaderValue.m_headerCallId).append(' ');
			response.append(p_dto.notifyCallID).append('\r', '\n');

			response.append(DeclareHeaderValue.m_headerCseq).append(' ');
			response.append(MessageUtil.pickCSeqNo()).append(' ');
			response.append(DeclareHeaderValue.m_methodNotify).append('\r', '\n');

			response.append(DeclareHeaderValue.m_headerContact).append(' ', '<').append(DeclareHeaderValue.m_Sip);
			response.append(subscribeToUserName).append('@').append(ConfigurationConstants.orgBindIP);
			response.append(':').append(ConfigurationConstants.orgBindPort).append('>').append('\r', '\n');

			response.append(DeclareHeaderValue.m_headerEvent).append(' ');
			response.append(DeclareHeaderValue.m_EventValuePresence).append('\r', '\n');

			// The IMEI header is added only when the subscriber's publish record has a non-blank
			// IMEI.
			if ((publishDTO.imei != null) && (publishDTO.imei.trim().length() > 0))
			{
				response.append(DeclareHeaderValue.m_HeaderXiTelIMEI).append(' ');
				response.append(publishDTO.imei.getBytes()).append('\r', '\n');
			}

			// Expires is fixed at 3600, so the Subscription-State line carries expires=3600.
			int expires = 3600;

			if (expires > 0)
			{
				response.append(DeclareHeaderValue.m_subscriptionState).append(' ');

				// status indexes m_subscriptionStatus directly, so it must be a valid index into
				// that array.
				response.append(DeclareHeaderValue.m_subscriptionStatus[status]).append(';');
				response.append(DeclareHeaderValue.m_expires).append('=').append(expires).append('\r', '\n');
				if (addBody)
				{
					// The body is built in its own 500-byte buffer first, so its length is known
					// for Content-Length before the headers are closed.
					ByteArrayBuffer sdp = new ByteArrayBuffer(new byte[500]);
					logger.debug("status is:"+status);
					addNotifyContent(sdp, subscribeToUserName, status);

					PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(subscribeToUserName.toString());

					// Last-Seen is sent only when the buddy's pin is known and its last
					// registration time is positive; the value is written as its decimal string.
					if ((pinDTO != null) && (pinDTO.pinLastRegistrationTime > 0))
					{
						response.append(DeclareHeaderValue.m_headerLastSeen).append(' ');
						response.append((pinDTO.pinLastRegistrationTime + "").getBytes()).append('\r', '\n');
					}

					response.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(sdp.length).append('\r', '\n');
					response.append(DeclareHeaderValue.m_headerContentType).append(' ');
					response.append(DeclareHeaderValue.m_ContentTypePidfXML).append('\r', '\n');
					// A blank line ends the headers, and the body bytes follow.
					response.append('\r', '\n');
					response.append(sdp.arr, sdp.offset, sdp.length);
				}
				else
				{
					response.append(DeclareHeaderValue.m_headerContentLength).append(' ');
					response.append("0".getBytes()).append('\r', '\n');
					response.append('\r', '\n');

				}
			}
			else
			{
				response.append(DeclareHeaderValue.m_subscriptionState).append(' ');
				response.append(DeclareHeaderValue.m_subscriptionStatus[2]).append(';');
				response.append(DeclareHeaderValue.m_SubscriptionStatusReasonTimeOut).append('\r', '\n');
				response.append(DeclareHeaderValue.m_headerContentLength).append(' ').append(0).append('\r', '\n');
			}

			// When the subscriber's publish record is flagged isLorreNo, the finished message is
			// encoded. The returned value replaces response.length and so sizes the packet. The
			// non-dynamic call encodes from and into the same array and offset.
			if (publishDTO.isLorreNo)
			{
				if (publishDTO.isDynamicKey)
				{
					response.length = LorreNo.getInstance().encodeWithDynamickey(response.arr, response.length);
				}
				else
				{
					response.length = LorreNo.getInstance().encode(
					response.arr,
					response.offset,
					response.length,
					response.arr,
					response.offset,
					publishDTO.lorreNoSenderHeader,
					publishDTO.isDynamicKey);
				}
			}

			// The packet is aimed at the subscriber's published IP and port.
			packet.setData(response.arr, response.offset, response.length);
			packet.setLength(response.length);
			packet.setPort(publishDTO.m_publishPort);
			packet.setAddress(publishDTO.m_publishIP);
			ByteArray callid = new ByteArray(p_dto.notifyCallID);
			// The call ID is recorded as IM_NOTIFY_SEND before sending, so the entry already
			// exists by the time a reply can arrive.
			NotifyMessageSender.notifyDToByCallID.put(callid, IMTimeOutElement.IM_STATE.IM_NOTIFY_SEND);

			iTelSwitchApplication.sendSignalMessage(publishDTO.receiverSocket, packet, null, (short) 2);
			// The timeout element holds the packet, socket and call ID, with a deadline 400 ms
			// after now. For example, a NOTIFY sent at 10,000 ms falls due at 10,400 ms.
			TimerManager.m_NotifyTimeOutQueue.offer(new IMTimeOutElement(packet, publishDTO.receiverSocket, (short) 2, callid,
			System.currentTimeMillis() + 400 , IMTimeOutElement.IM_STATE.IM_NOTIFY_SEND, subscriberUserName));
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at sending notify :", ee);
		}
	}

	/**
	 * Writes the PIDF XML presence document for p_subscribeToUserName into response. Basic status
	 * is open only when the requested status is 1 and the buddy's first publish record also has
	 * m_BasicStatus 1; for example, requested 1 with published 0 gives closed and no note.
	 * Exceptions are logged and leave a partial body.
	 */
	private void addNotifyContent(ByteArrayBuffer response, ByteArray p_subscribeToUserName, byte statusValue)
	{
		ArrayList<PublishInfoDTO> publishList = Registrar.getInstance().getPublishInfoList(p_subscribeToUserName);

		PublishInfoDTO pubDTO = null;

		if ((publishList != null) && (publishList.size() > 0))
		{
			pubDTO = (PublishInfoDTO) publishList.get(0);
		}

		if (pubDTO == null)
		{
			logger.debug("Found publish DTO null for user name:" + p_subscribeToUserName);
		}

		try
		{
			response.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes()).append('\r', '\n');

			response.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"pres:".getBytes());
			response.append(p_subscribeToUserName).append('@');
			response.append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort);
			// The entity and the tuple id both use the buddy name at this server's bind address.
			response.append("\">\r\n<tuple id=\"sip:".getBytes());
			response.append(p_subscribeToUserName).append('@');
			response.append(ConfigurationConstants.orgBindIP).append(':').append(ConfigurationConstants.orgBindPort);
			response.append("\">".getBytes()).append('\r', '\n');
			byte[] status =DeclareHeaderValue.m_statusClosed;
			if(statusValue == 1){
				logger.debug("Add notify body got status active and checking publish status");
				if((pubDTO != null) && (pubDTO.m_BasicStatus == 1))
				{
					response.append("<note>".getBytes()).append(pubDTO.m_note);
					response.append("</note>".getBytes()).append('\r', '\n');
					status =DeclareHeaderValue.m_statusOpen;
				}	
			}

			response.append("<status>".getBytes()).append('\r', '\n');
			response.append("<basic>".getBytes()).append(status).append("</basic>".getBytes()).append('\r', '\n');

			// IM status and location are added only while the buddy's publish record is open, and
			// each only when it is set.
			if ((pubDTO != null) && (pubDTO.m_BasicStatus == 1))
			{
				if (pubDTO.m_IMStatus != null)
				{
					response.append('<').append(DeclareHeaderValue.m_IMIM).append('>').append(pubDTO.m_IMStatus);
					response.append('<', '/').append(DeclareHeaderValue.m_IMIM).append('>').append('\r', '\n');
				}

				if (pubDTO.m_Location != null)
				{
					response.append('<').append(DeclareHeaderValue.m_location).append('>').append(pubDTO.m_Location);
					response.append('<', '/').append(DeclareHeaderValue.m_location).append('>').append('\r', '\n');
				}
			}

			response.append("</status>\r\n".getBytes());

			// The picture section needs the buddy's pin. The subscriber is taken from the job
			// field dto, not from a parameter.
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(p_subscribeToUserName.toString());

			if (pinDTO != null)
			{
				String fromusername = dto.subscriberUserName.toString();
				PinDTO buddyPinDTO = PinRepository.getInstance().getPinByPinNO(fromusername);
				ProfilePictureDTO profilePictureDTO = ProfilePictureRepository.getInstance().getProfilePictureDTO(pinDTO.pinAccountID);
				byte[] profilePicture = null;
				byte[] pictureHash = null;

				if (profilePictureDTO != null)
				{
					profilePicture = profilePictureDTO.profilePicture;
					pictureHash = profilePictureDTO.profilePicHash;
				}

				if (buddyPinDTO != null)
				{
					// Looks in the buddy's own list for the subscriber. An entry with
					// sendProfileUpdateNotification false hides both the picture and its hash.
					HashMap<Long, BuddyInfoDTO> buddyMap = BuddyListRepository.getInstance().getBuddyListBySubscriberID(pinDTO.pinAccountID);
					BuddyInfoDTO buddyInfoDTO = (buddyMap != null) ? buddyMap.get(buddyPinDTO.pinAccountID) : null;

					if ((buddyInfoDTO != null) && !buddyInfoDTO.sendProfileUpdateNotification)
					{
						profilePicture = null;
						pictureHash = null;
					}
				}

				// The element appears whenever a stored picture exists. It stays empty when the
				// picture was hidden above or has zero length.
				if ((profilePictureDTO != null) && (profilePictureDTO.profilePicture != null))
				{
					response.append('<').append(DeclareHeaderValue.m_profilePicture).append('>');

					if ((profilePicture != null) && (profilePicture.length > 0))
					{
						response.append(profilePicture);
						response.append(' ').append(DeclareHeaderValue.m_AttributeFileHash).append(pictureHash);
					}

					response.append('<', '/').append(DeclareHeaderValue.m_profilePicture).append('>');
					response.append('\r', '\n');
				}
			}

			response.append("</tuple>\r\n</presence>".getBytes()).append('\r', '\n');
		}
		catch (Exception ee)
		{
			logger.fatal("Exception adding notify body", ee);
		}
	}

	/**
	 * Only clears the flag. A thread blocked in take() stops after it handles its next job.
	 */
	public void shutdown()
	{
		running = false;
	}
}
