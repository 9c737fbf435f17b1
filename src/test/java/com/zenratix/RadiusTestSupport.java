package com.zenratix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import callroute.RouteRepository;

import client.CallingIDRepository;
import client.ClientBalanceRepository;
import client.ClientRepository;

import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import databasemanager.DatabaseManager;

import destination.DestinationRepository;

import gateway.GatewayRepository;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pin.GatewayPinBatchRepository;
import pin.PinBatchRepository;
import pin.PinRepository;

import rate.RateRepository;

import rateplan.DestinationRatePlanRepository;

/**
 * Rows (ids 9210-9299), a RADIUS client and the start of RadiusServerApp for the RADIUS server tests.
 * 
 * Rows: rate plan 9210 with destination 9210 (code 99921) at rate 9210, 0.60 a minute billed per 60 s;
 * rate plan 9211 with the same destination at the slotted rate 9211 that has no slot; the terminating
 * carrier 9219 behind gateway 9219 (127.0.92.19); the NAS 127.0.0.1 as vbSharedSecret 9210 (secret
 * radiustest). Each originating client gets its own gateway 127.0.92.&lt;id-9200&gt; (gateway id = client id).
 */
public class RadiusTestSupport {
	/**
	 * send binds its socket to this address, so every request comes from the NAS row inserted with
	 * this ip.
	 */
	public static final String NAS_IP = "127.0.0.1";
	/**
	 * The same secret is written to vbSharedSecret and used for every authenticator, both sent and
	 * checked.
	 */
	public static final String SECRET = "radiustest";
	public static final long SHARED_SECRET_ID = 9210;
	public static final String DESTINATION = "99921";
	/**
	 * Vendor ids, written to and read from the Vendor-Id field of Vendor-Specific attributes.
	 */
	public static final int CISCO = 9;
	public static final int QUINTUM = 6618;

	/**
	 * "table:id column" pairs; deleteRows(from, to) removes the rows whose column falls in the
	 * range. Running calls are removed by client, not by their own ID.
	 */
	private static final String[] TABLES = { "vbClient:clAccountID", "vbClientBalance:cbAccountID", "vbClientDetails:cdClientAccountID",
			"vbGtway:gtGatewayID", "vbRatePlan:rpID", "vbDestination:dtDestID", "vbCallRate:crCallRateID", "vbDestinationRatePlan:drpID",
			"vbRoute:rtID", "vbPin:pinAccountID", "vbPinBatch:pbID", "vbCallingID:ciAccountID", "vbCallerID:ciAccountID",
			"vbRunningCall:orgClientAccountID" };

	/**
	 * Static, so the server starts once per JVM however many test classes call startServer.
	 */
	private static boolean serverStarted;
	private static List<String> savedSharedSecrets = new ArrayList<String>();
	private static String savedCallLimit;

	// ---------------------------------------------------------------------------------------------
	// rows
	// ---------------------------------------------------------------------------------------------

	/** Removes the rows of earlier runs and inserts the rates, the carrier and the NAS. */
	public static void insertBaseRows() throws Exception {
		// Rows left by a run that stopped before removeRows would otherwise be in the way of these
		// inserts.
		deleteRows();
		long now = System.currentTimeMillis();
		sql("insert into vbRatePlan (rpID, rpTaxPercentage, rpLastModificationTime) values (9210, 0, " + now + "), (9211, 0, " + now + ")");
		sql("insert into vbDestination (dtDestID, dtDestCode, dtDestName, dtLastModificationTime) values (9210, '" + DESTINATION
				+ "', 'RADIUS test', " + now + ")");
		// Both rates charge 0.60 per 60 s with no connection charge or grace, so 95 s is billed as
		// 2 intervals: 120 s, 1.20. 9210 has crIsSlotted 2, and 9211 has 1, the slotted rate
		// without a slot.
		sql("insert into vbCallRate (crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod,"
				+ " crFailedCallDuration, crIsSlotted, crLastModificationTime) values (9210, 0, 60, 60, 0.60, 0, 0, 2, " + now + "),"
				+ " (9211, 0, 60, 60, 0.60, 0, 0, 1, " + now + ")");
		// drpEffectiveDate 1 (ms) puts both rate plan entries in force from the start.
		sql("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate,"
				+ " drpLastModificationTime) values (9210, 9210, 9210, 9210, 1, 1, " + now + "), (9211, 9210, 9211, 9211, 1, 1, " + now + ")");
		// The carrier is a terminating client (type 2) with no rate plan and no balance.
		client(9219, 2, -1, -1, 0, 1, -1);
		// gtPort is 0 here; RadiusServerJobsTest sets it to 1720.
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort, gtLastModificationTime) values (9219, '127.0.92.19', 2, 9219, 0, "
				+ now + ")");

