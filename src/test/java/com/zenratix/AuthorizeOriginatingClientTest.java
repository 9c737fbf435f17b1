package com.zenratix;

import static com.zenratix.RadiusTestSupport.DESTINATION;
import static com.zenratix.RadiusTestSupport.NAS_IP;
import static com.zenratix.RadiusTestSupport.client;
import static com.zenratix.RadiusTestSupport.gateway;
import static com.zenratix.RadiusTestSupport.query;
import static com.zenratix.RadiusTestSupport.runningCall;
import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reject reasons of AccountingAuthenticationUtil.authorizeOriginatingClient on which every NAS type's
 * Access-Accept rests (unknown client, blocked client, zero balance and no rate go through the server in
 * RadiusServerJobsTest), and the call cap of key 19.
 */
public class AuthorizeOriginatingClientTest {
	static final String DIALED = DESTINATION + "0000601";

	@BeforeAll
	static void setUp() throws Exception {
		RadiusTestSupport.insertBaseRows();
		client(9220, 1, -1, 9210, 10.0, 1, -1);
		gateway(9220);
		// a terminating-only client calling from an originating gateway
		client(9221, 2, -1, 9210, 10.0, 1, -1);
		gateway(9221);
		// one call at a time, one running
		client(9222, 1, -1, 9210, 10.0, 1, 1);
		gateway(9222);
		runningCall(9222, 9222);
		// less than the first 60 s interval
		client(9223, 1, -1, 9210, 0.005, 1, -1);
		gateway(9223);
		// rate plan 9211: a slotted rate without slots
		client(9224, 1, -1, 9211, 10.0, 1, -1);
		gateway(9224);
		// children of resellers: without rate plan, at its call limit, without balance, blocked
		client(9235, 4, -1, -1, 10.0, 1, -1);
		client(9225, 1, 9235, 9210, 10.0, 1, -1);
		gateway(9225);
		client(9236, 4, -1, 9210, 10.0, 1, 1);
		client(9226, 1, 9236, 9210, 10.0, 1, -1);
		gateway(9226);
		runningCall(9226, 9226);
		client(9237, 4, -1, 9210, 0.0, 1, -1);
		client(9227, 1, 9237, 9210, 10.0, 1, -1);
		gateway(9227);
		client(9238, 4, -1, 9210, 10.0, 2, -1);
		client(9228, 1, 9238, 9210, 10.0, 1, -1);
		gateway(9228);
		// PIN clients: one of a batch that no gateway may take, one with a prefix it does not dial
		long now = System.currentTimeMillis();
		client(9229, 1, -1, 9210, 10.0, 1, -1);
		sql("insert into vbPinBatch (pbID, pbActivationTime, pbLastModificationTime) values (9229, 0, " + now + ")");
		sql("insert into vbPin (pinNO, pinSerialNo, pinAccountID, pinBatchID, pinLastModificationTime) values ('92290001', 'S9229', 9229, 9229, "
				+ now + ")");
		client(9230, 1, -1, 9210, 10.0, 1, -1);
		sql("insert into vbPin (pinNO, pinSerialNo, pinAccountID, pinBatchID, pinLastModificationTime) values ('92300001', 'S9230', 9230, -1, "
				+ now + ")");
		sql("insert into vbCallingID (ciCallingIDID, ciAccountID, ciCallingIDCode, ciCallingIDType, ciLastModificationTime) values (9230, 9230, '5592', 1, "
				+ now + ")");
		// calling-ID codes of terminating clients: 5596 of two, its prefix 559 of one
		for (String row : new String[] { "9231, 9221, '5596'", "9232, 9220, '5596'", "9233, 9221, '559'" }) {
			sql("insert into vbCallingID (ciCallingIDID, ciAccountID, ciCallingIDCode, ciCallingIDType, ciLastModificationTime) values (" + row + ", 2, "
					+ now + ")");
		}
		RadiusTestSupport.reloadCaches();
	}

	@AfterAll
	static void tearDown() throws Exception {
		RadiusTestSupport.removeRows();
	}

	private static int authorize(String userName, String callerGateway) {
		return AccountingAuthenticationUtil.authorizeOriginatingClient(userName, DIALED, "5550000", null, callerGateway, NAS_IP, new HashMap());
	}

	@Test
	void clientOfTerminatingTypeIsNotFound() {
		assertEquals(-1, authorize("radius9221", "127.0.92.21"));
	}

	@Test
	void clientAtItsCallLimitIsRejected() {
		assertEquals(-9, authorize("radius9222", "127.0.92.22"));
	}

	@Test
	void balanceBelowTheFirstIntervalIsInsufficient() {
		assertEquals(-4, authorize("radius9223", "127.0.92.23"));
	}

	@Test
	void slottedRateWithoutSlotOfTheTimeIsNoRate() {
		assertEquals(-3, authorize("radius9224", "127.0.92.24"));
	}

	@Test
	void resellerWithoutRateIsNoRate() {
		assertEquals(-3, authorize("radius9225", "127.0.92.25"));
	}

	@Test
	void resellerAtItsCallLimitIsRejected() {
		assertEquals(-9, authorize("radius9226", "127.0.92.26"));
	}

	@Test
	void resellerWithoutBalanceIsRejected() {
		assertEquals(-12, authorize("radius9227", "127.0.92.27"));
	}

	@Test
	void blockedResellerIsRejected() {
		assertEquals(-6, authorize("radius9228", "127.0.92.28"));
	}

	@Test
	void pinOfABatchNotAllowedOnTheGatewayIsRejected() {
		assertEquals(-10, authorize("92290001", null));
	}

	@Test
	void pinClientDialingWithoutItsPrefixIsRejected() {
		assertEquals(-11, authorize("92300001", null));
	}

	/** A number whose longest calling-ID code is two clients' names no terminating client, nor the client of a shorter code. */
	@Test
	void callingIDCodeOfTwoClientsNamesNoTerminatingClient() {
		assertEquals(-1, AccountingAuthenticationUtil.getTerminatingClientAccountID(null, 0, "55961234", true));
	}

	/** Key 19 caps the calls running at once (vbRunningCall): at the cap a call is refused. */
	@Test
	void callCapOfKey19() throws Exception {
		assertEquals(1, authorize("radius9220", "127.0.92.20"));
		long running = Long.parseLong(query("select count(*) from vbRunningCall").get(0));
		String limit = query("select configurationValue from vbRadiusConfiguration where configurationID = 19").get(0);
		try {
			RadiusTestSupport.setCallLimit(running);
			assertEquals(-8, authorize("radius9220", "127.0.92.20"));
		} finally {
			RadiusTestSupport.setCallLimit(Long.parseLong(limit));
		}
	}
}
