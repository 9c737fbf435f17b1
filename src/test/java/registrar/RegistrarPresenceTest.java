package registrar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static registrar.RegistrarTestSupport.*;

import java.net.DatagramSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import presence.PublishInfoDTO;

import util.ByteArray;

/**
 * PUBLISH (SIP-ETag, SIP-If-Match) and SUBSCRIBE presence from a buddy, answered with
 * 200 and a NOTIFY carrying the buddy's published state.
 */
public class RegistrarPresenceTest
{
	static DatagramSocket clientA;
	static DatagramSocket clientB;

	@BeforeAll
	public static void setUp() throws Exception
	{
		RegistrarTestSupport.start();
		clientA = newClient();
		clientB = newClient();
		// both users register (300 s) before any PUBLISH or SUBSCRIBE
		assertEquals(200, statusCode(registerWithDigest(clientA, PIN_A, PASSWORD_A, 300)));
		assertEquals(200, statusCode(registerWithDigest(clientB, PIN_B, PASSWORD_B, 300)));
	}

	@AfterAll
	public static void tearDown()
	{
		clientA.close();
		clientB.close();
	}

	static String publish(DatagramSocket client, String pin, String status, String note, String ifMatch, int expires)
	{
		// Content-Length takes the String length; the body is ASCII, so characters and bytes agree
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
			+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + pin + "@" + HOST + "\">\r\n"
			+ "<tuple id=\"t1\"><status><basic>" + status + "</basic></status>" + (note != null ? "<note>" + note + "</note>" : "") + "</tuple>\r\n"
			+ "</presence>\r\n";
		String callID = nextID();
		return "PUBLISH sip:" + pin + "@" + HOST + ":" + SWITCH_PORT + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP " + HOST + ":" + client.getLocalPort() + ";branch=z9hG4bK" + callID + "\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "From: <sip:" + pin + "@" + HOST + ">;tag=p" + callID.hashCode() + "\r\n"
			+ "To: <sip:" + pin + "@" + HOST + ">\r\n"
			+ "Call-ID: " + callID + "\r\n"
			+ "CSeq: 1 PUBLISH\r\n"
			+ "Event: presence\r\n"
			+ (ifMatch != null ? "SIP-If-Match: " + ifMatch + "\r\n" : "")
			+ "Expires: " + expires + "\r\n"
			+ "Content-Type: application/pidf+xml\r\n"
			+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
	}

	static String subscribe(DatagramSocket client, String pin, String toUser, String callID)
	{
		return "SUBSCRIBE sip:" + toUser + "@" + HOST + ":" + SWITCH_PORT + " SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP " + HOST + ":" + client.getLocalPort() + ";branch=z9hG4bK" + callID + "\r\n"
			+ "Max-Forwards: 70\r\n"
			+ "From: <sip:" + pin + "@" + HOST + ">;tag=s" + callID.hashCode() + "\r\n"
			+ "To: <sip:" + toUser + "@" + HOST + ">\r\n"
			+ "Call-ID: " + callID + "\r\n"
			+ "CSeq: 1 SUBSCRIBE\r\n"
			+ "Contact: <sip:" + pin + "@" + HOST + ":" + client.getLocalPort() + ">\r\n"
			+ "Event: presence\r\n"
			+ "Accept: application/pidf+xml\r\n"
			+ "Expires: 600\r\n"
			+ "Content-Length: 0\r\n\r\n";
	}

