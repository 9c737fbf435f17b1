/*
 * Turns queued message and call notifications into rows of the push notification log table.
 * Producers offer MessageInfoDTOs onto the static queue. run blocks for one, drains whatever else
 * was waiting and passes the batch to insertToPushLog, which looks up each recipient's push URL,
 * computes an expiry and builds a call-ID string with group and end-to-end markers. The
 * constructor does not start the thread, so the holder of the instance must call start.
 */
package presence;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import registrar.GroupChatUpdater;

import util.ByteArray;
import util.MessageUtil;

public class PushNotificationSenderThread extends Thread
{
	Logger logger=Logger.getLogger(PushNotificationSenderThread.class);
	boolean running=false;
	static PushNotificationSenderThread pushNotificationSender;
	
	/**
	 * Static and created when the class loads, so producers can queue requests before the
	 * singleton exists or runs.
	 */
	public static LinkedBlockingQueue<MessageInfoDTO> pushNotificationQueue =new LinkedBlockingQueue<MessageInfoDTO>();
	
	/**
	 * In seconds: 24*60*60*28 = 2,419,200, which is 28 days.
	 */
	public static final int MESSAGE_TIME_TO_LIVE=24*60*60*28;
	/**
	 * In seconds, so five minutes. This is the expiry for every type other than message and
	 * notification.
	 */
	public static final int CALL_TIME_TO_LIVE=300;
	
	/**
	 * Reused for each batch and cleared afterwards. Only run touches it.
	 */
	ArrayList<MessageInfoDTO> pushList=null;
	
	public static final byte TYPE_CALL=0;
	public static final byte TYPE_MESSAGE=1;
	public static final byte TYPE_NOTIFICATION=3;
	public static final byte TYPE_NOTIFICATION_OTP_NO_PROCESSING_AT_APP = 4;
	public static final byte TYPE_VIDEO_CONF_NOTIFICATION = 5;
	
	
	private PushNotificationSenderThread()
	{
		super("PushNotification");
		pushList=new ArrayList<MessageInfoDTO>();
	}
	
	public static PushNotificationSenderThread getInstance()
	{
		if(pushNotificationSender==null)
		{
			createInstance();
		}
		
		return pushNotificationSender;
	}
	
	private synchronized static void createInstance()
	{
		if(pushNotificationSender==null)
		{
			pushNotificationSender=new PushNotificationSenderThread();
		}
	}
	
	public void shutdown()
	{
		running=false;
	}
	
