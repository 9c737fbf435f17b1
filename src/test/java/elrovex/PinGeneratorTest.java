package elrovex;

import static com.zenratix.RadiusTestSupport.query;
import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.ClientRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obnenia.SIPDTO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pin.PinRepository;

import registrar.UserRepository;

import smssender.SMSPacketSender;
import smssender.SMSSenderThread;

import state.Dialog;

import stubs.SmsServerStub;

import util.ByteArray;
import util.ByteArrayInterface;

/**
 * Auto sign-up through ITelSwitchPinGeneratorImplementation (loaded by name by PinGenerator) with the
 * sign-up info of SignupInfoRepository, the program's caches after the RepositoryManager reload, and the
 * password SMS through smssender to the SMS server stand-in.
 */
public class PinGeneratorTest {
	static final String CALLER = "98301001";
	static final String OPERATOR = "9830";
	static final String PIN_9831 = "98319831";
	static SmsServerStub smsServer;

	@BeforeAll
	static void setUp() throws Exception {
		removeRows();
		long now = System.currentTimeMillis();
		sql("insert into vbRatePlan (rpID, rpLastModificationTime) values (9830, " + now + ")");
		sql("insert into vbPinBatch (pbID, pbActivationTime, pbLastModificationTime) values (9830, 0, " + now + ")");
		sql("insert into vbSignupInfo (suiId, countryCode, pinBatchID, ratePlanID, balance, currencyID, languageID, referenceCode, callLimit,"
				+ " suiLastModificationTime) values (9830, '9830', 9830, 9830, 5.0, 1, 2, '" + OPERATOR + "', 1, " + now + ")");
		sql("insert into vbClient (clAccountID, clCustomerID, clRatePlanID, clBillingPassword, clAuthenticationType, clLastModificationTime)"
				+ " values (9831, '" + PIN_9831 + "', 9830, 'old9831', 257, " + now + ")");
		sql("insert into vbPin (pinNO, pinSerialNo, pinAccountID, pinBatchID, pinLastModificationTime) values ('" + PIN_9831 + "', 'S9831', 9831, 9830, "
				+ now + ")");

		// the SMS sender reads vbSMSServerInfo once, as it starts; the row is removed at once (a shared table)
		smsServer = new SmsServerStub(0);
		sql("insert into vbSMSServerInfo (smsServerIP, smsServerPort, smsOperatorCode, smsSenderListenIP, smsSenderListenPort, smsCallerID)"
				+ " values ('127.0.0.1', " + smsServer.port() + ", '" + OPERATOR + "', '127.0.0.1', 1, '9830000')");
		SMSSenderThread.getInstance();
		sql("delete from vbSMSServerInfo where smsOperatorCode = '" + OPERATOR + "'");
	}

	@AfterAll
	static void tearDown() throws Exception {
		removeRows();
		smsServer.close();
	}

	@Test
	public void signUpCreatesAWorkingPinAndSmsesItsPassword() throws Exception {
		// the caches the switch holds before the sign-up
		PinRepository.getInstance();
		ClientRepository.getInstance();
		ByteArrayInterface userName = new ByteArray(CALLER.getBytes());
		assertNull(UserRepository.getInstance().getPassword(userName));

		Dialog dialog = new Dialog(SIPDTO.getInstance());
		dialog.m_callerID = CALLER;
		dialog.operatorCode = OPERATOR;
		assertTrue(PinGenerator.getInstance().generatePin(dialog));

		long account = dialog.m_orgClientID;
		assertEquals(List.of(account + ",9830,1,258,257"), query("select concat_ws(',', clAccountID, clRatePlanID, clMaxCalls, clIVRCurrencyAndLanguage,"
				+ " clAuthenticationType) from vbClient where clCustomerID = '" + CALLER + "'"));
		assertEquals(List.of(account + ",9830"), query("select concat_ws(',', pinAccountID, pinBatchID) from vbPin where pinNO = '" + CALLER + "'"));
		assertEquals(List.of("5"), query("select cbBalance from vbClientBalance where cbAccountID = " + account));
		assertEquals(List.of("1"), query("select cdPaymentType from vbClientDetails where cdClientAccountID = " + account));
		assertEquals(List.of(CALLER), query("select ciCallerIDCode from vbCallerID where ciAccountID = " + account));
		String password = query("select clBillingPassword from vbClient where clAccountID = " + account).get(0);

		// the registrar finds the new PIN and its password once RepositoryManager has reloaded the changed tables
		long end = System.currentTimeMillis() + 20000;
		ByteArrayInterface found = null;
		while (found == null && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			found = UserRepository.getInstance().getPassword(userName);
		}
		assertNotNull(found);
		assertEquals(password, found.toString());
		assertEquals(account, UserRepository.getInstance().getUserInformation(userName).m_accountID);

		Map<Integer, String> sms = smsTo(CALLER);
		assertTrue(sms.get(259).contains(password), sms.get(259));
		assertEquals("9830000", sms.get(261));
		assertEquals(OPERATOR, sms.get(260));
		assertEquals("3", sms.get(267));
	}

	@Test
	public void changedPasswordIsStoredAndSentBySms() throws Exception {
		assertTrue(PinGenerator.getInstance().changeAndSendPasswordBySMS(9831, false, null));

		String password = query("select clBillingPassword from vbClient where clAccountID = 9831").get(0);
		assertNotEquals("old9831", password);
		assertTrue(smsTo(PIN_9831).get(259).contains(password));

		// a vbSMSServerInfo row without caller IDs: the SMS goes out from none
		List<String> callerIDs = new ArrayList<String>(SMSPacketSender.getInstance().smsCallerIDs);
		SMSPacketSender.getInstance().smsCallerIDs.clear();
		try {
			assertTrue(PinGenerator.getInstance().changeAndSendPasswordBySMS(9831, false, null));
			assertEquals("", smsTo(PIN_9831).get(261));
		} finally {
			SMSPacketSender.getInstance().smsCallerIDs.addAll(callerIDs);
		}
	}

	private static Map<Integer, String> smsTo(String destination) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Map<Integer, String> sms = smsServer.nextSms(500);
			if (sms != null && destination.equals(sms.get(258))) {
				return sms;
			}
		}
		throw new AssertionError("no SMS to " + destination);
	}

	private static void removeRows() throws Exception {
		for (String account : query("select clAccountID from vbClient where clCustomerID in ('" + CALLER + "', '" + PIN_9831 + "')")) {
			sql("delete from vbClientBalance where cbAccountID = " + account);
			sql("delete from vbClientDetails where cdClientAccountID = " + account);
			sql("delete from vbCallerID where ciAccountID = " + account);
			sql("delete from vbPin where pinAccountID = " + account);
			sql("delete from vbClient where clAccountID = " + account);
		}
		sql("delete from vbPin where pinNO in ('" + CALLER + "', '" + PIN_9831 + "')");
		sql("delete from vbCallerID where ciCallerIDCode = '" + CALLER + "'");
		sql("delete from vbSignupInfo where suiId = 9830");
		sql("delete from vbPinBatch where pbID = 9830");
		sql("delete from vbRatePlan where rpID = 9830");
		sql("delete from vbSMSServerInfo where smsOperatorCode = '" + OPERATOR + "'");
	}
}
