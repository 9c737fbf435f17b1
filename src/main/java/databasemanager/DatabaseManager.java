package databasemanager;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Pooled JDBC connections to the main database. The settings are read from
 * config/database.properties: url, user, password, poolSize. The pools of the
 * other databases (failed, pinprotector, reseller, successful) take the same keys
 * with their name and a dot in front, and fall back to the main ones.
 */
public class DatabaseManager {
	static Logger logger = Logger.getLogger(DatabaseManager.class.getName());
	public static String configFile = "config/database.properties";
	private static DatabaseManager databaseManager;
	private String url;
	private String user;
	private String password;
	private int poolSize;
	private LinkedBlockingQueue<Connection> freeConnections = new LinkedBlockingQueue<Connection>();

	public static DatabaseManager getInstance() {
		if (databaseManager == null) {
			createInstance();
		}
		return databaseManager;
	}

	private static synchronized void createInstance() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManager("");
		}
	}

	protected DatabaseManager(String prefix) {
		Properties properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(configFile);
			properties.load(in);
			in.close();
		} catch (Exception e) {
			logger.fatal("Could not read " + configFile, e);
		}
		url = properties.getProperty(prefix + "url", properties.getProperty("url", "jdbc:mariadb://127.0.0.1:3306/itelswitch"));
		user = properties.getProperty(prefix + "user", properties.getProperty("user", "root"));
		password = properties.getProperty(prefix + "password", properties.getProperty("password", ""));
		poolSize = Integer.parseInt(properties.getProperty(prefix + "poolSize", properties.getProperty("poolSize", "10")).trim());
	}

	public Connection getConnection() throws SQLException {
		Connection cn;
		while ((cn = freeConnections.poll()) != null) {
			try {
				if (cn.isValid(2)) {
					return cn;
				}
				cn.close();
			} catch (SQLException e) {
				logger.debug("Dropping a broken connection", e);
			}
		}
		return DriverManager.getConnection(url, user, password);
	}

	public void freeConnection(Connection cn) {
		if (cn == null) {
			return;
		}
		try {
			if (!cn.getAutoCommit()) {
				cn.rollback();
				cn.setAutoCommit(true);
			}
			if (freeConnections.size() < poolSize) {
				freeConnections.offer(cn);
			} else {
				cn.close();
			}
		} catch (SQLException e) {
			logger.debug("Closing a broken connection", e);
		}
	}

	// the next id of the table, counted in vbSequencer.table_nextSequenceID
	public long getNextSequenceId(String tableName) throws SQLException {
		Connection cn = getConnection();
		try {
			PreparedStatement ps = cn.prepareStatement("insert into vbSequencer (table_name, table_nextSequenceID) values (?, LAST_INSERT_ID(1))"
					+ " on duplicate key update table_nextSequenceID = LAST_INSERT_ID(table_nextSequenceID + 1)");
			ps.setString(1, tableName);
			ps.executeUpdate();
			ps.close();
			ps = cn.prepareStatement("select LAST_INSERT_ID()");
			ResultSet rs = ps.executeQuery();
			rs.next();
			long id = rs.getLong(1);
			ps.close();
			return id;
		} finally {
			freeConnection(cn);
		}
	}
}
