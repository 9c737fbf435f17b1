/*
 * Background consumer that takes queued failed-stop accounting records, stamps each with this
 * server's bind IP and inserts it through the failed-call store. A single instance is built lazily
 * through getInstance. shutdown() polls every 200 ms until the queue is empty and then clears the
 * static running flag. Unlike the authorization-failed consumer, run() has no drain pass after the
 * loop ends.
 */
package billing;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RadiusFailedCallProcessorThread;

import core.ConfigurationConstants;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

public class FailedStopAccountingThread extends Thread
{
	
	protected  static Logger logger = Logger.getLogger(FailedStopAccountingThread.class);	
	/**
	 * Static flag, set true by the constructor and cleared only by shutdown.
	 */
	public static boolean running;
	RadiusFailedCallProcessorThread m_dao ;
	public static FailedStopAccountingThread m_FailedStopAccountingThread;
	
	protected FailedStopAccountingThread()
	{
		running=true;
		m_dao = RadiusFailedCallProcessorThread.getInstance();
	}
	
	public static FailedStopAccountingThread getInstance()
	{
		if(m_FailedStopAccountingThread==null)
			createInstance();
		return  m_FailedStopAccountingThread;
	}
	
	private synchronized static FailedStopAccountingThread createInstance()
	{
		if(m_FailedStopAccountingThread==null)
			m_FailedStopAccountingThread = new  FailedStopAccountingThread();
		return m_FailedStopAccountingThread;
	}
	
	public void shutdown()
	{
		while(QueueManager.m_failedStopAccountingQueue.size()>0)
		{
			try 
			{
				sleep(200);
			} 
			catch (InterruptedException e) 
			{
				logger.fatal("Exception:",e);
			}
		}
		running = false;
	}
	
	public void run()
	{
		
		while(running)
			try
			{
				// take() blocks while the queue is empty. An insert failure is logged and that
				// record is dropped.
				AccountingRequestDTO accDTO = QueueManager.m_failedStopAccountingQueue.take();
				accDTO.nas_IP_Address = ConfigurationConstants.orgBindIPStr;
				m_dao.insertFailedCDR(accDTO);
			}
			catch(Exception ex)
			{
				logger.fatal("Exception",ex);
			}
		
		
	}


}
