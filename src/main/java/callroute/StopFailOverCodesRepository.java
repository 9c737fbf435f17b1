/*
 * Holds the set of cause codes listed in vbStopFailOverCodes and answers whether a given code is
 * among them. The codes are kept in a map whose key and value are the same number. The singleton
 * is created lazily and registered with RepositoryManager; reload and the lookup are both
 * synchronized, so a lookup never sees a half-built set.
 */
package callroute;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class StopFailOverCodesRepository implements Repository {

	static Logger logger = Logger.getLogger(StopFailOverCodesRepository.class);
	private static StopFailOverCodesRepository stopfailOverCodesRepository;
	private HashMap<Integer, Integer> stopFailOverStatusByCode;
	String tableName = "vbStopFailOverCodes";
	private StopFailOverCodesRepository() {
		// Initial capacity 10 with load factor 1, so the table resizes only once more than 10
		// codes are stored.
		stopFailOverStatusByCode = new HashMap<Integer, Integer> (10, 1f);
		RepositoryManager.getInstance().addRepository(this);
	}

	public static StopFailOverCodesRepository getInstance()
	{
		if (stopfailOverCodesRepository == null)
			createStopFailOverCodesRepository();

		return stopfailOverCodesRepository;

	}
	private static synchronized void createStopFailOverCodesRepository()
	{
		if (stopfailOverCodesRepository == null)
			stopfailOverCodesRepository = new StopFailOverCodesRepository();
	}
	public synchronized void reload(boolean reloadAll) {
		String sql = "select sfcCode from vbStopFailOverCodes ";

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;

		try {

			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);

			// Cleared only after the query has run, so if connecting or querying fails the
			// previously loaded codes stay in force.
			stopFailOverStatusByCode.clear();
			while (resultSet.next()) {
				int causeCode = resultSet.getInt(1);
				stopFailOverStatusByCode.put(causeCode, causeCode);
			}
		} catch (Exception ex) {
			logger.fatal("Error while getting all Ip", ex);
		} finally {

			try {
				stmt.close();
			} catch (Throwable e) {

			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable e) {

			}
		}


	}
	
	/**
	 * True only for a code loaded by the last reload; only the key is checked and the stored value
	 * is never read.
	 */
	public synchronized boolean getStopFailOverStatusByCode(int code)
	{	
		return stopFailOverStatusByCode.containsKey(code);
	}
	public String getTableName() {
		return tableName;
	}

}
