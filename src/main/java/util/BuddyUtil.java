/*
 * Database-backed helper, reached through a lazily created singleton, for buddy lists, pending
 * subscriptions, group chats and pending notifications. The database methods borrow a connection
 * from DatabaseManager and run plain or batched JDBC statements. They catch and log exceptions
 * from inside their try blocks instead of rethrowing, and they free the connection in finally. A
 * buddy link is stored as two vbBuddyList rows, one per direction, and the methods that change
 * that table also write the change time into the vbBuddyList row of vbSequencer. Pending
 * subscriptions are spread over ten tables, vbPendingSubscriberList_0 to _9, picked by a last
 * character, and a static per-subscriber cache filled by addToPendingSubscription is aged out by
 * clearPendingSubscriberMap. Group changes write one vbGroupChatPendingNotification row per
 * affected member; getPendingGroupChatNotification reads these back and upateEventResponse marks
 * them deleted.
 */
package util;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.GroupChatDTO;

import registrar.BuddyAndSubscriptionUpdater;

public class BuddyUtil {

	private  static  Logger logger = Logger.getLogger(BuddyUtil.class); 
    /**
     * 86,400,000 ms; the once-a-day threshold for purging soft-deleted pending-subscription rows
     * and group notifications.
     */
    long MILLIS_IN_DAY =24*60*60*1000;
	/**
	 * Static, so the daily notification purge in upateEventResponse is timed per process; it
	 * starts at class-load time, so the first purge can only happen a day after loading.
	 */
	static long lastNotificationClearingTime=System.currentTimeMillis();
	
	static BuddyUtil buddyUtil;
	/**
	 * Written to gcdIsMemberActive for every member row inserted here; the member queries select
	 * rows with gcdIsMemberActive=1, and removal sets it to 0.
	 */
	static final int memberActive=1;
	/**
	 * Number of trailing characters kept as a phone suffix: longer numbers are cut to their last 8
	 * characters, shorter ones are used whole.
	 */
	final int MIN_PHONE_LENGTH=8;
	
	/**
	 * Keyed by subscriber account ID; each entry maps a phone suffix to the full numbers that
	 * subscriber already has pending, so addToPendingSubscription can skip duplicates without
	 * querying. Plain HashMap shared by all callers.
	 */
	public static HashMap<Long,PendingSubscriberDTO> pendingSubscriberDTOBySubscriberID=new HashMap<Long,PendingSubscriberDTO>();
	public static long lastPendingSubscriberClearingTime=System.currentTimeMillis();
	/**
	 * 60,000 ms, used both as the minimum gap between sweeps and as the idle age after which a
	 * cache entry is dropped.
	 */
	public static final int pendingSubscriptionClearingInterval=1000*60;

    /**
     * Protected so instances come from getInstance/createInstance.
     */
    protected BuddyUtil()
    {
    }
    /**
     * Makes every live buddy link two-way: loads all non-deleted vbBuddyList rows, and for each
     * subscriber→buddy row whose buddy→subscriber row is missing, batches an insert of that
     * reverse row, then stamps vbSequencer.
     */
    private void insertNonInsertedBuddy()
    {
    	
    	Connection cn=null;
    	try
    	{
    		cn=DatabaseManager.getInstance().getConnection();
    		long currentTime=System.currentTimeMillis();
    		String sql="select blSubscriberID,blBuddyID,blBuddyStatus from  vbBuddyList where blIsDeleted=0";
    		PreparedStatement ps=cn.prepareStatement(sql);
    		ResultSet rs=ps.executeQuery();
    		ArrayList<BuddyInfoDTO> list = new ArrayList<BuddyInfoDTO>(); 
    		HashMap<String,BuddyInfoDTO> buddyMap=new  HashMap<String,BuddyInfoDTO>();
    		while(rs.next())
    		{
    			BuddyInfoDTO dto=new BuddyInfoDTO();
    			dto.buddyID=rs.getLong("blBuddyID");
    			dto.subscriberID=rs.getLong("blSubscriberID");
    			dto.subscriberToBuddyStatus=rs.getInt("blBuddyStatus");
    			// Key for the lookup below, e.g. subscriber 5 and buddy 9 give "5;9".
    			String key = dto.subscriberID + ";" + dto.buddyID;
				buddyMap.put(key, dto);
    			list.add(dto);
    		} 
    		rs.close();
    		ps.close();
    		Statement stmt=cn.createStatement();

    		for (int i = 0; i < list.size(); i++)
    		{
    			BuddyInfoDTO oldDTO = (BuddyInfoDTO) list.get(i);
    			// The key is built reversed, so row 5→9 looks for "9;5"; if absent, the insert
    			// below creates a row with subscriber 9 and buddy 5.
    			String key = oldDTO.buddyID + ";" + oldDTO.subscriberID;
    			BuddyInfoDTO dto = buddyMap.get(key);
    						if (dto == null)
    						{
    							logger.debug("did not found buddy list for :" + oldDTO.buddyID + " and buddy id:"
    									+ oldDTO.subscriberID);
    							// Only ID, both ends and the time are written; status and name are
    							// left to the table's defaults.
    							sql = "insert into vbBuddyList(blID,blSubscriberID,blBuddyID,blLastModificationTime) values("
    									+ DatabaseManager.getInstance().getNextSequenceId("vbBuddyList") + "," + oldDTO.buddyID + ","
    									+ oldDTO.subscriberID + "," + currentTime + ") ";
    							stmt.addBatch(sql);
    						}
    		} 
    		// All missing reverse rows are inserted in one batch; when none are missing the batch
    		// is empty.
    		stmt.executeBatch();
    		stmt.clearBatch();
    		stmt.close();
    		// Records this run's time as the last modification of vbBuddyList, the same value
    		// written to the inserted rows.
    		sql = "update vbSequencer set table_LastModificationTime = ? " + "where table_name ='vbBuddyList'";
    		ps = cn.prepareStatement(sql);
    		ps.setLong(1, currentTime);
    		ps.executeUpdate();
    		ps.close();
    		list.clear();
    		buddyMap.clear();
    	}
    	catch(Exception ex)
    	{
    		logger.fatal("Exception at Inserting in to Buddy List:",ex);
    		
    	}
    	finally
    	{
    		if(cn!=null)
    		{
    			try
    			{
    				// Auto-commit is set back to true before the connection goes back to
    				// DatabaseManager.
    				cn.setAutoCommit(true);
    			}
    			catch(Exception e)
    			{
    				
    			}
    			try
    			{
    				DatabaseManager.getInstance().freeConnection(cn);
    			}
    			catch(Exception ex)
    			{
    				
    			}
    		}
    	}
    }