	/* waits for a NOTIFY about the given user, answering every NOTIFY with 200 */
	static String awaitNotify(DatagramSocket client, String aboutPin, String callID) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			// at least 1 ms, so the last wait never becomes an unlimited one
			String message = receive(client, (int) Math.max(1, end - System.currentTimeMillis()));
			if (message == null)
			{
				return null;
			}
			if (!message.startsWith("NOTIFY"))
			{
				continue;
			}
			// every NOTIFY gets its 200, even one about someone else, so the server stops
			// retransmitting it
			send(client, okFor(message));
			// a NOTIFY comes from the watched user; the Call-ID ties it to one subscription when
			// given
			if (header(message, "From").contains(aboutPin) && (callID == null || callID.equals(header(message, "Call-ID"))))
			{
				return message;
			}
		}
		return null;
	}

	@Test
	public void publishThenSubscribeFromBuddyGetsNotify() throws Exception
	{
		send(clientB, publish(clientB, PIN_B, "open", null, null, 600));
		String response = receiveResponse(clientB);
		assertEquals(200, statusCode(response), response);

		send(clientA, publish(clientA, PIN_A, "open", "at work", null, 600));
		response = receiveResponse(clientA);
		assertNotNull(response, "no answer to PUBLISH");
		assertEquals(200, statusCode(response), response);
		String etag = header(response, "SIP-ETag");
		assertNotNull(etag, response);
		assertEquals("600", header(response, "Expires"), response);

		// the publication is stored under the PIN's bytes
		PublishInfoDTO stored = Registrar.getInstance().getPublishInfo(new ByteArray(PIN_A.getBytes()), null);
		assertNotNull(stored, "publish not stored");
		assertEquals(PublishInfoDTO.STATUS_OPEN, stored.m_BasicStatus);
		assertEquals("at work", new String(stored.m_note));
		assertEquals(etag, new String(stored.sipEntityTag));
		assertEquals(clientA.getLocalPort(), stored.m_publishPort);

		String callID = nextID();
		send(clientB, subscribe(clientB, PIN_B, PIN_A, callID));
		response = receiveResponse(clientB);
		assertNotNull(response, "no answer to SUBSCRIBE");
		assertEquals(200, statusCode(response), response);
		assertEquals("600", header(response, "Expires"), response);
		// the To tag of the 200 opens the dialog; the NOTIFY carries it as its From tag
		String toTag = param(header(response, "To"), ";tag");
		assertNotNull(toTag, response);

		String notify = awaitNotify(clientB, PIN_A, callID);
		assertNotNull(notify, "no NOTIFY for the SUBSCRIBE");
		assertEquals("presence", header(notify, "Event"));
		assertTrue(header(notify, "Content-Type").startsWith("application/pidf+xml"), notify);
		assertTrue(header(notify, "From").contains("tag=" + toTag), notify);
		assertTrue(notify.contains("<basic>open</basic>"), notify);
		assertTrue(notify.contains("at work"), notify);

		// the 200 to the NOTIFY (sent by awaitNotify) stops its retransmission
		ByteArray notifyCallID = new ByteArray(header(notify, "Call-ID").getBytes());
		long end = System.currentTimeMillis() + 2000;
		// polled every 50 ms for up to 2 s
		while (NotifyMessageSender.notifyDToByCallID.containsKey(notifyCallID) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(!NotifyMessageSender.notifyDToByCallID.containsKey(notifyCallID), "NOTIFY still marked for retransmission after its 200 OK");

		// all buddies
		String allCallID = nextID();
		// "*" subscribes to all of B's buddies
		send(clientB, subscribe(clientB, PIN_B, "*", allCallID));
		response = receiveResponse(clientB);
		assertEquals(200, statusCode(response), response);
		notify = awaitNotify(clientB, PIN_A, null);
		assertNotNull(notify, "no NOTIFY for the subscription to all buddies");
		assertTrue(notify.contains("<basic>open</basic>"), notify);
		// the body names the buddy, not the wildcard
		assertTrue(notify.contains("entity=\"pres:" + PIN_A + "@"), notify);

		// B published no note: A's NOTIFY about B still carries B's state
		send(clientA, subscribe(clientA, PIN_A, PIN_B, nextID()));
		assertEquals(200, statusCode(receiveResponse(clientA)));
		notify = awaitNotify(clientA, PIN_B, null);
		assertTrue(notify != null && notify.contains("<basic>open</basic>"), notify);
	}

	@Test
	public void profilePictureNoticeKeepsTheWorkersAlive() throws Exception
	{
		// C's buddy list holds an account without a PIN; the profile picture change notice of C
		// (queued as the IM side queues it) walks that list
		int workers = BuddyAndSubscriptionUpdater.getInstance().processor.length;
		for (int i = 0; i < workers; i++)
		{
			ImAndPresenceUtilDTO dto = new ImAndPresenceUtilDTO();
			dto.actionType = ImAndPresenceUtilDTO.ACTION_UPDATE_BUDDY_PROFILE_PICUTRE_CHANGE;
			dto.srcUser = PIN_C;
			dto.terUser = PIN_C;
			BuddyAndSubscriptionUpdater.getInstance().addToQueue(dto);
		}
		assertEquals(workers, liveBuddyWorkers(), "BuddyAndSubscriptionProcessor workers ended");
	}

	@Test
	public void sipIfMatchRefreshesOrFails() throws Exception
	{
		send(clientA, publish(clientA, PIN_A, "open", "first", null, 600));
		String response = receiveResponse(clientA);
		assertEquals(200, statusCode(response), response);
		String etag = header(response, "SIP-ETag");

		send(clientA, publish(clientA, PIN_A, "closed", "unknown tag", "no-such-etag", 600));
		response = receiveResponse(clientA);
		assertNotNull(response);
		// an unknown entity tag gives 412 and leaves the stored publication as it was
		assertEquals(412, statusCode(response), response);
		assertEquals("first", new String(Registrar.getInstance().getPublishInfo(new ByteArray(PIN_A.getBytes()), null).m_note));

		send(clientA, publish(clientA, PIN_A, "open", "second", etag, 600));
		response = receiveResponse(clientA);
		assertEquals(200, statusCode(response), response);
		String newEtag = header(response, "SIP-ETag");
		assertNotNull(newEtag);
		// a refresh issues a new entity tag
		assertTrue(!newEtag.equals(etag), "entity tag not renewed");
		assertEquals("second", new String(Registrar.getInstance().getPublishInfo(new ByteArray(PIN_A.getBytes()), null).m_note));

		// Expires: 0 with the current tag removes the publication
		send(clientA, publish(clientA, PIN_A, "open", "second", newEtag, 0));
		response = receiveResponse(clientA);
		assertEquals(200, statusCode(response), response);
		assertNull(Registrar.getInstance().getPublishInfoList(new ByteArray(PIN_A.getBytes())), "publish not removed by Expires: 0");
	}
}
