package messageprocessor;

import static com.zenratix.RadiusTestSupport.sql;
import static messageprocessor.SIPProcessorCallTest.answer;
import static messageprocessor.SIPProcessorCallTest.client;
import static messageprocessor.SIPProcessorCallTest.inDialog;
import static messageprocessor.SIPProcessorCallTest.receive;
import static messageprocessor.SIPProcessorCallTest.send;
import static messageprocessor.SIPProcessorCallTest.socket;
import static messageprocessor.SIPProcessorCallTest.waitForCDR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import core.SwitchTestSupport;

import databasemanager.DatabaseManagerSuccessful;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renvaRex.util.DiameterPacketUtil;

import stubs.DiameterCreditControlStub;
import stubs.DiameterCreditControlStub.Ccr;
import stubs.MediaNodeStub;

/**
 * Calls through the switch with externalAuthType=2: its Diameter credit control client (renvaRex)
 * against the OCS stand-in, where subscriber 98809101 has 10 s, 98809103 60 s and 98809102 none. The caller's gateway
 * 127.0.0.1:39886 (vbGtway 9882, also the local client 9882) is not challenged; the route is diameter.properties'
 * routes=127.0.0.1:39885, proxied through the media node stand-in.
 */
public class DiameterClientCallTest
{
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
	static DiameterCreditControlStub ocs;
	static DatagramSocket caller, route;
	static MediaNodeStub mediaNode;
	static File config;

	@BeforeAll
	static void setUp() throws Exception
	{
		// leftovers of an interrupted run are cleared before the gateway, client and balance of
		// 9882 are inserted again
		sql("delete from vbGtway where gtGatewayID = 9882");
		sql("delete from vbClient where clAccountID = 9882");
		sql("delete from vbClientBalance where cbAccountID = 9882");
		client(9882, 1, -1, 10.0);
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9882, '127.0.0.1', 1, 9882, 39886)");
		ocs = new DiameterCreditControlStub(0, Map.of("98809101", 10L, "98809102", 0L, "98809103", 60L));
		config = File.createTempFile("diameter-9882", ".properties");
		try (FileWriter writer = new FileWriter(config))
		{
			writer.write("diameterServerCCAIP=127.0.0.1\ndiameterServerCCAPort=" + ocs.port() + "\ndiameterBindIP=127.0.0.1\n"
					+ "originHost=itelswitch.localdomain\noriginRealm=localdomain\ndestinationRealm=localdomain\nauthApplicationId=4\n"
					+ "ServiceContextId=32260@3gpp.org\nServiceIdentifier=1\nroutes=127.0.0.1:39885\n");
		}
		// pointed at the temporary file before the switch is started with externalAuthType=2
		DiameterPacketUtil.configFile = config.getPath();
		// both sockets are bound before the switch starts, so no request is sent to a closed port
		caller = socket(39886);
		route = socket(39885);
		SwitchTestSupport.start("externalAuthType=2");
		mediaNode = new MediaNodeStub(SwitchTestSupport.mediaNodePort(), 39890);
		mediaNode.start();
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		mediaNode.halt();
		ocs.close();
		config.delete();
		sql("delete from vbGtway where gtGatewayID = 9882");
		sql("delete from vbClient where clAccountID = 9882");
		sql("delete from vbClientBalance where cbAccountID = 9882");
	}

	@Test
	void grantedCallIsUpdatedAndTerminatedWhenTheCreditEnds() throws Exception
	{
		// a call granted 60 s, whose update is due in 57 s, goes on meanwhile: the update due sooner is not held behind it
		String longCallID = "diameter-long-" + System.nanoTime();
		String longOk = connect(longCallID, "98809103");
		String callID = "diameter-ok-" + System.nanoTime();
		connect(callID, "98809101");
		// the first request of a call is the Initial (type 1)
		assertEquals(1, nextRequest(callID).requestType);

		// 10 s granted, 8 s leased: the update reports them and gets the 2 s left, too short a lease: BYE (703)
		Ccr update = nextRequest(callID);
		assertEquals(2, update.requestType);
		assertEquals(8, update.usedTime);
		receive(caller, "BYE ", callID);
		Ccr termination = nextRequest(callID);
		// further Updates (type 2) may come before the Termination; they are skipped
		while (termination.requestType == 2)
		{
			termination = nextRequest(callID);
		}
		assertEquals(3, termination.requestType);
		assertEquals("98809101", termination.subscriber);
		// 10 s granted less the 8 s reported leaves 2 s at the OCS
		assertEquals(2L, ocs.balance("98809101"));
		// numbered after the Initial #0 and the Update #1
		assertEquals(2, termination.requestNumber);
		// ends the 60 s call so it runs no further into the other tests
		send(caller, inDialog("BYE", longCallID, 2, longOk));
		// charged by the OCS alone: no local CDR, which would charge the caller's client 9882 too
		assertThrows(AssertionError.class, () -> waitForCDR(DatabaseManagerSuccessful.getInstance(), "vbSuccessfulCDR", "acctSessionID", callID));
	}

	@Test
	void callOfAnEmptyBalanceIsRefused() throws Exception
	{
		String callID = "diameter-refused-" + System.nanoTime();
		send(caller, invite(callID, "98809102"));
		// subscriber 98809102 has no credit, so the INVITE is answered 403 with no call set up
		receive(caller, "SIP/2.0 403 ", callID);
	}

	@Test
	void shippedConfigRoutesToTheExampleGateway() throws Exception
	{
		Properties shipped = new Properties();
		try (FileReader reader = new FileReader("config/diameter.properties"))
		{
			shipped.load(reader);
		}
		// README "Example": the carrier's gateway 127.0.0.20:5062, not the Diameter server
		assertEquals("127.0.0.20:5062", shipped.getProperty("routes"));
	}

	// a call of the subscriber answered at once by the route: the switch's 200 to the caller
	static String connect(String callID, String from) throws Exception
	{
		send(caller, invite(callID, from));
		String invite = receive(route, "INVITE ", null, from);
		// media port 50000 and a Contact naming 39885 instead of 39600, so in-dialog requests of
		// the call reach the route socket
		send(route, answer(invite, 200, SDP.replace("40000", "50000")).replace(":39600>", ":39885>"));
		String ok = receive(caller, "SIP/2.0 200 ", callID);
		// the ACK with CSeq 1 completes the dialog; the BYE sent later uses CSeq 2
		send(caller, inDialog("ACK", callID, 1, ok));
		return ok;
	}

	static Ccr nextRequest(String callID) throws Exception
	{
		// 12 s covers the 8 s lease before the Update; polled in 500 ms steps, and requests of
		// other calls taken meanwhile are dropped, not kept
		long end = System.currentTimeMillis() + 12000;
		while (System.currentTimeMillis() < end)
		{
			Ccr ccr = ocs.nextRequest(500);
			if (ccr != null && callID.equals(ccr.sessionId))
			{
				return ccr;
			}
		}
		throw new AssertionError("no credit control request of " + callID);
	}

	static String invite(String callID, String from)
	{
		// the caller user becomes the subscriber, whom the OCS charges, and the dialed number
		// becomes 98809123
		return SIPProcessorCallTest.invite(callID, 39886).replace(SIPProcessorCallTest.callerUser(callID), from).replace(SIPProcessorCallTest.DIALED, "98809123");
	}
}
