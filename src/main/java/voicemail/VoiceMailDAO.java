package voicemail;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * <p>Title: VoiceMailDAO</p>
 * <p>Description: the voicemail box of an account behind the IVR functions of VoiceMailProcessor:
 * its settings in vbVmUser and its messages in vbVmInbox. A message is unread while it has no
 * read time (viReadTime = 0), saved once read and not deleted; deleted ones have viIsDeleted = 1.
 * Messages are walked by viID; a voicemail id of 0 means the start of the list.</p>
 */
public class VoiceMailDAO {

	private static Logger logger = Logger.getLogger(VoiceMailDAO.class);

	private static final String MAIL_COLUMNS = "select viID, viSender, viReceiver, viReceivedTime, viReadTime, viFileName, viIsDeleted from vbVmInbox";
	private static final String UNREAD = " and (viReadTime is null or viReadTime = 0)";
	private static final String SAVED = " and viReadTime > 0";

	public VoiceMailDAO() {
	}

	/**
	 * @return true when the account has an active voicemail box (vuStatus != 0)
	 */
	public boolean checkAccountStatus(long accountID) {
		Connection cn = null;
		PreparedStatement ps = null;
		boolean active = false;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("select vuStatus from vbVmUser where vuAccountID = ?");
			ps.setLong(1, accountID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				active = rs.getInt(1) != 0;
			}
			rs.close();
		}
		catch (Exception e) {
			logger.fatal("checkAccountStatus exception!", e);
		}
		finally {
			close(cn, ps);
		}
		return active;
	}

	public boolean checkPin(long accountID, String pin) throws Exception {
		pin = typedDigits(pin);
		if (pin.length() == 0) {
			return false;
		}
		Connection cn = null;
		PreparedStatement ps = null;
		boolean matched = false;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("select vuPassword from vbVmUser where vuAccountID = ?");
			ps.setLong(1, accountID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				matched = pin.equals(rs.getString(1));
			}
			rs.close();
		}
		finally {
			close(cn, ps);
		}
		return matched;
	}

	public boolean changePIN(long accountID, String pin) throws Exception {
		pin = typedDigits(pin);
		if (pin.length() == 0) {
			return false;
		}
		return updateUser(accountID, "vuPassword = ?", pin);
	}

	public boolean deactivateAccount(long accountID) throws Exception {
		return updateUser(accountID, "vuStatus = 0", null);
	}

	public boolean autoDeleteMsg(long accountID) throws Exception {
		return updateUser(accountID, "vuAutoDeleteOldMail = 1", null);
	}

	public boolean cancelAutoDelete(long accountID) throws Exception {
		return updateUser(accountID, "vuAutoDeleteOldMail = 0", null);
	}

	public int getUnreadMessageCount(long accountID) throws Exception {
		return count(accountID, UNREAD);
	}

	public int getSavedMsgCount(long accountID) throws Exception {
		return count(accountID, SAVED);
	}

	/**
	 * @return the message vmID (read or not, it is being played), or the first unread one when vmID is 0
	 */
	public VmMailboxDTO getUnreadMsg(long accountID, long vmID) throws Exception {
		if (vmID > 0) {
			return getMail(accountID, " and viID = ?", vmID, "");
		}
		return getNextUnreadMsg(accountID, 0);
	}

	/**
	 * @return the saved message vmID, or the first saved one when vmID is 0
	 */
	public VmMailboxDTO getSavedMsg(long accountID, long vmID) throws Exception {
		if (vmID > 0) {
			return getMail(accountID, SAVED + " and viID = ?", vmID, "");
		}
		return getNextSavedMsg(accountID, 0);
	}

	public VmMailboxDTO getNextUnreadMsg(long accountID, long vmID) throws Exception {
		return getMail(accountID, UNREAD + " and viID > ?", vmID, " order by viID asc");
	}

	public VmMailboxDTO getPrevUnreadMsg(long accountID, long vmID) throws Exception {
		return getMail(accountID, UNREAD + " and viID < ?", vmID, " order by viID desc");
	}

	public VmMailboxDTO getNextSavedMsg(long accountID, long vmID) throws Exception {
		return getMail(accountID, SAVED + " and viID > ?", vmID, " order by viID asc");
	}

	public VmMailboxDTO getPrevSavedMsg(long accountID, long vmID) throws Exception {
		return getMail(accountID, SAVED + " and viID < ?", vmID, " order by viID desc");
	}

	public boolean deleteVoicemail(long accountID, long vmID) throws Exception {
		Connection cn = null;
		PreparedStatement ps = null;
		int rows = 0;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("update vbVmInbox set viIsDeleted = 1, viLastModificationTime = ?"
					+ " where viID = ? and viReceiver = ? and viIsDeleted = 0");
			ps.setLong(1, System.currentTimeMillis());
			ps.setLong(2, vmID);
			ps.setLong(3, accountID);
			rows = ps.executeUpdate();
		}
		finally {
			close(cn, ps);
		}
		logger.debug("deleteVoicemail " + accountID + "/" + vmID + ": " + rows);
		return rows > 0;
	}

	/**
	 * A message left by sender in the mailbox of receiver, recorded into fileName (in
	 * voiceMailStoreLocation); unread. @return its viID, or -1
	 */
	public long insertVoiceMail(long sender, long receiver, String fileName) {
		Connection cn = null;
		PreparedStatement ps = null;
		long vmID = -1;
		try {
			long currentTime = System.currentTimeMillis();
			vmID = DatabaseManager.getInstance().getNextSequenceId("vbVmInbox");
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("insert into vbVmInbox (viID, viSender, viReceiver, viReceivedTime, viReadTime, viFileName, viIsDeleted,"
					+ " viLastModificationTime) values (?, ?, ?, ?, 0, ?, 0, ?)");
			ps.setLong(1, vmID);
			ps.setLong(2, sender);
			ps.setLong(3, receiver);
			ps.setLong(4, currentTime);
			ps.setString(5, fileName);
			ps.setLong(6, currentTime);
			ps.executeUpdate();
		}
		catch (Exception e) {
			logger.fatal("insertVoiceMail exception!", e);
			vmID = -1;
		}
		finally {
			close(cn, ps);
		}
		logger.debug("voicemail " + vmID + " from " + sender + " to " + receiver + ": " + fileName);
		return vmID;
	}

	public void makeReadByVoicemailID(long vmID) throws Exception {
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			long currentTime = System.currentTimeMillis();
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("update vbVmInbox set viReadTime = ?, viLastModificationTime = ?"
					+ " where viID = ?" + UNREAD);
			ps.setLong(1, currentTime);
			ps.setLong(2, currentTime);
			ps.setLong(3, vmID);
			ps.executeUpdate();
		}
		finally {
			close(cn, ps);
		}
	}

	// the DTMF digits typed by the caller are kept in a zero-filled byte array
	private String typedDigits(String pin) {
		if (pin == null) {
			return "";
		}
		return pin.replace("\0", "").trim();
	}

	private boolean updateUser(long accountID, String assignment, String value) throws Exception {
		Connection cn = null;
		PreparedStatement ps = null;
		int rows = 0;
		try {
			long currentTime = System.currentTimeMillis();
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("update vbVmUser set " + assignment + ", vuLastModificationTime = ? where vuAccountID = ?");
			int i = 1;
			if (value != null) {
				ps.setString(i++, value);
			}
			ps.setLong(i++, currentTime);
			ps.setLong(i++, accountID);
			rows = ps.executeUpdate();
			ps.close();

			// VoiceMailRepository reloads the changed rows
			ps = cn.prepareStatement("update vbSequencer set table_LastModificationTime = ? where table_name = 'vbVmUser'");
			ps.setLong(1, currentTime);
			ps.executeUpdate();
		}
		finally {
			close(cn, ps);
		}
		logger.debug("vbVmUser of " + accountID + " set " + assignment + ": " + rows);
		return rows > 0;
	}

	private int count(long accountID, String condition) throws Exception {
		Connection cn = null;
		PreparedStatement ps = null;
		int count = 0;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("select count(*) from vbVmInbox where viReceiver = ? and viIsDeleted = 0" + condition);
			ps.setLong(1, accountID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
		}
		finally {
			close(cn, ps);
		}
		return count;
	}

	private VmMailboxDTO getMail(long accountID, String condition, long vmID, String order) throws Exception {
		Connection cn = null;
		PreparedStatement ps = null;
		VmMailboxDTO mail = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement(MAIL_COLUMNS + " where viReceiver = ? and viIsDeleted = 0" + condition + order + " limit 1");
			ps.setLong(1, accountID);
			ps.setLong(2, vmID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				mail = new VmMailboxDTO();
				mail.setViID(rs.getLong("viID"));
				mail.setViSender(rs.getLong("viSender"));
				mail.setViReceiver(rs.getLong("viReceiver"));
				mail.setViReceivedTime(rs.getLong("viReceivedTime"));
				mail.setViReadTime(rs.getString("viReadTime"));
				mail.setViFileName(rs.getString("viFileName"));
				mail.setViIsDeleted(rs.getString("viIsDeleted"));
			}
			rs.close();
		}
		finally {
			close(cn, ps);
		}
		return mail;
	}

	private void close(Connection cn, PreparedStatement ps) {
		if (ps != null) {
			try { ps.close(); } catch (Exception e) { }
		}
		if (cn != null) {
			try {
				DatabaseManager.getInstance().freeConnection(cn);
			}
			catch (Exception e) {
				logger.fatal("error in connection close", e);
			}
		}
	}
}
