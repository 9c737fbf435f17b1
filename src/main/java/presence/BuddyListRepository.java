/*
 * Caches each subscriber's buddy list in memory, filled from the buddy list table, and answers
 * lookups on it. A single lazily created instance registers itself with RepositoryManager, and
 * reload either reads all non-deleted rows or applies rows modified since
 * RepositoryManager.lastModifyTime. Two static maps are updated together: per-subscriber maps of
 * buddy DTOs, and statuses keyed by "subscriberID;buddyID". All instance methods that touch the
 * maps synchronize on the one instance.
 */
package presence;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class BuddyListRepository implements Repository {
	static Logger logger=Logger.getLogger(BuddyListRepository.class);
	public static HashMap<Long, HashMap<Long,BuddyInfoDTO>> buddyMapBySubscriberID;// <subsID,<buddyID,buddyInfoDTO>>
	public static HashMap<String, Integer> statusBySubscriberAndBuddy;//<subsID;buddyID,subscriberToBuddyStatus>
	static BuddyListRepository buddyListRepository=null;
	private BuddyListRepository()
	{
		buddyMapBySubscriberID=new HashMap<Long, HashMap<Long,BuddyInfoDTO>>();
		statusBySubscriberAndBuddy=new  HashMap<String, Integer>();
		// The maps are assigned before registration, so they already exist if the manager uses
		// this instance right away.
		RepositoryManager.getInstance().addRepository(this);
	}
	/**
	 * The unlocked null check skips locking once the instance exists, and
	 * createBuddyListRepository checks again under the class lock so a second instance is not
	 * built.
	 */
	public static BuddyListRepository getInstance()
	{
		if(buddyListRepository==null)
		{
			createBuddyListRepository();
		}
		return buddyListRepository;
	}
	private static synchronized void createBuddyListRepository()
	{
		if(buddyListRepository==null)
		{
			buddyListRepository=new BuddyListRepository();
		}
	}
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		String sql="select blID, blSubscriberID,blBuddyID,blBuddyStatus,blIsDeleted," +
				"blBuddyName,blSendIMSeenNotification,blSendProfilPicChangeNotification,blSendPresenceNotification from "+tableName;			
		// A partial reload includes deleted rows so that removals reach the cache, while a full
		// reload reads only live rows. Both merge into the existing maps without clearing them
		// first.
		if(!reloadAll)
		{
			sql+=" where blLastModificationTime>="+RepositoryManager.lastModifyTime;
		}
		else
		{
			sql+=" where blIsDeleted =0";
		}
		Connection con=null;
		Statement stmt=null;
		ResultSet rs=null;
		try 
		{
			con=DatabaseManager.getInstance().getConnection();
			stmt=con.createStatement();
			rs=stmt.executeQuery(sql);
		    while (rs.next())
		    {
		    	long subscriberID=rs.getLong(2);
		    	long buddyId=rs.getLong(3);
		    	int buddyStatus=rs.getInt(4);
		    	boolean isDeleted=rs.getBoolean(5);
		    	 HashMap<Long,BuddyInfoDTO> buddyMap=buddyMapBySubscriberID.get(subscriberID);
		    	 // For the first row of a subscriber, a deleted row has nothing to remove and is
		    	 // skipped. Otherwise a new map is built holding this buddy.
		    	 if(buddyMap==null)
		    	 {
		    		 if( isDeleted)
		    		 {
		    			 continue;
		    		 }
		    		 buddyMap=new HashMap<Long,BuddyInfoDTO>();
		    		 BuddyInfoDTO buddyDTO=new BuddyInfoDTO();
		    		 buddyMap.put(buddyId, buddyDTO);
		    		 buddyDTO.buddyID=buddyId;
		    		 buddyDTO.subscriberID=subscriberID;
		    		 buddyDTO.subscriberToBuddyStatus=buddyStatus;
		    		 buddyDTO.buddyNameInContact=rs.getString(6);
		    		 buddyDTO.sendSeenNotification=rs.getBoolean(7);
		    		 buddyDTO.sendProfileUpdateNotification=rs.getBoolean(8);
		    		 buddyDTO.sendOnlineOfflineNotification=rs.getBoolean(9);
		    		 statusBySubscriberAndBuddy.put(subscriberID+";"+buddyId, buddyStatus);
		    		 buddyMapBySubscriberID.put(subscriberID, buddyMap);
		    		 continue;
		    	 }
		    	 // Removing the last buddy also drops the subscriber's map. For example, if
		    	 // subscriber 7 has only buddy 9, a deleted 7/9 row removes key 7 and "7;9".
		    	 if( isDeleted)
		    	 {
		    		 buddyMap.remove(buddyId);
		    		 if(buddyMap.size()==0)
		    		 {
		    			 buddyMapBySubscriberID.remove(subscriberID);
		    		 }
		    		 statusBySubscriberAndBuddy.remove(subscriberID+";"+buddyId);
		    		 continue;
		    	 }		    	
		    	 
		    	 BuddyInfoDTO buddyDTO=buddyMap.get(buddyId);
		    	 
		    	 // An existing DTO is updated in place, so callers holding the map from
		    	 // getBuddyListBySubscriberID see the new values.
		    	 if(buddyDTO==null)
		    	 {
		    		 buddyDTO=new BuddyInfoDTO();
		    		 buddyMap.put(buddyId, buddyDTO);
		    	 }
		    	 buddyDTO.buddyID=buddyId;
		    		 buddyDTO.subscriberID=subscriberID;
		    		 buddyDTO.subscriberToBuddyStatus=buddyStatus;
		    		 buddyDTO.buddyNameInContact=rs.getString(6);
		    		 buddyDTO.sendSeenNotification=rs.getBoolean(7);
		    		 buddyDTO.sendProfileUpdateNotification=rs.getBoolean(8);
		    		 buddyDTO.sendOnlineOfflineNotification=rs.getBoolean(9);
		    	 statusBySubscriberAndBuddy.put(subscriberID+";"+buddyId, buddyStatus);
		    }
			rs.close();			
		}
		catch(Exception ex)
		{
			// Rows applied before a failure stay in the maps.
			logger.fatal("Error while getting Buddy information",ex);
		}
		finally
		{
			try
			{
				// stmt is null if getting the connection failed, and the resulting exception is
				// swallowed here.
				stmt.close();
			}
			catch (Throwable e) 
			{}
			try 
			{
				if(con!=null)
				{
					DatabaseManager.getInstance().freeConnection(con);
				}
			}
			catch (Throwable e) 
			{}			
		}	
	}
	public synchronized HashMap<Long,BuddyInfoDTO> getBuddyListBySubscriberID(long accountID)//buddyID,buddyInfoDTO
	{
		return buddyMapBySubscriberID.get(accountID);
	}
	/**
	 * The key puts buddyID first, so this reads the status the buddy holds toward the subscriber.
	 * For example, (5, 7) reads "5;7", and a missing entry yields BUDDY_STATUS_DELETED.
	 */
	public synchronized int getBuddyToSubscriberStatus(long buddyID,long subscriberID)
	{
		Integer status=statusBySubscriberAndBuddy.get(buddyID+";"+subscriberID);
		return status==null?BuddyInfoDTO.BUDDY_STATUS_DELETED:status;
	}
	/**
	 * Changes only the cache and replaces any DTO that has the same buddy ID.
	 */
	public synchronized void addToBuddyList(BuddyInfoDTO dto)
	{
		HashMap<Long,BuddyInfoDTO> buddyMap=buddyMapBySubscriberID.get(dto.subscriberID);
		if(buddyMap==null)
		{
			buddyMap=new HashMap<Long,BuddyInfoDTO>();
			buddyMapBySubscriberID.put(dto.subscriberID, buddyMap);
		}
		statusBySubscriberAndBuddy.put(dto.subscriberID+";"+dto.buddyID, dto.subscriberToBuddyStatus);
		buddyMap.put(dto.buddyID, dto);
	}	
	String tableName="vbBuddyList";	
	 @Override
	public String getTableName() {
		return tableName;
	}
}
