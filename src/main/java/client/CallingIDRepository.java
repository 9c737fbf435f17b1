/*
 * Keeps in-memory lookups between accounts and calling ID codes read from the vbCallingID table,
 * and matches dialed numbers against them by longest prefix. The reload method fills or patches
 * three maps under the instance lock and records the longest code seen. The getAccountID method
 * uses that length and the code-to-accounts map to find the best prefix, then writes the account,
 * code and match count into the caller's map. The single instance registers itself with
 * RepositoryManager when first created.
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

public class CallingIDRepository implements Repository{
	static Logger logger = Logger.getLogger(CallingIDRepository.class);
	public static final String ACCOUNT_ID_ORG="ACCOUNT_ID_ORG";
	public static final String ACCOUNT_ID_TER="ACCOUNT_ID_TER";
	public static final String CALLING_ID_CODE="CALLING_ID_CODE";
	public static final String CALLING_ID_COUNT="CALLING_ID_COUNT";
	
	/**
	 * Longest code length loaded so far; it only ever grows, so it still bounds the prefix search
	 * after codes are removed. While it is 0, getAccountID always returns false.
	 */
	private int m_maxCallingIDLength=0;
	/**
	 * Originating codes per account, taken from rows of type 1.
	 */
	HashMap<Long,ArrayList<String>> callingIDByAccountID;
	/**
	 * Accounts per code regardless of type; lists hold no duplicates, and a key is removed once
	 * its list empties.
	 */
	HashMap<String,ArrayList<Long>> accountIDByCallingID;
	/**
	 * Terminating codes per account, taken from rows of type 2.
	 */
	HashMap<Long,ArrayList<String>> callingIDByTerminatingAccountID;
	
	static CallingIDRepository callingIDRepository = null;
	private String tableName="vbCallingID";
	
	private CallingIDRepository(){
		callingIDByAccountID= new HashMap<Long,ArrayList<String>>();
		callingIDByTerminatingAccountID=new HashMap<Long, ArrayList<String>>();
		accountIDByCallingID= new HashMap<String,ArrayList<Long>>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	/**
	 * @return CallingIDRepository
	 */
	public static CallingIDRepository getInstance(){
		// The unlocked check skips the lock once the instance exists; createCallingIDRepository
		// checks again under the class lock so concurrent first calls build one instance.
		if(callingIDRepository == null){
			createCallingIDRepository();
		}
		return callingIDRepository;
	}

	private synchronized static void createCallingIDRepository(){
		if(callingIDRepository == null){
			callingIDRepository = new CallingIDRepository();
		}
	}

	/* (non-Javadoc)
	 * @see repository.Repository#reload(boolean)
	 */
	public synchronized void reload(boolean reloadAll) {
		String sql ="select ciAccountID, ciCallingIDCode,ciIsDeleted,ciCallingIDType from vbCallingID";
		// A full reload reads only live rows and does not clear the maps first. An incremental
		// reload reads every row changed since RepositoryManager.lastModifyTime, including deleted
		// ones, so that removals are applied.
		if(reloadAll){
			sql=sql+" where ciIsDeleted=0 ";
		}
		else{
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
				int callingIDType = resultSet.getInt(4);
				
				if(callingIDCode.length()>m_maxCallingIDLength){
					m_maxCallingIDLength=callingIDCode.length();
				}
				ClientDTO clientDTO= ClientRepository.getInstance().getClient(accountID);
				// If ClientRepository no longer knows the account, all of its originating and
				// terminating codes are dropped, and it is taken out of the account list for this
				// row's code.
				if(clientDTO==null){
					callingIDByAccountID.remove(accountIDObj);
					callingIDByTerminatingAccountID.remove(accountIDObj);
					ArrayList<Long> accountIDList=accountIDByCallingID.get(callingIDCode);
					if(accountIDList!=null){
						accountIDList.remove(accountIDObj);
						if(accountIDList.size()==0){
							accountIDByCallingID.remove(callingIDCode);
						}
					}
				}else{
					if(isDeleted){
						
						// Type 1 rows are originating and type 2 rows are terminating; rows of any
						// other type touch only the code-to-accounts map.
						if(callingIDType==1){
							//originating
							ArrayList<String> byAccountIDList=callingIDByAccountID.get(accountIDObj);
							if(byAccountIDList!=null){
								byAccountIDList.remove(callingIDCode);
							}
						}else if(callingIDType==2){
							ArrayList<String> byTerminatingAccountIDList=callingIDByTerminatingAccountID.get(accountIDObj);
							if(byTerminatingAccountIDList!=null){
								byTerminatingAccountIDList.remove(callingIDCode);
							}
						}
						
						// The emptied key is deleted so that getAccountID treats this code as
						// unmatched rather than finding an empty list.
						ArrayList<Long> list=accountIDByCallingID.get(callingIDCode);
						if(list!=null){
							list.remove(accountIDObj);
							if(list.size()==0){
								accountIDByCallingID.remove(callingIDCode);
							}
						}
					}else{
						if(callingIDType==1){
							//originating
							ArrayList<String> byAccountIDList=callingIDByAccountID.get(accountIDObj);
							if(byAccountIDList==null){
								byAccountIDList=new ArrayList<String>();
								callingIDByAccountID.put(accountIDObj, byAccountIDList);
							}
							// The contains checks keep lists free of duplicates when later
							// incremental reloads read the same row again.
							if(!byAccountIDList.contains(callingIDCode)){
								byAccountIDList.add(callingIDCode);
							}
						}
						if(callingIDType==2){
							//terminating
							ArrayList<String> byTerminatingAccountIDList=callingIDByTerminatingAccountID.get(accountIDObj);
							if(byTerminatingAccountIDList==null){
								byTerminatingAccountIDList=new ArrayList<String>();
								callingIDByTerminatingAccountID.put(accountIDObj, byTerminatingAccountIDList);
							}
							if(!byTerminatingAccountIDList.contains(callingIDCode)){
								byTerminatingAccountIDList.add(callingIDCode);
							}
						}
						
						ArrayList<Long> accountIDList=accountIDByCallingID.get(callingIDCode);
						if(accountIDList==null){
							accountIDList=new ArrayList<Long>();
							accountIDByCallingID.put(callingIDCode, accountIDList);
						}
						if(!accountIDList.contains(accountIDObj)){
							accountIDList.add(accountIDObj);
						}
					}
				}
			}
			resultSet.close();
		}catch(Exception ex){
			// Any failure is only logged; rows applied before it stay in the maps.
			logger.fatal("Error while getting calling ID",ex);
		}finally{
			try{
				// The statement is null if getting the connection failed, so close errors are
				// swallowed.
				stmt.close();
			}catch(Throwable ignored){}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Throwable ignored){}	
		}	
	}
	

	    /**
	     * Returns the stored list itself, or null when the account has no codes.
	     */
	    public synchronized ArrayList<String> getOrgBothCallingIDList( long accountID ){
	    	return callingIDByAccountID.get(accountID);
	    }
	    
	    public synchronized ArrayList<String> getTerBothCallingIDList( long terminatingAccountID )	{
	    	return callingIDByTerminatingAccountID.get(terminatingAccountID);
	    }
	    
	    
	    /**
	     * Tries prefixes from the longest possible down to one character. With codes "88" and
	     * "8801" loaded and a dialed number of "880171", "8801" is tried first and wins. Returns
	     * true only when param is non-null and the first account listed for the code is a known
	     * client; otherwise it moves on to shorter prefixes.
	     */
	    public synchronized  boolean getAccountID(String dialedNumber, HashMap param){
	    	if(dialedNumber==null)return false;
	    	if(dialedNumber.length()==0)return false;
	    	int startPoint=m_maxCallingIDLength;
	    	if(m_maxCallingIDLength>dialedNumber.length()){
	    		startPoint=dialedNumber.length();
	    	}
	    	for(int i=startPoint;i>0;i--){
	    		String callingIDCode= dialedNumber.substring(0,i);
	    		ArrayList<Long> accountIDList= accountIDByCallingID.get(callingIDCode);
	    		if(accountIDList!=null &&accountIDList.size()>=1){
	    			Long accountID=accountIDList.get(0);
	    			if(accountID!=null){
	    				long count= accountIDList.size();
	    				if(param!=null){
	    					ClientDTO clientDTO=ClientRepository.getInstance().getClient(accountID);
	    					if(clientDTO!=null){
	    						int customerType=clientDTO.getCustomerTypeID();
	    						// Customer type 1 sets only the originating account and type 2
	    						// only the terminating one, while type 3 sets both. Any other type
	    						// sets neither, but the code and count are still stored and the
	    						// method still returns true.
	    						switch(customerType){
	    						case 1:
	    							param.put(ACCOUNT_ID_ORG, accountID);
	    							break;
	    						case 2:
	    							param.put(ACCOUNT_ID_TER, accountID);
	    							break;
	    						case 3:
	    							param.put(ACCOUNT_ID_ORG, accountID);
	    							param.put(ACCOUNT_ID_TER, accountID);
	    							break;
	    						}
	    						param.put(CALLING_ID_CODE, callingIDCode);
	    						// The count is the number of accounts that share the matched code.
	    						param.put(CALLING_ID_COUNT,count);
	    						return true;
	    					}//end if clientDTO not null
	    				}//end if param not null
	    			}//end if accountID not null
	    		}//end if accountIDList not null
	    	}//end for
			return false;
	    }

		@Override
		public String getTableName() {
			return tableName;
		}
}
