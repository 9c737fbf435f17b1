/*
 * Owns the static queue of buddy and subscription actions and a singleton that starts five
 * BuddyAndSubscriptionProcessor threads to consume it. Callers enqueue with addToQueue, and any
 * idle processor takes the next item. The first getInstance call starts the workers. shutdown asks
 * each worker to stop.
 */
package registrar;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class BuddyAndSubscriptionUpdater 
{
	
	static Logger logger=Logger.getLogger(BuddyAndSubscriptionUpdater.class);
	/**
	 * Static and unbounded, so items can be offered even before the singleton and its workers
	 * exist.
	 */
	public static LinkedBlockingQueue<ImAndPresenceUtilDTO> m_BuddyAndSubscriptionUpdaterQueue=new LinkedBlockingQueue<ImAndPresenceUtilDTO>();
	boolean running=false;
	
	static BuddyAndSubscriptionUpdater buddyAndSubscriptionUpdater;
	public BuddyAndSubscriptionProcessor[] processor=null;
	int numberOfprocessor=5;
	private BuddyAndSubscriptionUpdater()
	{
		// Each processor starts its own thread in its constructor, so the workers are live as soon
		// as this loop finishes.
		processor=new BuddyAndSubscriptionProcessor[numberOfprocessor];
			
		for(int i=0;i<numberOfprocessor;i++)
		{
			processor[i]=new BuddyAndSubscriptionProcessor(i);	
		}
	}

	public static BuddyAndSubscriptionUpdater getInstance()
	{
		if(buddyAndSubscriptionUpdater==null)
		{
			createInstance();
		}
		return buddyAndSubscriptionUpdater;
	}

	/**
	 * The null check is repeated under the class lock so that two racing first callers create only
	 * one set of workers.
	 */
	private static synchronized void createInstance()
	{
		if(buddyAndSubscriptionUpdater==null)
		{
			buddyAndSubscriptionUpdater=new BuddyAndSubscriptionUpdater();
		}
	}

	public static long lastClearingTime=System.currentTimeMillis();
	public synchronized void addToQueue(ImAndPresenceUtilDTO dto)
	{
		try
		{
			// Offer on this unbounded queue does not block, so callers return immediately.
			m_BuddyAndSubscriptionUpdaterQueue.offer(dto);
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at adding to queue:",ee);
		}
	}
	public void shutdown()
	{
		running=false;
		
		for(int i=0;i<numberOfprocessor;i++)
		{
			BuddyAndSubscriptionProcessor p=processor[i];
			p.shutdown();
		}
	}
}
