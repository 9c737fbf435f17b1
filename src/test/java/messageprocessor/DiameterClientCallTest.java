package messageprocessor;

import static messageprocessor.SIPProcessorCallTest.answer;
import static messageprocessor.SIPProcessorCallTest.inDialog;
import static messageprocessor.SIPProcessorCallTest.receive;
import static messageprocessor.SIPProcessorCallTest.send;
import static messageprocessor.SIPProcessorCallTest.socket;
import static messageprocessor.SIPProcessorCallTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import core.SwitchTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renvaRex.util.DiameterPacketUtil;

import stubs.DiameterCreditControlStub;
import stubs.DiameterCreditControlStub.Ccr;
import stubs.MediaNodeStub;

/**
 * Calls through the switch with externalAuthType=2: its Diameter credit control client (renvaRex)
 * against the OCS stand-in, where subscriber 98809101 has 10 s and 98809102 none. The caller's gateway
 * 127.0.0.1:39886 (vbGtway 9882) is not challenged; the route is diameter.properties'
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
		sql("delete from vbGtway where gtGatewayID = 9882");
		sql("insert into vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort) values (9882, '127.0.0.1', 1, 9882, 39886)");
		ocs = new DiameterCreditControlStub(0, Map.of("98809101", 10L, "98809102", 0L));
		config = File.createTempFile("diameter-9882", ".properties");
		try (FileWriter writer = new FileWriter(config))
		{
			writer.write("diameterServerCCAIP=127.0.0.1\ndiameterServerCCAPort=" + ocs.port() + "\ndiameterBindIP=127.0.0.1\n"
					+ "originHost=itelswitch.localdomain\noriginRealm=localdomain\ndestinationRealm=localdomain\nauthApplicationId=4\n"
					+ "ServiceContextId=32260@3gpp.org\nServiceIdentifier=1\nroutes=127.0.0.1:39885\n");
		}
		DiameterPacketUtil.configFile = config.getPath();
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
	}

	@Test
	void grantedCallIsUpdatedAndTerminatedWhenTheCreditEnds() throws Exception
	{
		String callID = "diameter-ok-" + System.nanoTime();
		send(caller, invite(callID, "98809101"));
		String invite = receive(route, "INVITE ", null, "98809101");
		send(route, answer(invite, 200, SDP.replace("40000", "50000")).replace(":39600>", ":39885>"));
		String ok = receive(caller, "SIP/2.0 200 ", callID);
		send(caller, inDialog("ACK", callID, 1, ok));
		assertEquals(1, nextRequest(callID).requestType);

		// 10 s granted, 8 s leased: the update reports them and gets the 2 s left, too short a lease: BYE (703)
		Ccr update = nextRequest(callID);
		assertEquals(2, update.requestType);
		assertEquals(8, update.usedTime);
		receive(caller, "BYE ", callID);
		Ccr termination = nextRequest(callID);
		while (termination.requestType == 2)
		{
			termination = nextRequest(callID);
		}
		assertEquals(3, termination.requestType);
		assertEquals("98809101", termination.subscriber);
		assertEquals(2L, ocs.balance("98809101"));
	}

	@Test
	void callOfAnEmptyBalanceIsRefused() throws Exception
	{
		String callID = "diameter-refused-" + System.nanoTime();
		send(caller, invite(callID, "98809102"));
		receive(caller, "SIP/2.0 403 ", callID);
	}

	static Ccr nextRequest(String callID) throws Exception
	{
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
		return SIPProcessorCallTest.invite(callID, 39886).replace(SIPProcessorCallTest.callerUser(callID), from).replace(SIPProcessorCallTest.DIALED, "98809123");
	}
}
