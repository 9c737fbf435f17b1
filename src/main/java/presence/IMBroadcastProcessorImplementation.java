package presence;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import pin.PinDTO;
import pin.PinRepository;

import registrar.Registrar;

import util.ByteArray;
import util.MessageUtil;

/**
 * The admin broadcast: while sendBroadCastMessage (server.cfg) is on, every few seconds the broadcasts
 * of vbIMBroadCastInfo whose sending time has come (state PENDING, not expired) go as MESSAGE from
 * imbciFromCallerID, with X-iTelBroadCastID, to each user listed for it in vbIMBroadCastHistory. Each
 * user's row gets the ter Call-ID; an online user's answer sets its delivery status (IMProcessor), an
 * offline user gets a push and the broadcast when registering again. The broadcast then is SENT (with
 * the number of users reached); broadcasts past their expiry time become EXPIRED.
 */
public class IMBroadcastProcessorImplementation extends IMBroadcastProcessor
{
	private static final long CHECK_INTERVAL = 2000;

	IMUtil imUtil = new IMUtil();

	public IMBroadcastProcessorImplementation()
	{
		super();
		setName("IMBroadcastProcessor");
		setDaemon(true);
	}

	public void run()
	{
		running = true;
		while (running)
		{
			try
			{
				sleep(CHECK_INTERVAL);
				if (ConfigurationConstants.sendBroadCastMessage)
				{
					expireBroadcasts();
					sendPendingBroadcasts();
				}
			}
			catch (InterruptedException ie)
			{
				logger.debug("IMBroadcastProcessor interrupted");
			}
			catch (Exception ee)
			{
				logger.fatal("Exception at sending broadcast messages:", ee);
			}
		}
	}

	public void shutdown()
	{
		running = false;
		interrupt();
	}

	private void sendPendingBroadcasts()
	{
		ArrayList<IMBrodcastInfoDTO> broadcastList = imUtil.getPendingBroadcastMessageInfoDTO();

		for (int i = 0; i < broadcastList.size(); i++)
		{
			IMBrodcastInfoDTO broadcastDTO = broadcastList.get(i);
			imUtil.updateBroadCastInfoStateOnDB(broadcastDTO.ID, BROADCAST_STATE_TRYING, 0);

			ArrayList<Integer> recipients = imUtil.getRecipientsList(broadcastDTO);
			int sentCount = 0;
			for (int j = 0; j < recipients.size(); j++)
			{
				PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(recipients.get(j));
				if (pinDTO == null || pinDTO.pinNO == null || pinDTO.pinNO.length() == 0)
				{
					continue;
				}
				MessageInfoDTO messageDTO = new MessageInfoDTO();
				messageDTO.imbroadcastInfoID = broadcastDTO.ID;
				messageDTO.srcUser = new ByteArray(broadcastDTO.srcCallerID.trim().getBytes());
				messageDTO.terUser = new ByteArray(pinDTO.pinNO.getBytes());
				messageDTO.terClientID = pinDTO.pinAccountID;
				messageDTO.message = (broadcastDTO.messageContent != null) ? broadcastDTO.messageContent.getBytes() : new byte[0];
				messageDTO.tertableKey = new ByteArray(MessageUtil.pickCallID());
				messageDTO.terFromTag = MessageUtil.pickTag();
				messageDTO.messageReceivedTime = System.currentTimeMillis();
				messageDTO.type = PushNotificationSenderThread.TYPE_MESSAGE;

				imUtil.updateBroadcastHistoryTerCallID(messageDTO.tertableKey, broadcastDTO.ID, pinDTO.pinAccountID);

				if (Registrar.getInstance().getRegistrations(messageDTO.terUser) != null)
				{
					IMProcessor.getInstance().createMessageToSendToTer(messageDTO, null, null, false, false);
					sentCount++;
				}
				else
				{
					PushNotificationSenderThread.pushNotificationQueue.offer(messageDTO);
				}
			}
			imUtil.updateBroadCastInfoStateOnDB(broadcastDTO.ID, BROADCAST_STATE_SENT, sentCount);
			logger.debug("broadcast:" + broadcastDTO.ID + " sent to " + sentCount + " of " + recipients.size() + " users");
		}
	}

	private void expireBroadcasts()
	{
		Connection cn = null;
		try
		{
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement("update vbIMBroadCastInfo set imbciBroadcastState=? where imbciBroadcastState in (?,?) and imbciExpireTime<?");
			ps.setInt(1, BROADCAST_STATE_EXPIRED);
			ps.setInt(2, BROADCAST_STATE_PENDING);
			ps.setInt(3, BROADCAST_STATE_TRYING);
			ps.setLong(4, System.currentTimeMillis());
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ee)
		{
			logger.fatal("Exception at expiring broadcasts:", ee);
		}
		finally
		{
			if (cn != null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch (Exception ee)
				{
				}
			}
		}
	}
}
