package ralrozo.asterisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ralrozo.AsteriskTestRows;

import stubs.AmiServerStub;

/**
 * AcctManager, created as RadiusServerApp creates it from its vbAsteriskManager_1_4 row,
 * logs in to the Asterisk manager stand-in (stubs.AmiServerStub), which then sends the events of
 * calls of the caller-ID client 5559304 (account 9304, 10.00, 0.50 a minute to 88093).
 */
public class AcctManagerTest {
	static final int AMI_PORT = 24500;
	/**
	 * CDR tables are suffixed by 30-day periods since the epoch: millis / 2,592,000,000
	 */
	static final long MILLIS_IN_MONTH = 30L * 24L * 3600L * 1000L;
	static AmiServerStub ami;
	static AcctManager acctManager;

	@BeforeAll
	public static void start() throws Exception {
		AsteriskTestRows.insert();
		// an earlier run's row for this port is removed first, so the lookup below finds one row
		update("delete from vbAsteriskManager_1_4 where amPort = " + AMI_PORT);
		update("insert into vbAsteriskManager_1_4 (amIP, amUser, amPassword, amPort) values ('" + AsteriskTestRows.SWITCH_IP + "', 'agitest', 'agisecret', " + AMI_PORT + ")");
		// the calls are cleared before AcctManager starts, so no earlier run's running call or CDR
		// is matched
		clearCalls();
		ami = new AmiServerStub(AMI_PORT);
		ami.start();
		// as RadiusServerApp does for each vbAsteriskManager_1_4 row
		Map<String, Object> row = row("select amIP, amUser, amPassword, amPort from vbAsteriskManager_1_4 where amPort = " + AMI_PORT);
		acctManager = new AcctManager((String) row.get("amIP"), (String) row.get("amUser"), (String) row.get("amPassword"),
				((Number) row.get("amPort")).intValue());
		acctManager.start();
		// the events below are only seen after the login, so every test waits for it here
		assertTrue(ami.awaitLogin(10000), "AcctManager logged in");
	}

	@AfterAll
	public static void stop() throws Exception {
		if (acctManager != null) {
			acctManager.halt();
		}
		if (ami != null) {
			ami.halt();
		}
		clearCalls();
		update("delete from vbAsteriskManager_1_4 where amPort = " + AMI_PORT);
		AsteriskTestRows.remove();
	}

	// the login action with the row's user and secret, then the event mask
	@Test
	public void logsInWithTheRowsUserAndAsksForCallEvents() throws Exception {
		List<String> actions = ami.getActions();
		// AMI lines end in \r\n; the login is the first action and the event mask the second
		assertTrue(actions.get(0).contains("Action: login\r\nUsername: agitest\r\nSecret: agisecret"), actions.get(0));
		assertTrue(actions.get(1).contains("EVENTMASK: call,system"), actions.get(1));
	}

