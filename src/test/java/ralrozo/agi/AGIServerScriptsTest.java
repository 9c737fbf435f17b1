package ralrozo.agi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ralrozo.AsteriskTestRows;

import stubs.AgiClientStub;

/**
 * Calls from the Asterisk stand-in (stubs.AgiClientStub) to AGIServer, which runs the
 * script the call names; the commands the stand-in receives are the result.
 * Rows: ralrozo.AsteriskTestRows (rate 0.50 a minute to 88093 through the gateway 10.93.0.1).
 */
public class AGIServerScriptsTest {
	// not key 17's port, so that a RadiusServerApp started elsewhere on this machine does not clash
	static final int AGI_PORT = 24591;
	// the scripts dial the route's gateway on its port
	static final int GATEWAY_PORT = 5062;
	static final String DIAL = "EXEC Dial SIP/" + AsteriskTestRows.DIALED + "@" + AsteriskTestRows.GATEWAY_IP + ":" + GATEWAY_PORT;
	static AGIServer agiServer;

	@BeforeAll
	public static void start() throws Exception {
		AsteriskTestRows.insert(GATEWAY_PORT);
		// as RadiusServerApp starts it when a vbSharedSecret row has NASTypeID 8
		agiServer = new AGIServer(AGI_PORT);
		agiServer.start();
	}

	@AfterAll
	public static void stop() throws Exception {
		if (agiServer != null) {
			agiServer.halt();
		}
		AsteriskTestRows.remove();
	}

	// a call as Asterisk makes it from the switch: caller IP, caller ID and the dialed number
	static AgiClientStub call(String script, String callerID) {
		return new AgiClientStub(AsteriskTestRows.SWITCH_IP, AGI_PORT, script)
				.env("agi_callerid", callerID).env("agi_dnid", AsteriskTestRows.DIALED)
				.env("agi_extension", AsteriskTestRows.DIALED).env("agi_uniqueid", "1700009300.7")
				.env("agi_remoteIP", AsteriskTestRows.CALLER_IP).env("agi_username", callerID)
				// Dial returns -1 when the call ends with the caller hanging up
				.result("EXEC Dial", "-1");
	}

	// the commands with the random caller ID replaced by "?", after checking that AGIServer maps it back
	static List<String> run(AgiClientStub call, String originalCallerID) throws Exception {
		List<String> commands = new ArrayList<String>();
		for (String c : call.call(15000)) {
			if (c.startsWith("SET CALLERID \"")) {
				String random = c.substring(14, c.length() - 1);
				assertEquals(originalCallerID, AGIServer.callerIDMapping.get(random), "caller ID mapping of " + random);
				c = "SET CALLERID \"?\"";
			}
			commands.add(c);
		}
		return commands;
	}

	static final List<String> BALANCE_10_00 = Arrays.asList("EXEC Playback vm-youhave", "SAY NUMBER \"10\"  \"\"",
			"EXEC Playback dollars", "SAY NUMBER \"00\"  \"\"", "EXEC Playback cents");
	static final List<String> MINUTES_20 = Arrays.asList("EXEC Playback vm-youhave", "SAY NUMBER \"20\"  \"\"", "EXEC Playback minutes");

	static List<String> cardCall(List<String> balance, List<String> minutes, String dial) {
		List<String> expected = new ArrayList<String>(Arrays.asList("EXEC Playback welcome", "EXEC Playback please-enter-your",
				"GET DATA \"card-number\" 10000 20"));
		expected.addAll(balance);
		expected.add("GET DATA \"pls-entr-num-uwish2-call\" 10000 25");
		expected.add("SET CALLERID \"?\"");
		expected.add("EXEC Set DNID=" + AsteriskTestRows.DIALED);
		expected.addAll(minutes);
		expected.add(dial);
		return expected;
	}

	// the four calling-card scripts: PIN 93001111 (10.00) keyed in, 880931234567 dialed, each with its
	// announcements, then Dial to the route for the 1200 s that 10.00 buys at 0.50 a minute
	@Test
	public void callingCardScriptsAnnounceAndDialTheRouteWithTheBalanceTimeLimit() throws Exception {
		List<String> none = new ArrayList<String>();
		assertEquals(cardCall(BALANCE_10_00, none, DIAL + "|60|S(1200)"),
				run(call("CallingCardAGI", "5550000").digits("93001111", AsteriskTestRows.DIALED), "93001111"));
		assertEquals(cardCall(none, MINUTES_20, DIAL + "|60|S(1200)"),
				run(call("CallingCardWithMinuteAGI", "5550000").digits("93001111", AsteriskTestRows.DIALED), "93001111"));
		assertEquals(cardCall(BALANCE_10_00, MINUTES_20, DIAL + "|60|S(1200)"),
				run(call("CallingCardWithBalanceAndMinuteAGI", "5550000").digits("93001111", AsteriskTestRows.DIALED), "93001111"));
		assertEquals(cardCall(BALANCE_10_00, none, DIAL + "|60|m|S(1200)"),
				run(call("CallingCardWithMusicUntillConnect", "5550000").digits("93001111", AsteriskTestRows.DIALED), "93001111"));
	}

