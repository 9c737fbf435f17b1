/*
 * Abstract thread defining the instant-message operations; getInstance creates its single instance
 * by loading presence.IMProcessorImplementation by name. Other classes share its two maps of
 * MessageInfoDTO keyed by call ID. IMTimeOutElement reads terMessageMap to see whether a sent
 * message has moved past the state it was waiting in. The STATUS constants are the delivery status
 * codes that IMUtilDBActionHAndler stores.
 */
package presence;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import obnenia.SIPDTO;

import util.ByteArray;

public abstract class IMProcessor extends Thread 
{
	SIPDTO sipDTO;
	byte[] buffer = null;
	long lastNotificationTime = System.currentTimeMillis();
	DatagramPacket packet = null;
	boolean running=false;
	static IMProcessor imProcessor;
	static  Logger logger = Logger.getLogger(IMProcessor.class);

	 /**
	  * Delivery status codes; IMUtilDBActionHAndler picks the delivery time for STATUS_DELIEVERED
	  * and the seen time for STATUS_READ.
	  */
	 public static final int STATUS_IM_SEND = 0;

	 public static final int STATUS_DELIEVERED = 1;

	 public static final int STATUS_ACKNOWLEDGED = 2;

	 public static final int STATUS_FAILED = 3;
	 
	 public static final int STATUS_READ = 4;
	 
	 public static final int STATUS_READ_ACKNOWLEDGED = 5;
	 
	 
	 public static final int STATUS_DELETE_OK_RECEIVED=6;


	 /**
	  * Keys may carry ':' and the imei after the call ID, as IMTimeOutElement builds them.
	  */
	 public HashMap<ByteArray, MessageInfoDTO> terMessageMap;//key call id,val message
	 public HashMap<ByteArray, MessageInfoDTO> orgMessageMap;//key call id,val message

	   public static IMProcessor getInstance()
	   {
	    if(imProcessor==null)
	    {
	     createInstance();
	    }
	    
	    return imProcessor;
	   }
	   
	   /**
	    * On a load or cast failure the error is logged and imProcessor stays null, so getInstance
	    * returns null and retries on its next call.
	    */
	   private static synchronized void createInstance()
	   {

	      if(imProcessor==null)
	      {
	    	  while(true)
	    	  {
		      try
		      {
		    	ClassLoader loader=new Classloader();
				Class<?> imProcessorClass = loader.loadClass("presence.IMProcessorImplementation");
				imProcessor = (IMProcessor)imProcessorClass.newInstance();
		      break;
		      }
		      catch(Exception e)
		      {
		    	logger.error("Unable to create presence.IMProcessorImplementation", e);
		    	break;
		      }
	    	  }
		      
	      }
	   }
	   
	   public abstract void shutdown();
	   
		@Override
		public abstract void run();


		public abstract void deliverMesssageHistoryToUser(ArrayList<MessageInfoDTO> messageList, long toUserID);

		public abstract void processUpdate200Ok(SIPDTO sipDTO);
		public abstract void processStatusUpdate(SIPDTO sipDTO,DatagramPacket p_Packet);
		public abstract void createMessageToSendToTer(MessageInfoDTO messageInfo,DatagramPacket p_notifyPacket,PublishInfoDTO targetTERPublishInfoDTO,boolean saveInDB,boolean notifyOrigin);
		
		
		public abstract void deliverNonDeliveredMessageToUser(MessageHistoryParamDTO tempParam);


		public abstract void processACKMessage(SIPDTO sipDTO);
		
}
