/*
 * Background consumer that takes queued accounting records for calls whose authorization failed
 * and hands each one to the failed-call store. Each record is stamped with this server's bind IP
 * before it is inserted. A single instance is built lazily through getInstance. The owner starts
 * the thread with start(). shutdown() blocks until the queue is empty and then clears the running
 * flag; run() then drains any records still queued before returning.
 */
package billing;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RadiusFailedCallProcessorThread;

import core.ConfigurationConstants;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

public class AuthorizationFailedStopAccountingThread extends Thread
{
	
	protected  static Logger logger = Logger.getLogger(FailedStopAccountingThread.class);	
	boolean running = true;
	/**
	 * Store obtained once in the constructor and shared by every record this thread inserts.
	 */
	RadiusFailedCallProcessorThread m_dao ;
	public static AuthorizationFailedStopAccountingThread m_authFailedStopAccountingThread;
	
	protected AuthorizationFailedStopAccountingThread()
	{
		m_dao = RadiusFailedCallProcessorThread.getInstance();
	}
	
	public static AuthorizationFailedStopAccountingThread getInstance()
	{
		if(m_authFailedStopAccountingThread==null)
			createInstance();
		return m_authFailedStopAccountingThread;
	}
	
	private static synchronized AuthorizationFailedStopAccountingThread createInstance()
	{
		if(m_authFailedStopAccountingThread==null)
			m_authFailedStopAccountingThread = new AuthorizationFailedStopAccountingThread();
		return m_authFailedStopAccountingThread;
	}
	
	public void shutdown()
	{
		// Polls every 100 ms; the caller is held here until the consumer has taken every pending
		// record.
		while(QueueManager.m_authFailedStopAccountingQueue.size()>0)
		{
			try 
			{
				sleep(100);
			} 
			catch (InterruptedException e) 
			{
				logger.fatal("Exception:",e);
			}
		}
		this.running = false;
	}
	
	public void run()
	{
		while(running)
			try
			{
				// Blocks until a record arrives. An insert failure is only logged, so that record
				// is dropped and the loop keeps going.
				AccountingRequestDTO accDTO = QueueManager.m_authFailedStopAccountingQueue.take();
				accDTO.nas_IP_Address = ConfigurationConstants.orgBindIPStr;
				m_dao.insertAuthFailedCDR(accDTO);
			}
			catch(Exception ex)
			{
				logger.fatal("Exception",ex);
			}
		
		// drain whatever is still queued after shutdown
		while(!QueueManager.m_authFailedStopAccountingQueue.isEmpty())
		{
			try
			{
				AccountingRequestDTO accDTO = QueueManager.m_authFailedStopAccountingQueue.take();
				accDTO.nas_IP_Address = ConfigurationConstants.orgBindIPStr;
				m_dao.insertAuthFailedCDR(accDTO);
			}
			catch(Exception ex)
			{
				logger.fatal("Exception",ex);
			}
		}		
	}

}
