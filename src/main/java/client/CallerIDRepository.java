/*
 * Builds three in-memory indexes from vbCallerID rows: account ID by caller ID code, the codes of
 * each account, and codes grouped by a leading-character key. reload edits these maps in place,
 * row by row, under the instance lock. A full load reads only rows not marked deleted. An
 * incremental load reads rows changed since RepositoryManager.lastModifyTime and uses their
 * deleted flag to remove codes. Every getter is synchronized on the same instance, so no reader
 * sees a row half applied.
 */
package client;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class CallerIDRepository implements Repository{
	static Logger logger = Logger.getLogger(CallerIDRepository.class);
	private HashMap<String,Long> accountIDByCallerID;
	private HashMap<Long,ArrayList<String>> callerIDByAccountID;
	private int m_maxCallerID; 
	private HashMap<String,ArrayList<String>> callerIDByPrefix; 
	static CallerIDRepository callerIDRepository = null;
	String tableName="vbCallerID";
	
	private CallerIDRepository(){
		accountIDByCallerID= new HashMap<String, Long>();  
		callerIDByAccountID= new HashMap<Long, ArrayList<String>>();
		callerIDByPrefix = new HashMap<String,ArrayList<String>>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	/**
	 * @return CallerIDRepository
	 */
	public static CallerIDRepository getInstance(){
		if(callerIDRepository == null){
			createCallerIDRepository();
		}
		return callerIDRepository;
	}

	private synchronized static void createCallerIDRepository(){
		if(callerIDRepository == null){
			callerIDRepository = new CallerIDRepository();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see repository.Repository#reload(boolean)
	 */
	public synchronized void reload(boolean reloadAll) {
		// The maps are not cleared before a full load, so entries from earlier loads stay unless a
		// later incremental load reports them deleted.
		String sql ="select ciAccountID, ciCallerIDCode,ciIsDeleted from vbCallerID";
		 
		if(reloadAll){
			sql=sql+" where ciIsDeleted=0 ";
		}
		else{
			// lastModifyTime is appended directly into the SQL text.
			sql=sql+" where ciLastModificationTime >="+RepositoryManager.lastModifyTime;
		}
		
		Connection connection=null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet =stmt.executeQuery(sql);
			
			while(resultSet.next()){
				
				long accountID = resultSet.getLong(1);
				Long accountIDObj = new Long(accountID);
				
				String callingIDCode = resultSet.getString(2);
				boolean isDeleted = resultSet.getBoolean(3);
				
			//prefix wise caller ID	
				String prefix = null;
				// The key is the first character for codes of two or more characters, otherwise
				// the whole code. For "8801" the key is "8", and for "7" it is "7".
				if(callingIDCode.length() >= 2){
					prefix = callingIDCode.substring(0, 1);
				}
				else{
					prefix = callingIDCode;
				}
				
				ArrayList<String> list= callerIDByPrefix.get(prefix);
				
				if(list == null){
					list = new ArrayList<String>();
					// The list is created even for a deleted row, so a key can map to an empty
					// list.
					callerIDByPrefix.put(prefix, list);
				}
				
				// The contains check keeps each code once per list, even when the same row arrives
				// in several loads.
				if(!isDeleted && !list.contains(callingIDCode)){
					list.add(callingIDCode);
				}
				
				if(isDeleted &&  list.contains(callingIDCode)){
					list.remove(callingIDCode);
				}
			//Account wise caller ID	
				ArrayList<String> byAccountIDList=callerIDByAccountID.get(accountID);
				
				if(byAccountIDList==null){
					byAccountIDList=new ArrayList<String>();
					callerIDByAccountID.put(accountID, byAccountIDList);
				}
				
				if(!isDeleted && !byAccountIDList.contains(callingIDCode)){
					byAccountIDList.add(callingIDCode);
				}
				
				if(isDeleted && byAccountIDList.contains(callingIDCode)){
					byAccountIDList.remove(callingIDCode);
				}
				
				
				// A deleted code is dropped from this map whichever account it was stored under.
				if(isDeleted){
					accountIDByCallerID.remove(callingIDCode);
				}
				else{
					accountIDByCallerID.put(callingIDCode, accountIDObj);
				}
			}
			resultSet.close();
		}
		catch(Exception ex) {
			logger.fatal("Error while getting caller ID", ex);
		}finally{
			// Catching Throwable lets cleanup continue when stmt is still null because
			// getConnection or createStatement failed.
			try{
				stmt.close();
			}catch(Throwable ignored){}
			
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Throwable ignored){}
			
		}
		
	}
	    public synchronized long getAccountID( String callingID )
		{
	    	Long accountID=accountIDByCallerID.get(callingID);
            if(accountID==null){
            	// -1 marks a caller ID that the repository does not hold.
            	return -1;
            }else{
            	return accountID;
            }
		}
	    
	    public synchronized String getLastCallerID(Long accountID){
	    	ArrayList<String> callerIDList= callerIDByAccountID.get(accountID);
	    	String callerID=null;
	    	if(callerIDList!=null && callerIDList.size()>0){
	    		// The last entry is the code added most recently for that account in load order.
	    		// The result is null when the account has no codes.
	    		callerID= callerIDList.get(callerIDList.size()-1);
	    	}
	    	return callerID;
	    }
	   public synchronized ArrayList<String> getCallerIDList(Long accountID){
		   ArrayList<String> callerIDList= callerIDByAccountID.get(accountID);
		   // The stored list itself is returned, so any change a caller makes to it alters the
		   // repository's data.
		   return callerIDList;
	   }
	   
	public synchronized ArrayList<String> getCallerIDByPrefix(String prefix){
		return callerIDByPrefix.get(prefix);
	}

	@Override
	public String getTableName() {
		return tableName;
	}

}
