/*
 * Caches speed dial entries from the vbSpeedDialInfo table in memory, as a single instance that
 * registers itself with RepositoryManager when it is created. reload rebuilds the map with one
 * entry per row, keyed by account ID and speed dial code joined by a semicolon. The lookup method
 * builds the same key to return the stored phone number.
 */
package elvovio;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class SpeedDialRepository  implements Repository {

	static Logger logger = Logger.getLogger(SpeedDialRepository.class);
	
	public static HashMap<String, String> speedDialInfoMap;
	static SpeedDialRepository speedDialRepository = null;
	String tableName ="vbSpeedDialInfo";
	
	private SpeedDialRepository() {
		
		speedDialInfoMap = new HashMap<String, String>();

		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * Checks without locking first, then createSpeedDialRepository checks again under the class
	 * lock, so only one instance is built and registered.
	 */
	public static SpeedDialRepository getInstance() {
		if (speedDialRepository == null) {
			createSpeedDialRepository();
		}

		return speedDialRepository;
	}

	private static synchronized void createSpeedDialRepository() {
		if (speedDialRepository == null) {
			speedDialRepository = new SpeedDialRepository();
		}
	}

	/**
	 * Holds the instance lock, so lookups wait while the map is rebuilt. The map is cleared only
	 * after the query returns, so a failed connection or query leaves the previous entries in
	 * place.
	 */
	public synchronized void reload(boolean p_reloadAll) {
		String sql = "select sdAccountID, sdNumber,sdPhoneNumber  from vbSpeedDialInfo";
		
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			speedDialInfoMap.clear();
			
			// A repeated account and code pair overwrites the number from the earlier row.
			while (resultSet.next()) {

				long accountID = resultSet.getLong(1);
				String elvovioCode = resultSet.getString(2);
				String speedDialPhoneNumber = resultSet.getString(3);
								
				// key is "<accountID>;<speed dial code>"
				speedDialInfoMap.put(accountID + ";" + elvovioCode,speedDialPhoneNumber);

			}
			
			
			resultSet.close();
		} catch (Exception ex) {
			logger.fatal("Error while getting speed dial information", ex);
		} finally {
			try {
				stmt.close();
			} catch (Throwable t) {
			}
			try {
				if (connection != null) {
					// The connection goes back to DatabaseManager instead of being closed here.
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Builds the key the same way reload does: client 42 with code "3" gives "42;3". Returns null
	 * when no row matched.
	 */
	public synchronized String getSpeedDialNumderByClientAndDialCode(long p_clientId,String p_sdCode) {
		String key = p_clientId + ";" + p_sdCode ;		
	
		return speedDialInfoMap.get(key);
	}	
	public String getTableName() {

		return tableName;
	}
}
