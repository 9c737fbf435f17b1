/*
 * Runs one daemon worker thread that takes pin account IDs from a queue and records a registration
 * for each. For each ID it updates the vbPin row's last registration time and switch ID; on the
 * pin's first use it also sets pinFirstUseTime and turns pinExpirationTime into an absolute time.
 * The vbSequencer modification time for vbPin is bumped in the same batch. It then writes a
 * registration history row, and when the pin had never registered before it queues an app-install
 * push message to each of the pin's buddies. Producers reach the queue through getInstance, whose
 * constructor already starts the thread.
 */
package billing;

import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import presence.BuddyInfoDTO;
import presence.BuddyListRepository;
import presence.MessageInfoDTO;
import presence.PushNotificationSenderThread;

import registrar.Registrar;
import registrar.RegistrationDTO;

import util.ByteArray;
import util.MessageUtil;

public class PinFirtUseTimeUpdater extends Thread {
	private static PinFirtUseTimeUpdater timeUpdater;
	boolean running = false;
	static Logger logger = Logger.getLogger(PinFirtUseTimeUpdater.class);
	/**
	 * The only input of the worker: producers add account IDs here, and run takes them one at a
	 * time in arrival order.
	 */
	public LinkedBlockingQueue<Long> pinAccountIDQueue;

	/**
	 * Holds the ID being processed so that the catch block in run can name it in the log.
	 */
	Long pinAccountID = null;

	public PinFirtUseTimeUpdater() {
		pinAccountIDQueue = new LinkedBlockingQueue<Long>();
		setDaemon(true);
		start();
	}



	/**
	 * Lazy singleton. The unlocked null check avoids taking the class lock on every call, and
	 * createInstance repeats the check under the lock so only one thread is built and started.
	 */
	public static PinFirtUseTimeUpdater getInstance() {

		if (timeUpdater == null) {

			createInstance();
		}

		return timeUpdater;
	}

	private static synchronized PinFirtUseTimeUpdater createInstance() {

		if (timeUpdater == null) {
			timeUpdater = new PinFirtUseTimeUpdater();
		}

		return timeUpdater;
	}

	public void run() {
		running = true;

		logger.debug("pin time updater started");

		while (running) {

			try {
				// take blocks until an ID arrives, so after shutdown clears the flag the loop ends
				// only once another ID has been taken and handled.
				pinAccountID = pinAccountIDQueue.take();
				updatePinFirstUseAndExpirationTime(this.pinAccountID);

			} catch (Exception ee) {
				logger
						.fatal("Exception at updating pin expiration time for pin with account id:"
								+ pinAccountID.longValue(), ee);
			}
		}
	}

