/*
 * Runs a daemon thread that about every two seconds polls vbRunningCall for this switch's calls
 * that are either marked deleted or have rung past the ring wait time without connecting, and
 * clears each one. For each session ID it looks up the dialog in QueueManager.m_OrgTable, also
 * under a "callBack"-suffixed key. A call with no dialog only gets an accounting stop queued to
 * ActiveCall. A call not yet invited, or cancelled or later and not a calling card call, has its
 * running, route and leased counts reverted before the stop is queued. Any other call is sent BYE
 * on both ends. The constructor does not start the thread.
 */
package billing;

import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;

import java.net.DatagramPacket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import state.Dialog;

import util.ByteArray;

public class RunningCallDropThread extends Thread {

	static RunningCallDropThread runningCallDropthread;

	boolean running = false;

	static Logger logger = Logger.getLogger(RunningCallDropThread.class);

	ArrayList<String> acctSessionIdList = null;

	private DatagramPacket packet;

	private byte mediaProxyMessageBuffer[];

	private int MESSAGE_BUFFER_SIZE = 1024;

	int DATAGRAM_PACKET_SIZE = 2048;

	/**
	 * Refreshed at the start of every pass, so other code can see when the checker last ran.
	 */
	public static long lastSetUpClearingTime = 0;

	int CHECKING_INTERVAL = 30;

	long nasIPLong = 0L;

	private RunningCallDropThread() {

		super("Running Call Checker");

		acctSessionIdList = new ArrayList<String>();

		packet = new DatagramPacket(new byte[DATAGRAM_PACKET_SIZE],
				DATAGRAM_PACKET_SIZE);

		mediaProxyMessageBuffer = new byte[MESSAGE_BUFFER_SIZE];

		running = true;

		lastSetUpClearingTime = System.currentTimeMillis();

		setDaemon(true);

		// Rows are filtered by this number, so only calls whose nasIPAddress equals this switch's
		// bind IP are examined.
		nasIPLong = IPConvert.stringToLong(ConfigurationConstants.orgBindIPStr);

		logger.debug("Nas IP in Long:" + nasIPLong);

		logger.debug("Running call checker started");

	}

	public static RunningCallDropThread getInstance() {

		if (runningCallDropthread == null) {
			createInstance();
		}

		return runningCallDropthread;
	}

	private synchronized static RunningCallDropThread createInstance() {

		if (runningCallDropthread == null) {
			runningCallDropthread = new RunningCallDropThread();
		}

		return runningCallDropthread;

	}

