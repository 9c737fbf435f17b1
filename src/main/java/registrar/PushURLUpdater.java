/*
 * A single background thread persists users' push notification URLs. Callers hand
 * ImAndPresenceUtilDTO items to addToQueue, and run() takes them one at a time and passes srcUser
 * and urlOrName to storeNotificationURLtoDB. That method updates or inserts the
 * vbPushNotificationURL row, stamps the table's modification time in vbSequencer, and only then
 * refreshes the cached URL in PushNotificationRepository.
 */
package registrar;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import presence.PushNotificationRepository;

public class PushURLUpdater extends Thread
{
	Logger logger = Logger.getLogger(PushURLUpdater.class);
	boolean running = false;
	static PushURLUpdater pushNotificationSender;
    /**
     * The queue is unbounded, so offer in addToQueue neither blocks nor rejects for capacity.
     */
    public LinkedBlockingQueue<ImAndPresenceUtilDTO> pushURLQueue = null;
	
    public static final int MESSAGE_TIME_TO_LIVE = 2419200;
    public static final int CALL_TIME_TO_LIVE = 300;
    
	/**
	 * The constructor is private and starts the thread, so the one worker exists from the first
	 * getInstance call.
	 */
	private PushURLUpdater()
	{
		super("PushURL Updater");
		pushURLQueue = new LinkedBlockingQueue<ImAndPresenceUtilDTO>();
		start();
	}

	/**
	 * The field is checked without a lock first; createInstance rechecks it under the class lock,
	 * so concurrent first calls build only one thread.
	 */
	public static PushURLUpdater getInstance()
	{
		if (pushNotificationSender == null)
		{
			createInstance();
		}

		return pushNotificationSender;
	}

	private static synchronized void createInstance()
	{
		if (pushNotificationSender == null)
		{
			pushNotificationSender = new PushURLUpdater();
		}
	}
	
	public synchronized void addToQueue(ImAndPresenceUtilDTO dto)
	{
		 try
         {
				pushURLQueue.offer(dto);
		 }
         catch (Exception e)
         {
         }
	}
	
	 /**
	  * Clears the flag only; the loop notices after take() returns its next item.
	  */
	 public void shutdown()
	 {
		 running = false;
	 }
   
	 public void run()
     {
        running = true;

        while (running)
        {
           try
           {       
              logger.debug(new StringBuilder("Push URL Updater Queue size:").append(pushURLQueue.size()).toString());
              ImAndPresenceUtilDTO dto = pushURLQueue.take();
              logger.debug(new StringBuilder("updating push url with url:").append(dto.urlOrName).append(" for user:").append(dto.srcUser).toString());
              // Failures inside storeNotificationURLtoDB are logged there, so the loop moves on to
              // the next item.
              storeNotificationURLtoDB(dto.srcUser, dto.urlOrName);
           }
           catch (Exception ee)
           {
              logger.fatal("Exception at updaing pushURL", ee);
           }
        }
     }
	 
	 public void storeNotificationURLtoDB(String userName,String pushNotificationURL)
     {
        Connection cn = null;
        PreparedStatement ps = null;
        
        try
        {
        	
        	// The repository's cached URL decides update versus insert: a non-null cached value
        	// takes the update path.
        	String oldURL = PushNotificationRepository.getInstance().getPushNotificationURLByUser(userName);
      
           cn = DatabaseManager.getInstance().getConnection();
           long currentTime = System.currentTimeMillis();
           
           if (oldURL != null)
           {
               logger.debug("updating existing URL");
               String sql = "update vbPushNotificationURL set "+
               " pnURL =?, pnLastModificationTime =?  "+
               " where pnUserName=?";

               ps = cn.prepareStatement(sql);
               ps.setString(1, pushNotificationURL);
               ps.setLong(2, currentTime);
               ps.setString(3, userName);
               ps.executeUpdate();
               ps.close();
               
               // Both branches stamp vbSequencer for this table with the same time written on the
               // row.
               sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='vbPushNotificationURL'";
               ps = cn.prepareStatement(sql);
               ps.setLong(1, currentTime);
               ps.executeUpdate();
               ps.close();
           }
           else
           {

        	   logger.debug("inserting as new URL ");
               String sql = "insert into  vbPushNotificationURL(pnID,pnUserName,pnURL,pnLastModificationTime) values(?,?,?,?)";
               ps = cn.prepareStatement(sql);
               // New rows get their pnID from DatabaseManager's sequence for this table.
               ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbPushNotificationURL"));
               ps.setString(2,userName);
               ps.setString(3, pushNotificationURL);
               ps.setLong(4, currentTime);
               ps.executeUpdate();
               ps.close();
               
               sql = "update vbSequencer set table_LastModificationTime = ? where table_name ='vbPushNotificationURL'";
               ps = cn.prepareStatement(sql);
               ps.setLong(1, currentTime);
               ps.executeUpdate();
               ps.close();
           }
           
           // Reached only if every statement succeeded. Any exception skips this call, so the
           // cache keeps the old URL.
           PushNotificationRepository.getInstance().updatePushNotificationURL(userName, pushNotificationURL);
          
        }
        catch (Exception ee)
        {
           logger.fatal("Exception at updating status:", ee);
        }
        finally
        {
           // ps may already be closed here, and a second close on a JDBC statement has no effect.
           // The connection goes back through freeConnection.
           if (ps != null)
           {
              try
              {
                 ps.close();
              }
              catch (Exception e)
              {
              }
           }

           if (cn != null)
           {
              try
              {
                 DatabaseManager.getInstance().freeConnection(cn);
              }
              catch (Exception e)
              {
              }
           }
        }
     }
}
