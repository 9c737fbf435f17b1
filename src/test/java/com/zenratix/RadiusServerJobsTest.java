package com.zenratix;

import static com.zenratix.RadiusTestSupport.CISCO;
import static com.zenratix.RadiusTestSupport.DESTINATION;
import static com.zenratix.RadiusTestSupport.QUINTUM;
import static com.zenratix.RadiusTestSupport.attr;
import static com.zenratix.RadiusTestSupport.balance;
import static com.zenratix.RadiusTestSupport.h323Time;
import static com.zenratix.RadiusTestSupport.ipAttr;
import static com.zenratix.RadiusTestSupport.port;
import static com.zenratix.RadiusTestSupport.query;
import static com.zenratix.RadiusTestSupport.send;
import static com.zenratix.RadiusTestSupport.setNasType;
import static com.zenratix.RadiusTestSupport.vsa;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenratix.RadiusTestSupport.Reply;
import com.zenratix.utils.RadiusConfigurationConstants;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authentication, accounting and routing of the RADIUS server: RadiusServerApp runs with its listening threads on the ports of
 * keys 1-3; the tests send RADIUS packets from 127.0.0.1 (vbSharedSecret 9210, NAS type per test) and
 * check the replies and the rows in MariaDB.
 */
public class RadiusServerJobsTest {
	/**
	 * RADIUS packet codes of RFC 2865 and 2866, compared with the first byte of each reply.
	 */
	static final int ACCESS_REQUEST = 1, ACCESS_ACCEPT = 2, ACCESS_REJECT = 3, ACCOUNTING_REQUEST = 4, ACCOUNTING_RESPONSE = 5;
	/**
	 * 30 days are 2,592,000,000 ms. The CDR month tables are looked up by the suffix now /
	 * MILLIS_IN_MONTH, counted from the epoch.
	 */
	static final long MILLIS_IN_MONTH = 30L * 24L * 3600L * 1000L;

	@BeforeAll
	static void setUp() throws Exception {
		RadiusTestSupport.insertBaseRows();
		// the carrier's gateway answers on a fixed port, which the routes name
		RadiusTestSupport.sql("update vbGtway set gtPort = 1720 where gtGatewayID = 9219");
		// 9210 prepaid with 10.00; 9211 zero balance; 9212 blocked; 9213 child of the reseller 9214
		RadiusTestSupport.client(9210, 1, -1, 9210, 10.0, 1, -1);
		RadiusTestSupport.gateway(9210);
		RadiusTestSupport.route(9210, 9210);
		RadiusTestSupport.client(9211, 1, -1, 9210, 0.0, 1, -1);
		RadiusTestSupport.gateway(9211);
		RadiusTestSupport.client(9212, 1, -1, 9210, 10.0, 2, -1);
		RadiusTestSupport.gateway(9212);
		// Reseller 9214 is inserted before its child 9213, which names it as parent. Only
		// originating clients (type 1) get a gateway, so 9214 has none.
		RadiusTestSupport.client(9214, 4, -1, 9210, 20.0, 1, -1);
		RadiusTestSupport.client(9213, 1, 9214, 9210, 10.0, 1, -1);
		RadiusTestSupport.gateway(9213);
		// The caches are reloaded after the start so that the repositories the server uses hold
		// the rows inserted above.
		RadiusTestSupport.startServer();
		RadiusTestSupport.reloadCaches();
	}

	@AfterAll
	static void tearDown() throws Exception {
		RadiusTestSupport.removeRows();
	}

