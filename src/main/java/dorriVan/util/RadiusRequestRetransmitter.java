/*
 * A single background thread resends queued RADIUS requests, and a pool of reusable 1024-byte
 * datagram packets sits alongside it. The private constructor starts the thread, so getInstance is
 * the only way to reach it. run takes elements from queue in order and waits until each one's
 * timeout. It then retransmits and requeues the element with a due time RADIUS_REQUEST_TIMEOUT
 * later. stateBySessionID is a concurrent map left for callers to share.
 */
package dorriVan.util;

import java.net.DatagramPacket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import util.ByteArray;

public class RadiusRequestRetransmitter extends Thread
{
	public LinkedBlockingQueue<RadiusRetransmitElement> queue				 = null;
	public ConcurrentHashMap<ByteArray,RadiusRetransmitElement.RADIUS_STATE> stateBySessionID	 = null;
	RadiusRetransmitElement element;
	static Logger logger	    = Logger.getLogger(RadiusRequestRetransmitter.class);
	private boolean running;
	static RadiusRequestRetransmitter imAndPresenceRetransmitter;
	private RadiusRequestRetransmitter()
	{
		freePacketQueue	= new LinkedBlockingQueue<DatagramPacket>();
		
		stateBySessionID = new ConcurrentHashMap<ByteArray, RadiusRetransmitElement.RADIUS_STATE>();
		
		queue		   =  new LinkedBlockingQueue<RadiusRetransmitElement>();
		start();
	}

	/**
	 * Creates the instance lazily; createInstance is synchronized and checks again, so two racing
	 * first calls build only one.
	 */
	public static RadiusRequestRetransmitter getInstance() 
	{
		if (imAndPresenceRetransmitter == null)
			createInstance();
		return imAndPresenceRetransmitter;
	}

	private synchronized static void createInstance() 
	{
		if (imAndPresenceRetransmitter == null) 
		{
			imAndPresenceRetransmitter = new RadiusRequestRetransmitter();
		}
	}


	public void shutdown()
	{
		running = false; 
	}

	public void run()
	{
		running = true;
		while(running)
		{
			try
			{
				element							= queue.take();
				long curTime					= System.currentTimeMillis();

				// Sleeping here holds back every element queued behind this one until it is due.
				if(element.getTimeOut() > curTime)
				{
					sleep(element.getTimeOut() - curTime);
					curTime = System.currentTimeMillis();
				}
				
				// An element that needs no retransmit, or whose retransmit returns false, is not
				// requeued and so leaves the loop.
				if(element.requiresRetransmit())
			    {
					if(element.retransmit())
					{
						// The next due time is counted from the previous due time, not from now.
						long timeOut   = element.getTimeOut() + RADIUS_REQUEST_TIMEOUT;
						
						element.setTimeOut(timeOut);
						queue.offer(element);
					}
				}	
			}
			catch(Exception ex)
			{
				logger.fatal("Exception:",ex);
			}
		}
	}

	/**
	 * this method is used to shutdown the retransmitter
	 */
	public void shutDown()
	{
		this.running		   = false;
	}

	private static final int PACKET_SIZE			      =  1024;
	public static final long RADIUS_REQUEST_TIMEOUT       = 5000;    
	
	LinkedBlockingQueue<DatagramPacket> freePacketQueue;
	
	//Maximum size of free packet queue
	int freeQueueMaxSize = 1000;
	
	/**
	 * Keeps at most freeQueueMaxSize (1000) packets. Each is reset to a 1024-byte length so it can
	 * receive a full datagram again. If the buffer is shorter, setData throws and the empty catch
	 * drops the packet.
	 */
	public void addToFreeQueue(DatagramPacket packet)
	{
		try
		{
			if(freePacketQueue.size() < freeQueueMaxSize)
			{
				byte[] data  = packet.getData();
				
				packet.setData(data, 0, PACKET_SIZE);
				freePacketQueue.offer(packet);
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Reuses a pooled packet when one is queued, otherwise allocates a new 1024-byte one.
	 */
	public DatagramPacket getDatagramPacket()
	{
		DatagramPacket packet = null;
		
		if(freePacketQueue.size() > 0)
		{
			try
			{
				packet = freePacketQueue.take();
			}	
			catch(Exception e)
			{
				
			}
		}
		
		if(packet == null)
			packet = new DatagramPacket(new byte[PACKET_SIZE],PACKET_SIZE);
		return packet;
	}

	
}
