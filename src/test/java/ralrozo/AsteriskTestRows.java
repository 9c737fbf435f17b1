package ralrozo;

import callroute.RouteRepository;

import client.CallerIDRepository;
import client.ClientBalanceRepository;
import client.ClientRepository;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;

import destination.DestinationRepository;

import gateway.GatewayRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import pin.PinRepository;

/**
 * The rows of the Asterisk (AGI and manager) tests, ids 9300-9399: a rate plan charging 0.50 a
 * minute to destination 88093, a terminating gateway 10.93.0.1 (port 0, "any port", unless insert names one: the RADIUS
 * side looks terminating gateways up with port 0), the switch 127.0.0.1 as
 * shared secret 9300 (NASTypeID 8) and these clients, each routed to 88093 through the gateway:
 * 9300 PIN 93001111 with 10.00, 9301 caller ID 5559301 with 8.29, 9302 PIN 93002222 with 0.004,
 * 9303 caller ID 5559303 with nothing, 9304 caller ID 5559304 with 10.00 (manager tests).
 */
public class AsteriskTestRows {
	public static final String SWITCH_IP = "127.0.0.1";
	public static final String GATEWAY_IP = "10.93.0.1";
	public static final String CALLER_IP = "10.93.0.100";
	public static final String DIALED = "880931234567";

	/**
	 * Each entry is "table:id column". delete() removes ids 9300-9399 of each, e.g. from vbClient
	 * where clAccountID is in that range.
	 */
	private static final String[] TABLES = { "vbClient:clAccountID", "vbClientBalance:cbAccountID",
			"vbPin:pinAccountID", "vbCallerID:ciCallerIDID", "vbDestination:dtDestID",
			"vbDestinationRatePlan:drpID", "vbCallRate:crCallRateID", "vbRatePlan:rpID", "vbRoute:rtID",
			"vbGtway:gtGatewayID", "vbSharedSecret:id" };

	private static List<String> savedSharedSecrets = new ArrayList<String>();

	public static void insert() throws Exception {
		insert(0);
	}

	/** The rows, the terminating gateway on the port (0 = any port). */
	public static void insert(int gatewayPort) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			// Rows of an aborted run are cleared so the inserts don't hit duplicate keys.
			delete(st);
			// the RADIUS tests may keep their own row for 127.0.0.1: put it aside until remove()
			savedSharedSecrets.clear();
			// The existing rows are kept as insert statements that remove() replays after deleting
			// 9300.
			ResultSet rs = st.executeQuery("select id, ip, sharedSecret, NASTypeID, nasPort from vbSharedSecret where ip = '" + SWITCH_IP + "'");
			while (rs.next()) {
				savedSharedSecrets.add("insert into vbSharedSecret (id, ip, sharedSecret, NASTypeID, nasPort) values (" + rs.getLong(1) + ",'"
						+ rs.getString(2) + "','" + rs.getString(3) + "'," + rs.getInt(4) + "," + rs.getInt(5) + ")");
			}
			rs.close();
			// After this, 9300 is the only row for the switch IP.
			st.executeUpdate("delete from vbSharedSecret where ip = '" + SWITCH_IP + "'");
			st.executeUpdate("insert into vbSharedSecret (id, ip, sharedSecret, NASTypeID, nasPort) values (9300, '" + SWITCH_IP + "', 'agitest', 8, 0)");

			long now = System.currentTimeMillis();
			st.executeUpdate("insert into vbRatePlan (rpID, rpTaxPercentage, rpIsDeleted, rpLastModificationTime) values (9300, 0, 0, " + now + ")");
			// crFlatRate 0.5 a minute, with first and increment intervals of 1.
			st.executeUpdate("insert into vbCallRate (crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod, crFailedCallDuration, crIsSlotted, crTaxPercentage, crLastModificationTime)"
					+ " values (9300, 0, 1, 1, 0.5, 0, 0, 2, 0, " + now + ")");
			st.executeUpdate("insert into vbDestination (dtDestID, dtDestCode, dtDestName, dtIsDeleted, dtLastModificationTime) values (9300, '88093', 'Asterisk test', 0, " + now + ")");
			// The effective date of 1000 ms lies long in the past, so the rate applies at once.
			st.executeUpdate("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate, drpIsDeleted, drpLastModificationTime)"
					+ " values (9300, 9300, 9300, 9300, 1, 1000, 0, " + now + ")");

			// The gateway's own account 9310 (customer type 2) lies in the deleted range as well.
			client(st, 9310, 2, 0, 0, now);
			st.executeUpdate("insert into vbGtway (gtGatewayID, gtIsDeleted, gtIPAddress, gtType, gtAccountID, gtUserName, gtUserPassword, gtPort, gtLastModificationTime)"
					+ " values (9310, 0, '" + GATEWAY_IP + "', 2, 9310, '', '', " + gatewayPort + ", " + now + ")");

