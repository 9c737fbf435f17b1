/*
 * Keeps each account's undeleted voicemail inbox messages in memory, read from vbVmInbox. Messages
 * are grouped by receiver account, then by message ID. The single instance registers itself with
 * RepositoryManager when created. getMail loads an account in full the first time it is asked for.
 * reload merges recently modified rows into accounts already cached, and removeMailFromMap drops
 * an account so its next getMail reads it again.
 */
package voicemail;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class MailboxRepository implements Repository{

   private static Logger logger = Logger.getLogger(VoiceMailRepository.class);
	private String tableName = "vbVmInbox";
	private static MailboxRepository mailboxRepository;
	/**
	 * Outer key is the receiver account ID and inner key is viID. An account missing here has not
	 * been loaded yet, while an empty inner map means it was loaded and had no messages.
	 */
	public static  HashMap<Long,HashMap<Long,VmMailboxDTO>> mailByID;
	
	private MailboxRepository() {
		super();
		mailByID  = new HashMap<Long,HashMap<Long,VmMailboxDTO>>();
		// Registering from the constructor means the manager learns of the repository as soon as
		// the first getInstance call creates it.
		RepositoryManager.getInstance().addRepository(this);
	}
	
	public static MailboxRepository getInstance(){
		createMailboxRepository();
		return mailboxRepository;
	}
	/**
	 * Synchronized on the class, so concurrent first calls to getInstance still build only one
	 * instance.
	 */
	private synchronized static void createMailboxRepository(){
		if(mailboxRepository == null){
			mailboxRepository = new MailboxRepository();
		}
	}
	
	public synchronized HashMap<Long,VmMailboxDTO> getMail(long accountID) {
		
		HashMap<Long,VmMailboxDTO> map = mailByID.get(accountID);
		// Only a cache miss touches the database; later calls for the same account return the
		// stored map until it is removed.
		if (map == null) {
			
			map = new HashMap<Long,VmMailboxDTO>();
			Connection connection = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			try {
				String sql = "SELECT viID, viSender, viReceiver, viReceivedTime, viIsDeleted, viFileName, viReadTime"
						+ " FROM vbVmInbox where viReceiver = ? AND viIsDeleted=0 ORDER BY viReceivedTime DESC";
				connection = DatabaseManager.getInstance().getConnection();
				ps = connection.prepareStatement(sql);

				ps.setLong(1, accountID);

				rs = ps.executeQuery();

				while (rs.next()) {
					VmMailboxDTO mail = new VmMailboxDTO();
					mail.setViID(rs.getLong("viID"));
					mail.setViSender(rs.getLong("viSender"));
					mail.setViReceiver(rs.getLong("viReceiver"));
					mail.setViReceivedTime(rs.getLong("viReceivedTime"));
					mail.setViFileName(rs.getString("viFileName"));
					mail.setViReadTime(rs.getString("viReadTime"));
					// Keying by viID lets reload find and update the same message object later.
					map.put(rs.getLong("viID"), mail);

				}
				// The map is cached only after every row is read. If the query throws, a partly
				// filled map is returned but not stored, so the next call retries the load.
				mailByID.put(accountID, map);

				rs.close();
			} catch (Exception e) {
				logger.fatal("Exception: " + ps, e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {
					logger.fatal("error in resultset close", e);
				}
				try {
					if (connection != null) {
						DatabaseManager.getInstance().freeConnection(connection);
					}
				} catch (Exception e) {
					logger.fatal("error in connection close", e);
				}
			}
		}

		return map;

	}
	
	/**
	 * After this, the next getMail for the account reads its messages from the database again.
	 */
	public void removeMailFromMap(long accountID){
		mailByID.remove(accountID);
	}

	@Override
	public String getTableName() {	
		return tableName;
	}
	@Override
	public synchronized void reload(boolean reloadAll) {
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			// Only rows whose modification time is at or after RepositoryManager.lastModifyTime
			// are read, so each reload handles just the recent changes.
			String sql = "SELECT viID, viSender, viReceiver, viReceivedTime, viFileName, viReadTime"
					+ " FROM vbVmInbox  where viLastModificationTime>=" + RepositoryManager.lastModifyTime
					+ " AND viIsDeleted=0 ORDER BY viReceivedTime DESC";

			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {

				Long viID = rs.getLong("viID");
				Long receiver = rs.getLong("viReceiver");
				HashMap<Long,VmMailboxDTO> map = mailByID.get(receiver);
				// Accounts never requested through getMail are skipped, because their first
				// getMail will read all of their rows anyway.
				if(map == null){
					continue;
				}
				VmMailboxDTO mail = map.get(viID);
				// A message not yet cached gets a new object, placed in the map before its fields
				// are filled in.
				if (mail == null) {
					mail = new VmMailboxDTO();
					map.put(viID, mail);
				}
				else{
					if(mail.getViIsDeleted() !="0"){
						map.remove(viID);
					}
				}
				
				mail.setViID(rs.getLong("viID"));
				mail.setViSender(rs.getLong("viSender"));
				mail.setViReceiver(rs.getLong("viReceiver"));
				mail.setViReadTime(rs.getString("viReceivedTime"));
				mail.setViFileName(rs.getString("viFileName"));
				mail.setViReadTime(rs.getString("viReadTime"));
				
			}
			rs.close();
			
			
		} 
		catch (Exception e) 
		{
			logger.fatal("repository exception!", e);
		} 
		finally 
		{
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				logger.fatal("error in resultset close", e);
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				logger.fatal("error in statement close", e);
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception e) {
				logger.fatal("error in connection close", e);
			}
		}
	}

		
}
