/*
 * Caches, per account ID, the number that calls for that account are forwarded to, read from the
 * active rows (frStatus=1) of vbForward. One lazily created instance registers itself with
 * RepositoryManager when it is built. reload rebuilds the cache and getForwardedNumderForClient
 * reads it, both synchronized on that instance.
 */
package forward;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class ForwardRepository implements Repository {
	static Logger logger=Logger.getLogger(ForwardRepository.class);

	/**
	 * Static and public, although only the single instance fills it; the private constructor
	 * replaces it with a new empty map.
	 */
	public static HashMap <Long,String> forwardInfoMap;
	static ForwardRepository forwardRepository=null;
	String tableName = "vbForward";
	

	private ForwardRepository(){
		forwardInfoMap=new HashMap<Long, String>();				
		RepositoryManager.getInstance().addRepository(this);
	}
	/**
	 * The null check runs without a lock, and creation happens under the class lock, where the
	 * check is repeated.
	 */
	public static ForwardRepository getInstance(){
		if(forwardRepository==null){
			createForwardRepository();
		}
		return forwardRepository;
	}
	private  synchronized static void createForwardRepository() {
		if (forwardRepository == null) {
			forwardRepository = new ForwardRepository();
		}
	}
	public synchronized void reload(boolean reloadAll) {
		String sql = "select frAccountID, frNumber "
				+ " from vbForward where frStatus=1";

		Connection connection=null;
		Statement stmt=null;
		ResultSet resultSet=null;		

		try  {
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			resultSet=stmt.executeQuery(sql);			
			// The map is cleared only after the query has run, so a failed connection or query
			// leaves the previous contents in place; if two rows share an account ID, the later
			// row wins.
			forwardInfoMap.clear();
			while (resultSet.next()){								
				long accountID=resultSet.getLong(1);
				String forwardNumber=resultSet.getString(2);
				forwardInfoMap.put(accountID,forwardNumber);				
			}
			resultSet.close();			
		} catch (Exception ex) {
			logger.fatal("Error while getting forward information", ex);
		} finally {
			try {
				// If getConnection threw, stmt is still null and this close fails inside the
				// ignored catch.
				stmt.close();
			} catch (Throwable th) {}
			try {
				if(connection!=null){
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable th) {}
		}
	}


	/**
	 * Returns null for an account with no active forward row.
	 */
	public synchronized String getForwardedNumderForClient(long accountID){
		return forwardInfoMap.get(accountID);
	}
	public String getTableName() {
		return tableName;
	}
}
