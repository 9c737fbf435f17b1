package mail;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

// the mail templates (vbMailContent) by alert id
public class MailContentReaderRepository implements Repository {

	static Logger logger = Logger.getLogger(MailContentReaderRepository.class);
	private String tableName = "vbMailContent";
	static MailContentReaderRepository mailContentReaderRepository = null;
	private HashMap<Long, MailContentDTO> mailContentByAlertID;

	public static MailContentReaderRepository getInstance() {
		if (mailContentReaderRepository == null) {
			createInstance();
		}
		return mailContentReaderRepository;
	}

	private static synchronized void createInstance() {
		if (mailContentReaderRepository == null) {
			mailContentReaderRepository = new MailContentReaderRepository();
		}
	}

	private MailContentReaderRepository() {
		mailContentByAlertID = new HashMap<Long, MailContentDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public synchronized MailContentDTO getMailContentByAlertID(long alertID) {
		return mailContentByAlertID.get(alertID);
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		Connection connection = null;
		Statement stmt = null;
		try {
			String sql = "select mcAlertID, mcSubject, mcContent from " + tableName;
			if (!reloadAll) {
				sql += " where mcLastModificationTime >= " + RepositoryManager.lastModifyTime;
			}
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				MailContentDTO dto = new MailContentDTO();
				dto.alertID = rs.getLong("mcAlertID");
				dto.mailSubject = rs.getString("mcSubject");
				dto.mailContent = rs.getString("mcContent");
				mailContentByAlertID.put(dto.alertID, dto);
			}
			rs.close();
		}
		catch (Exception e) {
			logger.fatal("repository exception!", e);
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (Exception e) {
				logger.fatal("error in statement close", e);
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			}
			catch (Exception e) {
				logger.fatal("error in connection close", e);
			}
		}
	}
}
