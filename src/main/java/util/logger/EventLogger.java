/*
 * Runs a background thread that takes event DTOs from the shared event queue and writes them in
 * batches to the live events table. run blocks until one event arrives, then takes as many more as
 * the queue held at that moment, and passes the batch to logLiveEvents. logLiveEvents first
 * deletes rows older than one hour, at most once an hour, and then inserts the batch. Events taken
 * while HeartBeatConstant.MY_STATUS is not 1 are discarded. The constructor does not start the
 * thread, so a caller must call start on the instance from getInstance.
 */
package util.logger;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

public class EventLogger extends Thread {
	static Logger logger = Logger.getLogger(EventLogger.class);
	boolean running = false;
	public static EventLogger eventLogger = null;
	/**
	 * One hour is 3,600,000 ms. It serves as both the interval between purges and the age cutoff
	 * for deleted rows.
	 */
	long MILLIS_IN_A_HOUR = 1 * 60 * 60 * 1000L;
	/**
	 * This value is static, so every instance shares it. Starting at 0 makes the first call purge,
	 * since 0 <= now - 3,600,000.
	 */
	static long lastClearingTime = 0L;
	ArrayList<EventLoggerDTO> list = new ArrayList<EventLoggerDTO>();

	private EventLogger() {
		super("Event logger");
	}

	public void run() {
		running = true;
		while (running == true) {
			try {
				// Blocks until at least one event is queued.
				EventLoggerDTO loggerDTO = QueueManager.m_eventQueue.take();
				if (HeartBeatConstant.MY_STATUS != 1)
					continue;
				list.add(loggerDTO);
				// Only this snapshot count is drained, so events arriving later wait for the next
				// pass. For example, 1 event taken plus a size of 4 gives a batch of 5.
				int size = QueueManager.m_eventQueue.size();
				logger.debug("Event Queue Size:" + size);
				for (int i = 0; i < size; i++) {
					loggerDTO = QueueManager.m_eventQueue.take();
					list.add(loggerDTO);
				}
				logLiveEvents(list);
				// The list field is reused for every batch, so it must be emptied before the next
				// pass.
				list.clear();
			} catch (Exception e) {
				logger.fatal("Exception at inserting Events to db", e);
			}
		}
	}

	private void logLiveEvents(ArrayList<EventLoggerDTO> list) {
		Connection connection = null;
		PreparedStatement ps = null;
		try {

			connection = DatabaseManagerFailed.getInstance().getConnection();
			// The same timestamp sets the purge cutoff and every row's leEventTime, so all events
			// in a batch share the insert time rather than using their own m_eventTime.
			long currentTime = System.currentTimeMillis();
			// The purge has its own try block, so a failed delete still lets the insert go ahead.
			try {
				// purge events older than one hour, at most once per hour
				if (lastClearingTime <= currentTime - MILLIS_IN_A_HOUR) {
					String idSQL = "delete from vbLiveEvents where leEventTime<="
							+ (currentTime - MILLIS_IN_A_HOUR);
					logger.debug("clearing events:" + idSQL);
					ps = connection.prepareStatement(idSQL);
					ps.executeUpdate();
					ps.close();
					// This is set only after the delete succeeds, so a failed purge is tried again
					// on the next batch.
					lastClearingTime = currentTime;
				}
			} catch (Exception ex) {
				logger.fatal("Exception at Deleting live events Data", ex);
			}
			String sql = "insert into vbLiveEvents(leEventID, leSessionID, leOrgClientID, leEventMessage,leTerClientID,leEventTime,leOrgDialedNumber,leSwitchIP,leCallStatus,leEventCause,leResellerAccountID) values(?,?,?,?,?,?,?,?,?,?,?)";
			ps = connection.prepareStatement(sql);
			for (int i = 0; i < list.size(); i++) {
				EventLoggerDTO loggerDTO = (EventLoggerDTO) list.get(i);
				// Each row gets its own id from a separate sequence call.
				ps.setLong(1,
						DatabaseManager.getInstance().getNextSequenceId(
								"vbLiveEvents"));
				ps.setString(2, loggerDTO.m_SessionID);
				ps.setLong(3, loggerDTO.m_OriginatingClientID);
				ps.setString(4, loggerDTO.m_Message);
				ps.setLong(5, loggerDTO.m_TerClientID);
				ps.setLong(6, currentTime);
				ps.setString(7, loggerDTO.m_dialedNumber);
				ps.setString(8, loggerDTO.m_switchIP);
				ps.setInt(9, loggerDTO.m_callStatus);
				ps.setInt(10, loggerDTO.m_eventCause);
				ps.setLong(11, loggerDTO.m_eventResellerID);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.clearBatch();
		} catch (Exception ex) {
			logger.fatal("Exception at Inserting event at DB", ex);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException localSQLException2) {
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
	 * The loop checks this flag only after take returns, so a thread waiting on an empty queue
	 * stops after the next event.
	 */
	public void shutDown() {
		running = false;
	}

	/**
	 * Only createInstance is synchronized, and it repeats the null check so that only one instance
	 * is stored.
	 */
	public static EventLogger getInstance() {
		if (eventLogger == null)
			createInstance();
		return eventLogger;
	}

	private static synchronized void createInstance() {
		if (eventLogger == null)
			eventLogger = new EventLogger();
	}
}
