/*
 * Provides the singleton front end for sending presence notifies. addToQueue hands each notify to
 * the shared status notify queue in QueueManager. A pool of reusable 2048-byte datagram packets is
 * kept alongside, together with a map of IM state by call ID. The constructor creates
 * MIN_NO_OF_PROCESSOR NotifyMessageSenderProcessor instances, and shutdown signals each of them.
 */
package registrar;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import presence.IMTimeOutElement;

import queuemanager.QueueManager;

import util.ByteArray;

public class NotifyMessageSender 
{

	private static final int PACKET_SIZE=2048;
	static Logger logger=Logger.getLogger(NotifyMessageSender.class);

	static NotifyMessageSender notifyMessageSender;
	boolean running=false;
	NotifySendingDTO dto;
	static int packetIndex=0;
	
	DatagramPacket[] packetArray=null;
	
	ArrayList<NotifyMessageSenderProcessor> processorList=null;
	int numberOfprocessor=5;
	
	public static final int MIN_NO_OF_PROCESSOR=10;
	public static final int MAX_NO_OF_PROCESSOR=50;
	public static final int QUEUE_SIZE_TO_CREATE_NEW_THREAD=50;
	public static int currentAvailableThread=MIN_NO_OF_PROCESSOR;
	
	LinkedBlockingQueue<DatagramPacket> freePacketQueue;
	int freeQueueMaxSize=1000;
	public static ConcurrentHashMap<ByteArray, IMTimeOutElement.IM_STATE> notifyDToByCallID;
	
	/**
	 * Any failure while queuing, including an interrupted put, is swallowed and the notify is lost
	 * without a log entry.
	 */
	public void addToQueue(NotifySendingDTO dto)
	{
		try
		{
			QueueManager.statusNotifyQueue.put(dto);
			
			logger.debug("Notify call id map size:"+notifyDToByCallID.size());
		}
		catch (Exception e) {}
	}
	
	/**
	 * Before pooling, the packet's length is reset to the full 2048-byte buffer so the next user
	 * is not limited to the previous message's size. Returned packets are dropped once the pool
	 * holds 1000.
	 */
	public void addToFreeQueue(DatagramPacket packet)
	{
		try 
		{
			if(freePacketQueue.size()<freeQueueMaxSize)
			{
				byte[] data=packet.getData();
				packet.setData(data, 0, PACKET_SIZE);
				freePacketQueue.offer(packet);
			}
		} catch (Exception e) {}
	}

	private NotifyMessageSender()
	{
		notifyDToByCallID=new ConcurrentHashMap<ByteArray, IMTimeOutElement.IM_STATE>();
		freePacketQueue=new LinkedBlockingQueue<DatagramPacket>();
		processorList=new ArrayList<NotifyMessageSenderProcessor>();
		
		// The number of processors created comes from MIN_NO_OF_PROCESSOR, not from
		// numberOfprocessor.
		for(int i=0;i<MIN_NO_OF_PROCESSOR;i++)
		{
			NotifyMessageSenderProcessor processor=new NotifyMessageSenderProcessor(false);
			processorList.add(processor);
		}
	}

	public static NotifyMessageSender getInstance()
	{
		if(notifyMessageSender==null)
		{
			createInstance();
		}
		return notifyMessageSender;
	}

	private static synchronized void createInstance()
	{
		if(notifyMessageSender==null)
		{
			notifyMessageSender=new NotifyMessageSender();
		}
	}
	
	
	/**
	 * Reuses a pooled packet when one is available; otherwise it allocates a new 2048-byte packet,
	 * so callers always get a non-null packet.
	 */
	public DatagramPacket getDatagramPacket()
	{
		DatagramPacket packet=null;
		if(freePacketQueue.size()>0)
		{
			try
			{
				packet=freePacketQueue.take();
			}
			catch (Exception e) {}
		}
		
		if(packet==null)
		{
			packet=new DatagramPacket(new byte[PACKET_SIZE],PACKET_SIZE);
		}
		
		return packet;
	}

	public void shutdown()
	{
		for(int i=0;i<processorList.size();i++)
		{
			NotifyMessageSenderProcessor p=processorList.get(i);
			p.shutdown();
		}
	}
}
