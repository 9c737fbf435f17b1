/*
 * Runs as a single daemon thread that moves message database writes off the caller's thread.
 * addToQueue puts a MessageInfoDTO on an unbounded queue, and run takes them one at a time,
 * calling IMUtil according to actionType. The thread starts inside the constructor, so the first
 * getInstance call starts it.
 */
package presence;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class IMUtilDBActionHAndler extends Thread
{
	static  Logger logger = Logger.getLogger(IMUtilDBActionHAndler.class);

	static long sleepTime = 100;
	static IMUtilDBActionHAndler IMUtilDBActionHAndler=null;
	public static IMUtilDBActionHAndler getInstance()
	{

		if(IMUtilDBActionHAndler==null)
		{
		
			createInstance();

		}
		
		

		return IMUtilDBActionHAndler;
	}

	private static synchronized void createInstance()
	{
		if(IMUtilDBActionHAndler==null)
		{
			IMUtilDBActionHAndler=new IMUtilDBActionHAndler();

		}
	}

	boolean running;
	
	private LinkedBlockingQueue<MessageInfoDTO> dbActionQue = null;
	IMUtil imUtil=null;
	public synchronized void addToQueue(MessageInfoDTO  infoDTO)
	{
		try
		{
			dbActionQue.offer(infoDTO);
		}
		catch (Exception e)
		{
		}
	}

	
	private IMUtilDBActionHAndler()
	{
		
		dbActionQue = new LinkedBlockingQueue<MessageInfoDTO>();
		imUtil=new IMUtil();
		this.setDaemon(true);
		this.start();
	}
	
	/**
	 * The flag is checked only after take returns, so a thread waiting on an empty queue stops
	 * only after its next element.
	 */
	public void shutdown()
	{
		running=false;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void run()
	{
		running=true;
		while(running)
		{
			try
			{
				MessageInfoDTO messageInfo = dbActionQue.take();
				// action types: 1 store, 2 update status, 5 update messages
				switch (messageInfo.actionType)
				{
				case 1:
					imUtil.storeMessageOndb(messageInfo);
					break;
				case 2:
					// The stored timestamp depends on status: delivery time for STATUS_DELIEVERED,
					// seen time for STATUS_READ, otherwise the current time. For example, status 4
					// uses messageSeenTime.
					long time=System.currentTimeMillis();
					if(messageInfo.deliveryStatus==IMProcessor.STATUS_DELIEVERED)
					{
						time=messageInfo.messageDeliveryTime;
					}
					else if(messageInfo.deliveryStatus==IMProcessor.STATUS_READ)
					{
						time=messageInfo.messageSeenTime;
					}
					imUtil.updateStatus(messageInfo.tertableKey.toString(), messageInfo.deliveryStatus, messageInfo.imbroadcastInfoID,messageInfo.messageHistoryId,time);
					
					break;
						
				case 5:
						imUtil.updateMessages(messageInfo);
					break;
				default:
					break;
				}
			} 
			catch (Exception e)
			{
				// A failing write is logged and dropped, and the loop goes on with the next
				// element.
				logger.fatal("Exception at updating db for im  ...",e);
			}
		}		
		
		
	}

}