	// a wrong PIN three times: the error playback and HANGUP, no Dial
	@Test
	public void callingCardWithAWrongPinThreeTimesHangsUp() throws Exception {
		List<String> expected = new ArrayList<String>();
		expected.add("EXEC Playback welcome");
		for (int i = 0; i < 3; i++) {
			expected.addAll(Arrays.asList("EXEC Playback please-enter-your", "GET DATA \"card-number\" 10000 20", "EXEC Playback card-is-invalid"));
		}
		expected.addAll(Arrays.asList("EXEC Playback please-try-again-later", "EXEC Playback vm-goodbye", "HANGUP"));
		assertEquals(expected, run(call("CallingCardAGI", "5550000").digits("11112222", "93009999", "3333"), null));
	}

	// a PIN whose balance (0.004) buys less than the first interval: no Dial, the wrong-number playback and HANGUP
	@Test
	public void callingCardWithoutEnoughBalanceDoesNotDial() throws Exception {
		List<String> expected = new ArrayList<String>(Arrays.asList("EXEC Playback welcome", "EXEC Playback please-enter-your",
				"GET DATA \"card-number\" 10000 20", "EXEC Playback vm-youhave", "SAY NUMBER \"0\"  \"\"", "EXEC Playback dollars",
				"SAY NUMBER \"00\"  \"\"", "EXEC Playback cents", "GET DATA \"pls-entr-num-uwish2-call\" 10000 25",
				"SET CALLERID \"?\"", "EXEC Playback you-dialed-wrong-number", "HANGUP"));
		assertEquals(expected, run(call("CallingCardAGI", "5550000").digits("93002222", AsteriskTestRows.DIALED), "93002222"));
	}

	// IVRBalance says the balance of the caller-ID client (8.29: 8 dollars and 29 cents), or that the card is invalid
	@Test
	public void ivrBalanceSaysTheBalance() throws Exception {
		assertEquals(Arrays.asList("ANSWER", "EXEC Playback welcome", "EXEC Playback your", "EXEC Playback card-balance-is",
				"SAY NUMBER \"8\"  \"\"", "EXEC Playback dollars", "EXEC Playback and", "SAY NUMBER \"29\"  \"\"",
				"EXEC Playback cents", "EXEC Playback vm-goodbye", "HANGUP"), run(call("IVRBalance", "5559301"), null));
		assertEquals(Arrays.asList("ANSWER", "EXEC Playback welcome", "EXEC Playback your", "EXEC Playback card-is-invalid",
				"EXEC Playback vm-goodbye", "HANGUP"), run(call("IVRBalance", "5550000"), null));
	}

	// the routing scripts route the caller-ID client 5559301 (8.29 buys 994 s); the one with the
	// announcement says the minutes first; Asterisk 1.4 names the script in agi_request only
	@Test
	public void routingScriptsRouteACallerIDClient() throws Exception {
		List<String> routed = Arrays.asList("SET CALLERID \"?\"", DIAL + "|60|S(994)");
		assertEquals(routed, run(call("RoutingAGI", "5559301"), "5559301"));
		assertEquals(routed, run(call("RoutingAGI", "5559301").env("agi_network_script", null), "5559301"));
		assertEquals(Arrays.asList("EXEC Playback vm-youhave|noanswer", "SAY NUMBER \"16\"  \"\"", "EXEC Playback minutes|noanswer",
				"SET CALLERID \"?\"", DIAL + "|60|S(994)"), run(call("RoutingWithMinuteAnnouncementAGI", "5559301"), "5559301"));
	}

	// a caller-ID client without balance, or an unknown caller: HANGUP and no Dial
	@Test
	public void routingScriptsHangUpWithoutBalanceOrClient() throws Exception {
		assertEquals(Arrays.asList("HANGUP"), run(call("RoutingAGI", "5559303"), null));
		assertEquals(Arrays.asList("HANGUP"), run(call("RoutingWithMinuteAnnouncementAGI", "5559303"), null));
		assertEquals(Arrays.asList("HANGUP"), run(call("RoutingAGI", "5550000"), null));
	}

	// a Dial that does not end the call (result 0) tries the next route, and with none left hangs up;
	// a reply with data after its number is read by the number
	@Test
	public void unansweredDialHangsUp() throws Exception {
		List<String> commands = run(call("RoutingAGI", "5559301").result("EXEC Dial", "0"), "5559301");
		assertEquals(Arrays.asList("SET CALLERID \"?\"", DIAL + "|60|S(994)", "HANGUP"), commands);
		List<String> expected = cardCall(BALANCE_10_00, new ArrayList<String>(), DIAL + "|60|S(1200)");
		expected.add("HANGUP");
		assertEquals(expected, run(call("CallingCardAGI", "5550000").digits("93001111", AsteriskTestRows.DIALED).result("EXEC Dial", "0 (timeout)"), "93001111"));
	}
}
