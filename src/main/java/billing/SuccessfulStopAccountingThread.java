/*
 * Runs a singleton thread that drains QueueManager.m_successfulStopAccountingQueue and writes each
 * stop record through AccountingDAO, passing this switch's bind IP and the lease amounts by
 * account. If an insert fails, it stops its loop, launches MailAlert.jar with this JVM's java, and
 * shuts the whole application down. shutdown stops the CSV writer, waits for the queue to empty,
 * and then clears the loop flag. The constructor does not start the thread.
 */
package billing;

import com.zenratix.accounting.AccountingDAO;
import com.zenratix.accounting.AccountingRequestDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

public class SuccessfulStopAccountingThread extends Thread {

	protected static Logger logger = Logger.getLogger(SuccessfulStopAccountingThread.class);

	/**
	 * Static and shared by every instance. The constructor sets it to true, and both shutdown and
	 * a failed insert set it to false.
	 */
	public static boolean running = false;

	AccountingDAO m_dao;

	public static SuccessfulStopAccountingThread m_SuccessfulStopAccountingThread;

	final static long MILLIS_IN_MONTH = 30l * 24l * 60l * 60l * 1000l;

	boolean inserted = true;

	protected SuccessfulStopAccountingThread() {

		running = true;

		m_dao = AccountingDAO.getInstance();

		// don't delete to initialize the writer

		SuccessfulCDRCSVWriter.getInstance();
	}

	public static SuccessfulStopAccountingThread getInstance() {

		if (m_SuccessfulStopAccountingThread == null) {
			createInstance();
		}

		return m_SuccessfulStopAccountingThread;
	}

	private synchronized static SuccessfulStopAccountingThread createInstance() {

		if (m_SuccessfulStopAccountingThread == null) {

			m_SuccessfulStopAccountingThread = new SuccessfulStopAccountingThread();

		}
		return m_SuccessfulStopAccountingThread;
	}

	public void shutdown() {

		SuccessfulCDRCSVWriter.getInstance().shutDown();

		logger.debug("cdr writer down...");

		// Polls every 200 ms so that queued records get written before the flag drops. If run
		// already stopped after a failed insert, the wait ends at once.
		while (running && QueueManager.m_successfulStopAccountingQueue.size() > 0) {
			try {
				sleep(200);

			} catch (Exception ex) {
			}
		}

		logger.debug("cdr inserter down..");

		running = false;

	}

	public void run() {

		while (running) {
			try {

				// The size is read once so that each pass takes only the records present now. When
				// the queue is empty, the thread sleeps a second instead of blocking on take.
				int size = QueueManager.m_successfulStopAccountingQueue.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {

						AccountingRequestDTO accDTO = (AccountingRequestDTO) QueueManager.m_successfulStopAccountingQueue
								.take();

						inserted = m_dao.insertSuccessfulStopAccountingRequest(accDTO,
								ConfigurationConstants.orgBindIPStr, AuthorizationProcessor.leaseAmountByAccountID);
						logger.debug("inserted cdr with id:" + accDTO.accountingRequestID);

						if (!inserted) {
							logger.debug("Shutting Down switch due to data insertion failure");

							running = false;

							try {

								// Cuts the path at "jre" to reach the JDK root. For example
								// "/opt/jdk/jre" becomes "/opt/jdk/", so the command becomes
								// "/opt/jdk/bin/java".
								String JAVA_HOME = System.getProperty("java.home");
								logger.debug("Got Java HOme:" + JAVA_HOME);
								int indexofJre = JAVA_HOME.indexOf("jre");
								if (indexofJre != -1) {
									JAVA_HOME = JAVA_HOME.substring(0, indexofJre);
								}
								logger.debug("CHanged Java home:" + JAVA_HOME);

								Runtime.getRuntime().exec(JAVA_HOME + "bin/java -jar MailAlert.jar &");

							} catch (Exception ee) {
								logger.fatal("Exception at Running Mail Alert:", ee);
							}

							iTelSwitchApplication.iTelSwitchApp.shutDown();
						}

					}
				} else {
					sleep(1000);
				}

			} catch (Exception ex) {
				logger.fatal("Exception", ex);
			}

		}

	}

}
