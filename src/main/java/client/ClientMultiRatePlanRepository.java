/*
 * Caches rate plan IDs per pair of account and matching string from the vbClientMultiRatePlan
 * table, and answers lookups by switch IP first, then by prefix. Both the pair and the lookup use
 * one string key built as account ID, a semicolon, then the matching string. reload adds,
 * overwrites or removes entries row by row, and each map change holds the same instance lock as
 * the lookup method.
 */
package client;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class ClientMultiRatePlanRepository implements Repository{
	Logger  logger = Logger.getLogger(ClientMultiRatePlanRepository.class) ;
	
	String tableName = "vbClientMultiRatePlan";
	
	
	static ClientMultiRatePlanRepository clientMultiRatePlanRepository = null;

	// keyed by "<accountID>;<matching string>"
	HashMap <String,Long> ratePlanIDByclientIdAndMatchingString = null;

	private ClientMultiRatePlanRepository(){
		ratePlanIDByclientIdAndMatchingString = new HashMap<String, Long>();
		RepositoryManager.getInstance().addRepository(this);
	}



	public static ClientMultiRatePlanRepository getInstance(){
		if(clientMultiRatePlanRepository == null){
			createClientMultiRatePlanRepository();
		}
		return clientMultiRatePlanRepository;
	}

	private static synchronized void createClientMultiRatePlanRepository(){
		if(clientMultiRatePlanRepository == null){
			clientMultiRatePlanRepository = new ClientMultiRatePlanRepository();
		}
	}


	/**
	 * Not synchronized as a whole; instead each put or remove takes the instance lock, so a lookup
	 * never runs during a single map change.
	 */
	@Override
	public void reload(boolean realoadAll)  {
		String sql = " select cmrpRatePlanID,cmrpAccountID,cmrpMatchingString, cmrpIsDeleted "+
		"  from " + tableName;
		if(!realoadAll){
			sql += " where cmrpLastModificationTime >= " + RepositoryManager.lastModifyTime ;
		}
		
		Connection cn = null;
		Statement stmt = null;
	
		try{
			
			
			cn = DatabaseManager.getInstance().getConnection(); 
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next()){
				
				long ratePlanID = rs.getLong(1);
				long clientId =  rs.getLong(2);
				String machingString = rs.getString(3);
				boolean isDeleted = rs.getBoolean(4);


				String key = clientId+";"+machingString;
				synchronized(this){
					// A deleted row removes its key, which does nothing if the key is absent.
					if(isDeleted){
						ratePlanIDByclientIdAndMatchingString.remove(key);
						continue;
					}
					// When a key appears more than once, the later row's rate plan replaces the
					// earlier one.
					ratePlanIDByclientIdAndMatchingString.put(key, ratePlanID);
				}
			}
			rs.close();
		}catch (Exception ee) {
			logger.fatal("Exception at loading Balance Repository", ee);
		}finally{
			if(stmt != null){
			try{
				stmt.close();
			}catch (Exception ee) {}
			}
			if(cn != null){
				try{
					DatabaseManager.getInstance().freeConnection(cn);
				}catch (Exception ee) {}
			}
			
		}
	}

	// A switch IP match takes precedence over a prefix match; -1 when neither is found.
	public synchronized long getPrefixOrSwitchIPBasedRatePlanID(long accountID,String prefix,String switchIp){

		long ratePlanID = -1;
		

		String key = accountID+";"+switchIp;
		Long ratePlanIDobj = ratePlanIDByclientIdAndMatchingString.get(key); 
		if(ratePlanIDobj != null){
			ratePlanID = ratePlanIDobj;
			return ratePlanID;
		}
		key = accountID+";"+prefix;
		ratePlanIDobj = ratePlanIDByclientIdAndMatchingString.get(key); 
		if(ratePlanIDobj != null){
			ratePlanID = ratePlanIDobj;
			return ratePlanID;
		}
		
		return ratePlanID;

	}
	
	
	@Override
	public String getTableName() {
		return tableName;
	}

}
