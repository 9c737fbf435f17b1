/*
 * Holds the set of IP addresses listed in vbNonProxyIp and answers whether a given IP is in it.
 * Each reload reads the whole table, whatever reloadAll says. The one lazily created instance
 * registers itself with RepositoryManager, and reload and lookup are synchronized on it so a
 * lookup never sees the map while it is half filled.
 */
package gateway;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class NonMediaProxyIPRepository implements Repository{

	static Logger logger = Logger.getLogger(NonMediaProxyIPRepository.class);
	/**
	 * Used as a set: each key maps to itself.
	 */
	private HashMap<String, String> nonProxyIpByIP;
	private static NonMediaProxyIPRepository nonProxygatewayRepository = null;
	String tableName = "vbNonProxyIp";
	
	private NonMediaProxyIPRepository() {
		nonProxyIpByIP = new HashMap<String,String>(10, 1);
		RepositoryManager.getInstance().addRepository(this);
	}

	public static NonMediaProxyIPRepository getInstance() {
		if (nonProxygatewayRepository == null) {
			createGatewayRepository();
		}
		return nonProxygatewayRepository;
	}

	private synchronized static void createGatewayRepository() {
		if (nonProxygatewayRepository == null) {
			nonProxygatewayRepository = new NonMediaProxyIPRepository();
		}
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select IP "
				+ " from vbNonProxyIp ";
		
		Connection connection=null;
		Statement stmt=null;
		ResultSet resultSet=null;
		
		try  {
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			resultSet=stmt.executeQuery(sql);	
			String ip=null;		
			// Cleared only after the query has succeeded, so a failed query keeps the last list;
			// if the loop fails partway, the map holds only the rows read so far.
			nonProxyIpByIP.clear();
			while (resultSet.next()){								
				ip=resultSet.getString(1);				
				// A duplicate IP simply overwrites the same entry.
				nonProxyIpByIP.put(ip,ip);				
			}
			resultSet.close();			
		} catch (Exception ex) {
			logger.fatal("Error while getting all Ip", ex);
		} finally {
			try {
				stmt.close();
			} catch (Throwable th) {}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable th) {}
		}
	}

	/**
	 * True only when the IP string exactly matches one present at the last reload; the comparison
	 * is case-sensitive because it is a plain HashMap lookup.
	 */
	public synchronized boolean  getProxyMediaStatusByIP(String ip){		
			if(nonProxyIpByIP.get(ip)!=null){
				return true;	
			}
		return false;
	}

	public String getTableName() {
		return tableName;
	}
}
