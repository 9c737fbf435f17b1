package renvaRex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zenratix.accounting.AccountingRequestDTO;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.Vector;

import obnenia.SIPDTO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import queuemanager.QueueManager;

import renvaRex.cca.DiameterCCRInit;
import renvaRex.cca.DiameterCCRTermination;
import renvaRex.util.DiameterPacketUtil;

import state.Dialog;

import stubs.DiameterCreditControlStub;

import util.ByteArray;

/**
 * The switch's Diameter credit control client (externalAuthType=2: DiameterCCRInit / DiameterCCRTermination,
 * RequestProcessor's TCP connection, PrepareDiameterPacket, ProcessDiameterPacket) against the OCS stand-in,
 * with dialogs as the SIP side leaves them in QueueManager.m_OrgTable.
 */
public class DiameterClientTest {
	static DiameterCreditControlStub ocs;
	static File config;

	@BeforeAll
	static void setUp() throws Exception {
		// The stub's account 98305001 starts at 90 s and 98305002 at 0; the first test expects 90
		// − 30 used = 60 left after termination.
		ocs = new DiameterCreditControlStub(0, Map.of("98305001", 90L, "98305002", 0L));
		config = File.createTempFile("diameter-9830", ".properties");
		FileWriter writer = new FileWriter(config);
		// The OCS port is read back from the stub, so the file must be written after the stub is
		// built.
		writer.write("diameterServerCCAIP=127.0.0.1\ndiameterServerCCAPort=" + ocs.port() + "\ndiameterBindIP=127.0.0.1\n"
				+ "originHost=itelswitch.localdomain\noriginRealm=localdomain\ndestinationRealm=localdomain\nauthApplicationId=4\n"
				+ "ServiceContextId=32260@3gpp.org\nServiceIdentifier=1\n");
		writer.close();
		DiameterPacketUtil.configFile = config.getPath();
	}

	@AfterAll
	static void tearDown() throws Exception {
		ocs.close();
		config.delete();
	}

	/**
	 * Registers the dialog in m_OrgTable under its session id bytes, as the SIP side leaves it,
	 * then queues it for the initial CCR. It waits in 50 ms steps, at most 10 s, while authResult
	 * stays 0 (no answer yet). On a timeout it still returns the dialog, and the caller's
	 * authResult assertion fails.
	 */
	private static Dialog callFrom(String caller, String sessionId) throws Exception {
		Dialog dialog = new Dialog(SIPDTO.getInstance());
		dialog.m_SipDTO.orgSrcIP = "127.0.0.1";
		dialog.acctSessionID = sessionId;
		dialog.m_callerID = caller;
		dialog.m_UserName = caller;
		dialog.m_orgDialedNumber = "88017000001";
		dialog.m_ORGIpAddress = "127.0.0.1";
		dialog.callGeneratorIP = "127.0.0.1";
		dialog.m_Routes = new Vector<>();
		QueueManager.m_OrgTable.put(new ByteArray(sessionId.getBytes()), dialog);
		DiameterCCRInit.getInstance().diameterCCRInitQueue.offer(dialog);
		long end = System.currentTimeMillis() + 10000;
		while (dialog.authResult == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return dialog;
	}

	@Test
	public void initialRequestIsGrantedAndTerminationDebitsTheUsedTime() throws Exception {
		Dialog dialog = callFrom("98305001", "9830-granted@127.0.0.1");
		DiameterCreditControlStub.Ccr initial = ocs.nextRequest(5000);
		assertEquals("9830-granted@127.0.0.1", initial.sessionId);
		assertEquals(1, initial.requestType);
		assertEquals(60, initial.requestedTime);
		assertEquals(1, dialog.authResult);
		// the granted 60 s less ProcessDiameterPacket.sleepTime
		assertEquals(58, dialog.currentLeaseDuration);
		// 58 s in milliseconds.
		assertEquals(58000, dialog.actualDuration);

		AccountingRequestDTO stop = new AccountingRequestDTO();
		stop.Acct_Session_Id = dialog.acctSessionID;
		// as SIPProcessorImplementation.accountingRequest fills it
		stop.callID = dialog.acctSessionID;
		stop.Called_Station_Id_In = dialog.m_orgDialedNumber;
		stop.h323_remote_address = "127.0.0.1";
		// 1,030,000 − 1,000,000 = 30,000 ms, reported as 30 s used.
		stop.h323_connect_time = 1000000L;
		stop.h323_disconnect_time = 1030000L;
		DiameterCCRTermination.getInstance().diameterCCRTerminationQueue.offer(stop);
		DiameterCreditControlStub.Ccr termination = ocs.nextRequest(5000);
		assertNotNull(termination);
		assertEquals(3, termination.requestType);
		assertEquals("98305001", termination.subscriber);
		assertEquals(30, termination.usedTime);
		assertEquals(60L, ocs.balance("98305001"));
	}

	@Test
	public void initialRequestOfAnEmptyBalanceIsRefused() throws Exception {
		Dialog dialog = callFrom("98305002", "9830-refused@127.0.0.1");
		// The stub refuses this account because its balance is 0.
		assertEquals(DiameterCreditControlStub.CREDIT_LIMIT_REACHED, ocs.nextRequest(5000).resultCode);
		// the refusal cause, before the SIP side answers the caller
		assertEquals(801, dialog.authResult);
	}
}