		// the NAS: other rows of 127.0.0.1 are put aside until restoreSharedSecrets()
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			// The other rows are saved as insert statements and put back by removeRows. The delete
			// below clears both the ip and the id so the test row can be inserted.
			ResultSet rs = st.executeQuery("select id, ip, sharedSecret, NASTypeID, nasPort from vbSharedSecret where ip = '" + NAS_IP
					+ "' and id <> " + SHARED_SECRET_ID);
			// Cleared so that a second call does not save the rows twice.
			savedSharedSecrets.clear();
			while (rs.next()) {
				savedSharedSecrets.add("insert into vbSharedSecret (id, ip, sharedSecret, NASTypeID, nasPort) values (" + rs.getLong(1) + ",'"
						+ rs.getString(2) + "','" + rs.getString(3) + "'," + rs.getInt(4) + "," + rs.getInt(5) + ")");
			}
			rs.close();
			st.executeUpdate("delete from vbSharedSecret where ip = '" + NAS_IP + "' or id = " + SHARED_SECRET_ID);
			// The NAS type stays 4 until a test calls setNasType.
			st.executeUpdate("insert into vbSharedSecret (id, ip, sharedSecret, NASTypeID, nasPort) values (" + SHARED_SECRET_ID + ", '" + NAS_IP
					+ "', '" + SECRET + "', 4, 0)");
			// the call cap (key 19) stays in force: above the calls that run now and those of the tests
			rs = st.executeQuery("select configurationValue from vbRadiusConfiguration where configurationID = 19");
			savedCallLimit = rs.next() ? rs.getString(1) : null;
			rs.close();
			rs = st.executeQuery("select count(*) from vbRunningCall");
			rs.next();
			long running = rs.getLong(1);
			rs.close();
			// The cap is only raised, never lowered: with 30 running calls, a cap of 100 becomes
			// 130, and a cap of 500 stays.
			if (savedCallLimit == null || Long.parseLong(savedCallLimit) < running + 100) {
				setCallLimit(running + 100);
			}
			st.close();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * An originating or terminating client with its balance; an originating one (type 1) gets the
	 * gateway 127.0.92.(id-9200) and is identified by it.
	 */
	public static void client(long account, int customerType, long parent, long ratePlan, double balance, int status, int maxCalls)
			throws Exception {
		long now = System.currentTimeMillis();
		// clCustomerID is "radius" + id, the User-Name the tests send.
		sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus,"
				+ " clMaxCalls, clTerRatePlan, clAuthenticationType, clLastModificationTime) values (" + account + ", 'radius" + account + "', "
				+ customerType + ", " + parent + ", " + ratePlan + ", 'pw" + account + "', " + status + ", " + maxCalls + ", -1, " + 0x01000000
				+ ", " + now + ")");
		// Every client gets a credit limit of 0; the tests expect 9211, with 0.00, to be rejected.
		sql("insert into vbClientBalance (cbAccountID, cbCreditLimit, cbBalance, cbLastModificationTime) values (" + account + ", 0, " + balance
				+ ", " + now + ")");
		sql("insert into vbClientDetails (cdClientAccountID, cdPaymentType, cdLastModificationTime) values (" + account + ", 1, " + now + ")");
	}

	/** The originating gateway of a client: 127.0.92.(id-9200), gateway id = client id. */
	public static String gateway(long account) throws Exception {
		String ip = "127.0.92." + (account - 9200);
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort, gtLastModificationTime) values (" + account + ", '" + ip
				+ "', 1, " + account + ", 0, " + System.currentTimeMillis() + ")");
		return ip;
	}

	/** Route of the client's calls to the test destination through the NAS to the carrier's gateway. */
	public static void route(long id, long account) throws Exception {
		// rtSwitchID is the NAS row, rtDestID the test destination, and rtTerminatingGWID the
		// carrier's gateway 9219.
		sql("insert into vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtRouteCapacity, rtTerminatingGWID, rtRouteProtocol,"
				+ " rtRoutePrefix, rtStatus, rtGatewayType, rtLastModificationTime) values (" + id + ", " + account + ", " + SHARED_SECRET_ID
				+ ", 9210, 1, 100, 9219, 2, '', 1, 1, " + System.currentTimeMillis() + ")");
	}

	/** A running call of the client, as vbRunningCall holds it while a call lasts. */
	public static void runningCall(long id, long account) throws Exception {
		sql("insert into vbRunningCall (ID, orgClientAccountID, terIPAddress, calledStationID, acctUpdateTime, acctSessionId) values (" + id + ", "
				+ account + ", 2130730003, '" + DESTINATION + "0000', " + System.currentTimeMillis() + ", 'running-" + id + "')");
	}

	/** The repositories are singletons that may have loaded before the rows existed. */
	public static void reloadCaches() {
		RadiusConfiguration.getInstance().forceReload();
		SharedSecret.getInstance().forceReload();
		ClientRepository.getInstance().reload(true);
		ClientBalanceRepository.getInstance().reload(true);
		GatewayRepository.getInstance().reload(true);
		DestinationRepository.getInstance().reload(true);
		RateRepository.getInstance().reload(true);
		DestinationRatePlanRepository.getInstance().reload(true);
		PinRepository.getInstance().reload(true);
		PinBatchRepository.getInstance().reload(true);
		GatewayPinBatchRepository.getInstance().reload(true);
		CallingIDRepository.getInstance().reload(true);
		RouteRepository.getInstance().reload(true);
	}

	public static void setNasType(int nasType) throws Exception {
		sql("update vbSharedSecret set NASTypeID = " + nasType + " where id = " + SHARED_SECRET_ID);
		// SharedSecret keeps the rows in memory, so the new type counts only after the reload.
		SharedSecret.getInstance().forceReload();
	}

	public static void setCallLimit(long limit) throws Exception {
		sql("update vbRadiusConfiguration set configurationValue = '" + limit + "' where configurationID = 19");
		// RadiusConfiguration likewise keeps its values in memory.
		RadiusConfiguration.getInstance().forceReload();
	}

	/** Deletes the rows of the tests (the CDR month tables stay) and puts back the settings. */
	public static void removeRows() throws Exception {
		deleteRows();
		// The test row goes before the saved rows come back, since they share its ip.
		sql("delete from vbSharedSecret where id = " + SHARED_SECRET_ID);
		for (String row : savedSharedSecrets) {
			sql(row);
		}
		savedSharedSecrets.clear();
		// No saved value means configuration 19 had no row to read.
		if (savedCallLimit != null) {
			setCallLimit(Long.parseLong(savedCallLimit));
		}
		// Reloaded so the NAS rows in memory match the table again.
		SharedSecret.getInstance().forceReload();
	}

	private static void deleteRows() throws Exception {
		deleteRows(9210, 9299);
		// Gateway PIN batches are found by their PIN batch id.
		sql("delete from vbGatewayPinBatch where gpbPinBatchID between 9210 and 9299");
		sql("delete from vbStop_Accounting_Request where Acct_Session_Id like 'radiustest-%'");
		// "\\_" reaches LIKE as \_, a literal underscore, whereas a plain _ would match any one
		// character. The month tables themselves stay.
		for (String table : tables("vbSuccessfulCDR\\_%")) {
			sql("delete from " + table + " where orgClientAccountID between 9210 and 9299");
		}
		for (String table : tables("vbFailedCDR\\_%")) {
			sql("delete from " + table + " where orgClientAccountID between 9210 and 9299");
		}
		for (String table : tables("vbResellerCDR\\_%")) {
			sql("delete from " + table + " where resellerAccountID between 9210 and 9299");
		}
	}

	// ---------------------------------------------------------------------------------------------
	// database
	// ---------------------------------------------------------------------------------------------

	/** Deletes the client, rate, route, PIN and running call rows of the id range from..to. */
	public static void deleteRows(long from, long to) throws Exception {
		// Each entry is split at ':' into table and column.
		for (String t : TABLES) {
			String[] tc = t.split(":");
			sql("delete from " + tc[0] + " where " + tc[1] + " between " + from + " and " + to);
		}
	}

	public static void sql(String... statements) throws Exception {
		// One connection and one statement serve all statements; the connection goes back to
		// DatabaseManager even when one fails.
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			for (String sql : statements) {
				st.executeUpdate(sql);
			}
			st.close();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/** The first column of each row of the query, as text. */
	public static List<String> query(String sql) throws Exception {
		List<String> result = new ArrayList<String>();
		Connection cn = DatabaseManager.getInstance().getConnection();
		try {
			Statement st = cn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				// SQL NULL comes back as null in the list.
				result.add(rs.getString(1));
			}
			st.close();
		} finally {
			DatabaseManager.getInstance().freeConnection(cn);
		}
		return result;
	}

	public static double balance(long account) throws Exception {
		// An account without a balance row makes get(0) throw IndexOutOfBoundsException.
		return Double.parseDouble(query("select cbBalance from vbClientBalance where cbAccountID = " + account).get(0));
	}

	public static List<String> tables(String like) throws Exception {
		return query("show tables like '" + like + "'");
	}

	// ---------------------------------------------------------------------------------------------
	// the server
	// ---------------------------------------------------------------------------------------------

	/**
	 * Starts RadiusServerApp (its listening threads on the ports of keys 1, 2, 3) once in this JVM.
	 * Its start calls System.exit when a port is taken, so the ports are checked first.
	 */
	public static synchronized void startServer() throws Exception {
		if (serverStarted) {
			return;
		}
		for (int port : new int[] { port(RadiusConfigurationConstants.AUTHENTICATION_PORT_ID), port(RadiusConfigurationConstants.ACCOUNTING_PORT_ID), port(RadiusConfigurationConstants.ROUTING_PORT_ID) }) {
			try {
				// Binding and closing at once shows that the port is free.
				new DatagramSocket(port).close();
			} catch (Exception e) {
				fail("UDP port " + port + " is taken: stop the RADIUS server running on this machine before the tests");
			}
		}
		RadiusServerApp.main(new String[0]);
		serverStarted = true;
	}

	public static int port(long key) {
		// The configuration value must be a number, or parseInt throws NumberFormatException.
		return Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(key));
	}

	// ---------------------------------------------------------------------------------------------
	// RADIUS packets (RFC 2865, 2866)
	// ---------------------------------------------------------------------------------------------

	public static byte[] attr(int type, String value) {
		return attr(type, value.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] attr(int type, int value) {
		// Big-endian 32-bit: 95 becomes 00 00 00 5F.
		return attr(type, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	public static byte[] ipAttr(int type, String ip) throws Exception {
		return attr(type, InetAddress.getByName(ip).getAddress());
	}

	static byte[] attr(int type, byte[] value) {
		// The length byte counts the 2-byte header, so the value must stay within 253 bytes.
		byte[] a = new byte[value.length + 2];
		a[0] = (byte) type;
		a[1] = (byte) a.length;
		System.arraycopy(value, 0, a, 2, value.length);
		return a;
	}

	/** A Vendor-Specific attribute (26) holding one sub-attribute. */
	public static byte[] vsa(int vendor, int type, String value) {
		byte[] v = value.getBytes(StandardCharsets.UTF_8);
		// 8 bytes come before the text: type 26, length, 4-byte vendor id, vendor type and vendor
		// length, so the text may hold up to 247 bytes.
		byte[] a = new byte[v.length + 8];
		a[0] = 26;
		a[1] = (byte) a.length;
		a[2] = (byte) (vendor >> 24);
		a[3] = (byte) (vendor >> 16);
		a[4] = (byte) (vendor >> 8);
		a[5] = (byte) vendor;
		a[6] = (byte) type;
		// The sub-length counts its own 2 bytes too.
		a[7] = (byte) (v.length + 2);
		System.arraycopy(v, 0, a, 8, v.length);
		return a;
	}

	/** The time as Cisco writes it in h323-setup-time and the like. */
	public static String h323Time(long millis) {
		// Locale.US keeps day and month names English whatever the default locale, and the UTC
		// zone prints as "UTC".
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS zzz EEE MMM dd yyyy", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(millis));
	}

	/**
	 * Sends a request from 127.0.0.1 to the port and returns the reply, whose Response Authenticator is
	 * checked. Access-Request (1) gets a random Request Authenticator, Accounting-Request (4) the MD5 one.
	 */
	public static Reply send(int port, int code, byte[]... attributes) throws Exception {
		ByteArrayOutputStream attrs = new ByteArrayOutputStream();
		for (byte[] a : attributes) {
			attrs.write(a);
		}
		byte[] body = attrs.toByteArray();
		// The 20-byte header holds code, identifier, a 2-byte length and a 16-byte authenticator.
		int length = 20 + body.length;
		// A fresh identifier, which the reply must echo.
		int identifier = new SecureRandom().nextInt(256);
		byte[] authenticator = new byte[16];
		if (code == 1) {
			new SecureRandom().nextBytes(authenticator);
		} else {
			// As RFC 2866 gives it: MD5 over code, identifier, length, 16 zero bytes, the
			// attributes and the secret.
			authenticator = md5(header(code, identifier, length), new byte[16], body, SECRET.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(header(code, identifier, length));
		packet.write(authenticator);
		packet.write(body);
		byte[] request = packet.toByteArray();

		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(NAS_IP));
		try {
			// receive throws SocketTimeoutException after 10 s without a reply.
			socket.setSoTimeout(10000);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(NAS_IP), port));
			// 4096 bytes is the largest RADIUS packet.
			byte[] buffer = new byte[4096];
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			byte[] data = Arrays.copyOf(response.getData(), response.getLength());
			int replyLength = (data[2] & 0xff) << 8 | (data[3] & 0xff);
			assertEquals(data.length, replyLength, "reply length field");
			assertEquals(identifier, data[1] & 0xff, "reply identifier");
			// MD5 over the reply's code, identifier and length, the request's authenticator, the
			// reply's attributes and the secret.
			byte[] expected = md5(Arrays.copyOfRange(data, 0, 4), authenticator, Arrays.copyOfRange(data, 20, data.length),
					SECRET.getBytes(StandardCharsets.UTF_8));
			assertArrayEquals(expected, Arrays.copyOfRange(data, 4, 20), "Response Authenticator");
			return new Reply(data);
		} finally {
			socket.close();
		}
	}

	private static byte[] header(int code, int identifier, int length) {
		return new byte[] { (byte) code, (byte) identifier, (byte) (length >> 8), (byte) length };
	}

	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] p : parts) {
			md.update(p);
		}
		return md.digest();
	}

	/** A reply: its code and attributes. */
	public static class Reply {
		public final int code;
		final byte[] data;

		Reply(byte[] data) {
			this.data = data;
			this.code = data[0] & 0xff;
		}

		/** The value of the first attribute of the type, or null. */
		public byte[] attribute(int type) {
			// The walk stops at an attribute shorter than its 2-byte header or one running past
			// the end; a length of 0 would otherwise never advance i.
			for (int i = 20; i + 2 <= data.length && data[i + 1] >= 2; i += data[i + 1] & 0xff) {
				if ((data[i] & 0xff) == type) {
					return Arrays.copyOfRange(data, i + 2, i + (data[i + 1] & 0xff));
				}
			}
			return null;
		}

		/** The text of the first vendor sub-attribute of the vendor and type, or null. */
		public String vsa(int vendor, int type) {
			for (int i = 20; i + 2 <= data.length && data[i + 1] >= 2; i += data[i + 1] & 0xff) {
				if ((data[i] & 0xff) == 26) {
					int v = (data[i + 2] & 0xff) << 24 | (data[i + 3] & 0xff) << 16 | (data[i + 4] & 0xff) << 8 | (data[i + 5] & 0xff);
					if (v == vendor && (data[i + 6] & 0xff) == type) {
						// Only the first sub-attribute of each Vendor-Specific attribute is read,
						// and its text is the sub-length minus 2.
						return new String(data, i + 8, (data[i + 7] & 0xff) - 2, StandardCharsets.UTF_8);
					}
				}
			}
			return null;
		}

		public int attributeCount() {
			int n = 0;
			for (int i = 20; i + 2 <= data.length && data[i + 1] >= 2; i += data[i + 1] & 0xff) {
				n++;
			}
			return n;
		}
	}
}
