package messageprocessor;

import static com.zenratix.RadiusTestSupport.sql;
import static messageprocessor.SIPProcessorCallTest.answer;
import static messageprocessor.SIPProcessorCallTest.header;
import static messageprocessor.SIPProcessorCallTest.inDialog;
import static messageprocessor.SIPProcessorCallTest.receive;
import static messageprocessor.SIPProcessorCallTest.send;
import static messageprocessor.SIPProcessorCallTest.socket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.CallerIDRepository;

import com.zenratix.RadiusServerApp;
import com.zenratix.RadiusTestSupport;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import core.SwitchTestSupport;

import databasemanager.DatabaseManagerSuccessful;

import dorriVan.util.RadiusPacketUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.MediaNodeStub;

/**
 * Calls through the switch with externalAuthType=1: its RADIUS client (dorriVan) asks this project's
 * RadiusServerApp, started in this JVM on the ports of vbRadiusConfiguration keys 1-3, which knows the
 * switch as the NAS 127.0.98.80 (vbSharedSecret 9880, NAS type iTelSwitchPlus) and the caller by its
 * caller ID: client 9880 (98809001, balance 10.00, 0.60/min by 60 s) and client 9881 (98809002, no
 * balance) dial destination 98809. The route is radius.properties' routes=127.0.0.1:39882, proxied
 * through the media node stand-in.
 */
public class RadiusClientCallTest
{
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
	static DatagramSocket caller, route;
	static MediaNodeStub mediaNode;
	static File config;

	@BeforeAll
	static void setUp() throws Exception
	{
		deleteRows();
		long now = System.currentTimeMillis();
		// Caller IDs are account + 98799121: 9880 gets 98809001 with balance 10, and 9881 gets
		// 98809002 with 0.
		for (int account = 9880; account <= 9881; account++)
		{
			sql("insert into vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword, clStatus, clMaxCalls, clAuthenticationType, clLastModificationTime)"
					+ " values (" + account + ", 'radius" + account + "', 1, -1, 9880, 'pw', 1, -1, 256, " + now + ")");
			sql("insert into vbClientBalance (cbAccountID, cbBalance) values (" + account + ", " + (account == 9880 ? 10.0 : 0.0) + ")");
			sql("insert into vbCallerID (ciCallerIDID, ciAccountID, ciCallerIDCode, ciLastModificationTime) values (" + account + ", " + account + ", '" + (account + 98799121) + "', " + now + ")");
		}
		// a gateway known to the switch is not challenged (DB key 35)
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9880, '127.0.0.1', 1, 9880, 39883)");
		sql("insert into vbDestination (dtDestID, dtDestCode) values (9880, '98809')");
		sql("insert into vbRatePlan (rpID) values (9880)");
		sql("insert into vbCallRate (crCallRateID, crFirstInterval, crIncrementInterval, crFlatRate, crIsSlotted) values (9880, 60, 60, 0.60, 2)");
		sql("insert into vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate) values (9880, 9880, 9880, 9880, 1, 1)");
		sql("insert into vbSharedSecret (id, ip, sharedSecret, NASTypeID, nasPort) values (9880, '127.0.98.80', 'sharedSecret', 8, 0)");

		// Binding and closing each configured port fails setup with a BindException if one is
		// taken before the server starts.
		for (long key = 1; key <= 3; key++)
		{
			new DatagramSocket(Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(key))).close();
		}
		config = File.createTempFile("radius-9880", ".properties");
		try (FileWriter writer = new FileWriter(config))
		{
			writer.write("radiusServerAuthIP=127.0.0.1\nradiusServerAuthPort=" + RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.AUTHENTICATION_PORT_ID)
					+ "\nradiusServerAccountingIP=127.0.0.1\nradiusServerAccountingPort=" + RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ACCOUNTING_PORT_ID)
					+ "\nradiusBindIP=127.0.98.80\nradiusAuthBindPort=39880\nradiusAccountingBindPort=39881\nsendAccountingStart=yes\n"
					+ "sendAccountingInterimUpdate=yes\naccountingInterimUpdateTime=1\nroutes=127.0.0.1:39882\n");
		}
		RadiusPacketUtil.configFile = config.getPath();
		caller = socket(39883);
		route = socket(39882);
		SwitchTestSupport.start("externalAuthType=1");
		// after the switch: SwitchTestSupport waits for the first ShutDownService listener, and the server is one
		RadiusServerApp.main(new String[0]);
		CallerIDRepository.getInstance().reload(true);
		mediaNode = new MediaNodeStub(SwitchTestSupport.mediaNodePort(), 39884);
		mediaNode.start();
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		mediaNode.halt();
		config.delete();
		deleteRows();
	}

	@Test
	void acceptedCallIsRoutedAndAccountedByTheRadiusServer() throws Exception
	{
		String callID = "radius-ok-" + System.nanoTime();
		send(caller, invite(callID, "98809001"));
		String invite = receive(route, "INVITE ", null, "98809001");
		// proxied: the route gets the media node's ports
		assertTrue(invite.contains("m=audio 39888 "), invite);
		send(route, answer(invite, 200, SDP.replace("40000", "50000")).replace(":39600>", ":39882>"));
		String ok = receive(caller, "SIP/2.0 200 ", callID);
		send(caller, inDialog("ACK", callID, 1, ok));
		// 2.5 s of talk time must be logged as a sessionTime of 2.
		Thread.sleep(2500);
		send(caller, inDialog("BYE", callID, 2, ok));
		receive(route, "BYE ", header(invite, "Call-ID"));

		assertEquals("9880 2", SIPProcessorCallTest.waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "orgClientAccountID, sessionTime", callID));
		// The first 60 s interval costs 0.60 in full, so 10.00 - 0.60 = 9.40 even for 2 s.
		assertEquals(9.4, SIPProcessorCallTest.balance(9880, 10.0), 1e-9);
	}

	@Test
	void rejectedCallIsRefused() throws Exception
	{
		String callID = "radius-reject-" + System.nanoTime();
		send(caller, invite(callID, "98809002"));
		// 98809002 is client 9881, which has no balance, so the call is refused with 403.
		receive(caller, "SIP/2.0 403 ", callID);
	}

	static String invite(String callID, String from)
	{
		// The caller's From user becomes the caller ID. The dialed number 98809123 matches 98809.
		return SIPProcessorCallTest.invite(callID, 39883).replace(SIPProcessorCallTest.callerUser(callID), from).replace(SIPProcessorCallTest.DIALED, "98809123");
	}

	static void deleteRows() throws Exception
	{
		RadiusTestSupport.deleteRows(9880, 9889);
		sql("delete from vbSharedSecret where id between 9880 and 9889");
	}
}
