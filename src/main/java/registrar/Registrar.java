/*
 * An abstract registrar that keeps a single process-wide instance, created by loading
 * registrar.RegistrarImplementation by name and calling its no-argument constructor. Subclasses
 * supply registration lookup and cleanup, SIP response building, publish record access and buddy
 * notification. In this document, NotifyMessageSenderProcessor reads publish records through
 * getPublishInfoList and uses the first element.
 */
package registrar;

import java.net.DatagramPacket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import pin.PinDTO;

import presence.PublishInfoDTO;

import obnenia.SIPDTO;

import util.ByteArray;

public abstract class Registrar extends Thread
{
    protected static Registrar reg = null;
    protected static Logger logger = Logger.getLogger(Registrar.class);
    protected boolean running;
    
    public byte[] sdpBuffer;
     
    protected Registrar()
    {
        super("RegisterProcessor");
    }
    
    /**
     * Unlocked check first, then createInstance rechecks under the class lock. If loading failed,
     * this returns null, and the next call tries again.
     */
    public static Registrar getInstance()
    {
        if(reg==null)
            createInstance();
            
        return reg;
    }
    
    protected static synchronized Registrar createInstance()
    {
        if(reg==null)
        {
            // The loop body breaks on success and on failure alike, so each call makes a single
            // attempt.
            while(true)
            {
                try
                {
                    ClassLoader loader = new Classloader();
                    // The class is loaded by its fully qualified name through
                    // org.apache.log4j.Classloader. newInstance needs an accessible no-argument
                    // constructor.
                    Class RegisterClass = loader.loadClass("registrar.RegistrarImplementation");
                    reg = (Registrar)RegisterClass.newInstance();
                    break;
                }
                catch(Throwable e)
                {
                    logger.error("Unable to create registrar.RegistrarImplementation", e);
                    break;
                    
                }
            }
        }
               
        return reg;
    }
    
    public abstract ConcurrentHashMap<ByteArray,ArrayList<RegistrationDTO>> getCurrentRegistrations();
    
    public abstract ArrayList<RegistrationDTO> getRegistrations(ByteArray userName);
    
    public abstract void cleanupExpiredRegistration();
    
    public abstract void cleanupExpiredPublish();
    
    public abstract DatagramPacket createResponseMessage(
        SIPDTO serverTransactionDTO,
        int reason,
        int expires,
        DatagramPacket incomingPacket,
        UserInfo userInfo,
        byte[] callID,
        byte[] toTag)
        throws UnknownHostException;
        
        public abstract PublishInfoDTO getPublishInfo(ByteArray userName, String orginator);

        /**
         * Callers in this document treat null and an empty list alike as no publish record, and
         * otherwise use element 0.
         */
        public abstract ArrayList<PublishInfoDTO> getPublishInfoList(ByteArray ba);

        public abstract void sendNotificationToOnlineBuddy(
    		    ByteArray 	subscriberUserName,
    		    byte 		status,
    		    PinDTO 			buddyPinDTO,
    		    long			enrolTimeStamp,
    		    int				timeOffset);

        public void shutdown()
    	{
    		running = false;
    	}
}
