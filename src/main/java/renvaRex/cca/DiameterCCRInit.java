/*
 * Runs one background thread that takes Dialog objects from a queue, encodes each into a packet
 * with PrepareDiameterPacket and hands the bytes to RequestProcessor to send. Building the
 * instance also creates the util, update and termination singletons, and the constructor starts
 * the thread, so the first getInstance call brings the whole sending side up.
 */
package renvaRex.cca;

import renvaRex.util.DiameterUtil;
import renvaRex.util.PrepareDiameterPacket;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import state.Dialog;

public class DiameterCCRInit extends Thread{

	public static DiameterCCRInit diameterCCRInitInstance = null;
	public static Logger logger = Logger.getLogger(DiameterCCRInit.class);
  
    public Boolean running;
    public LinkedBlockingQueue<Dialog> diameterCCRInitQueue = null;
    
    
    /**
     * Reused for every packet; only the run thread writes it, and prepareRequest returns how many
     * leading bytes are valid.
     */
    byte[] sendData = null;
    
    PrepareDiameterPacket preparedPacket;
    
    private DiameterCCRInit()
    {
    	logger.debug("CCR Initialized.");
    	DiameterUtil.getInstance();
    	DiameterCCRUpdate.getInstance();
    	DiameterCCRTermination.getInstance();
    	preparedPacket = new PrepareDiameterPacket();
    	sendData = new byte[1024];
    	diameterCCRInitQueue = new LinkedBlockingQueue<Dialog>();
        start();
    }
    
    public static DiameterCCRInit getInstance()
	{
		if (diameterCCRInitInstance == null)
		{
			creatInstance();
		}
		return diameterCCRInitInstance;
	}

	private static synchronized void creatInstance()
	{
		if (diameterCCRInitInstance == null)
		{
			diameterCCRInitInstance = new DiameterCCRInit();
		}
	}
	    
    public void run()
    {
    	logger.debug("run");
    	running = true;
    	while(running)
    	{
    		try
    		{
    			Dialog dialog = diameterCCRInitQueue.take(); 
    			dialog.m_dtmfTryCount = 0;
        		int length = preparedPacket.prepareRequest(dialog,1,sendData);
        		dialog.ivrDuration = 0;
        		
        		logger.debug("Initial Packets Sent.");
        		RequestProcessor.getInstance().sendData(sendData,0,length);
    		}catch(Exception e)
    		{
    			logger.fatal("Exceptin at sending init request :",e);
    		}
    	}
    }
    
    public void shutdown()
	{
		running = false;
		interrupt();
		RequestProcessor.getInstance().shutDown();
		diameterCCRInitInstance = null;
	}
    
}
