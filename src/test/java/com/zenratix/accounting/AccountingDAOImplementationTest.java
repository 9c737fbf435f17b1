package com.zenratix.accounting;

import static com.zenratix.RadiusTestSupport.DESTINATION;
import static com.zenratix.RadiusTestSupport.balance;
import static com.zenratix.RadiusTestSupport.client;
import static com.zenratix.RadiusTestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import billing.LeaseDTO;

import com.zenratix.RadiusTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The successful CDR in the switch's form (SuccessfulStopAccountingThread): the switch has rated the
 * call and leased the balances, and hands the rate details of the caller and its reseller.
 */
public class AccountingDAOImplementationTest {

	/**
	 * Base rows first, then 9251 before 9250, whose row refers to it; the caches are reloaded so
	 * the DAO sees both new clients.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		RadiusTestSupport.insertBaseRows();
		client(9251, 4, -1, 9210, 20.0, 1, -1);
		client(9250, 1, 9251, 9210, 10.0, 1, -1);
		RadiusTestSupport.reloadCaches();
	}

	@AfterAll
	static void tearDown() throws Exception {
		RadiusTestSupport.removeRows();
	}

	@Test
	void switchCallWritesCDRAndResellerCDRAndChargesBalancesAndLeasesOnce() throws Exception {
		long now = System.currentTimeMillis();
		AccountingRequestDTO call = new AccountingRequestDTO();
		// The retry below sends this same object again, so the session id and unique string repeat
		// exactly.
		call.Acct_Session_Id = call.uniqueCheckingStr = "radiustest-dao-1";
		call.User_Name = call.Calling_Station_Id = "5550000";
		call.Called_Station_Id_In = call.Called_Station_Id_Out = DESTINATION + "0000701";
		call.h323_remote_address = "127.0.92.50";
		call.terminating_IP_Address = "127.0.92.19";
		call.orgClientAccountID = 9250;
		call.terClientAccountID = 9219;
		call.h323_setup_time = now - 70000;
		call.h323_connect_time = now - 61000;
		call.h323_disconnect_time = now;
		call.rateAndLeaseDTOList = new ArrayList<RateAndLeaseDetailsDTO>();
		call.rateAndLeaseDTOList.add(rateDetails(9250, -1, 1.2));
		call.rateAndLeaseDTOList.add(rateDetails(9251, 9250, 0.9));
		ConcurrentHashMap<Long, LeaseDTO> leases = new ConcurrentHashMap<Long, LeaseDTO>();
		leases.put(9250L, lease(5.0));
		leases.put(9251L, lease(5.0));

		AccountingDAO dao = AccountingDAO.getInstance();
		assertTrue(dao.insertSuccessfulStopAccountingRequest(call, "127.0.0.1", leases));
		// CDR tables are split by month since the epoch: now / MILLIS_IN_MONTH is the table
		// suffix, the same one the DAO writes to.
		long month = now / AccountingDAOImplementation.MILLIS_IN_MONTH;
		// 120 is the billed duration from the rate details; 61 is connect (now - 61000) to
		// disconnect (now) in seconds.
		List<String> cdr = List.of("9250;9219;9210;120;1.2;61");
		String cdrQuery = "select concat_ws(';', orgClientAccountID, terClientAccountID, orgRateID, orgBilledDuration, orgBilledAmount,"
				+ " terBilledDuration) from vbSuccessfulCDR_" + month + " where acctSessionID = 'radiustest-dao-1'";
		String resellerQuery = "select concat_ws(';', resellerAccountID, childAccountID, orgBilledAmount) from vbResellerCDR_" + month
				+ " where childAccountID = 9250";
		assertEquals(cdr, query(cdrQuery));
		assertEquals(List.of("9251;9250;0.9"), query(resellerQuery));
		// Each account is charged its own amount: 10.0 - 1.2 = 8.8 for 9250 and 20.0 - 0.9 = 19.1
		// for 9251.
		assertEquals(8.8, balance(9250), 1e-9);
		assertEquals(19.1, balance(9251), 1e-9);
		// The same amounts come off the leases passed in: 5.0 - 1.2 = 3.8 and 5.0 - 0.9 = 4.1.
		assertEquals(3.8, leases.get(9250L).leaseAmount, 1e-9);
		assertEquals(4.1, leases.get(9251L).leaseAmount, 1e-9);

		// the same stop again (the switch's retry): no second CDR, no second charge, and no failure
		assertTrue(dao.insertSuccessfulStopAccountingRequest(call, "127.0.0.1", leases));
		assertEquals(cdr, query(cdrQuery));
		assertEquals(8.8, balance(9250), 1e-9);
	}

	/**
	 * Each entry bills 120 s at rate 9210 on DESTINATION; the 9251 entry with child 9250 is what
	 * yields the reseller CDR.
	 */
	private static RateAndLeaseDetailsDTO rateDetails(long account, long child, double amount) {
		RateAndLeaseDetailsDTO dto = new RateAndLeaseDetailsDTO();
		dto.m_accountID = account;
		dto.m_childAccountID = child;
		dto.m_rateID = 9210;
		dto.m_DestCode = DESTINATION;
		dto.m_billedDuration = 120;
		dto.m_AggregateBilledAmount = amount;
		return dto;
	}

	private static LeaseDTO lease(double amount) {
		LeaseDTO lease = new LeaseDTO();
		lease.leaseAmount = amount;
		return lease;
	}
}
