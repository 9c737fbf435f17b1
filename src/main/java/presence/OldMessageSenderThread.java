/*
 * Single background worker that serves queued message-history requests in order. Producers call
 * addToQueue, and run takes each request and hands it to IMProcessor, either as a
 * non-delivered-message delivery or as a history list fetched through IMUtil. The thread starts as
 * soon as getInstance first creates the instance.
 */
package presence;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class OldMessageSenderThread extends Thread
{
	Logger logger=Logger.getLogger(OldMessageSenderThread.class);
	boolean running=false;
	/**
	 * Created lazily. getInstance checks it without locking, and createInstance checks it again
	 * under the class lock.
	 */
	static OldMessageSenderThread nonDeliverMessageSenderThread;
	public LinkedBlockingQueue<MessageHistoryParamDTO> messageHistoryRequestQueue=null;
	/**
	 * Holds the request in progress so the catch block can log its requesting client.
	 */
	MessageHistoryParamDTO dto=null;
	IMUtil imUtil=new IMUtil();
	public void addToQueue(MessageHistoryParamDTO dto)
	{
		// The queue is unbounded, so offer neither blocks nor rejects.
		messageHistoryRequestQueue.offer(dto);
	}
	
	public static OldMessageSenderThread getInstance()
	{
		if(nonDeliverMessageSenderThread==null)
		{
			createInstance();
		}
		
		return nonDeliverMessageSenderThread;
	}
	
	private synchronized static void createInstance()
	{
		if(nonDeliverMessageSenderThread==null)
		{
			nonDeliverMessageSenderThread=new OldMessageSenderThread();
		}
	}
	private OldMessageSenderThread()
	{
		messageHistoryRequestQueue =new LinkedBlockingQueue<MessageHistoryParamDTO>();
		start();
	}
	
	public void shutdown()
	{
		// The flag is checked only after take returns, so a worker blocked on an empty queue stops
		// only after one more request arrives.
		running=false;
	}
	
	@Override
	public void run()
	{
		running=true;
		
		while(running)
		{
			try 
			{
				dto=messageHistoryRequestQueue.take();
				logger.debug("got a request of old message  from  account id:"+dto.requestByClientID+"  of messageHistoryOfClientID:"+dto.messageHistoryOfClientID +" and from time:"+dto.fromTime +" last message only:" + dto.lastMessageOnly);
				// A request counts as non-delivered only when all three hold: toTime is -1,
				// messageHistoryOfClientID is -1 and lastMessageOnly is false. Every other
				// combination is a history query.
				if(dto.toTime==-1 && dto.messageHistoryOfClientID== -1 && !dto.lastMessageOnly) //non deliverd message
				{
					IMProcessor.getInstance().deliverNonDeliveredMessageToUser(dto);
				}
				else //message History
				{
					logger.debug("found history message request for client id:"+dto.requestByClientID+" from  :"+dto.messageHistoryOfClientID);
					ArrayList<MessageInfoDTO> oldMessageList = imUtil.getMessageHistory(dto);
					if(oldMessageList != null && oldMessageList.size()>0)
					{
						IMProcessor.getInstance().deliverMesssageHistoryToUser(oldMessageList ,dto.requestByClientID);
					}
				}							
			}catch(Exception ee)
			{
				// The error is logged and the loop goes on with the next request.
				logger.fatal("Exception at sending non deliverd message to client with id:"+dto.requestByClientID,ee);
			}
		}
	}

}