	/** Authentication (no Called-Station-Id) and authorization of a client with balance and rate. */
	@Test
	void accessRequestAcceptedWithCreditOfEachNasType() throws Exception {
		int auth = port(RadiusConfigurationConstants.AUTHENTICATION_PORT_ID);
		byte[] user = attr(1, "radius9210");
		byte[] ciscoGateway = vsa(CISCO, 23, "h323-remote-address=127.0.92.10");

		setNasType(SharedSecret.CISCO_TERMINATION); // Cisco
		// Without Called-Station-Id (30) only the balance is checked, and the credit amount is the
		// 10.00 inserted in setUp.
		Reply r = send(auth, ACCESS_REQUEST, user, ciscoGateway);
		assertEquals(ACCESS_ACCEPT, r.code);
		assertEquals("h323-credit-amount=10.00", r.vsa(CISCO, 101));
		assertEquals("h323-return-code=0", r.vsa(CISCO, 103));
		r = send(auth, ACCESS_REQUEST, user, attr(30, DESTINATION + "0000401"), ciscoGateway);
		assertEquals(ACCESS_ACCEPT, r.code);
		// 10.00 at 0.60 a minute = 1000 s, in whole 60 s intervals
		assertEquals("h323-credit-time=960", r.vsa(CISCO, 102));
		assertEquals("h323-ivr-in=DURATION:960", r.vsa(CISCO, 1));
		assertEquals("h323-return-code=0", r.vsa(CISCO, 103));

		setNasType(SharedSecret.QUINTUM_TERMINATION); // Quintum
		byte[] quintumGateway = vsa(QUINTUM, 23, "h323-remote-address=127.0.92.10");
		r = send(auth, ACCESS_REQUEST, user, quintumGateway);
		assertEquals(ACCESS_ACCEPT, r.code);
		assertEquals("h323-credit-amount=10.00", r.vsa(QUINTUM, 101));
		r = send(auth, ACCESS_REQUEST, user, attr(30, DESTINATION + "0000101"), quintumGateway);
		assertEquals(ACCESS_ACCEPT, r.code);
		assertEquals("h323-credit-time=960", r.vsa(QUINTUM, 102));
		assertEquals("h323-return-code=0", r.vsa(QUINTUM, 103));

		setNasType(SharedSecret.GNUGK); // GnuGK: the caller's address in Framed-IP-Address, the credit time in Session-Timeout
		byte[] framedIP = ipAttr(8, "127.0.92.10");
		r = send(auth, ACCESS_REQUEST, user, framedIP);
		assertEquals(ACCESS_ACCEPT, r.code);
		// The GnuGK reply carries its credit amount as a Quintum sub-attribute.
		assertEquals("h323-credit-amount=10.00", r.vsa(QUINTUM, 101));
		r = send(auth, ACCESS_REQUEST, user, attr(30, DESTINATION + "0000301"), framedIP);
		assertEquals(ACCESS_ACCEPT, r.code);
		// Session-Timeout (27) is a 4-byte big-endian integer: 0x03c0 = 3 * 256 + 192 = 960 s, the
		// same credit time as above.
		assertArrayEquals(new byte[] { 0, 0, 3, (byte) 0xc0 }, r.attribute(27));

		setNasType(SharedSecret.ITELSWITCH_PLUS); // Asterisk / iTelSwitchPlus
		// Asterisk sends the Cisco vendor id with user@address, while its reply is read under the
		// Quintum vendor.
		byte[] asteriskGateway = vsa(CISCO, 23, "h323-remote-address=radius9210@127.0.92.10");
		r = send(auth, ACCESS_REQUEST, user, asteriskGateway);
		assertEquals(ACCESS_ACCEPT, r.code);
		assertEquals("h323-credit-amount=10.00", r.vsa(QUINTUM, 101));
		assertEquals("h323-return-code=0", r.vsa(QUINTUM, 103));
		r = send(auth, ACCESS_REQUEST, user, attr(30, DESTINATION + "0000801"), asteriskGateway);
		assertEquals(ACCESS_ACCEPT, r.code);
		assertEquals("h323-credit-time=960", r.vsa(QUINTUM, 102));
	}

	/** Access-Reject with the h323-return-code of the reason (Cisco). */
	@Test
	void accessRequestRejectedWithReturnCode() throws Exception {
		setNasType(SharedSecret.CISCO_TERMINATION);
		int auth = port(RadiusConfigurationConstants.AUTHENTICATION_PORT_ID);
		String dialed = DESTINATION + "0000402";
		Reply r = send(auth, ACCESS_REQUEST, attr(1, "nobody"), attr(30, dialed), vsa(CISCO, 23, "h323-remote-address=127.0.92.99"));
		assertEquals(ACCESS_REJECT, r.code);
		assertEquals("h323-return-code=1", r.vsa(CISCO, 103), "unknown client");
		r = send(auth, ACCESS_REQUEST, attr(1, "radius9212"), attr(30, dialed), vsa(CISCO, 23, "h323-remote-address=127.0.92.12"));
		assertEquals(ACCESS_REJECT, r.code);
		assertEquals("h323-return-code=7", r.vsa(CISCO, 103), "blocked client");
		r = send(auth, ACCESS_REQUEST, attr(1, "radius9211"), attr(30, dialed), vsa(CISCO, 23, "h323-remote-address=127.0.92.11"));
		assertEquals(ACCESS_REJECT, r.code);
		assertEquals("h323-return-code=4", r.vsa(CISCO, 103), "zero balance");
		// 88880000402 does not start with the code 99921, so it matches no destination and no
		// rate.
		r = send(auth, ACCESS_REQUEST, attr(1, "radius9210"), attr(30, "88880000402"), vsa(CISCO, 23, "h323-remote-address=127.0.92.10"));
		assertEquals(ACCESS_REJECT, r.code);
		assertEquals("h323-return-code=21", r.vsa(CISCO, 103), "no rate");
	}

