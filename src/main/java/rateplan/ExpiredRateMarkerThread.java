/*
 * Runs one daemon worker that marks destination rate plan rows as expired in the database. Callers
 * offer drpIDs to destinationRatePlanIDQueue. The worker blocks for one ID, drains the others
 * already queued, and writes the whole batch in one update. It also stamps the rows' modification
 * time so that DestinationRatePlanRepository.reload later picks them up and drops them.
 */
package rateplan;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ExpiredRateMarkerThread extends Thread {
    private static ExpiredRateMarkerThread instance;
    boolean running = false;
    static Logger logger = Logger.getLogger(ExpiredRateMarkerThread.class);
	public LinkedBlockingQueue <Long> destinationRatePlanIDQueue;
	Long destinationRatePlanID = null;

    /**
     * The constructor starts the thread itself, so the first getInstance call also starts the
     * worker.
     */
    public ExpiredRateMarkerThread() {
		destinationRatePlanIDQueue = new LinkedBlockingQueue <Long> ();
        setDaemon(true);
        start();

    }

    public static ExpiredRateMarkerThread getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized ExpiredRateMarkerThread createInstance() {
        if (instance == null) {
            instance = new ExpiredRateMarkerThread();
        }
        return instance;
    }

    @Override
    public void run() {
        running = true;
        logger.debug("rate expire thread started");
        while ( running ) {
            try {
				//Wait for an id, then batch it with any others already queued
				destinationRatePlanID = destinationRatePlanIDQueue.take();				
				String ids = "" + destinationRatePlanID;
				// The size is read once, so IDs that arrive during the drain wait for the next
				// batch; for example, one ID taken plus two queued gives "5,8,9".
				int size = destinationRatePlanIDQueue.size();
				for ( int i = 0; i < size; i++ ) {
					destinationRatePlanID = destinationRatePlanIDQueue.take();
					ids += "," + destinationRatePlanID;
				}
				updateRateStatus(ids);
            } catch (Exception ee) {
                // A failed batch is logged with its last ID and is not retried, and the loop keeps
                // running.
                logger.fatal("Exception at updating rate as expired for destination rate plan id :" + destinationRatePlanID, ee);
            }
        }
    }
	//This method update database to mark all the rates as expired
	private void updateRateStatus(String ids) {
		Connection cn = null;
		Statement stmt=null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt=cn.createStatement();
			long currentTime=System.currentTimeMillis();
			// ids is the comma-separated drpID list built in run, placed directly into the IN
			// clause.
			String sql="update vbDestinationRatePlan set drpDestRateStatus="+
				DestinationRatePlanDTO.RATE_STATUS_EXPIRED+
				" ,drpLastModificationTime="+currentTime+
				" where drpID in ("+ids+")";
			logger.debug(sql);
			stmt.executeUpdate(sql);
			 // Also stamps the vbSequencer row for vbDestinationRatePlan with the same time.
			 sql="update vbSequencer set "+
            		"table_LastModificationTime ="+currentTime +
            		" where table_name ='vbDestinationRatePlan'";
			stmt.executeUpdate(sql);
		}catch (Exception ee) {
            logger.fatal("Exception at updating rate status to db:", ee);
        } finally {
			if(stmt!=null)
				try{stmt.close();}
				catch(Exception eee){}
		if (cn != null) {
			try {
                	DatabaseManager.getInstance().freeConnection(cn);
           		 } catch (Exception e) {
            		}
       		 }
		}
	}
}
