package registrar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static registrar.RegistrarTestSupport.*;

import java.net.DatagramSocket;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zenratix.RadiusTestSupport;

import core.ConfigurationConstants;

import pin.PinDTO;
import pin.PinRepository;

import util.ByteArray;

/**
 * REGISTER -> 401 -> REGISTER with digest -> 200 OK, refusals, unregistration, expiry
 * cleanup and OPTIONS, through the UDPPacketReceiver socket and the Registrar thread.
 */
public class RegistrarRegisterTest
{
	@BeforeAll
	public static void setUp() throws Exception
	{
		// start() returns at once after its first run, so the switch socket, the Registrar thread
		// and the prepared DB rows are shared by every test in this JVM, including
		// RegistrationSenderTest.
		RegistrarTestSupport.start();
	}

	private static ArrayList<RegistrationDTO> registrationsOf(String pin)
	{
		// Registrations are keyed by the user's bytes wrapped in ByteArray. The tests treat null
		// as "no entry for this user", for example after unregistration or refusal.
		return Registrar.getInstance().getRegistrations(new ByteArray(pin.getBytes()));
	}

	@Test
	public void registerIsChallengedThenAcceptedAndStored() throws Exception
	{
		DatagramSocket client = newClient();
		try
		{
			String callID = nextID();
			// The first REGISTER (CSeq 1) carries no Authorization header, so the switch must
			// challenge it with a 401.
			send(client, register(client, PIN_A, callID, 1, 3600, null));
			String challenge = receiveResponse(client);
			assertNotNull(challenge, "no answer to REGISTER");
			assertEquals(401, statusCode(challenge), challenge);
			String wwwAuthenticate = header(challenge, "WWW-Authenticate");
			assertNotNull(wwwAuthenticate, challenge);
			assertTrue(wwwAuthenticate.startsWith("Digest "), wwwAuthenticate);
			// The expected realm is the bind IP unless start() found a non-blank REALM_NAME in the
			// DB.
			assertEquals(new String(ConfigurationConstants.realm), param(wwwAuthenticate, "realm"));
			assertEquals(callID, header(challenge, "Call-ID"));
			assertEquals("1 REGISTER", header(challenge, "CSeq"));
			assertTrue(header(challenge, "Via").contains("branch=z9hG4bK"), challenge);

			// The retry keeps the Call-ID and raises CSeq to 2. Its digest answers the nonce of
			// this challenge.
			send(client, register(client, PIN_A, callID, 2, 3600, authorization(challenge, PIN_A, PASSWORD_A)));
			String ok = receiveResponse(client);
			assertNotNull(ok, "no answer to REGISTER with digest");
			assertEquals(200, statusCode(ok), ok);
			// The granted Expires is the lesser of the requested and the configured value. For
			// example, a request for 3600 against a configured "1800" is granted 1800.
			int maxExpires = Integer.parseInt(new String(ConfigurationConstants.expires).trim());
			int expected = Math.min(3600, maxExpires);
			assertEquals(String.valueOf(expected), header(ok, "Expires"), ok);
			assertTrue(header(ok, "Contact").contains(":" + client.getLocalPort() + ">;expires=" + expected), ok);
			assertTrue(header(ok, "To").contains(";tag="), ok);

			ArrayList<RegistrationDTO> list = registrationsOf(PIN_A);
			assertNotNull(list, "registration not stored");
			assertEquals(1, list.size());
			assertEquals(client.getLocalPort(), list.get(0).m_reqPort);
			// The 5 s slack covers the time between the switch computing the expiry and this
			// check. With 1800 granted, the expiry must lie beyond now + 1795 s.
			assertTrue(list.get(0).m_reqExpireTimeInMS > System.currentTimeMillis() + (expected - 5) * 1000L);
		}
		finally
		{
			client.close();
		}
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused() throws Exception
	{
		DatagramSocket client = newClient();
		try
		{
			String response = registerWithDigest(client, PIN_B, "not-the-password", 600);
			assertNotNull(response);
			assertEquals(403, statusCode(response), response);
			// A refused user must leave no entry behind.
			assertNull(registrationsOf(PIN_B), "refused user was stored");

			// This number has no vbClient or vbPin row, since only accounts 9501-9503 are
			// inserted. It gets the same 403 as a wrong password.
			response = registerWithDigest(client, "880100009599", "whatever", 600);
			assertNotNull(response);
			assertEquals(403, statusCode(response), response);
			assertNull(registrationsOf("880100009599"));
		}
		finally
		{
			client.close();
		}
	}

	@Test
	public void staleNonceIsChallengedAgain() throws Exception
	{
		DatagramSocket client = newClient();
		try
		{
			String callID = nextID();
			send(client, register(client, PIN_C, callID, 1, 600, null));
			String challenge = receiveResponse(client);
			// The issued nonce is replaced by a fixed one before the digest is computed over it. A
			// correct digest on an unknown nonce must be answered with 401 and stale=true, not
			// 403.
			String stale = challenge.replaceAll("nonce=\"[^\"]*\"", "nonce=\"0123456789abcdef0123456789abcdef\"");
			send(client, register(client, PIN_C, callID, 2, 600, authorization(stale, PIN_C, PASSWORD_C)));
			String response = receiveResponse(client);
			assertNotNull(response);
			assertEquals(401, statusCode(response), response);
			assertEquals("true", param(header(response, "WWW-Authenticate"), "stale"), response);
		}
		finally
		{
			client.close();
		}
	}

	@Test
	public void expiresZeroUnregisters() throws Exception
	{
		DatagramSocket client = newClient();
		try
		{
			// C's PIN not used yet, valid for 1000 ms from its first use
			PinDTO pin = PinRepository.getInstance().getPinByPinNO(PIN_C);
			// The cached PinDTO is changed as well as the row, because PinRepository was loaded in
			// start(), before this update.
			RadiusTestSupport.sql("update vbPin set pinFirstUseTime = -1, pinExpirationTime = 1000 where pinNO = '" + PIN_C + "'");
			pin.pinFirstUseTime = -1;
			pin.pinExpirationTime = 1000;
			String response = registerWithDigest(client, PIN_C, PASSWORD_C, 600);
			assertEquals(200, statusCode(response), response);
			assertNotNull(registrationsOf(PIN_C));

			response = registerWithDigest(client, PIN_C, PASSWORD_C, 0);
			assertEquals(200, statusCode(response), response);
			assertEquals("0", header(response, "Expires"), response);
			assertNull(registrationsOf(PIN_C), "still registered after Expires: 0");

			// registered again at once: the first use is the first registration's, counted once
			assertEquals(200, statusCode(registerWithDigest(client, PIN_C, PASSWORD_C, 600)));
			Thread.sleep(500);
			// After the 500 ms wait, the difference must still be the 1000 ms set above. This
			// shows the expiry was computed from a single first-use time.
			assertEquals("1000", RadiusTestSupport.query("select pinExpirationTime - pinFirstUseTime from vbPin where pinNO = '" + PIN_C + "'").get(0));
			// Unregister so that later tests find C unregistered.
			registerWithDigest(client, PIN_C, PASSWORD_C, 0);
		}
		finally
		{
			client.close();
		}
	}

	@Test
	public void expiredRegistrationIsCleanedUp() throws Exception
	{
		DatagramSocket client = newClient();
		try
		{
			// Expires 1 puts the expiry about 1 s ahead. The first cleanup must keep the entry,
			// and the one after 1500 ms must remove it.
			String response = registerWithDigest(client, PIN_B, PASSWORD_B, 1);
			assertEquals(200, statusCode(response), response);
			assertEquals("1", header(response, "Expires"), response);
			assertNotNull(registrationsOf(PIN_B));

			Registrar.getInstance().cleanupExpiredRegistration();
			assertNotNull(registrationsOf(PIN_B), "removed before its expiry");

			Thread.sleep(1500);
			Registrar.getInstance().cleanupExpiredRegistration();
			assertNull(registrationsOf(PIN_B), "expired registration not removed");
		}
		finally
		{
			client.close();
		}
	}

	@Test
	public void pendingNotificationsOfARegistrationKeepTheWorkersAlive() throws Exception
	{
		// C has a pending notice from an account without a PIN: each new registration of C asks a
		// BuddyAndSubscriptionProcessor worker to send C's pending notifications
		int workers = BuddyAndSubscriptionUpdater.getInstance().processor.length;
		// One register/unregister pair per worker, so every worker can be handed C's pending
		// notice. A worker that died on it would lower the live count.
		for (int i = 0; i < workers; i++)
		{
			DatagramSocket client = newClient();
			try
			{
				String response = registerWithDigest(client, PIN_C, PASSWORD_C, 600);
				assertEquals(200, statusCode(response), response);
				assertEquals(200, statusCode(registerWithDigest(client, PIN_C, PASSWORD_C, 0)));
			}
			finally
			{
				client.close();
			}
		}
		assertEquals(workers, liveBuddyWorkers(), "BuddyAndSubscriptionProcessor workers ended");
	}

	@Test
	public void registrationIsRelayedAndPushURLStored() throws Exception
	{
		DatagramSocket client = newClient();
		DatagramSocket externalRegistrar = newClient();
		String pushURL = "token" + System.currentTimeMillis() + ";ANDRD";
		// These are static settings. The finally block puts back false, null and 0 so that other
		// tests do not relay.
		ConfigurationConstants.externalRegistrarIP = HOST;
		ConfigurationConstants.externalRegistrarPort = externalRegistrar.getLocalPort();
		ConfigurationConstants.forwardRegistrationToOtherServer = true;
		try
		{
			String callID = nextID();
			send(client, register(client, PIN_A, callID, 1, 300, null));
			String challenge = receiveResponse(client);
			// The extra header follows the Authorization line, and register() appends its CRLF.
			send(client, register(client, PIN_A, callID, 2, 300, authorization(challenge, PIN_A, PASSWORD_A) + "\r\nX-iTelPushNotification: " + pushURL));
			assertEquals(200, statusCode(receiveResponse(client)));

			String relayed = receive(externalRegistrar, 2000);
			assertNotNull(relayed, "REGISTER not relayed to the external registrar");
			assertTrue(relayed.startsWith("REGISTER "), relayed);
			assertEquals(HOST + ":" + client.getLocalPort(), header(relayed, "X-iTelSrcIPAndPort"), relayed);

			ArrayList<RegistrationDTO> list = registrationsOf(PIN_A);
			assertEquals(pushURL, list.get(list.size() - 1).pushURL);
			String stored = null;
			long end = System.currentTimeMillis() + 3000;
			// The push URL reaches the repository asynchronously, so it is polled every 100 ms for
			// up to 3 s.
			while (!pushURL.equals(stored) && System.currentTimeMillis() < end)
			{
				Thread.sleep(100);
				stored = presence.PushNotificationRepository.getInstance().getPushNotificationURLByUser(PIN_A);
			}
			assertEquals(pushURL, stored, "push URL not stored by PushURLUpdater");
		}
		finally
		{
			ConfigurationConstants.forwardRegistrationToOtherServer = false;
			ConfigurationConstants.externalRegistrarIP = null;
			ConfigurationConstants.externalRegistrarPort = 0;
			externalRegistrar.close();
			client.close();
		}
	}

	@Test
	public void severalDevicesOnlyWhenMultiRegistrationIsAllowed() throws Exception
	{
		// C may hold 2 calls (UserInfo.m_multipleRegitration), B only one; DB key 120 allows it switch-wide
		DatagramSocket first = newClient();
		DatagramSocket second = newClient();
		try
		{
			for (String pin : new String[] { PIN_C, PIN_B })
			{
				String password = pin.equals(PIN_C) ? PASSWORD_C : PASSWORD_B;
				assertEquals(200, statusCode(registerWithDigest(first, pin, password, 300)));
				assertEquals(200, statusCode(registerWithDigest(second, pin, password, 300)));
				ArrayList<RegistrationDTO> list = registrationsOf(pin);
				// Only C, with multiterminality enabled, keeps both ports. Otherwise the second
				// registration replaces the first, and the last entry is always the second
				// client's.
				int expected = (pin.equals(PIN_C) && core.iTelSwitchApplication.allowMultiterminality) ? 2 : 1;
				assertEquals(expected, list.size(), pin + " " + list);
				assertEquals(second.getLocalPort(), list.get(list.size() - 1).m_reqPort);
				// Both devices are unregistered, so the list is null before the next PIN and the
				// next test.
				assertEquals(200, statusCode(registerWithDigest(first, pin, password, 0)));
				assertEquals(200, statusCode(registerWithDigest(second, pin, password, 0)));
				assertNull(registrationsOf(pin));
			}
		}
		finally
		{
			first.close();
			second.close();
		}
	}

	@Test
	public void optionsIsAnswered() throws Exception
	{
		DatagramSocket client = newClient();
		try
		{
			String callID = nextID();
			// OPTIONS is sent without credentials, and the answer must echo its CSeq and Call-ID.
			send(client, "OPTIONS sip:" + HOST + ":" + SWITCH_PORT + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP " + HOST + ":" + client.getLocalPort() + ";branch=z9hG4bK" + callID + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: <sip:" + PIN_A + "@" + HOST + ">;tag=o1\r\n"
				+ "To: <sip:" + HOST + ":" + SWITCH_PORT + ">\r\n"
				+ "Call-ID: " + callID + "\r\n"
				+ "CSeq: 7 OPTIONS\r\n"
				+ "Content-Length: 0\r\n\r\n");
			String response = receiveResponse(client);
			assertNotNull(response, "no answer to OPTIONS");
			assertEquals(200, statusCode(response), response);
			assertEquals("7 OPTIONS", header(response, "CSeq"));
			assertEquals(callID, header(response, "Call-ID"));
		}
		finally
		{
			client.close();
		}
	}
}