  /**
   * Unsynchronized fast path; the first calls fall through to createInstance, which re-checks the
   * field under the class lock before constructing, so concurrent first callers get the same
   * instance.
   */
  public static BuddyUtil getInstance()
{
	if (buddyUtil == null)
	{
		buddyUtil = createInstance();

	}
	return buddyUtil;
}

protected static synchronized BuddyUtil createInstance()
{
	if (buddyUtil == null)
	{
		buddyUtil = new BuddyUtil();
	}
	return buddyUtil;
}//End createInstance.
 /**
  * Finds pending subscriptions that other subscribers filed for the phone number pinNo: it queries
  * the partition for the number's suffix, then keeps rows whose stored number and pinNo match at
  * the end. Returns the matches with each row's slID so addBuddyList can mark them done.
  */
 public ArrayList<PendingSubscriptionInfoDTO> getSubscriberListByUsername(String pinNo)
	{
		Connection cn=null;
		Statement stmt=null;
		
		Statement updateStmt=null;
		ArrayList<PendingSubscriptionInfoDTO> pendingSubscriberID=null;
		
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			updateStmt=cn.createStatement();	
			String searchPiNo=pinNo;
			
			int pinLength=pinNo.length();
			
			// For "01712345678" (11 characters) the suffix is "12345678"; an 8-character or
			// shorter number is used whole.
			if(pinLength>MIN_PHONE_LENGTH)
			{
			     searchPiNo=pinNo.substring(pinLength-MIN_PHONE_LENGTH);
			}
			
			// A non-digit suffix makes parseInt throw; the catch logs it and the method returns
			// null, since the result list is created only after this line.
			int suffix=Integer.parseInt(searchPiNo);
			
			logger.debug("searching with pin no:" + suffix);
			pendingSubscriberID=new ArrayList<PendingSubscriptionInfoDTO>();
			// the last digit of the number selects the partition table
			int tableIndex=(int)searchPiNo.charAt(searchPiNo.length()-1)-48;	
			
			logger.debug("Table index is:"+tableIndex);
			// For suffix 12345678 this reads vbPendingSubscriberList_8 where
			// slPhoneSuffix=12345678; the suffix only narrows the rows, and the full comparison
			// follows.
			String sql="select  slPinNO,slSubscriberID,slBuddyName,slID from vbPendingSubscriberList_"+tableIndex+" where slIsDeleted=0 and " +
					" slPhoneSuffix="+suffix;
			ResultSet rs=stmt.executeQuery(sql);
             while (rs.next())
			{
				String pinInDb = rs.getString(1);
				boolean isBuddy=false;
				long id = rs.getLong(4);
				// The shorter of the two numbers must be a tail of the longer, so stored
				// "8801712345678" matches pinNo "01712345678", and stored "12345678" matches it
				// too.
				if(pinInDb.length()<=pinLength)
				{
					if(pinNo.endsWith(pinInDb))
					{
						isBuddy=true;
					}
				}
				else
				{
					if(pinInDb.endsWith(pinNo))
					{
						isBuddy=true;
					}
				}
				if(isBuddy)
				{
					PendingSubscriptionInfoDTO dto=new PendingSubscriptionInfoDTO();
					dto.subscriberID = rs.getLong(2);
					dto.nameInSubscriberContact = rs.getString(3);
					// slID is the pending row's ID, later used by addBuddyList to set slIsDeleted
					// on exactly that row.
					dto.slID = id;
					pendingSubscriberID.add(dto);
					logger.debug("found pending subscriber phone number:"+pinInDb);
				}
			}
             rs.close();
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at getting pending buddy",ex);
			
		}
		finally
		{
			if(stmt!=null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(updateStmt!=null)
			{
				try
				{
					updateStmt.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		// Null if the failure came before the list was created; otherwise the rows matched up to
		// any failure.
		return pendingSubscriberID;
	}
    
    /**
     * Turns the matches from getSubscriberListByUsername into buddy links for the new subscriber:
     * two vbBuddyList rows per match in one prepared batch, then the vbSequencer stamp, then a
     * batch that soft-deletes the consumed pending rows.
     */
    public void addBuddyList(ArrayList<PendingSubscriptionInfoDTO> pendingSubscriberID,long subscriberID)
    {
    	Connection cn=null;
    	Statement stmt=null;
    	
    	try
    	{
    		cn=DatabaseManager.getInstance().getConnection();
    		stmt=cn.createStatement();
    		// Rows and the vbSequencer stamp get a time 30,000 ms after now, the same offset
    		// addBuddy uses.
    		long currentTime = System.currentTimeMillis()+30000;
     		ClientDTO newCilentDTO=ClientRepository.getInstance().getClient(subscriberID);
    		PreparedStatement ps=null;
    		String sql="insert into vbBuddyList(blID,blSubscriberID,blBuddyID,blLastModificationTime,blBuddyName) values(?,?,?,?,?)  ";
    		for(int i=0;i<pendingSubscriberID.size();i++)
    		{
    			PendingSubscriptionInfoDTO dto=(PendingSubscriptionInfoDTO)pendingSubscriberID.get(i);
    			
    			// Prepared once on the first item and reused for every batch entry.
    			if(ps==null)
    			{
    				ps=cn.prepareStatement(sql);
    			}
   				// Forward row: the new subscriber gets the pending subscriber as buddy, with an
   				// empty name.
   				ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbBuddyList") );
   				ps.setLong(2,subscriberID);
   				ps.setLong(3, dto.subscriberID);
   				ps.setLong(4,currentTime); 
   				ps.setString(5,"");
   				ps.addBatch();
    			// both clients become buddies of each other, so the reverse entry is added as well
   			
    			ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbBuddyList") );
   				// Reverse row carries the name under which the pending subscriber saved this
   				// contact.
   				ps.setLong(2,dto.subscriberID);
   				ps.setLong(3, subscriberID);
   				ps.setLong(4,currentTime); 
   				ps.setString(5,dto.nameInSubscriberContact);
   				ps.addBatch();
                
   				// The partition for the soft delete is the last character of the new client's
   				// customer ID, and slID picks the row within it.
   				String customerID=newCilentDTO.getCustomerID();
   				char tableIndex=customerID.charAt(customerID.length()-1);
   				logger.debug("table index  :"+ tableIndex);

   				String updateSQL="update vbPendingSubscriberList_"+tableIndex+" set slIsDeleted=1 where  slID="+dto.slID;
   				stmt.addBatch(updateSQL);
    		}
    		// Buddy rows go in first; the vbSequencer stamp and the pending-row updates run only
    		// if this batch succeeds, so a failure here leaves the pending rows live.
    		ps.executeBatch();
    		ps.clearBatch();
    		ps.close();
    		
    		sql="update vbSequencer set table_LastModificationTime = ? where table_name ='vbBuddyList'";
    		ps=cn.prepareStatement(sql);
    		ps.setLong(1, currentTime);
			ps.executeUpdate();
			ps.close();

			// Pending rows are marked slIsDeleted=1 last, after the buddy rows and the stamp.
			stmt.executeBatch();
			stmt.clearBatch();
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at Inserting in to Buddy List:",ex);
			
		}
		finally
		{
			if(stmt!=null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}
		}
	}
    
    
    /**
     * Adds one buddy link, subscriber→buddy with the given name plus the reverse row, in both the
     * database and BuddyListRepository; does nothing if the forward row already exists and is not
     * deleted.
     */
    public void addBuddy(long subscriberID,long  buddyID,String name)
    {
    	Connection cn=null;
    	PreparedStatement ps=null;
    	
    	try
    	{
    		cn=DatabaseManager.getInstance().getConnection();
    		//check whether already added,before adding check it 
    		String sql="select * from vbBuddyList where blSubscriberID=? and blBuddyID=? and blIsDeleted=0";
    		ps=cn.prepareStatement(sql);
    		ps.setLong(1, subscriberID);
			ps.setLong(2,buddyID);
			ResultSet rs=ps.executeQuery();
			boolean alreadyAdded=false;
			// Any live row for this direction ends the method before the reverse row or
			// vbSequencer are touched.
			if(rs.next())
			{
				logger.debug("buddy added already");
				alreadyAdded=true;
			}
			ps.close();
			rs.close();
			if(alreadyAdded)
			{
				return;
			}

    		// Same 30,000 ms forward offset as addBuddyList, used for both rows and the
    		// vbSequencer stamp.
    		long currentTime = System.currentTimeMillis()+30000;
    		sql="insert into vbBuddyList(blID,blSubscriberID,blBuddyID,blLastModificationTime,blBuddyName) values(?,?,?,?,?)  ";
   			ps=cn.prepareStatement(sql);
   			ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbBuddyList") );
   			ps.setLong(2,subscriberID);
   			ps.setLong(3, buddyID);
   			ps.setLong(4,currentTime); 
   			ps.setString(5,name);
   			ps.executeUpdate();
   			ps.close();
   			BuddyInfoDTO buddyDTO=new BuddyInfoDTO();
   			buddyDTO.buddyID=buddyID;
   			buddyDTO.subscriberID=subscriberID;
   			buddyDTO.buddyNameInContact=name;
   			// Keeps the in-memory buddy list in step with the row just inserted.
   			BuddyListRepository.getInstance().addToBuddyList(buddyDTO);
   			// Adding oneself gives a single row, since the reverse would duplicate it.
   			if(buddyID!=subscriberID)
   			{
   				// The reverse row is inserted without blBuddyName, while the in-memory reverse
   				// entry below is given the same name.
   				sql="insert into vbBuddyList(blID,blSubscriberID,blBuddyID,blLastModificationTime) values(?,?,?,?)  ";
		        ps=cn.prepareStatement(sql);
		   				ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbBuddyList") );
		   				ps.setLong(2,buddyID);
		   				ps.setLong(3, subscriberID);
		   				ps.setLong(4,currentTime);
		   				ps.executeUpdate();
		   				ps.close();
		   				buddyDTO=new BuddyInfoDTO();
		   	   			buddyDTO.buddyID=subscriberID;
		   	   			buddyDTO.subscriberID=buddyID;
		   	   			buddyDTO.buddyNameInContact=name;
		   	   			BuddyListRepository.getInstance().addToBuddyList(buddyDTO);
   			}
    		
    		sql="update vbSequencer set table_LastModificationTime = ? where table_name ='vbBuddyList'";
    		ps=cn.prepareStatement(sql);
    		ps.setLong(1, currentTime);
			ps.executeUpdate();
			ps.close();
    			
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at Inserting in to Buddy List:",ex);
			
		}
		finally
		{
			
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}
			
		}
	}
	


    
    /**
     * Sets the subscriber→buddy status to status and the buddy→subscriber status to a derived
     * value, then stamps vbSequencer; all three statements run in one batch.
     */
    public void updateBuddyStatus(long subscriberID,long buddyID,byte status)
    {
    
    	Connection cn=null;
    	Statement stmt=null;
    	
    	try
    	{
    		cn=DatabaseManager.getInstance().getConnection();
    		stmt=cn.createStatement();
    		long currentTime=System.currentTimeMillis();
    		String sql="update  vbBuddyList set blBuddyStatus="+status+", blLastModificationTime="+currentTime+"" +
    				" where blSubscriberID="+subscriberID+" and blBuddyID="+buddyID;
    		stmt.addBatch(sql);
    		byte buddyToSubscriberStatus=status;
    		// The reverse row mirrors status only when it is 2; any other value, e.g. 1, is
    		// written to the reverse row as 3.
    		if(status!=2)
    		{
    			buddyToSubscriberStatus=3;
    		}
    		sql="update  vbBuddyList set blBuddyStatus="+buddyToSubscriberStatus+", blLastModificationTime="+currentTime+"" +
			" where blSubscriberID="+buddyID+" and blBuddyID="+subscriberID;
    		stmt.addBatch(sql);
    		sql="update vbSequencer set table_LastModificationTime = "+currentTime+" where table_name ='vbBuddyList'";
    		stmt.addBatch(sql);
    		stmt.executeBatch();
			stmt.close();
    	}
    	catch(Exception ex)
    	{
    		logger.fatal("Exception at Updating buddy status ",ex);
    		
    	}
    	finally
    	{
    		if(stmt!=null)
    		{
    			try
    			{
    				stmt.close();
    			}
    			catch(Exception ex)
    			{
    				
    			}
    		}
    		if(cn!=null)
    		{
    			try
    			{
    				DatabaseManager.getInstance().freeConnection(cn);
    			}
    			catch(Exception ex)
    			{
    				
    			}
    		}
    	}
    	
    }
    
/**
 * Renames the buddy in the subscriber→buddy row only; the name is bound as a parameter, and
 * vbSequencer gets the same time.
 */
public void updateBuddyName(long subscriberID,long buddyID,String buddyName)
{
	
	
	Connection cn=null;
	Statement stmt=null;
	
	try
	{
		cn=DatabaseManager.getInstance().getConnection();
		stmt=cn.createStatement();
		long currentTime=System.currentTimeMillis();
		String sql="update  vbBuddyList set blBuddyName=?, blLastModificationTime="+currentTime+"" +
				" where blSubscriberID="+subscriberID+" and blBuddyID="+buddyID;		
		PreparedStatement ps=cn.prepareStatement(sql);
		ps.setString(1, buddyName);
		ps.executeUpdate();
		ps.close();
		sql="update vbSequencer set table_LastModificationTime = "+currentTime+" where table_name ='vbBuddyList'";
		stmt.addBatch(sql);
		stmt.executeBatch();
		stmt.close();
	}
	catch(Exception ex)
	{
		logger.fatal("Exception at Updating buddy status ",ex);
		
	}
	finally
	{
		if(stmt!=null)
		{
			try
			{
				stmt.close();
			}
			catch(Exception ex)
			{
				
			}
		}
		if(cn!=null)
		{
			try
			{
				DatabaseManager.getInstance().freeConnection(cn);
			}
			catch(Exception ex)
			{
				
			}
		}
	}
	
}
    
    
    /**
     * Soft-deletes a buddy link in both directions; buddyID -1 instead soft-deletes every row
     * where subscriberID is the subscriber.
     */
    public void removeBuddy(long subscriberID,long buddyID)
    {
    	
    	Connection cn=null;
    	PreparedStatement ps=null;
    	
    	try
    	{
    		cn=DatabaseManager.getInstance().getConnection();
    		long currentTime=System.currentTimeMillis();
    		String sql="update  vbBuddyList set blIsDeleted=1, blLastModificationTime=? where blSubscriberID=?";
    		// The buddy condition and its parameter are added only for a real buddy ID.
    		if(buddyID!=-1)
    		{
    			sql+="\tand blBuddyID=?";
    		}
    		ps=cn.prepareStatement(sql);
    		ps.setLong(1,currentTime);
    		ps.setLong(2,subscriberID);
    		if(buddyID!=-1)
    		{
    			ps.setLong(3, buddyID);
    		}
    		ps.addBatch();
    		// Second batch entry swaps the ends, so subscriber 5 and buddy 9 mark both 5→9 and
    		// 9→5; with -1 only two parameters are bound and the entry repeats the first one.
    		int i=1;
    		ps.setLong(i++, currentTime);
    		if(buddyID!=-1)
    		{
    			ps.setLong(i++, buddyID);
    		}
			ps.setLong(i++,subscriberID);
			ps.addBatch();
			ps.executeBatch();
			ps.close();
			sql="update vbSequencer set table_LastModificationTime = ? where table_name =?";
			ps=cn.prepareStatement(sql);
    		ps.setLong(1,currentTime );
    		ps.setString(2, "vbBuddyList");
			ps.executeUpdate();
			ps.close();
       	}
    	catch(Exception ex)
    	{
    		logger.fatal("Exception at Updating buddy status ",ex);
    		
    	}
    	finally
    	{			
    		if(cn!=null)
    		{
    			try
    			{
    				DatabaseManager.getInstance().freeConnection(cn);
    			}
    			catch(Exception ex)
    			{
    				
    			}
    		}
    	}
    	
    }
    
    
    /**
     * Records that subscriber subscriberID saved the number subscriberToUser, inserting a row into
     * the number's partition unless the per-subscriber cache already holds that exact normalized
     * number. Synchronized on the singleton, as is clearPendingSubscriberMap, which ages the same
     * cache.
     */
    public synchronized void addToPendingSubscription(String subscriberToUser,long subscriberID,String buddyName)
	{
	
		Connection cn=null;
		ResultSet rs=null;
 
		
		try
		{			
			String number = getNumberWithoutSpecialCharacter(subscriberToUser);
			// Numbers that normalize to null (bad characters), to nothing, or to more than 20
			// characters are dropped without touching the database.
			if (number == null || number.length() == 0 || number.length() > 20)
			{
				return;
			}
			cn=DatabaseManager.getInstance().getConnection();
			PreparedStatement ps=null;
			
			// A new cache entry is put in the map before it is loaded, so later calls see it even
			// if loading fails part way.
			PendingSubscriberDTO dto=pendingSubscriberDTOBySubscriberID.get(subscriberID);
			boolean hasExistingInfo=true;
			if(dto==null)
			{
				hasExistingInfo=false;
				dto=new PendingSubscriberDTO();
				pendingSubscriberDTOBySubscriberID.put(subscriberID, dto);
			}
			// On the first call for a subscriber, the live numbers from all ten partitions are
			// loaded to seed the duplicate check.
			if(!hasExistingInfo)
			{
				//need to iterate through the all partitions 
				int totalPartitions=10;
				for(int i=0;i<totalPartitions;i++)
				{
					String checkSQL="select slID,slPinNO,slPhoneSuffix from vbPendingSubscriberList_"+i+" where slIsDeleted=0 and " +
					" slSubscriberID=? ";
					ps=cn.prepareStatement(checkSQL);
					ps.setLong(1, subscriberID);
					rs=ps.executeQuery();
					while(rs.next())
					{
					    String pinNumber=rs.getString(2);
					    int suffixOfNumber=rs.getInt(3);
					    // Numbers are grouped by their stored suffix, and each number is kept once
					    // per group.
					    ArrayList<String> list=dto.contactNumber.get(suffixOfNumber);
					    if(list==null)
					    {
					    	list=new ArrayList<String>();
					    	dto.contactNumber.put(suffixOfNumber, list);
					    }
					    if(!list.contains(pinNumber))
					    {
					    	list.add(pinNumber);
					    }
					}
					rs.close();
					ps.close();
				}
			}
			
			String suffixNumber=number;
			if(number.length()>MIN_PHONE_LENGTH)
			{
			     suffixNumber=number.substring(number.length()-MIN_PHONE_LENGTH);
			}
			// Letters kept by the normalizer make parseInt throw here; the catch logs it and
			// nothing is inserted.
			int suffix=Integer.parseInt(suffixNumber);
			
			ArrayList<String> list=dto.contactNumber.get(suffix);
			// The suffix bucket only narrows the search; the duplicate test compares the whole
			// normalized number.
			if(list!=null && list.size()>0)
			{
				for(int i=0;i<list.size();i++)
				{
					if(((String)list.get(i)).equals(number))
					{
						logger.debug("Already Added in the List for phone number:"+number+" subscriber Id:"+subscriberID);
						return;
					}
				}
			}
			// Partition is the last character of the normalized number, e.g. "8801712345678" goes
			// to vbPendingSubscriberList_8, the same table getSubscriberListByUsername reads for
			// that suffix.
			char tableIndex = number.charAt(number.length() - 1);
		
			logger.debug("table index  :" + tableIndex);
			
			String sql="insert into vbPendingSubscriberList_"+tableIndex+"(slID,slPinNO,slSubscriberID,slBuddyName,slPhoneSuffix) values(?,?,?,?,?)";
   			ps=cn.prepareStatement(sql);
   			// One sequence, vbPendingSubscriberList, supplies IDs for all ten partitions.
   			ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbPendingSubscriberList") );
   			ps.setString(2, number);
   			ps.setLong(3,subscriberID);
   			ps.setString(4, buddyName);
   			ps.setInt(5, suffix);
   			ps.executeUpdate();
   		
   			ps.close();
   			// The cache is updated only after the insert succeeded, so a failed insert is tried
   			// again on the next call.
   			if(list==null)
   			{
				list=new ArrayList<String>();
				dto.contactNumber.put(suffix,list);
   			}
   			
   			logger.debug("list size for suffix:"+suffix+" and subscriber:"+subscriberID+" is:"+list.size());
   			list.add(number);
   			
   			long currentTimeMillis=System.currentTimeMillis();
   			// Marks the entry as recently used so clearPendingSubscriberMap keeps it for another
   			// interval.
   			dto.lastUpdateTime=currentTimeMillis;
   			
   			
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at Inserting into pending subscription list:",ex);			
		}
		finally
		{
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}
			
		}
	}
	
	
	/**
	 * Drops cache entries idle for more than 60,000 ms, but at most once per 60,000 ms; calls in
	 * between return at once.
	 */
	public synchronized void clearPendingSubscriberMap()
	{
		long currentTimeMillis=System.currentTimeMillis();
		
	    if(currentTimeMillis-lastPendingSubscriberClearingTime>pendingSubscriptionClearingInterval)
		{
			logger.debug("pending map size:"+pendingSubscriberDTOBySubscriberID.size());
			// Keys are gathered first and removed in a second loop, so the map is not changed
			// while its key set is iterated.
			Iterator<Long> it=pendingSubscriberDTOBySubscriberID.keySet().iterator();
			ArrayList<Long> removeKeyList=new ArrayList<Long>();
			while(it.hasNext())
			{
				Long key=it.next();
				PendingSubscriberDTO pendingDTO=pendingSubscriberDTOBySubscriberID.get(key);
				if(currentTimeMillis-pendingDTO.lastUpdateTime>pendingSubscriptionClearingInterval)
				{
					removeKeyList.add(key);
				}
			}
			for(int i=0;i<removeKeyList.size();i++)
			{
				long key=removeKeyList.get(i);
				pendingSubscriberDTOBySubscriberID.remove(key);
			}
			// The next sweep is timed from the end of this one.
			lastPendingSubscriberClearingTime=System.currentTimeMillis();
		}
	}
	
	/**
	 * Normalizes a phone number: leading '+', space, '(', ')' and '-' are skipped, and after that
	 * digits and ASCII letters are kept, spaces dropped, and any other character yields null.
	 * "+880 1712 345678" becomes "8801712345678", while "+880 1712-345678" gives null because of
	 * the inner '-'.
	 */
	private String getNumberWithoutSpecialCharacter(String subscriberToUser)
	{
		StringBuffer buffer = new StringBuffer();
		int i=0;
		for(;i<subscriberToUser.length();i++)
		{
			char c=subscriberToUser.charAt(i);
			if(c=='+' || c ==' ' || c=='(' || c==')' || c=='-')continue;
			else break;
			
		}
		for(;i<subscriberToUser.length(); i++)
		{
			
			char c=subscriberToUser.charAt(i);
			if(c>='0' && c<='9')
			{	
				buffer.append(c);
			}
			else if(c>='A' && c<='Z')
			{
				buffer.append(c);
			}
			else if(c>='a' && c<='z')
			{
				buffer.append(c);
			}
			else if(c==' ')continue;
			else
			{
				return null;//contains bad characters
			}
		}
		return buffer.toString();
		
	}

	/**
	 * Soft-deletes pending rows for pinNO's suffix, for one subscriber or, with -1, for all, and
	 * removes pinNO from that subscriber's cache. About once a day it also hard-deletes
	 * soft-deleted rows from all ten partitions in the same batch.
	 */
	public void removePendingSubscription(String pinNO,long subscriberID)
	{
		Connection cn=null;
		Statement stmt=null;
		
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			long currentTime=System.currentTimeMillis();
			String sql = null;
			String suffixNumber=pinNO;
			if(suffixNumber.length()>MIN_PHONE_LENGTH)
			{
			     suffixNumber=pinNO.substring(pinNO.length()-MIN_PHONE_LENGTH);
			}
			
			int suffix=Integer.parseInt(suffixNumber);
			// Partition comes from the last character of the suffix, which is also the last
			// character of pinNO, e.g. "01712345678" gives table _8.
			char tableIndex=(char)suffixNumber.charAt(suffixNumber.length()-1);	
			// subscriberID -1 clears every subscriber's row for this suffix.
			if(subscriberID!=-1)
			{
				
				sql="update   vbPendingSubscriberList_"+tableIndex+" set slIsDeleted=1  " +
				"where    slPhoneSuffix ="+suffix+"   and  slSubscriberID="+subscriberID;
			}
			else 
			{
				sql="update   vbPendingSubscriberList_"+tableIndex+" set slIsDeleted=1  " +
				"where   slPhoneSuffix ="+suffix;
			}
			
			stmt.addBatch(sql);
				
			// The daily purge is timed by BuddyAndSubscriptionUpdater.lastClearingTime, which is
			// shared with that class, and is updated here when the purge is queued.
			if(BuddyAndSubscriptionUpdater.lastClearingTime<=(currentTime-MILLIS_IN_DAY))
	   		{
				logger.debug("deleting deleted pending subscripton");
				//need to iterate through the all partitions 
				int totalPartitions=10;
				for(int i=0;i<totalPartitions;i++)
				{
					 sql="delete from vbPendingSubscriberList_"+i+" where slIsDeleted=1";
					 stmt.addBatch(sql);
			    }
	    		BuddyAndSubscriptionUpdater.lastClearingTime=currentTime;
	    			
	   		}
			stmt.executeBatch();
			stmt.clearBatch();
			stmt.close();
			// The cache changes only for a specific subscriber; with -1 other subscribers' cache
			// entries keep the number until they age out.
			if(subscriberID!=-1)
			{
				PendingSubscriberDTO dto=pendingSubscriberDTOBySubscriberID.get(subscriberID);
				if(dto!=null)
				{
					ArrayList<String> list=dto.contactNumber.get(suffix);
					if(list!=null && list.size()>0)
					{
						if(list.contains(pinNO))
						{
							list.remove(pinNO);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at Removing buddy from pending subscription list:",ex);
			
		}
		finally
		{
			if(stmt!=null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}
		}
	}
	/**
	 * Creates a group: one vbGroupChat row, an active vbGroupChatDetails row per member, and an
	 * action-type-0 notification for every member except the creator, each carrying the
	 * comma-joined member PINs.
	 */
	public void createGroupChat(GroupChatDTO dto)
	{
		Connection cn=null;
		try
		{
			String sql="";
			cn=DatabaseManager.getInstance().getConnection();
			
			// The creator's account ID is needed only to leave the creator out of the
			// notifications.
			PinDTO pinDTOofSender=PinRepository.getInstance().getPinByPinNO(dto.fromUser);
			long groupCreatorID=pinDTOofSender.pinAccountID;
						
			sql="insert into vbGroupChat(gcID,gcTopic,gcCreator,gcGroupType,gcPrivateKey,gcPublicKey,gcRandomSeed) values(?,?,?,?,?,?,?) ";
			PreparedStatement ps=cn.prepareStatement(sql);
			ps.setLong(1, dto.groupID);
			// Topic bytes become a String using the platform default charset.
			ps.setString(2, new String(dto.groupChatTopicName));
			ps.setString(3, dto.fromUser);
			ps.setInt(4, dto.groupType);
			String privateKey = "", publicKey = "", randomSeed = "";
			// Keys are stored as decimal BigInteger strings only when e2e is 1; otherwise empty
			// strings, which getGroupChatDetails reads back as no keys.
			if(dto.e2e == 1)
			{
				privateKey = dto.privateKey.toString();
				publicKey = dto.publicKey.toString();
				randomSeed = dto.randomSeed.toString();
			}
			ps.setString(5, privateKey);
			ps.setString(6, publicKey);
			ps.setString(7, randomSeed);
			
			ps.execute();
			ps.close();
			
			sql="insert into vbGroupChatDetails(gcdID,gcdGroupId,gcdMemberId,gcdIsMemberActive) values(?,?,?,?)  ";
			ps=cn.prepareStatement(sql);
			String memebers="";
			boolean addcoma=false;
			
			for(int i=0;i<dto.memberList.size();i++)
			{
				String memberPin=dto.memberList.get(i);
				PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(memberPin);
				long memberID=pinDTO.pinAccountID;
				ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbGroupChatDetails") );
				ps.setLong(2, dto.groupID);
				ps.setLong(3, memberID);
				ps.setInt(4, memberActive);
				ps.addBatch();
				
				// Builds the list without a trailing comma: members "A","B","C" give "A,B,C".
				if(addcoma)
				{
					memebers+=",";
				}
				memebers+=memberPin;
				addcoma=true;
			}
			ps.executeBatch();
			ps.clearBatch();
			ps.close();
			sql="insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType," +
					"gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)values(?,?,?,?,?,?,?,?)";
			ps=cn.prepareStatement(sql);		
			// Second pass over the same members; each PIN is looked up again to compare with the
			// creator.
			for(int i=0;i<dto.memberList.size();i++)
			{	
				PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(dto.memberList.get(i));
				long memberID=pinDTO.pinAccountID;
				
				if(memberID!=groupCreatorID)
				{
					ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification") );
					ps.setLong(2, dto.groupID);
					ps.setLong(3, memberID);
					ps.setLong(4, dto.timeStamp);
					ps.setInt(5,0);
					ps.setString(6, memebers);
					ps.setString(7,dto.fromUser);
					ps.setInt(8, 0);
					ps.addBatch();
				}
			}
			ps.executeBatch();
			ps.close();
		}
		catch(Exception ex)
		{	
			logger.fatal("Caution: Exception at Inserting data to Group chat List to create groupchat:",ex);
		}
		finally
		{
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}
			
		}	
		
	}
	
	/**
	 * Adds new PINs to an active group: existing members are dropped from membersPinList, which is
	 * changed in place. New members get detail rows and a type-0 notification with the full member
	 * list; old members other than the sender get a type-2 notification with only the new PINs.
	 */
	public void addMembertoGroup(ArrayList<String> membersPinList,String senderPin,long groupID,long timestamp)
	{
		Connection cn=null;
		try
		{
			String currentMembersPinsStr="";
			String newMembersPinsStr="";
			ArrayList<Long> oldMemberAccountIDList=new ArrayList<Long>();
			boolean addComma=false;
			cn=DatabaseManager.getInstance().getConnection();
			
			PinDTO senderpinDTO=PinRepository.getInstance().getPinByPinNO(senderPin);
			long senderAccountID=senderpinDTO.pinAccountID;
			
			//current members of the group are collected first, they get a notification about the new members
			String sql="select gcdMemberID from vbGroupChatDetails where gcdIsMemberActive=1 and gcdGroupId="+groupID;
			Statement stmt=cn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			while(rs.next())
			{
				Long id=rs.getLong(1);
				PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(id);
				
				// Already-active members are removed from the caller's list so they get no second
				// row.
				if(membersPinList.contains(pinDTO.pinNO))
				{
					//this user is already a member
					membersPinList.remove(pinDTO.pinNO);
				}
				
				oldMemberAccountIDList.add(id);
				
				String oldmemberPin=pinDTO.pinNO;
			
				if(addComma)
				{
					currentMembersPinsStr+=",";
				}
				
				currentMembersPinsStr+=oldmemberPin;
				
				addComma=true;
			}
			rs.close();
			stmt.close();
						
			// If every requested PIN was already a member, nothing is written.
			if (membersPinList.size() == 0)
			{
				//no need to update anything
				return;
			}
			boolean addCommaMemberPin=false;
			if(membersPinList.size()>0)
			{
				sql="insert into vbGroupChatDetails(gcdID,gcdGroupId,gcdMemberId,gcdIsMemberActive) values(?,?,?,?)  ";
				PreparedStatement ps=cn.prepareStatement(sql);
				for(int i=0;i<membersPinList.size();i++)
				{
					String newmemberPin=membersPinList.get(i);
					ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbGroupChatDetails") );
					ps.setLong(2, groupID);			
					PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(newmemberPin);
					ps.setLong(3, pinDTO.pinAccountID);
					ps.setInt(4, memberActive);
					ps.addBatch();
                    //current members pins are in a string and separeted by commas
					if(addComma)
					{
						currentMembersPinsStr+=",";
					}
					// The new-members string gets its own comma flag, since it starts empty even
					// when the full list does not.
					if(addCommaMemberPin)
					{
						newMembersPinsStr+=",";
					}
					newMembersPinsStr+=newmemberPin;
					currentMembersPinsStr+=newmemberPin;
					addComma=true;
					addCommaMemberPin=true;
				}
				ps.executeBatch();
				ps.clearBatch();
				ps.close();
			}
			
			sql="insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType," +
					"gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)values(?,?,?,?,?,?,?,?)";
			PreparedStatement ps=cn.prepareStatement(sql);	
			
				
			// Example: members A,B and A adds B,C: the list becomes [C], C gets type 0 with
			// "A,B,C", B gets type 2 with "C", and A is skipped.
			for(int i=0;i<membersPinList.size();i++)
			{	
				PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(membersPinList.get(i));
				long memberID=pinDTO.pinAccountID;
				ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification") );
				ps.setLong(2, groupID);
				ps.setLong(3, memberID);
				ps.setLong(4, timestamp);
				ps.setInt(5,0);
				ps.setString(6, currentMembersPinsStr);
				ps.setString(7,senderPin);
				ps.setInt(8, 0);
				ps.addBatch();
			}
			
			// Old members are taken from the list collected before the inserts, so new members
			// receive only the type-0 row above.
			for( int i=0;i<oldMemberAccountIDList.size();i++)
			{
				long memberID=(long)oldMemberAccountIDList.get(i);

				if(senderAccountID!=memberID)
				{	
					
					long gcpnID=DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification");				
					ps.setLong(1,gcpnID);
					ps.setLong(2, groupID);
					ps.setLong(3, memberID);
					ps.setLong(4, timestamp);
					ps.setInt(5,2);//added members to group--type=2
					ps.setString(6, newMembersPinsStr);
					ps.setString(7,senderPin);
					ps.setInt(8, 0);
					ps.addBatch();
				}
			}
				
			ps.executeBatch();
			ps.clearBatch();
			ps.close();	
		}
		catch(Exception ex)
		{	
			logger.fatal("Exception at adding member from group:",ex);
		}
		finally
		{
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}			
		}		
	}
	//stores a new group topic and notifies the other members
	public void updateGroupTopic(long groupID,String newTopicName,String senderPin,long timestamp)
	{
	
		Connection cn=null;
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			//update name with new name
			String sql="update vbGroupChat set gcTopic=? where gcID=?";
			PreparedStatement ps=cn.prepareStatement(sql);
			ps.setString(1, newTopicName);
			ps.setLong(2, groupID);
			ps.executeUpdate();
			ps.close();

			//add notification
			ArrayList<Long> currentMemberAccountIDList=new ArrayList<Long>();

			// Members are read after the topic update; every active member except the sender is
			// notified.
			sql="SELECT gcdMemberID from vbGroupChatDetails where gcdIsMemberActive=1 and  gcdGroupID=?";
			ps=cn.prepareStatement(sql);
			ps.setLong(1,groupID);
			ResultSet rs=ps.executeQuery();
			while(rs.next())
			{
				Long id=rs.getLong(1);
				currentMemberAccountIDList.add(id);
			}
			rs.close();
			ps.close();
			
			PinDTO senderpinDTO=PinRepository.getInstance().getPinByPinNO(senderPin);
			long senderAccountID=senderpinDTO.pinAccountID;
			
			sql="insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType," +
					"gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)values(?,?,?,?,?,?,?,?)";
			ps=cn.prepareStatement(sql);
							
			for( int i=0;i<currentMemberAccountIDList.size();i++)
			{
				long memberID=(long)currentMemberAccountIDList.get(i);

				if(senderAccountID!=memberID)
				{
					ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification") );
					ps.setLong(2, groupID);
					ps.setLong(3, memberID);
					ps.setLong(4, timestamp);
					ps.setInt(5,5);//updated topic name of group- type=5
					// The members column carries the new topic for type 5;
					// getPendingGroupChatNotification reads it back as bytes.
					ps.setString(6, newTopicName);
					ps.setString(7, senderPin);
					ps.setInt(8, 0);
					ps.addBatch();
				}
			}
		
			ps.executeBatch();
			ps.clearBatch();
			ps.close();	
		}
		catch(Exception ex)
		{	
			logger.fatal("Exception at updating group topic: " ,ex);
		}
		finally
		{
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}			
		}		
	}
	/**
	 * Marks the given PINs inactive in the group and sends a type-3 notification listing them to
	 * every member that was active before, except the sender.
	 */
	public void removeMemberFromGroup(ArrayList<String> memberPinList,String senderPin,long groupID,long timestamp)
	{
		Connection cn=null;
		Statement stmt=null;
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			PinDTO senderpinDTO=PinRepository.getInstance().getPinByPinNO(senderPin);
			long senderAccountID=senderpinDTO.pinAccountID;
			
			
			String sql="";
			ArrayList<Long> currentMemberAccountIDList=new ArrayList<Long>();

			//current members of the group are collected first, they get a notification about the removal
			sql="SELECT gcdMemberID from vbGroupChatDetails where gcdIsMemberActive=1 and  gcdGroupID="+groupID;
			stmt=cn.createStatement();
			ResultSet rs=stmt.executeQuery(sql);
			while(rs.next())
			{
				Long id=rs.getLong(1);
				currentMemberAccountIDList.add(id);
				
			}
			rs.close();
			String members="";
			boolean addSemicolon=false;
			for(int i=0;i<memberPinList.size();i++)
			{
				
				PinDTO memberPinDTO=PinRepository.getInstance().getPinByPinNO(memberPinList.get(i));	
				long memberAccountID=memberPinDTO.pinAccountID;
			
				// Membership is turned off with gcdIsMemberActive=0, not deleted; all updates run
				// as one batch.
				sql="UPDATE vbGroupChatDetails gcd SET gcd.gcdIsMemberActive=0 where gcd.gcdMemberID="+memberAccountID+" AND gcd.gcdGroupID="+groupID;
				
				//members for notification...it should be pin...
				if(addSemicolon)
				{
					members+=",";
				}
				addSemicolon=true;
				members+=memberPinList.get(i);
			
				stmt.addBatch(sql);
			}
			stmt.executeBatch();
			stmt.clearBatch();
			stmt.close();
			//notificaiton
			sql="insert into vbGroupChatPendingNotification(gcpnID,gcpnGroupID,gcpnMemberID,gcpnTimestamp,gcpnActionType," +
			"gcpnMembers,gcpnActionPerformedBy,gcpnIsDeleted)values(?,?,?,?,?,?,?,?)";
			PreparedStatement ps=cn.prepareStatement(sql);		
			for(int i=0;i<currentMemberAccountIDList.size();i++)
			{	
				long memberID=(long)currentMemberAccountIDList.get(i);
				if(senderAccountID!=memberID)
				{
				 	ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbGroupChatPendingNotification") );
					ps.setLong(2, groupID);
					ps.setLong(3, memberID);
					ps.setLong(4, timestamp);
					ps.setInt(5,3);//removed members to group--type=3
					ps.setString(6, members);
					ps.setString(7, senderPin);
					ps.setInt(8, 0);
					ps.addBatch();
				}
			}
			ps.executeBatch();
			ps.clearBatch();
			ps.close();
		}
		catch(Exception ex)
		{	
			logger.fatal("Exception at removing member from group:",ex);
		}
		finally
		{
			if(stmt!=null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}				
		}			
	}
	
	/**
	 * Loads a group's topic, creator, type and keys, then the PINs of its active members; returns
	 * null when no vbGroupChat row has this ID.
	 */
	public GroupChatDTO getGroupChatDetails(long groupID)
	{
		Connection cn=null;
		PreparedStatement ps=null;
		GroupChatDTO dto=null;
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			String sql=" select gcTopic,gcCreator,gcGroupType,gcPrivateKey,gcPublicKey,gcRandomSeed from vbGroupChat where " +
					" gcID=?";
			ps=cn.prepareStatement(sql);
			ps.setLong(1, groupID);
			ResultSet rs=ps.executeQuery();
			if(rs.next())
			{
				dto=new GroupChatDTO();
				dto.groupID= groupID;
				dto.memberList=new ArrayList<String>();
				// Topic is read as raw bytes, matching the byte array createGroupChat wrote from.
				dto.groupChatTopicName= rs.getBytes(1);
				dto.fromUser= rs.getString(2);
				dto.groupType= rs.getInt(3);
				String privateKey = rs.getString(4);
				String publicKey = rs.getString(5);
				String randomSeed = rs.getString(6);
				
				// Any non-empty key column sets e2e to 1, and each present key is parsed back from
				// its decimal string.
				if(privateKey != null && privateKey.length() > 0)
				{
					dto.e2e = 1;
					dto.privateKey = new BigInteger(privateKey);
				}
				if(publicKey != null && publicKey.length() > 0)
				{
					dto.e2e = 1;
					dto.publicKey = new BigInteger(publicKey);
				}
				if(randomSeed != null && randomSeed.length() > 0)
				{
					dto.e2e = 1;
					dto.randomSeed = new BigInteger(randomSeed);
				}
			}
			rs.close();
			ps.close();
			
			sql="select gcdMemberId from vbGroupChatDetails where  gcdIsMemberActive=1 and  gcdGroupId=?";
			ps=cn.prepareStatement(sql);
			ps.setLong(1,groupID);
			rs=ps.executeQuery();
			while(rs.next())
			{
				PinDTO pinDTO=PinRepository.getInstance().getPinByAccountID(rs.getLong(1));
				// Members are reported as PINs, resolved from account IDs through PinRepository.
				dto.memberList.add(pinDTO.pinNO);
			}
			rs.close();
			ps.close();	
		}
		catch( Exception ex)
		{	
			logger.fatal("Exception at updating group topic: " ,ex);
		}
		finally
		{
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch( Exception ex)
				{
					
				}
			}			
		}	
		return dto;
	}
	/**
	 * Marks as handled the notification for fromUser's account in this group with this exact
	 * timestamp; returns early if the PIN is unknown.
	 */
	public void upateEventResponse(String fromUser,long groupID,long timeStamp)
	{
		long memberID=-1;
		PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(fromUser); 
		if(pinDTO!=null)
		{
			memberID=pinDTO.pinAccountID;
		}
		else
		{
			logger.debug("PIN DTO is null for  pin:" + fromUser);
			
			return;
		}
		Connection cn=null;
		try
		{
			String sql="";
			cn=DatabaseManager.getInstance().getConnection();
			
			// At most once per MILLIS_IN_DAY, the rows already marked handled are hard-deleted
			// before this one is marked.
			if(System.currentTimeMillis() - lastNotificationClearingTime > MILLIS_IN_DAY)
			{
				sql="delete from vbGroupChatPendingNotification where gcpnIsDeleted=1";
				PreparedStatement ps=cn.prepareStatement(sql);
				ps.executeUpdate();
				ps.close();
				lastNotificationClearingTime=System.currentTimeMillis();
			}
			 
			// Matches on group, member and timestamp, so all of that member's notifications with
			// the same timestamp in the group are marked together.
			sql="update vbGroupChatPendingNotification set gcpnIsDeleted=1 where gcpnGroupID=? and gcpnMemberID=? and gcpnTimestamp=?";
			PreparedStatement ps=cn.prepareStatement(sql);

			ps.setLong(1, groupID);
			ps.setLong(2, memberID);
			ps.setLong(3, timeStamp);
			
			ps.executeUpdate();
			ps.close();
			
		}
		catch(Exception ex)
		{	
			logger.fatal("Exception at updating pending notification response: " ,ex);
		}
		finally
		{
			if(cn!=null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch(Exception ex)
				{
					
				}
			}			
		}	
	}
	
	/**
	 * Returns the member's unhandled group notifications oldest first, each with group ID,
	 * timestamp, action type, sender PIN, and either a member list or, for type 5, the topic
	 * bytes.
	 */
	public ArrayList<GroupChatDTO> getPendingGroupChatNotification(String memberPin)
	{
		ArrayList<GroupChatDTO> gropuChatDTOlist=new ArrayList<GroupChatDTO>();
		Connection cn=null;
		PreparedStatement ps=null;

		String sql="";
		ResultSet rs=null;
		try
		{
		    cn=DatabaseManager.getInstance().getConnection();
		    //done to avoid the unnecessary join...
		    PinDTO memberPinDTO=PinRepository.getInstance().getPinByPinNO(memberPin);
			long memberAccountID=memberPinDTO.pinAccountID;
		    sql="select gcpnGroupID,gcpnTimestamp, gcpnActionType, gcpnMembers,gcpnActionPerformedBy from vbGroupChatPendingNotification where " +
		    	"gcpnMemberID=? and gcpnIsDeleted=0 order by gcpnTimestamp";
	
		    ps=cn.prepareStatement(sql);
		    ps.setLong(1, memberAccountID);
			rs=ps.executeQuery();
	
			while(rs.next())
			{
				GroupChatDTO gcDTO=new GroupChatDTO();
				gcDTO.groupID=rs.getLong(1);
				gcDTO.timeStamp=rs.getLong(2);
				gcDTO.actionType=rs.getByte(3);
				gcDTO.fromUser=rs.getString(5);
				//type 5 carries the new topic name instead of a member list
				if(gcDTO.actionType!=5)
				{
					String members=rs.getString(4);
					
					// StringTokenizer skips empty tokens, so "A,,B" gives [A, B] and an empty
					// string an empty list.
					StringTokenizer strTok=new StringTokenizer(members, ",");
					gcDTO.memberList=new ArrayList<String>();
					while(strTok.hasMoreTokens())
					{
						gcDTO.memberList.add(strTok.nextToken());
					}
				}
				else
				{
					gcDTO.groupChatTopicName=rs.getBytes(4);
				}
				gropuChatDTOlist.add(gcDTO);
			}
			rs.close();
			ps.close();
		}
		catch( Exception e)
		{
		    logger.fatal("Exception!",e);
		}
		finally
		{
		    if(cn!=null)
		    {
			try
			{		
			    DatabaseManager.getInstance().freeConnection(cn);
			}
			catch( Exception e)
			{
			    logger.fatal("Exception!",e);
			}
		    }
		}
		// On failure the rows read so far are returned, or an empty list.
		return gropuChatDTOlist;
	}
	

	/**
	 * Stores one notification of eventType from fromAccountID to toBuddyId, stamped with the
	 * current time; pnStatus is left to the table default.
	 */
	public void addPendingNotification(long fromAccountID,long toBuddyId,int eventType)
	{
		Connection cn=null;
		PreparedStatement ps=null;
		String sql="";
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			sql="insert into vbPendingNotification(pnId,pnClientID,pnBuddyID,pnNotificationType,pnEventTime) " +
					"values(?,?,?,?,?)";
			ps=cn.prepareStatement(sql);
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPendingNotification"));
			ps.setLong(2,fromAccountID);
			ps.setLong(3, toBuddyId);
			ps.setInt(4,eventType);
			ps.setLong(5,System.currentTimeMillis()); 
			ps.executeUpdate();
			ps.close();	
		}
		catch( Exception e)
		{
		   logger.fatal("Exception!",e);
		}    
		finally
		{
		    if(cn!=null)
		    {
		    	try
		    		{		
		    			DatabaseManager.getInstance().freeConnection(cn);
		    		}
		    	catch( Exception e)
		    		{
		    			logger.fatal("Exception!",e);
		    		}
		    }
		}
	}
	
	/**
	 * Lists the notifications with pnStatus=0 addressed to accountID through pnBuddyID; pnId is
	 * selected but not copied into the result.
	 */
	public ArrayList<PendingNotificationDTO> getPendingNotificationList(long accountID)
	{
		Connection cn=null;
		PreparedStatement ps=null;
		String sql="";
		ArrayList<PendingNotificationDTO> list=new ArrayList<PendingNotificationDTO>();
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			sql="select pnId,pnClientID,pnBuddyID,pnNotificationType,pnEventTime,pnStatus from " +
					"vbPendingNotification where pnStatus=0 and  pnBuddyID="+accountID;
			logger.debug(sql);
			ps=cn.prepareStatement(sql);
			
			ResultSet rs=ps.executeQuery();
			while(rs.next())
			{
				PendingNotificationDTO dto=new PendingNotificationDTO();
				dto.fromClientID=rs.getLong(2);
				dto.buddyID=rs.getLong(3);
				dto.eventType=rs.getInt(4);
				dto.eventTime=rs.getLong(5);
				dto.status=rs.getInt(6);
				list.add(dto);
			}
			rs.close();
			ps.close();	
		}
		catch( Exception e)
		{
		   logger.fatal("Exception!",e);
		}    
		finally
		{
		    if(cn!=null)
		    {
		    	try
		    		{		
		    			DatabaseManager.getInstance().freeConnection(cn);
		    		}
		    	catch( Exception e)
		    		{
		    			logger.fatal("Exception!",e);
		    		}
		    }
		}
		return list;
	}
	
	/**
	 * Sets pnStatus=1 on every notification matching this sender, recipient and event type, so
	 * getPendingNotificationList stops returning them.
	 */
	public void updatePendingEventStatus(long fromClient,long buddyID,int eventType)
	{
		Connection cn=null;
		PreparedStatement ps=null;
		String sql="";
		try
		{
			cn=DatabaseManager.getInstance().getConnection();
			sql=" update vbPendingNotification set pnStatus=1 where pnBuddyID="+buddyID+" and pnClientID="+fromClient+
					" and pnNotificationType="+eventType;
		   
			logger.debug(sql);
			ps=cn.prepareStatement(sql);
			ps.executeUpdate();
			ps.close();	
		}
		catch( Exception e)
		{
			logger.fatal("Exception at updating pending event status!",e);
		}    
		finally
		{
		    if(cn!=null)
		    {
		    	try
		    		{		
		    			DatabaseManager.getInstance().freeConnection(cn);
		    		}
		    	catch( Exception e)
		    		{
		    			logger.fatal("Exception!",e);
		    		}
		    }
		}
	}
	
}