	@Override
	public void run()
	{
		running=true;
		MessageInfoDTO dto;
		int size;
		
		while(running)
		{
			try 
			{
				logger.debug("Push Notification Queue size:"+pushNotificationQueue.size());
				dto=pushNotificationQueue.take();
				pushList.add(dto);
				// The queue length is taken once, right after the first take, so the drain stops
				// after that many items even if more arrive. For example, a size of 3 gives a
				// batch of 4.
				size=pushNotificationQueue.size();
				
				for(int i=0; i<size ;i++)	
				{
					pushList.add(pushNotificationQueue.take());
				}
				insertToPushLog(pushList);
				pushList.clear();
			}catch(Exception ee){
				logger.fatal("Exception at Sending push notification",ee);
			}
		}
	}
	
	
	public void insertToPushLog(ArrayList<MessageInfoDTO> list)
	{
		Connection cn=null;
		
		try 
		{
			// Expiry is stored in seconds, matching the time-to-live constants.
			long currentTime=System.currentTimeMillis()/1000;
			cn=DatabaseManager.getInstance().getConnection();
			String sql = " insert into vbPushNotificationLog(pnID,pnFromUser,pnToUser,pnURL,pnMessage,pnType,pnTerCallID,pnExpirationTime) values(?,?,?,?,?,?,?,?)";
			PreparedStatement ps=cn.prepareStatement(sql);
		
			for(int i=0; i<list.size();i++)
			{
				MessageInfoDTO dto=list.get(i);
				// The recipient name keys the URL lookup. The deviceToken set by the producer is
				// replaced by the looked-up value, and recipients without a URL get no row.
				String toUser=dto.terUser.toString();
				String pushTokenData = PushNotificationRepository.getInstance().getPushNotificationURLByUser(toUser);

				
				if(pushTokenData!=null && pushTokenData.length()!=0)
				{
					dto.deviceToken=pushTokenData;
					
					String message = "";
					
					if(dto.message != null)
					{
						// Decoded with the platform default charset. A null message is stored as
						// an empty string.
						message = new String(dto.message);
					}
					
					// Each row takes a fresh ID from the table's sequence.
					ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPushNotificationLog"));
					ps.setString(2, dto.srcUser.toString());
					ps.setString(3, toUser);
					ps.setString(4, dto.deviceToken);
					ps.setString(5, message);
					ps.setInt(6, dto.type);
					String callidID = dto.tertableKey.toString();
					int timeToLive = CALL_TIME_TO_LIVE;
					// Types 1 and 3 get the 28-day life. For example, a currentTime of 1,000,000
					// gives an expiration of 3,419,200, while a call (type 0) gets 1,000,300.
					if(dto.type == TYPE_MESSAGE || dto.type ==TYPE_NOTIFICATION )
					{
						timeToLive = MESSAGE_TIME_TO_LIVE;
						// When a group ID is present, the itelInfo e2e check below is skipped,
						// even if the group is not found.
						if(dto.groupID != null && dto.groupID.length >0)
						{
							long groupID = MessageUtil.byteToLong(dto.groupID);
							// Group markers are added only when the decoded ID is not -1 and
							// GroupChatUpdater knows the group, giving for example
							// callID{{}}grpID=42{{}}e2e=1{{}}grpName=Team.
							if(groupID != -1)
							{
								GroupChatDTO groupchatDTO = GroupChatUpdater.getInstance().getGroupChatDTO(groupID);
								if(groupchatDTO != null)
								{
									callidID += "{{}}grpID="+ groupID;
									if(groupchatDTO.e2e == 1)
									{
										callidID += "{{}}e2e=1";
									}
									callidID += "{{}}grpName="+new String(groupchatDTO.groupChatTopicName);
								}
							}
						}
						else if(dto.itelInfo != null && dto.itelInfo.contains("e2e"))
						{
							callidID += "{{}}e2e=1";
						}
					}
					ps.setString(7, callidID);
					long expirationTime = currentTime +  timeToLive;
					ps.setLong(8, expirationTime);
					ps.addBatch();
				}
				else
				{
					logger.debug("push url is null for user:"+toUser);
				}

			}
			// All rows go in one batch execution, so any exception loses the whole batch after
			// logging.
			ps.executeBatch();
			ps.close();
		}
		catch (Exception e) 
		{
			logger.fatal("Exception at storing  push request to db:",e);
		}
		finally
		{			
			if(cn!=null)
			{
				try 
				{
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Queues 500 generated requests for one fixed recipient. Each has a random type, a random
	 * source number, the message "load" plus its index, a random token from the list and a call ID
	 * from MessageUtil.pickCallID.
	 */
	public void generateDummyPushRequest()
	{
		int totalRequest = 500;
		
		try 
		{
			Random tokenRandom = new Random();
			int count = 0;
			
			ArrayList<String> tokenList = new ArrayList<String>();
			
			tokenList.add("FT;IOS;<DEVICE_TOKEN_1>");
			tokenList.add("FT;IOS;<DEVICE_TOKEN_2>");
			tokenList.add("FT;IOS;<DEVICE_TOKEN_3>");
			
			while(true)
			{					
				try
				{
					int nD = tokenRandom.nextInt(tokenList.size());
					int number = new Random().nextInt();
					MessageInfoDTO dto = new MessageInfoDTO();
					// number%2 is -1, 0 or 1, so Math.abs yields type 0 or type 1.
					dto.type = (byte)Math.abs(number%2);
					// The random part is zero-padded to six digits, for example 42 becomes 000042.
					dto.srcUser = new ByteArray(("8801847" + String.format("%06d", new Random().nextInt(999999))).getBytes());
					dto.terUser = new ByteArray("8800000000001".getBytes());
					dto.message=("load"+count).getBytes();
					// insertToPushLog later overwrites this token with the repository lookup for
					// terUser.
					dto.deviceToken = tokenList.get(nD);
					dto.tertableKey = new ByteArray(MessageUtil.pickCallID());
					
					pushNotificationQueue.offer(dto);
					count++;
					
					// count grows only after a successful offer, so a failed iteration is retried
					// and exactly 500 requests are queued.
					if(count == totalRequest)
					{
						break;
					}
					
				} 
				catch (Exception ex) 
				{
					System.err.println("Error in Main Mehtod,Cause:"+ex.getMessage());
					ex.printStackTrace();
				}
			}
		} 
		catch (Exception ex) 
		{
			
		}
		
	}	

}