	// answered: a running call from Link to the hangup, then a successful CDR and the balance charged
	@Test
	public void answeredCallRunsAndEndsInASuccessfulCDRWithTheBalanceCharged() throws Exception {
		String org = "1700009300.11", ter = "1700009300.12";
		// the session ID is both uniqueIDs without the dot, with the fraction padded to three
		// digits ("1700009300.11" gives "1700009300011"), then the switch IP and the dialed
		// number, joined by ';'
		String session = "1700009300011;1700009300012;" + AsteriskTestRows.SWITCH_IP + ";" + AsteriskTestRows.DIALED;
		double balanceBefore = AsteriskTestRows.balance(9304);
		newCalls(org, ter);
		// Link joins the caller's channel to the gateway's; it is what starts the running call
		ami.event("Link", "Channel1", "SIP/5559304-00000011", "Channel2", "SIP/" + AsteriskTestRows.GATEWAY_IP + "-00000012",
				"Uniqueid1", org, "Uniqueid2", ter, "CallerID1", "5559304", "CallerID2", AsteriskTestRows.DIALED);

		Map<String, Object> running = await("select * from vbRunningCall where acctSessionId = '" + session + "'");
		assertEquals("5559304", running.get("callingStationID"));
		assertEquals(9304L, ((Number) running.get("orgClientAccountID")).longValue());
		assertEquals(9310L, ((Number) running.get("terClientAccountID")).longValue());
		assertEquals(IPConvert.stringToLong(AsteriskTestRows.GATEWAY_IP), ((Number) running.get("terIPAddress")).longValue());
		assertEquals(IPConvert.stringToLong(AsteriskTestRows.CALLER_IP), ((Number) running.get("orgIPAddress")).longValue());
		assertEquals(AsteriskTestRows.DIALED, running.get("calledStationID"));

		// keeps the call linked for at least 2 s, so the connected time and the billed duration
		// are above zero
		Thread.sleep(2500);
		ami.event("Unlink", "Channel1", "SIP/5559304-00000011", "Channel2", "SIP/" + AsteriskTestRows.GATEWAY_IP + "-00000012",
				"Uniqueid1", org, "Uniqueid2", ter, "CallerID1", "5559304", "CallerID2", AsteriskTestRows.DIALED);
		// hangup causes are Q.850 codes: 16 is normal clearing
		hangups(org, ter, "16", "Normal Clearing");

		Map<String, Object> cdr = await("select * from vbSuccessfulCDR_" + (System.currentTimeMillis() / MILLIS_IN_MONTH) + " where acctSessionID = '" + session + "'");
		assertEquals(9304L, ((Number) cdr.get("orgClientAccountID")).longValue());
		assertEquals(9310L, ((Number) cdr.get("terClientAccountID")).longValue());
		assertEquals("5559304", cdr.get("callingStationID"));
		assertEquals(AsteriskTestRows.DIALED, cdr.get("calledStationID"));
		assertEquals(16, ((Number) cdr.get("disconnectCauseCode")).intValue());
		long connected = ((Number) cdr.get("disconnectTime")).longValue() - ((Number) cdr.get("connectTime")).longValue();
		assertTrue(connected >= 2000, "connected " + connected + " ms");
		// whole seconds are truncated: 2730 ms connected gives 2
		assertEquals(connected / 1000, ((Number) cdr.get("sessionTime")).longValue(), "session time in whole seconds");
		int billed = ((Number) cdr.get("orgBilledDuration")).intValue();
		// 2 to 4 s allows for the sleep and event delays, plus any rounding up
		assertTrue(billed >= 2 && billed <= 4, "billed duration " + billed);
		double amount = ((Number) cdr.get("orgBilledAmount")).doubleValue();
		// 0.50 a minute: 3 billed seconds cost 0.5 * 3 / 60 = 0.025
		assertEquals(0.5 * billed / 60, amount, 1e-6);
		assertEquals(balanceBefore - amount, AsteriskTestRows.balance(9304), 1e-6);
		// the running call row is deleted once the CDR is written, so this is polled too
		assertTrue(awaitNone("select * from vbRunningCall where acctSessionId = '" + session + "'"), "running call removed");
	}

	// unanswered: no Link, the called side hangs up (no answer), a failed CDR and nothing charged
	@Test
	public void unansweredCallEndsInAFailedCDR() throws Exception {
		String org = "1700009300.21", ter = "1700009300.22";
		long start = System.currentTimeMillis();
		double balanceBefore = AsteriskTestRows.balance(9304);
		newCalls(org, ter);
		// cause 19 is no answer; with no Link the call never connects, so the CDR is a failed one
		hangups(org, ter, "19", "No answer");

		Map<String, Object> cdr = await("select * from vbFailedCDR_" + (System.currentTimeMillis() / MILLIS_IN_MONTH)
				+ " where callingStationID = '5559304' and setupTime >= " + start);
		assertEquals(9304L, ((Number) cdr.get("orgClientAccountID")).longValue());
		assertEquals(9310L, ((Number) cdr.get("terClientAccountID")).longValue());
		assertEquals(AsteriskTestRows.DIALED, cdr.get("calledStationID"));
		assertEquals(IPConvert.stringToLong(AsteriskTestRows.GATEWAY_IP), ((Number) cdr.get("terIPAddress")).longValue());
		assertEquals(19, ((Number) cdr.get("disconnectCauseCode")).intValue());
		assertEquals(balanceBefore, AsteriskTestRows.balance(9304), 1e-9);
		assertNull(row("select * from vbSuccessfulCDR_" + (System.currentTimeMillis() / MILLIS_IN_MONTH)
				+ " where callingStationID = '5559304' and setupTime >= " + start));
	}

