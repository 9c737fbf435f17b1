package voicemail;

import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * VoiceMailDAO over rows of account 9101 in vbVmUser / vbVmInbox (db/schema.sql):
 * messages 91001, 91003, 91005 unread; 91002, 91004 saved; 91006 saved but deleted;
 * 91007 unread for another account (9102).
 */
public class VoiceMailDAOTest {

	static final long ACCOUNT = 9101;
	VoiceMailDAO dao = new VoiceMailDAO();

	/**
	 * Reads the first column of the first row. The connection is freed in finally even when the
	 * query fails.
	 */
	static long queryLong(String sql) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			long value = rs.getLong(1);
			stmt.close();
			return value;
		}
		finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	@BeforeEach
	void insertRows() throws Exception {
		// Clears leftovers first so the fixed viID values do not collide.
		deleteRows();
		sql("insert into vbVmUser (vuID, vuAccountID, vuStatus, vuPassword, vuAutoDeleteOldMail) values (9101, 9101, 1, '1234', 0)",
				"insert into vbVmInbox (viID, viSender, viReceiver, viReceivedTime, viReadTime, viFileName, viIsDeleted) values"
				+ " (91001, 9102, 9101, 1000, 0, 'm1', 0), (91002, 9102, 9101, 2000, 2500, 'm2', 0),"
				+ " (91003, 9103, 9101, 3000, 0, 'm3', 0), (91004, 9103, 9101, 4000, 4500, 'm4', 0),"
				+ " (91005, 9102, 9101, 5000, 0, 'm5', 0), (91006, 9102, 9101, 6000, 6500, 'm6', 1),"
				+ " (91007, 9101, 9102, 7000, 0, 'm7', 0)");
	}

	@AfterEach
	void deleteRows() throws Exception {
		sql("delete from vbVmUser where vuAccountID between 9100 and 9199",
				"delete from vbVmInbox where viReceiver between 9100 and 9199");
	}

	@Test
	void countsUnreadAndSavedMessagesOfTheAccount() throws Exception {
		// Unread: 91001, 91003, 91005. Saved: 91002, 91004. 91006 is deleted and 91007 belongs to
		// 9102, so neither is counted.
		assertEquals(3, dao.getUnreadMessageCount(ACCOUNT));
		assertEquals(2, dao.getSavedMsgCount(ACCOUNT));
	}

	@Test
	void walksUnreadMessagesById() throws Exception {
		// With 0 the first unread message by id is returned.
		assertEquals(91001, dao.getUnreadMsg(ACCOUNT, 0).getViID());
		assertEquals(91003, dao.getNextUnreadMsg(ACCOUNT, 91001).getViID());
		assertNull(dao.getNextUnreadMsg(ACCOUNT, 91005));
		assertEquals(91003, dao.getPrevUnreadMsg(ACCOUNT, 91005).getViID());
		assertNull(dao.getPrevUnreadMsg(ACCOUNT, 91001));
	}

	@Test
	void walksSavedMessagesByIdSkippingDeletedOnes() throws Exception {
		assertEquals(91002, dao.getSavedMsg(ACCOUNT, 0).getViID());
		assertEquals("m4", dao.getNextSavedMsg(ACCOUNT, 91002).getViFileName());
		// 91006 follows but is deleted, so there is no next saved message.
		assertNull(dao.getNextSavedMsg(ACCOUNT, 91004));
		assertEquals(91002, dao.getPrevSavedMsg(ACCOUNT, 91004).getViID());
	}

	@Test
	void readingMakesAnUnreadMessageSaved() throws Exception {
		// Unread drops from 3 to 2 and saved rises from 2 to 3.
		dao.makeReadByVoicemailID(91003);
		assertEquals(2, dao.getUnreadMessageCount(ACCOUNT));
		assertEquals(3, dao.getSavedMsgCount(ACCOUNT));
		// Looked up by its own id, the message is still returned after it was read.
		assertEquals(91003, dao.getUnreadMsg(ACCOUNT, 91003).getViID());
	}

	@Test
	void deleteMarksOnlyTheAccountsOwnMessage() throws Exception {
		assertTrue(dao.deleteVoicemail(ACCOUNT, 91002));
		// 91007 belongs to 9102, so nothing is marked and false is returned.
		assertFalse(dao.deleteVoicemail(ACCOUNT, 91007));
		assertEquals(1, queryLong("select viIsDeleted from vbVmInbox where viID = 91002"));
		// Saved drops from 2 to 1.
		assertEquals(1, dao.getSavedMsgCount(ACCOUNT));
	}

	@Test
	void checksAndChangesThePinTypedAsDigits() throws Exception {
		// Trailing NUL characters after the digits are ignored. A PIN of NULs alone is refused.
		assertTrue(dao.checkPin(ACCOUNT, "1234\0\0\0"));
		assertFalse(dao.checkPin(ACCOUNT, "4321"));
		assertTrue(dao.changePIN(ACCOUNT, "4321\0\0"));
		assertTrue(dao.checkPin(ACCOUNT, "4321"));
		assertFalse(dao.changePIN(ACCOUNT, "\0\0"));
	}

	@Test
	void deactivationEndsTheAccountStatus() throws Exception {
		assertTrue(dao.checkAccountStatus(ACCOUNT));
		assertTrue(dao.deactivateAccount(ACCOUNT));
		assertFalse(dao.checkAccountStatus(ACCOUNT));
	}

	@Test
	void autoDeleteIsSwitchedOnAndOff() throws Exception {
		// 1 while switched on, back to 0 once cancelled.
		assertTrue(dao.autoDeleteMsg(ACCOUNT));
		assertEquals(1, queryLong("select vuAutoDeleteOldMail from vbVmUser where vuAccountID = 9101"));
		assertTrue(dao.cancelAutoDelete(ACCOUNT));
		assertEquals(0, queryLong("select vuAutoDeleteOldMail from vbVmUser where vuAccountID = 9101"));
	}
}
