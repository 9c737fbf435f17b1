/*
 * Abstract worker thread whose single instance is a presence.IMBroadcastProcessorImplementation
 * loaded by name. Subclasses supply run and shutdown, and the BROADCAST_STATE constants name the
 * stages of a broadcast.
 */
package presence;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

public abstract class IMBroadcastProcessor extends Thread 
{
	boolean running=false;
	static IMBroadcastProcessor imBroadcastProcessor;
	static  Logger logger = Logger.getLogger(IMBroadcastProcessor.class);
  
   public static IMBroadcastProcessor getInstance()
   {
    if(imBroadcastProcessor==null)
    {
     createInstance();
    }
    
    return imBroadcastProcessor;
   }
   
   /**
    * Both the success path and the failure path break out of the loop, so each call makes one load
    * attempt. After a failure the field stays null, getInstance returns null, and the next call
    * tries again.
    */
   private static synchronized void createInstance()
   {
    if(imBroadcastProcessor==null)
    {
    	logger.debug("creating IMBroadcastProcessor...");
	     while(true)
	     {
	    	 
	      try
	      {
			ClassLoader loader=new Classloader();
			Class<?> implementationClass = loader.loadClass("presence.IMBroadcastProcessorImplementation");
			
			imBroadcastProcessor = (IMBroadcastProcessor)implementationClass.newInstance();
			
	    	 logger.debug("created IMBroadcastProcessor...");
	      break;
	      }
	      catch(Exception e)
	      {
	    	  logger.fatal("Exception in creating IMBroadcastProcessor...",e);
	    	  break;
	      }
	     }
    }
   }
   
   abstract public void shutdown();
   
   @Override
   abstract public void run();
   
   public static final int BROADCAST_STATE_PENDING = 0;
   public static final int BROADCAST_STATE_TRYING = 1;
   public static final int BROADCAST_STATE_SENT = 2;
   public static final int BROADCAST_STATE_EXPIRED = 3;
   
 
}
