/*
 * Runs a background thread that takes packet DTOs from the registration packet queue one at a
 * time. It inserts each packet into a weekly table named vbRegisterPacket plus the week index. The
 * constructor starts the thread, so getInstance both creates and runs it. This thread does not
 * check MY_STATUS and has no CSV path. Each packet gets its own connection and insert, and a
 * failed insert leads to table creation and one retry.
 */
package util.logger;

import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

public class RegistraionLogger extends Thread {
	static Logger logger = Logger.getLogger(RegistraionLogger.class);

	boolean running = false;
	public static RegistraionLogger packetLogger = null;
	long MILLIS_INDAY = 1 * 24 * 60 * 60 * 1000L;
	static long lastClearingTime = 0L;
	/**
	 * Seven days in milliseconds. Dividing a timestamp by this gives the week index used in the
	 * table name.
	 */
	long millisInSevenDays = 7 * 24 * 60 * 60 * 1000L;

	private RegistraionLogger() {
		logger.debug("Creating Registration  Logger");
		start();
	}

	String tableName = "vbRegisterPacket";

	public void run() {
		running = true;
		PacketLoggerDTO loggerDTO = null;
		while (running == true) {
			try {
				// Blocks until a registration packet is queued.
				loggerDTO = QueueManager.m_regpacketQueue.take();
				logPackets(loggerDTO);

			} catch (Exception e) {
			}
		}
	}

	private void logPackets(PacketLoggerDTO loggerDTO) {
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		try {

			connection = DatabaseManagerFailed.getInstance().getConnection();
			stmt = connection.createStatement();
			// For example, timestamp 1,814,400,000 gives 3, so the row goes to vbRegisterPacket_3.
			String extension = "" + loggerDTO.m_timeStamp / millisInSevenDays;
			String tableName = "vbRegisterPacket";
			String sql = "insert into " + tableName + "_" + extension
					+ "(pktID,pktCallID,pktTimeStamp,pktDirection,pktRemoteIP,pktRemotePort,pktSwitchIP,pktSwitchPort,pktContent,pktType) values(?,?,?,?,?,?,?,?,?,?)";
			ps = connection.prepareStatement(sql);
			// The id comes from the "vbPacket" sequence name used by PacketLogger, not from this
			// table's own name.
			ps.setLong(1, DatabaseManager.getInstance()
					.getNextSequenceId("vbPacket"));
			ps.setString(2, loggerDTO.m_callId);
			ps.setLong(3, loggerDTO.m_timeStamp);
			ps.setShort(4, loggerDTO.m_direction);
			ps.setLong(5, IPConvert.stringToLong(loggerDTO.m_remoteIP));
			ps.setInt(6, loggerDTO.m_remotePort);
			ps.setLong(7, IPConvert.stringToLong(loggerDTO.m_switchIP));
			ps.setInt(8, loggerDTO.m_switchPort);
			ps.setString(9, new String(loggerDTO.m_content));
			// pktType is the one column this insert adds beyond the PacketLogger insert.
			ps.setInt(10, loggerDTO.packetType);

			// If the insert fails, the weekly table is created through CDRTableUtil and the same
			// statement is run once more. Any error from the retry reaches the outer catch.
			try {
				ps.execute();
			} catch (Exception e) {
				boolean TableExists;
				TableExists = CDRTableUtil.createTableIfDontExists(tableName,
						extension, stmt);
				if (TableExists) {
					logger.fatal("Error While Inserting Packet Data in  table",
							e);
					ps.execute();
				}

			}

		} catch (Exception ex) {
			logger.fatal("Exception at Inserting packet", ex);
		} finally {
			// The statement, the Statement used for table creation and the connection are always
			// released. Close errors are ignored.
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException localSQLException2) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException localSQLException1) {
				}
			if (connection != null)
				try {
					DatabaseManagerFailed.getInstance().freeConnection(
							connection);
				} catch (Exception localException5) {
				}
		}
	}

	/**
	 * The old thread leaves its loop only after its next take returns. Clearing the singleton
	 * makes the next getInstance start a new thread.
	 */
	public void shutDown() {
		running = false;
		packetLogger = null;
	}

	public static RegistraionLogger getInstance() {
		if (packetLogger == null)
			createInstance();
		return packetLogger;
	}

	private static synchronized void createInstance() {
		if (packetLogger == null)
			packetLogger = new RegistraionLogger();
	}
}
