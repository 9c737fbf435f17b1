/*
 * Runs one background thread that takes AccountingRequestDTO objects from a queue, encodes each
 * into a reused 1024-byte buffer with PrepareDiameterPacket and sends the first length bytes
 * through RequestProcessor. The instance comes from the first getInstance call, which
 * DiameterCCRInit's constructor also makes.
 */
package renvaRex.cca;

import com.zenratix.accounting.AccountingRequestDTO;

import renvaRex.util.PrepareDiameterPacket;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class DiameterCCRTermination extends Thread{

	public static DiameterCCRTermination diameterCCRTerminationInstance = null;
	public static Logger logger = Logger.getLogger(DiameterCCRTermination.class);
  
    public Boolean running;
    public LinkedBlockingQueue<AccountingRequestDTO> diameterCCRTerminationQueue = null;
    
    byte[] sendData = null;
    
    PrepareDiameterPacket preparedPacket = new PrepareDiameterPacket();
    
    private DiameterCCRTermination()
    {
    	sendData = new byte[1024];
    	diameterCCRTerminationQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
        start();
    }
    
    public static DiameterCCRTermination getInstance()
	{
		if (diameterCCRTerminationInstance == null)
		{
			creatInstance();
		}
		return diameterCCRTerminationInstance;
	}

	/**
	 * Synchronized second null check, so two threads that race past the unsynchronized test in
	 * getInstance still build only one instance and one thread.
	 */
	private static synchronized void creatInstance()
	{
		if (diameterCCRTerminationInstance == null)
		{
			diameterCCRTerminationInstance = new DiameterCCRTermination();
		}
	}
	    
    public void run()
    {
    	running = true;
    	while(running)
    	{
    		try
    		{
    			AccountingRequestDTO accDTO= diameterCCRTerminationQueue.take();
        		int length = preparedPacket.prepareRequest(accDTO,3,sendData);
        		
        		logger.debug("Termination Packet Sent.");
        		RequestProcessor.getInstance().sendData(sendData,0,length);
    			
    		}catch(Exception e)
    		{
    			logger.fatal(e);
    		}
    	}
    }
    
    /**
     * Unlike the init thread's shutdown, this leaves RequestProcessor running; clearing the static
     * field lets the next getInstance start a fresh thread.
     */
    public void shutdown()
	{
		running = false;
		interrupt();
		diameterCCRTerminationInstance = null;
	}
    
}