	/**
	 * Start -> a running call; Stop with connect and disconnect times -> the successful CDR, the
	 * client's and its reseller's balances lowered by the rated amounts, the running call gone; the
	 * next call to the same number is a running call again.
	 */
	@Test
	void accountingStartAndSuccessfulStop() throws Exception {
		setNasType(SharedSecret.CISCO_TERMINATION);
		String dialed = DESTINATION + "0000403";
		long now = System.currentTimeMillis();
		byte[][] call = call("radiustest-r2-1", dialed, "127.0.92.13", now - 100000);
		assertEquals(ACCOUNTING_RESPONSE, accounting(1, call).code);
		assertEquals(List.of("9213"), query("select orgClientAccountID from vbRunningCall where acctSessionId = 'radiustest-r2-1'"));
		// a Start without a disconnect time keeps its setup time
		long setupTime = Long.parseLong(query("select setupTime from vbRunningCall where acctSessionId = 'radiustest-r2-1'").get(0));
		assertEquals(now - 100000, setupTime, 5000);

		// 95 s of talk: billed 120 s at 0.60 a minute
		Reply r = accounting(2, call, vsa(CISCO, 28, "h323-connect-time=" + h323Time(now - 95000)),
				vsa(CISCO, 29, "h323-disconnect-time=" + h323Time(now)), vsa(CISCO, 30, "h323-disconnect-cause=10"), attr(46, 95));
		assertEquals(ACCOUNTING_RESPONSE, r.code);
		String table = "vbSuccessfulCDR_" + (now / MILLIS_IN_MONTH);
		// 120 s at 0.60 a minute gives 1.2. The h323-disconnect-cause "10" is stored as 16, read
		// as hexadecimal.
		assertEquals(List.of("9213;9210;120;1.2;127.0.0.1;16"), query("select concat_ws(';', orgClientAccountID, orgRateID, orgBilledDuration,"
				+ " orgBilledAmount, inet_ntoa(nasIPAddress), disconnectCauseCode) from " + table + " where acctSessionID = 'radiustest-r2-1'"));
		// 10.00 - 1.20.
		assertEquals(8.8, balance(9213), 1e-9);
		String resellerTable = "vbResellerCDR_" + (now / MILLIS_IN_MONTH);
		assertEquals(List.of("9213;120;1.2"), query("select concat_ws(';', childAccountID, orgBilledDuration, orgBilledAmount) from "
				+ resellerTable + " where resellerAccountID = 9214"));
		// The reseller is charged the same 1.20 on its own balance: 20.00 - 1.20.
		assertEquals(18.8, balance(9214), 1e-9);
		assertEquals(List.of(), query("select ID from vbRunningCall where orgClientAccountID = 9213"));

		// After the Stop, a new session to the same number is accepted and runs again.
		assertEquals(ACCOUNTING_RESPONSE, accounting(1, call("radiustest-r2-2", dialed, "127.0.92.13", now)).code);
		assertEquals(List.of("9213"), query("select orgClientAccountID from vbRunningCall where acctSessionId = 'radiustest-r2-2'"));
	}

	/** Stop with no connection -> a failed CDR, the balance untouched, the running call gone. */
	@Test
	void accountingStopWithoutConnectionWritesFailedCDR() throws Exception {
		setNasType(SharedSecret.CISCO_TERMINATION);
		long now = System.currentTimeMillis();
		// No h323-connect-time and an Acct-Session-Time of 0 make this a call that never
		// connected.
		byte[][] call = call("radiustest-r2-3", DESTINATION + "0000404", "127.0.92.10", now - 20000);
		assertEquals(ACCOUNTING_RESPONSE, accounting(1, call).code);
		// Read after the Start, so only the Stop could change it.
		double before = balance(9210);
		Reply r = accounting(2, call, vsa(CISCO, 29, "h323-disconnect-time=" + h323Time(now)), vsa(CISCO, 30, "h323-disconnect-cause=11"),
				attr(46, 0));
		assertEquals(ACCOUNTING_RESPONSE, r.code);
		String table = "vbFailedCDR_" + (now / MILLIS_IN_MONTH);
		List<String> rows = List.of();
		// Up to 50 tries 100 ms apart, 5 s in all. The month table may not exist yet, so its
		// presence is checked before it is queried.
		for (int i = 0; i < 50 && rows.isEmpty(); i++) {
			// written by RadiusFailedCallProcessorThread from its queue
			Thread.sleep(100);
			rows = RadiusTestSupport.tables(table).isEmpty() ? rows
					: query("select concat_ws(';', orgClientAccountID, orgDestCode, disconnectCauseCode) from " + table
							+ " where acctSessionID = 'radiustest-r2-3'");
		}
		// orgDestCode holds the matched code 99921, not the dialed number. Cause "11" is stored as
		// 17.
		assertEquals(List.of("9210;" + DESTINATION + ";17"), rows);
		assertEquals(before, balance(9210), 1e-9);
		assertEquals(List.of(), query("select ID from vbRunningCall where acctSessionId = 'radiustest-r2-3'"));
	}