	// the caller's channel rings, its dialed number comes, the channel to the gateway is created
	static void newCalls(String org, String ter) throws Exception {
		ami.event("Newchannel", "Channel", "SIP/5559304-" + org, "State", "Ring", "CallerIDNum", "5559304", "CallerIDName", "<unknown>",
				"Uniqueid", org, "DNID", AsteriskTestRows.DIALED, "RemoteIP", AsteriskTestRows.CALLER_IP);
		ami.event("Newdnid", "Channel", "SIP/5559304-" + org, "CallerIDNum", "5559304", "Uniqueid", org, "DNID", AsteriskTestRows.DIALED);
		ami.event("Newchannel", "Channel", "SIP/" + AsteriskTestRows.GATEWAY_IP + "-" + ter, "State", "Down", "CallerIDNum", "<unknown>",
				"CallerIDName", "<unknown>", "Uniqueid", ter, "DNID", AsteriskTestRows.DIALED, "RemoteIP", AsteriskTestRows.GATEWAY_IP);
	}

	// the called side hangs up first, then the caller's channel
	static void hangups(String org, String ter, String cause, String causeText) throws Exception {
		ami.event("Hangup", "Channel", "SIP/" + AsteriskTestRows.GATEWAY_IP + "-" + ter, "Uniqueid", ter, "Cause", cause, "Cause-txt", causeText);
		ami.event("Hangup", "Channel", "SIP/5559304-" + org, "Uniqueid", org, "Cause", cause, "Cause-txt", causeText);
	}

	// the first row of the query, waiting up to 10 s for it
	static Map<String, Object> await(String sql) throws Exception {
		Map<String, Object> r = null;
		// up to 100 tries 100 ms apart, about 10 s; the first try runs without sleeping
		for (int i = 0; i < 100 && r == null; i++) {
			if (i > 0) {
				Thread.sleep(100);
			}
			try {
				r = row(sql);
			} catch (java.sql.SQLSyntaxErrorException e) {
				// the month's CDR table is created with its first row
			}
		}
		assertNotNull(r, sql);
		return r;
	}

	// true once the query finds no row, waiting up to 10 s
	static boolean awaitNone(String sql) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (row(sql) == null) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static Map<String, Object> row(String sql) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			Map<String, Object> r = null;
			if (rs.next()) {
				r = new HashMap<String, Object>();
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// keyed by column label, so a query's aliases name the map keys
					r.put(md.getColumnLabel(i), rs.getObject(i));
				}
			}
			st.close();
			return r;
		} finally {
			// the connection goes back to the pool even when the query throws
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	static void update(String sql) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			st.executeUpdate(sql);
			st.close();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	// the channels, running calls and CDRs of 5559304, so that no earlier run's row is found
	static void clearCalls() throws Exception {
		// the channel tables store uniqueIDs as numbers without the dot; this range holds the
		// test's IDs, e.g. 1700009300011
		update("delete from vbAsteriskOrgChannel where uniqueID between 1700009300000 and 1700009300099");
		update("delete from vbAsteriskTerChannel where uniqueID between 1700009300000 and 1700009300099");
		update("delete from vbRunningCall where callingStationID = '5559304'");
		long extension = System.currentTimeMillis() / MILLIS_IN_MONTH;
		// only the current 30-day period's tables are cleared, the ones the tests query
		for (String table : new String[] { "vbSuccessfulCDR_" + extension, "vbFailedCDR_" + extension }) {
			try {
				update("delete from " + table + " where callingStationID = '5559304'");
			} catch (SQLException e) {
				// the month's table is created with its first CDR
			}
		}
	}
}
