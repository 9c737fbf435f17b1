/*
 * Runs a background thread that stores packet DTOs from the shared packet queue. When
 * delayFailedCDRWriting is off, each packet is inserted directly into a weekly table. When it is
 * on, each packet becomes a line appended to a temporary CSV file, which renameTmpFile renames and
 * bulk-loads through FailedCDRCSVWriter. run polls the queue size every 500 ms and drains that
 * many items while MY_STATUS is 1. It then flushes the temp file once the file is older than
 * csvSqlFileFlashTimeInMillis. fileName, previousExtension, m_totalWrite and fileCreationTime are
 * shared by createLine, renameTmpFile, run and shutDown.
 */
package util.logger;

import billing.FailedCDRCSVWriter;
import billing.SuccessfulCDRCSVWriter;

import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

public class PacketLogger extends Thread {
	static Logger logger = Logger.getLogger(PacketLogger.class);

	boolean running = false;
	public static PacketLogger packetLogger = null;
	long MILLIS_INDAY = 1 * 24 * 60 * 60 * 1000L;
	static long lastClearingTime = 0L;
	/**
	 * Seven days is 604,800,000 ms. Dividing a timestamp by this gives the week index used as the
	 * table or file suffix, for example 1,209,600,000 / 604,800,000 = 2.
	 */
	long millisInSevenDays = 7 * 24 * 60 * 60 * 1000L;
	/**
	 * Counts characters appended since the last flush. Any value above 0 means the temp file holds
	 * data not yet loaded.
	 */
	private int m_totalWrite = 0;
	String tableName = "vbPacket";
	private long fileCreationTime = System.currentTimeMillis();
	private String fileName;
	/**
	 * Holds the week index of the current temp file. It starts at 0, so the first line with a
	 * nonzero week sets a file name without renaming anything.
	 */
	private long previousExtension;

	private PacketLogger() {
		logger.debug("Creating Packet Logger");
		// The constructor starts the thread itself, so getInstance both creates and runs the
		// logger.
		start();
	}

	public void run() {
		running = true;
		PacketLoggerDTO loggerDTO = null;
		while (running == true) {
			try {
				int size = QueueManager.m_packetQueue.size();
				if (size > 0) {
					// When status is not 1, items stay queued and the loop checks again right away
					// without sleeping.
					if (HeartBeatConstant.MY_STATUS != 1)
						continue;
					for (int i = 0; i < size; i++) {
						loggerDTO = QueueManager.m_packetQueue.take();
						if (ConfigurationConstants.delayFailedCDRWriting) {
							createLine(loggerDTO);
						} else {
							logPackets(loggerDTO);
						}

					}
				}
				Thread.sleep(500);

				long currentTimeMillis = System.currentTimeMillis();
				// Age-based flush, which needs active status, CSV mode, an age past the configured
				// limit and unflushed data.
				if ((HeartBeatConstant.MY_STATUS == 1)
						&& ConfigurationConstants.delayFailedCDRWriting
						&& (currentTimeMillis - fileCreationTime) > ConfigurationConstants.csvSqlFileFlashTimeInMillis
						&& m_totalWrite > 0) {
					renameTmpFile();
					// Opens a new name in the same week bucket with a fresh time suffix, so later
					// appends do not target the renamed file.
					fileName = ConfigurationConstants.debugAndCdrCSVFolder
							+ "/" + tableName + "_" + previousExtension
							+ ".tmp_" + currentTimeMillis;
				}

			} catch (Exception e) {
			}
		}
	}

