/*
 * Resends interim accounting updates for calls in progress from a background thread. Each element
 * holds a prepared packet, a socket, a call id and its due time. The thread sleeps until that time
 * and sends only if nextUpdateSendingTimeByCallID still holds the call id. After a send, the
 * element is moved one interval forward and requeued, so it repeats until the entry is removed.
 */
package dorriVan.accounting;

import dorriVan.util.RadiusPacketUtil;
import dorriVan.util.RadiusRetransmitElement;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import util.ByteArray;

public class RadiusInterimUpdateSender extends Thread
{
	public LinkedBlockingQueue<RadiusRetransmitElement> queue = null;
	public HashMap<ByteArray,Long > nextUpdateSendingTimeByCallID = null;
	static RadiusInterimUpdateSender riuObj;
	static Logger logger = Logger.getLogger(RadiusInterimUpdateSender.class);
	boolean running = false;
	RadiusRetransmitElement element = null;
	private RadiusInterimUpdateSender()
	{
		nextUpdateSendingTimeByCallID = new HashMap<ByteArray,Long>();
		queue = new LinkedBlockingQueue<RadiusRetransmitElement>();
		start();
	}
	public static RadiusInterimUpdateSender getInstance()
	{
		if ( riuObj == null )
		{
			createInstance();
		}
		return riuObj;
	}
 	private static synchronized void createInstance()
	{
		if ( riuObj == null )
		{
			riuObj = new RadiusInterimUpdateSender();
		}
	}
 	public void shutdown()
 	{
 		running = false;
 	}
 	public void run()
 	{
 		running = true;
 		while( running )
 		{
 			try
 			{
 				element = queue.take();
 				long curTime = System.currentTimeMillis();
 				// Elements are served strictly in queue order, so each one waits behind the
 				// element ahead of it even if its own time is earlier.
 				if( element.getTimeOut() > curTime )
 				{
 					sleep(element.getTimeOut()-curTime);
 					curTime = System.currentTimeMillis();
 					
 				}
 				Long nextUpdateTimeobj = nextUpdateSendingTimeByCallID.get(element.callID);
 				long nextUpdateTime = -1; 
 				if( nextUpdateTimeobj != null )
 					nextUpdateTime = nextUpdateTimeobj;
 				if( nextUpdateTimeobj != null)  // send only while the call is still tracked
 				{
 					try
 					{
 						element.m_senderSocket.send(element.packet);
 						// The next time is advanced from the stored schedule, not the current
 						// time, so a late wakeup does not shift later sends. For example, with a
 						// 60000 ms interval, T+60000 becomes T+120000.
 						nextUpdateTime += RadiusPacketUtil.accountingInterimUpdateTimeInMillis;
 						nextUpdateSendingTimeByCallID.put(element.callID, nextUpdateTime);
 						element.setTimeOut( nextUpdateTime);
 						queue.offer(element);
 					}
 					catch (Exception e)
 					{
 						logger.fatal("Exception at sending packet:",e);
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
 		running = false;
 	}
	
}