			// authentication type bytes: PIN = 1, caller ID = 0x100
			client(st, 9300, 1, 1, 10.0, now);
			client(st, 9301, 1, 0x100, 8.29, now);
			client(st, 9302, 1, 1, 0.004, now);
			client(st, 9303, 1, 0x100, 0, now);
			client(st, 9304, 1, 0x100, 10.0, now);
			pin(st, "93001111", 9300, now);
			pin(st, "93002222", 9302, now);
			callerID(st, 9301, "5559301", now);
			callerID(st, 9303, "5559303", now);
			callerID(st, 9304, "5559304", now);
			// Routes 9300-9304, one per client, all lead to destination 9300 through gateway 9310.
			for (long account = 9300; account <= 9304; account++) {
				st.executeUpdate("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtRouteCapacity, rtTerminatingGWID, rtRouteProtocol, rtRoutePrefix,"
						+ " rtStripDigits, rtStatus, rtIsDeleted, rtIsTimeBased, rtStopRetry, rtRandomCallerID, rtGatewayType, lcrEnabled, llrEnabled, rtRouteType, rtIsProxyEnabled, rtLastModificationTime)"
						+ " values (" + account + ", " + account + ", 9300, 9300, 1, 10, 9310, 1, '', 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, " + now + ")");
			}
			st.close();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
		// The caches are reloaded only after every insert succeeds; if an insert throws, they keep
		// their old rows.
		reloadCaches();
	}

	/**
	 * Customer ID and billing password are both "agi" + account, e.g. agi9300.
	 */
	private static void client(Statement st, long account, int customerType, int authType, double balance, long now) throws Exception {
		st.executeUpdate("insert into vbClient (clAccountID, clCustomerID, clIsDeleted, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls,"
				+ " clTerRatePlan, clIVRCurrencyAndLanguage, clVideoStatus, clAuthenticationType, clDisableChildIVR, clTopUpRatePlan, clProxyMedia, clANIAsCallBackCallerID,"
				+ " clResPartitionID, clMTRatePlanID, clResellerType, clMinAndBalanceIVR, clCreditLimit, clLastModificationTime)"
				+ " values (" + account + ", 'agi" + account + "', 0, " + customerType + ", -1, 9300, 'agi" + account + "', 1, -1, -1, 0, 0, " + authType
				+ ", 0, -1, 0, 0, -1, -1, 0, 0, 0, " + now + ")");
		st.executeUpdate("insert into vbClientBalance (cbAccountID, cbCreditLimit, cbBalance, cbPackageBalance, cbBilledDurationAfterLastRecharge, cbThresholdAmount, cbLastModificationTime)"
				+ " values (" + account + ", 0, " + balance + ", 0, 0, 0, " + now + ")");
	}

	private static void pin(Statement st, String pinNo, long account, long now) throws Exception {
		st.executeUpdate("insert into vbPin (pinNO, pinSerialNo, pinAccountID, pinBatchID, pinActivationTime, pinExpirationTime, pinFirstUseTime, pinLastRegistrationTime, pinLastRegSwitchID, pinIsDeleted, pinLastModificationTime)"
				+ " values ('" + pinNo + "', 'S" + pinNo + "', " + account + ", -1, 0, 0, 0, 0, 0, 0, " + now + ")");
	}

	private static void callerID(Statement st, long account, String code, long now) throws Exception {
		st.executeUpdate("insert into vbCallerID (ciCallerIDID, ciAccountID, ciCallerIDCode, ciIsDeleted, ciLastModificationTime) values (" + account + ", " + account + ", '" + code + "', 0, " + now + ")");
	}

	/** The repositories are singletons that may have loaded before these rows existed. */
	private static void reloadCaches() {
		RadiusConfiguration.getInstance().forceReload();
		SharedSecret.getInstance().forceReload();
		ClientRepository.getInstance().reload(true);
		ClientBalanceRepository.getInstance().reload(true);
		PinRepository.getInstance().reload(true);
		CallerIDRepository.getInstance().reload(true);
		GatewayRepository.getInstance().reload(true);
		DestinationRepository.getInstance().reload(true);
		RouteRepository.getInstance().reload(true);
	}

	public static double balance(long account) throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			ResultSet rs = st.executeQuery("select cbBalance from vbClientBalance where cbAccountID = " + account);
			// NaN when the account has no balance row.
			double balance = rs.next() ? rs.getDouble(1) : Double.NaN;
			st.close();
			return balance;
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public static void remove() throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			delete(st);
			// The test row is deleted before the saved rows are restored, so the IP ends up with
			// only the saved rows.
			st.executeUpdate("delete from vbSharedSecret where ip = '" + SWITCH_IP + "'");
			for (String row : savedSharedSecrets) {
				st.executeUpdate(row);
			}
			savedSharedSecrets.clear();
			st.close();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
		// Only the shared secrets are reloaded; the other repositories keep their cached test
		// rows.
		SharedSecret.getInstance().forceReload();
	}

	private static void delete(Statement st) throws Exception {
		for (String t : TABLES) {
			String[] tc = t.split(":");
			st.executeUpdate("delete from " + tc[0] + " where " + tc[1] + " between 9300 and 9399");
		}
	}
}
