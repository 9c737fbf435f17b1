/*
 * Logs requests from black-listed sources to the activity table on a background thread. Callers
 * put entries on the public queue, and the singleton's thread takes them one at a time and inserts
 * a row for each. The thread starts as soon as the singleton is created, so calling getInstance
 * alone begins processing.
 */
package security;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class BlackListedCallTracker extends Thread {

    static Logger logger = Logger.getLogger(BlackListedCallTracker.class);
    boolean running = false;
    public static BlackListedCallTracker unAuthorizeCallLogger = null;
    public LinkedBlockingQueue<BlackListRequestDTO> blackListedIPRequestQueue = new LinkedBlockingQueue<BlackListRequestDTO>();

    private BlackListedCallTracker() {
        super("BlackListedCallTracker");
        start();
    }

    public void run() {
        running = true;
        BlackListRequestDTO dto = null;
        while (running) {
            try {
                // Blocks until an entry arrives; any exception here or in logRequest is dropped
                // and the loop goes on.
                dto = blackListedIPRequestQueue.take();
                logRequest(dto);
            } catch (Exception e) {
            }
        }
    }

    private void logRequest(BlackListRequestDTO dto) {
        Connection connection = null;
        PreparedStatement ps = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            String sql = "insert into vbBlackListActivity(blaID,blaIP,blaActivityType,blaFromUser,blaTime) values(?,?,?,?,?)";
            ps = connection.prepareStatement(sql);
            // The row ID comes from the database manager's sequence for the activity table, and
            // the time is stored in epoch milliseconds.
            ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbBlackListActivity"));
            ps.setString(2, dto.ip);
            // The activity type is always recorded as a call, whatever the request was.
            ps.setInt(3, BlackListRequestDTO.ACTIVITY_TYPE_CALL);
            ps.setString(4, dto.fromUser);
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (Exception ex) {
            logger.fatal("Exception at Inserting activity log", ex);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                }
            }
            if (connection != null) {
                try {

                    DatabaseManager.getInstance().freeConnection(connection);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Clears the flag and the singleton so that the next getInstance starts a new thread; the old
     * thread leaves its loop only after its blocking take returns another entry.
     */
    public void shutDown() {
        running = false;
        unAuthorizeCallLogger = null;
    }

    public static BlackListedCallTracker getInstance() {
        if (BlackListedCallTracker.unAuthorizeCallLogger == null) {
            BlackListedCallTracker.createInstance();
        }
        return BlackListedCallTracker.unAuthorizeCallLogger;
    }

    private synchronized static void createInstance() {
        if (BlackListedCallTracker.unAuthorizeCallLogger == null) {
            BlackListedCallTracker.unAuthorizeCallLogger = new BlackListedCallTracker();
        }
    }
}