	/** Stop without the caller's address -> the port-based CDR of the NAS port. */
	@Test
	void accountingStopWithoutOriginatingAddressWritesPortBasedCDR() throws Exception {
		setNasType(SharedSecret.CISCO_TERMINATION);
		long now = System.currentTimeMillis();
		// Acct-Status-Type 2 (Stop) with no h323-remote-address. The Cisco sub-attribute 2 carries
		// the NAS port 7.
		Reply r = send(port(RadiusConfigurationConstants.ACCOUNTING_PORT_ID), ACCOUNTING_REQUEST, attr(40, 2), attr(44, "radiustest-port-1"), attr(1, "5550000"),
				attr(30, DESTINATION + "0000405"), ipAttr(4, "127.0.0.1"), vsa(CISCO, 2, "7"),
				vsa(CISCO, 28, "h323-connect-time=" + h323Time(now - 30000)), vsa(CISCO, 29, "h323-disconnect-time=" + h323Time(now)),
				attr(46, 30));
		assertEquals(ACCOUNTING_RESPONSE, r.code);
		// concat_ws skips NULLs but keeps empty strings, so the empty third field means
		// h323_remote_address holds an empty string.
		assertEquals(List.of("127.0.0.1;7;;30"), query("select concat_ws(';', NAS_IP_Address, Tenor_NAS_Port, h323_remote_address,"
				+ " Acct_Session_Time) from vbStop_Accounting_Request where Acct_Session_Id = 'radiustest-port-1'"));
	}

	/** A routing request from an SVI NAS -> Access-Accept with the route; no route -> Access-Reject. */
	@Test
	void routingRequestAnsweredWithRoute() throws Exception {
		setNasType(SharedSecret.SVI);
		int routing = port(RadiusConfigurationConstants.ROUTING_PORT_ID);
		Reply r = send(routing, ACCESS_REQUEST, attr(1, "radius9210"), attr(30, DESTINATION + "0000501"),
				vsa(CISCO, 1, "h323-gw-address=127.0.92.10"));
		assertEquals(ACCESS_ACCEPT, r.code);
		assertEquals("h323-ivr-in=SquireBilling:" + DESTINATION + "0000501@127.0.92.19:1720", r.vsa(CISCO, 1));

		r = send(routing, ACCESS_REQUEST, attr(1, "radius9210"), attr(30, "88880000501"), vsa(CISCO, 1, "h323-gw-address=127.0.92.10"));
		assertEquals(ACCESS_REJECT, r.code);
		// A rejected routing request carries no attributes at all, not even a return code.
		assertEquals(0, r.attributeCount());
	}

	/** The attributes of one call as a Cisco gateway sends them with each Accounting-Request. */
	private static byte[][] call(String session, String dialed, String callerGateway, long setupTime) throws Exception {
		// 44 is Acct-Session-Id, 1 User-Name, 30 Called-Station-Id, 31 Calling-Station-Id and 4
		// NAS-IP-Address. The caller's gateway decides the client, not User-Name.
		return new byte[][] { attr(44, session), attr(1, "caller"), attr(30, dialed), attr(31, "5550000"), ipAttr(4, "127.0.0.1"),
				vsa(CISCO, 23, "h323-remote-address=" + callerGateway), vsa(CISCO, 25, "h323-setup-time=" + h323Time(setupTime)) };
	}

	private static Reply accounting(int statusType, byte[][] call, byte[]... more) throws Exception {
		// One slot more for Acct-Status-Type (40), which goes first: 1 is Start, 2 is Stop.
		byte[][] all = new byte[call.length + more.length + 1][];
		all[0] = attr(40, statusType);
		System.arraycopy(call, 0, all, 1, call.length);
		System.arraycopy(more, 0, all, 1 + call.length, more.length);
		return send(port(RadiusConfigurationConstants.ACCOUNTING_PORT_ID), ACCOUNTING_REQUEST, all);
	}
}