	public void run() {
		running = true;
		while (running) {

			Connection cn = null;
			Statement stmt = null;
			ResultSet rs = null;

			lastSetUpClearingTime = System.currentTimeMillis();

			// With a ring wait of 60000 ms and a pass at time T, any call with no connectTime and
			// a setupTime before T-60000 is selected.
			long setupCompareTime = lastSetUpClearingTime
					- ConfigurationConstants.ringWaitTimeInMillis;

			// Checking all the calls which have been marked as deleted
			String sql = "select acctSessionId from vbRunningCall where nasIPAddress="
					+ nasIPLong + " and (isDeleted=1";

			// and the calls whose setup is not done yet even after ringWaitTime

			sql += "  or  (connectTime is NULL and setupTime <"
					+ setupCompareTime + "))";

			try {
			try {

				cn = DatabaseManager.getInstance().getConnection();
				stmt = cn.createStatement();

				rs = stmt.executeQuery(sql);

				while (rs.next()) {

					// IDs are collected first so that the connection is returned before any
					// per-call work runs.
					acctSessionIdList.add(rs.getString("acctSessionId"));

				}
				rs.close();
			} catch (Exception ex) {

				logger.fatal("Exception at Deleting Running Call:", ex);
			} finally {
				try {
					if (rs != null)
						rs.close();
				} catch (Exception ee) {
				}

				try {
					if (stmt != null)
						stmt.close();
				} catch (Exception ee) {
				}

				try {
					if (cn != null)
						DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ee) {
				}
			}

			try {

				for (int i = 0; i < acctSessionIdList.size(); i++) {
					String sessionid = (String) acctSessionIdList.get(i);

					// Drops everything from the last ';' onward, so "abc;1" becomes "abc". Because
					// the index must be greater than 0, an ID starting with its only ';' is used
					// unchanged.
					int indexOfSemiColon = sessionid.lastIndexOf(';');

					String orgTableKeyStr = sessionid;

					if (indexOfSemiColon > 0) {

						// remove the semicolon and the data after it
						// from the session id

						orgTableKeyStr = sessionid.substring(0, sessionid
								.lastIndexOf(';'));
					}

					ByteArray orgTableKey = new ByteArray(orgTableKeyStr
							.getBytes());

					Dialog p_Dialog = (Dialog) QueueManager.m_OrgTable
							.get(orgTableKey);
					if (p_Dialog == null) {
						// A dialog not found under the plain key may be stored under the key with
						// "callBack" appended.
						orgTableKey = orgTableKey.append("callBack".getBytes());
						p_Dialog = (Dialog) QueueManager.m_OrgTable
								.get(orgTableKey);
						if (p_Dialog == null) {
							AccountingRequestDTO dto = new AccountingRequestDTO();
							logger
									.debug("clearning call from active call which was not cleared earlier for session id:"
											+ sessionid);
							dto.Acct_Session_Id = sessionid;
							// stop accounting
							dto.Acct_Status_Type = 2;
							ActiveCall.getInstance().activeCallDTO.offer(dto);
							continue;
						}
					}else if(p_Dialog.callBackCall){
						orgTableKey = orgTableKey.append("callBack".getBytes());
						Dialog callBackDialog = QueueManager.m_OrgTable
						.get(orgTableKey);
						if (callBackDialog != null) {
							p_Dialog = callBackDialog;
							logger.debug("for call back call found the call back dialog at state:"+p_Dialog.m_CurState);
						}
					}
					logger.debug("current state of the call is:"
							+ p_Dialog.m_CurState+" accounting setup:"+p_Dialog.m_accountingSetUp);
					
					// Calls that have not reached INVITE_RECEIVED, and non-calling-card calls at
					// CANCEL_RECEIVED or later, are only cleaned up. Every other case is torn down
					// with BYE.
					if ((!p_Dialog.callingCardCall &&  p_Dialog.m_CurState.compareTo(Dialog.ProxyState.CANCEL_RECEIVED) >= 0 )|| p_Dialog.m_CurState.compareTo(Dialog.ProxyState.INVITE_RECEIVED) < 0) {

						logger
								.debug("Removing from Active Call for Session ID:"
										+ sessionid);
						// m_accountingStop set means accounting already ended and the counts were
						// already adjusted, so they are not decremented twice.
						if (!p_Dialog.m_accountingStop) {
							logger
									.debug("decreasing client wise and route wise call for session id:"
											+ sessionid);
							if (p_Dialog.m_accountingSetUp) {
								SIPProcessor.totalRunningCalls--;
							}
							if (p_Dialog.m_Routes != null
									&& p_Dialog.m_Routes.size() > 0) {
								RouteInfoDTO routeInfoDTO = (RouteInfoDTO) p_Dialog.m_Routes
										.get(p_Dialog.m_CurrentRoute);
								
								// Only routes without a push URL take part in the per-route call
								// count.
								if(routeInfoDTO.pushURL==null){
									routeInfoDTO.decreaseCall(p_Dialog.acctSessionID);
									logger.debug("decreasing  call for route from running call drop thread");
								}
								
							}
							
							// reverting the leased amount
							SIPProcessor.getInstance().revertBackLeaseAmount(p_Dialog);
						}
						// remove the call from the active calls

						AccountingRequestDTO dto = new AccountingRequestDTO();
						dto.Acct_Session_Id = sessionid;
						// stop accounting
						dto.Acct_Status_Type = 2;
						ActiveCall.getInstance().activeCallDTO.offer(dto);
						continue;

					}
					// Otherwise send BYE to both ends

					else {
						SIPProcessor.getInstance().sendBYEtoBothEnd(
								p_Dialog,
								710, packet,
								mediaProxyMessageBuffer);
					}

				}

			} catch (Exception ee) {
				logger.fatal("Exception at clearing the running call ", ee);

			}
			try {
				sleep(2000);
			} catch (Exception ee) {
			}
			
			} catch (Exception ee) {
				
				logger.fatal("Exception at processing the sql:" + sql);

			} finally {
				// Cleared in finally so that IDs from this pass are never handled again in the
				// next pass, even after an exception.
				acctSessionIdList.clear();
			}
		}
	}

	public void shutdown() {
		running = false;
	}
}
