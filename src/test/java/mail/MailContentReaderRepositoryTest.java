package mail;

import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// the mail template of an alert id from vbMailContent (alert 9150 for the test)
public class MailContentReaderRepositoryTest {

	// the DDL handed to db/schema.sql; created here only when the schema lacks it
	public static final String DDL = "CREATE TABLE IF NOT EXISTS vbMailContent ("
			+ " mcAlertID BIGINT NOT NULL PRIMARY KEY,"
			+ " mcSubject VARCHAR(255) NOT NULL DEFAULT '',"
			+ " mcContent TEXT,"
			+ " mcLastModificationTime BIGINT NOT NULL DEFAULT 0"
			+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

	@AfterEach
	void deleteRows() throws Exception {
		// removes alert 9150 after each test so no row is left for later tests or reruns
		sql("delete from vbMailContent where mcAlertID = 9150");
	}

	@Test
	void templateIsFoundByAlertID() throws Exception {
		// the delete before the insert clears a row left by an interrupted run
		sql(DDL, "delete from vbMailContent where mcAlertID = 9150",
				"insert into vbMailContent (mcAlertID, mcSubject, mcContent) values (9150, 'New voicemail', 'From FROM at TIME')");
		// reload(true) makes the repository read the newly inserted row
		MailContentReaderRepository.getInstance().reload(true);
		MailContentDTO dto = MailContentReaderRepository.getInstance().getMailContentByAlertID(9150);
		assertEquals("New voicemail", dto.mailSubject);
		assertEquals("From FROM at TIME", dto.mailContent);
		// an alert id without a row gives null
		assertNull(MailContentReaderRepository.getInstance().getMailContentByAlertID(9151));
	}
}