	private void createLine(PacketLoggerDTO loggerDTO) {

		// Week index of the packet's own timestamp, so a packet goes into the file for its week.
		long extension = loggerDTO.m_timeStamp / millisInSevenDays;
		long currentTimeMillis = System.currentTimeMillis();
		try {
			if (previousExtension != extension) {
				// On a week change, the old file is flushed only if it belonged to a real earlier
				// week and holds data.
				if (previousExtension > 0 && m_totalWrite > 0) {
					renameTmpFile();
				}
				fileName = ConfigurationConstants.debugAndCdrCSVFolder + "/"
						+ tableName + "_" + extension + ".tmp_"
						+ currentTimeMillis;
			}
			previousExtension = extension;

			// Uses the same "vbPacket" sequence as logPackets, so ids come from one source on both
			// paths.
			long id = DatabaseManager.getInstance().getNextSequenceId(
					"vbPacket");

			// Fields follow the column order pktID, pktCallID, pktTimeStamp, pktDirection,
			// pktRemoteIP, pktRemotePort, pktSwitchIP and pktSwitchPort, then the constants "0"
			// and "1", then the content decoded with the platform charset.
			String line = id + SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ loggerDTO.m_callId
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ loggerDTO.m_timeStamp
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ loggerDTO.m_direction
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ IPConvert.stringToLong(loggerDTO.m_remoteIP)
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ loggerDTO.m_remotePort
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ IPConvert.stringToLong(loggerDTO.m_switchIP)
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ loggerDTO.m_switchPort
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ "0"
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ "1"
					+ SuccessfulCDRCSVWriter.fieldSeparatorInCSV
					+ new String(loggerDTO.m_content)
					+ SuccessfulCDRCSVWriter.lineSeparatorInCSV;

			// The file is opened in append mode and closed after each line, so each line is
			// written out before it is counted.
			FileWriter fileWriter = new FileWriter(fileName, true);
			fileWriter.write(line);
			fileWriter.close();
			this.m_totalWrite += line.length();

			// Size-based flush once the character count passes csvFileBufferSize.
			if (this.m_totalWrite > ConfigurationConstants.csvFileBufferSize) {
				renameTmpFile();

			}
		} catch (Exception ee) {
			logger.fatal("Exception at getting line for vbPacket", ee);
		}

	}

	// renames "name.tmp_<time>" to "name.csv_<time>" and loads it into the DB
	private void renameTmpFile() {
		try {
			File originalFile = new File(fileName);
			File destinationFile = null;
			// Swaps the ".tmp" after the last dot for ".csv". For example, "vbPacket_2.tmp_1700"
			// becomes "vbPacket_2.csv_1700", because the substring after the dot skips 4
			// characters.
			int indexOfDot = fileName.lastIndexOf(".");
			String destinationFileName = fileName;
			if (indexOfDot > 0) {
				destinationFileName = fileName.substring(0, indexOfDot)
						+ ".csv" + fileName.substring(indexOfDot + 4);
			}
			logger.debug("destination file name is:" + destinationFileName);
			destinationFile = new File(destinationFileName);
			originalFile.renameTo(destinationFile);

			FailedCDRCSVWriter.getInstance().dumpFromFileToDB(
					destinationFile.getAbsolutePath());
			// The counter and file age are reset only if the load returns without an exception.
			// Otherwise the next check flushes again.
			m_totalWrite = 0;
			logger.debug("originalFile: " + originalFile.getAbsolutePath()
					+ " renamed: " + destinationFile.getAbsolutePath());
			fileCreationTime = System.currentTimeMillis();
		} catch (Exception ee) {
			logger.debug("Csv File copy error: ", ee);
		}

	}

	private void logPackets(PacketLoggerDTO loggerDTO) {
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		try {

			connection = DatabaseManagerFailed.getInstance().getConnection();
			stmt = connection.createStatement();
			// Appended as a suffix to the table name, for example vbPacket_2 for week 2.
			String extension = "" + loggerDTO.m_timeStamp / millisInSevenDays;
			String tableName = "vbPacket";
			
			String sql = "insert into " + tableName + "_" + extension
					+ "(pktID,pktCallID,pktTimeStamp,pktDirection,pktRemoteIP,pktRemotePort,pktSwitchIP,pktSwitchPort,pktContent) values(?,?,?,?,?,?,?,?,?)";
			ps = connection.prepareStatement(sql);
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

			// A failed insert is treated as a missing weekly table. The table is created through
			// CDRTableUtil and the insert is run once more if creation reports the table exists. A
			// second failure reaches the outer catch.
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
	 * Flushes any pending CSV on the caller's thread and clears the singleton, so the next
	 * getInstance builds and starts a fresh thread.
	 */
	public void shutDown() {
		running = false;
		if (m_totalWrite > 0) {
			renameTmpFile();
		}
		packetLogger = null;
	}

	public static PacketLogger getInstance() {
		if (packetLogger == null)
			createInstance();
		return packetLogger;
	}

	private static synchronized void createInstance() {
		if (packetLogger == null)
			packetLogger = new PacketLogger();
	}
}
