/*
 * Runs as a single worker thread that drains TimerManager.m_NotifyTimeOutQueue. For each
 * IMTimeOutElement it waits until the deadline, asks whether the element still needs resending,
 * and resends it. getInstance does not start the thread; run begins only once start is called.
 */
package presence;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import timers.TimerManager;

/**
 * Retransmits queued IM and notify packets until they are answered
 * or the retransmission limit is reached.
 */


public class ImAndPresenceRetransmitter extends Thread {


	LinkedBlockingQueue<IMTimeOutElement> queue;
	IMTimeOutElement element;
	private  boolean running;

	static ImAndPresenceRetransmitter imAndPresenceRetransmitter;
	static  Logger logger = Logger.getLogger(ImAndPresenceRetransmitter.class);

	
	public static ImAndPresenceRetransmitter getInstance()
	{
		if(imAndPresenceRetransmitter == null)
		{
			createInstance();
		}
		
		return imAndPresenceRetransmitter;
	}
	
	private static synchronized void createInstance()
	{
		if(imAndPresenceRetransmitter == null)
		{
			imAndPresenceRetransmitter = new ImAndPresenceRetransmitter();
		}
	}
	 public void shutdown()
	{
		 running = false;
		 
	}
	@Override
	public void run() {
		running=true;
		queue = TimerManager.m_NotifyTimeOutQueue;
		while(running)
		{
	    	try
    		{
	    	   element = queue.take();//blocks until there is something in the queue to return
	    	   long curTime = System.currentTimeMillis();
	    	   // The queue is first in, first out, so sleeping until this element's deadline also
	    	   // holds back every element behind it.
	    	   if(element.getTimeOut() > curTime)
	    	   {
	    		   sleep(element.getTimeOut() - curTime);
	    		   curTime = System.currentTimeMillis();
	    	   }
	    	   if(element.requiresRetransmit())
	    	   {
	    		   if(element.retransmit())
	    		   {
	    			   // The next deadline is 400 ms after the previous deadline, not after now; a
	    			   // deadline of 1000 becomes 1400, and the element goes to the back of the
	    			   // queue.
	    			   long timeOut = element.getTimeOut() + 400L;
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
	public void shutDown()
	{
		running=false;
		
	}

}
