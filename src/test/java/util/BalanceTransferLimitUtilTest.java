package util;

import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// the limits of account 9110 in vbBalanceTransferLimit: 5 to 50 per transfer, a fee of 2%
public class BalanceTransferLimitUtilTest {

	// the DDL handed to db/schema.sql; created here only when the schema lacks it
	static final String DDL = "CREATE TABLE IF NOT EXISTS vbBalanceTransferLimit ("
			+ " btlAccountID BIGINT NOT NULL PRIMARY KEY,"
			+ " btlMinAmount DOUBLE NOT NULL DEFAULT 0,"
			+ " btlMaxAmount DOUBLE NOT NULL DEFAULT 0,"
			+ " btlTransferFee VARCHAR(32) DEFAULT NULL"
			+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";

	/**
	 * JUnit makes a new test instance, and so a new util, for every test.
	 */
	BalanceTransferLimitUtil util = new BalanceTransferLimitUtil();

	@BeforeEach
	void insertLimits() throws Exception {
		// The DDL runs first so the delete works on a schema without the table. Rows 9100–9199 are
		// cleared in case a run left them behind.
		sql(DDL, "delete from vbBalanceTransferLimit where btlAccountID between 9100 and 9199",
				"insert into vbBalanceTransferLimit values (9110, 5, 50, '2%')");
	}

	@AfterEach
	void deleteLimits() throws Exception {
		sql("delete from vbBalanceTransferLimit where btlAccountID between 9100 and 9199");
	}

	@Test
	void transferWithinTheLimitsGetsTheFee() throws Exception {
		// 20 lies within 5..50.
		BalanceTransferLimitDTO dto = util.getBalanceTransferLimitSettings(9110, 20);
		assertNull(dto.limitReason);
		assertEquals("2%", dto.transferFee);
	}

	@Test
	void transferBelowTheMinimumIsRefused() throws Exception {
		// Just under the minimum of 5.
		assertNotNull(util.getBalanceTransferLimitSettings(9110, 4.99).limitReason);
	}

	@Test
	void transferAboveTheMaximumIsRefused() throws Exception {
		// Just over the maximum of 50.
		assertNotNull(util.getBalanceTransferLimitSettings(9110, 50.01).limitReason);
	}

	@Test
	void nonPositiveTransferIsRefused() throws Exception {
		assertNotNull(util.getBalanceTransferLimitSettings(9110, -10).limitReason);
	}
}
