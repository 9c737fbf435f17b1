/*
 * Runs a background thread with its own unbounded queue. Callers pass DTOs through addToQueue, and
 * the thread takes them one at a time. It inserts each DTO into a weekly table named
 * vbSIPMessageLogger plus the week index. A failed insert leads to table creation through
 * CDRTableUtil and one retry. The constructor creates the queue and starts the thread, so
 * getInstance is enough to begin logging.
 */
package util.logger;

import com.zenratix.utils.CDRTableUtil;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class SIPMessageLogger extends Thread {
	static Logger logger = Logger.getLogger(SIPMessageLogger.class);

	boolean running = false;
	public static SIPMessageLogger packetLogger = null;
	long MILLIS_INDAY = 1 * 24 * 60 * 60 * 1000L;
	static long lastClearingTime = 0L;
	long millisInSevenDays = 7 * 24 * 60 * 60 * 1000L;
	/**
	 * Each instance has its own queue, so items still queued when shutDown runs do not move to a
	 * newly created instance.
	 */
	LinkedBlockingQueue<SIPMessageLoggerDTO> m_messageQueue = null;

	private SIPMessageLogger() {
		logger.debug("Creating SIP Message Logger");
		// The queue is created before start(), so run never calls take on a null queue.
		m_messageQueue = new LinkedBlockingQueue<SIPMessageLoggerDTO>();
		start();
	}

	public void addToQueue(SIPMessageLoggerDTO dto) {
		try {
			// put on an unbounded LinkedBlockingQueue does not wait for space. Errors such as a
			// null DTO are ignored.
			m_messageQueue.put(dto);
		} catch (Exception e) {

		}
	}

	String tableName = "vbSIPMessageLogger";

	public void run() {
		running = true;
		SIPMessageLoggerDTO loggerDTO = null;
		while (running == true) {
			try {
				// Blocks until addToQueue supplies a message.
				loggerDTO = m_messageQueue.take();
				logPackets(loggerDTO);

			} catch (Exception e) {
			}
		}
	}

	private void logPackets(SIPMessageLoggerDTO loggerDTO) {
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		try {

			connection = DatabaseManagerFailed.getInstance().getConnection();
			stmt = connection.createStatement();
			// Week index, for example 1,209,600,000 / 604,800,000 = 2, which gives
			// vbSIPMessageLogger_2.
			String extension = "" + loggerDTO.m_timeStamp / millisInSevenDays;
			String tableName = "vbSIPMessageLogger";
			String sql = "insert into "
					+ tableName
					+ "_"
					+ extension
					+ "(msgID,msgpktTimeStamp,msgFromUser,msgToUser,msgMessageType,msgEvent) values(?,?,?,?,?,?)";
			ps = connection.prepareStatement(sql);
			// Uses its own sequence name, not the vbPacket sequence shared by the packet loggers.
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId(
					"vbSIPMessageLogger"));
			ps.setLong(2, loggerDTO.m_timeStamp);
			ps.setString(3, loggerDTO.fromUser);
			ps.setString(4, loggerDTO.toUser);
			ps.setInt(5, loggerDTO.messageType);
			// The reason text is stored in the msgEvent column.
			ps.setString(6, loggerDTO.reason);
			// A failed insert is treated as a missing weekly table: the table is created and the
			// insert runs once more.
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
	 * Clearing the singleton makes the next getInstance start a new thread with an empty queue.
	 * The old thread stops after its next take.
	 */
	public void shutDown() {
		running = false;
		packetLogger = null;
	}

	public static SIPMessageLogger getInstance() {
		if (packetLogger == null)
			createInstance();
		return packetLogger;
	}

	private static synchronized void createInstance() {
		if (packetLogger == null)
			packetLogger = new SIPMessageLogger();
	}
}