	/**
	 * The pin is read once from PinRepository, and that same DTO is both the source of the old
	 * values and the object patched in memory. Database failures are logged and swallowed, so the
	 * history insert and the push step still run afterwards.
	 */
	private void updatePinFirstUseAndExpirationTime(long accountID) {

		Connection cn = null;
		Statement stmt = null;

		long pinLastRegistrationTime = 0;
		long currentTime = System.currentTimeMillis();

		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(accountID);

		try {

			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();

			// The last registration time and the modification time get the same currentTime, so
			// the two columns always match for this update.
			String sql = "update vbPin set pinLastRegistrationTime=" + currentTime
					+ ",pinLastRegSwitchID=" + iTelSwitchApplication.sharedSecretID
					+ ", pinLastModificationTime=" + currentTime;

			// Captured before anything changes. Zero here later marks a first-ever registration
			// and triggers the install notification.
			pinLastRegistrationTime = pinDTO.pinLastRegistrationTime;

			// -1 marks a pin that has never been used. Until then pinExpirationTime holds a
			// duration, and adding currentTime makes it a deadline: a stored 2592000000 with
			// currentTime 1700000000000 becomes 1702592000000. The in-memory DTO is changed the
			// same way so the repository matches the row.
			if (pinDTO.pinFirstUseTime == -1) {
				
				
				sql += ",pinFirstUseTime=" + currentTime
						+ ", pinExpirationTime=pinExpirationTime +" + currentTime;
				pinDTO.pinFirstUseTime = currentTime;
				pinDTO.pinExpirationTime += currentTime;

			}
			sql += " where pinAccountID=" + accountID;

			logger.debug("sql for update:" + sql);

			// The pin update and the sequencer touch go out in one batch, so other readers of
			// vbSequencer see vbPin as changed at the same currentTime.
			stmt.addBatch(sql);

			String sequencerUpdatesql = "update vbSequencer set table_LastModificationTime="
					+ currentTime + " where table_name='vbPin'";

			stmt.addBatch(sequencerUpdatesql);

			stmt.executeBatch();
			stmt.clearBatch();

		} catch (Exception ee) {

			logger
					.fatal("Exception at updating pin expiration and first use time");

		} finally {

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
		
		insertRegHistory(accountID, currentTime);
		try {
			/*
			 * Sending push notification when installed at first time.
			 */
			

			/*
			 * Here we take time to send application install( first registration
			 * notification to all buddy who has subscriber id ) of this client,
			 * so checking the buddy view and sending notification.
			 */

			if (pinLastRegistrationTime == 0) {

				String message = ConfigurationConstants.imAppInstallNotificationMessage;
				if (message != null && message.trim().length() != 0) {
					
					// Fills in the pin number for the PHONE_NUMBER placeholder. The first
					// registration's push URL is then used to fill in the platform name.
					message = message.replace("PHONE_NUMBER", pinDTO.pinNO);
									
					String pushURL = null;
					RegistrationDTO regDTO = null;

					ArrayList<RegistrationDTO> registrationDTOList =  Registrar.getInstance().getRegistrations(
									new ByteArray(pinDTO.pinNO.getBytes()));

					if (registrationDTOList != null) {
						regDTO = registrationDTOList.get(0);
						pushURL = regDTO.pushURL;
					}
                    
					if (pushURL != null) {
						// The push URL is a ';'-separated value whose second field is a platform
						// code. Any code not listed leaves osName empty, and replace substitutes
						// every occurrence of "OS" in the message.
						String[] typesAndURL = pushURL.split(";");
						String osName = "";
						if (typesAndURL[1].equals("WP")) {
							osName = "Windows";
						} else if (typesAndURL[1].equals("IOS")) {
							osName = "IOS";
						} else if (typesAndURL[1].equals("ANDRD")) {
							osName = "Android";
						} else if (typesAndURL[1].equals("BB")) {
							osName = "Black Berry";
						}
						message = message.replace("OS", osName);
					}
					// Random id to identify the message in the client side for
					// confirmation
					ByteArray terTableKey = new ByteArray(
							MessageUtil.pickCallID());

					// One terTableKey is shared by every message queued in this loop, so all
					// buddies receive the same message ID.
					HashMap<Long, BuddyInfoDTO> buddyMap = BuddyListRepository
							.getInstance().getBuddyListBySubscriberID(
									accountID);

					if (buddyMap != null) {
						logger.debug(" Found BuddyList ");
						Iterator<Long> iter = buddyMap.keySet().iterator();
						while (iter.hasNext()) {
							long buddyID = iter.next();
							logger.debug("buddy id:" + buddyID);
							// The pin's own account is skipped so that a user never notifies
							// itself.
							if (buddyID == accountID) {
								continue;
							}
							ClientDTO clientDTO = ClientRepository.getInstance().getClient(buddyID);

							// skip buddies with status 2
							if (clientDTO.getStatusID() == 2) {
								continue;
							}

							MessageInfoDTO messageDTO = new MessageInfoDTO();

							messageDTO.srcUser = new ByteArray(pinDTO.pinNO
									.getBytes());
							PinDTO buddyPinDTO = PinRepository.getInstance().getPinByAccountID(buddyID);
							messageDTO.terUser = new ByteArray(buddyPinDTO.pinNO.getBytes());
							messageDTO.tertableKey = terTableKey;
							// app installation notification
							messageDTO.type = 3;
							messageDTO.message = message.getBytes();
							logger
									.debug("pushing to queue for push notification with message:"
											+ message);

							PushNotificationSenderThread.pushNotificationQueue
									.offer(messageDTO);
						}
					}
				}
			}

		} catch (Exception ee) {

			logger
					.fatal("Exception at sending push at first registration while buddy list exists: ",
							ee);
		}

	}

	public void shutdown() {
		this.running = false;

	}
	
	
	/**
	 * Writes a history row only for the first registration of the pin. That registration must have
	 * non-zero latitude and longitude, unless the configuration allows rows without a location.
	 * The source IP is stored as a long through IPConvert and the row ID comes from the database
	 * manager's sequence. Failures are logged, and the statement and connection are always
	 * released.
	 */
	public void insertRegHistory(long accountID, long currentTime)
	{
		Connection cn = null;
		Statement stmt = null;
		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(accountID);

		try
		{
			/*
			 * Inserting Data to Reg History Table 
			 */
			RegistrationDTO regDTO = null;
			ArrayList<RegistrationDTO> registrationDTOList = Registrar.getInstance().getRegistrations(new ByteArray(pinDTO.pinNO.getBytes()));
			
			if(registrationDTOList != null){
				regDTO = registrationDTOList.get(0);
			}

			// Insert reg History 
			if(regDTO !=null && ((regDTO.latitude != 0 && regDTO.longitude != 0) || ConfigurationConstants.insertRegHistoryWithoutLocation)){
				cn = DatabaseManager.getInstance().getConnection();
				stmt = cn.createStatement();
				
				long ipInLong = IPConvert.stringToLong(regDTO.originalSrcIP);
				// Prepare the sql to Insert in table
				String sql = "insert into vbRegistrationHistory(rghID,rghClientID,rghTime,rghIP,rghPort,rghLatitude,rghLongitude) values("
					+ DatabaseManager.getInstance().getNextSequenceId("vbRegistrationHistory")+ "," + accountID+ "," + currentTime +"," +ipInLong+ ","+ regDTO.orginalSrcPort +"," +regDTO.latitude+","+regDTO.longitude +")";
				stmt.executeUpdate(sql);
			}
		}
		catch(Exception ee)
		{
			logger.fatal("Exception at inserting Registration History ",ee);
		}finally {

			// Free all the resources used after exiting from the method 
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

	}
	

}
