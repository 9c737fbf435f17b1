package packetreceiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lorreno.LorreNo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import core.ConfigurationConstants;

import obnenia.SIPDTO;
import obnenia.Status;

import queuemanager.QueueManager;

public class UDPPacketReceiverTest {

	static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

	DatagramSocket switchSocket;
	DatagramSocket dynamicKeySocket;
	DatagramSocket phone;
	UDPPacketReceiver receiver;
	UDPPacketReceiver dynamicKeyReceiver;

	@BeforeEach
	public void startReceivers() throws Exception {
		// Fixed loopback ports: 25200 is the switch, 25201 the dynamic-key port and 25202 the
		// sending phone.
		switchSocket = new DatagramSocket(25200, LOCALHOST);
		dynamicKeySocket = new DatagramSocket(25201, LOCALHOST);
		phone = new DatagramSocket(25202, LOCALHOST);
		receiver = new UDPPacketReceiver(switchSocket);
		receiver.start();
		// as iTelSwitchApplication does for orgPort+1..+20
		dynamicKeyReceiver = new UDPPacketReceiver(dynamicKeySocket);
		// This is set before start() so the receiver treats every packet as dynamic-key from the
		// first one.
		dynamicKeyReceiver.dynamicKey = true;
		dynamicKeyReceiver.start();
		// The queues are static and shared by all tests, so they are emptied here. Leftovers from
		// an earlier test could otherwise be taken instead.
		QueueManager.m_RegisterQueue.clear();
		QueueManager.m_IMMessageQueue.clear();
		QueueManager.m_NonRegisterQueue.clear();
	}

	@AfterEach
	public void stopReceivers() {
		receiver.shutdown();
		dynamicKeyReceiver.shutdown();
		phone.close();
	}

	static String request(String method, String callId) {
		return method + " sip:9502@127.0.0.1:25200 SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:25202;branch=z9hG4bK-" + callId + ";rport\r\n"
				+ "From: <sip:9501@127.0.0.1>;tag=t-" + callId + "\r\n"
				+ "To: <sip:9502@127.0.0.1>\r\n"
				+ "Call-ID: " + callId + "\r\n"
				+ "CSeq: 1 " + method + "\r\n"
				+ "Contact: <sip:9501@127.0.0.1:25202>\r\n"
				+ "Content-Length: 0\r\n\r\n";
	}

	void send(byte[] data, int length, int port) throws Exception {
		phone.send(new DatagramPacket(data, length, LOCALHOST, port));
	}

	static SIPDTO take(LinkedBlockingQueue<SIPDTO> queue, String callId) throws Exception {
		// This polls for up to 5 s and drops DTOs of other Call-IDs. It returns null on timeout,
		// so assertReceived reports the Call-ID that never arrived.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			SIPDTO dto = queue.poll(100, TimeUnit.MILLISECONDS);
			// The Call-ID is read from the raw bytes through the parsed header's start index and
			// length.
			if (dto != null && new String(dto.m_data, dto.m_HeaderCallId.m_StartIndex, dto.m_HeaderCallId.m_Length).equals(callId)) {
				return dto;
			}
		}
		return null;
	}

	void assertReceived(SIPDTO dto, int method, String callId) {
		assertNotNull(dto, callId + " did not arrive in its queue");
		assertEquals(method, dto.m_Status.m_statusName);
		assertEquals("t-" + callId, new String(dto.m_data, dto.m_HeaderFrom.m_Tag, dto.m_HeaderFrom.m_TagLength));
		assertEquals("z9hG4bK-" + callId, new String(dto.m_data, dto.m_HeaderVia.m_ParamBranch, dto.m_HeaderVia.m_ParamBranchLength));
		// The source must be the phone (25202), both as an address and as the orgSrcIP and
		// orgSrcPort copies.
		assertEquals(LOCALHOST, dto.m_IpAddress);
		assertEquals(25202, dto.m_PortNo);
		assertEquals("127.0.0.1", dto.orgSrcIP);
		assertEquals(25202, dto.orgSrcPort);
	}

	@Test
	public void packetsAreSortedIntoTheirQueues() throws Exception {
		byte[] register = request("REGISTER", "reg-1").getBytes();
		send(register, register.length, 25200);
		SIPDTO dto = take(QueueManager.m_RegisterQueue, "reg-1");
		assertReceived(dto, Status.METHOD_REGISTER, "reg-1");
		assertSame(switchSocket, dto.receiverSocket);

		byte[] message = request("MESSAGE", "im-1").getBytes();
		send(message, message.length, 25200);
		assertReceived(take(QueueManager.m_IMMessageQueue, "im-1"), Status.METHOD_MESSAGE, "im-1");

		byte[] invite = request("INVITE", "inv-1").getBytes();
		send(invite, invite.length, 25200);
		dto = take(QueueManager.m_NonRegisterQueue, "inv-1");
		assertReceived(dto, Status.METHOD_INVITE, "inv-1");
		assertTrue(dto.queuePushTime > 0);
		// The INVITE must reach only the non-register queue. The other two queues are empty again
		// after their own DTOs were taken.
		assertTrue(QueueManager.m_RegisterQueue.isEmpty());
		assertTrue(QueueManager.m_IMMessageQueue.isEmpty());
	}

	@Test
	public void byteSaverPacketOnADynamicKeyPort() throws Exception {
		byte[] register = request("REGISTER", "reg-2").getBytes();
		byte[] framed = new byte[2048];
		// The REGISTER is framed with the LorreNo header. Only the returned length is sent, not
		// the whole 2048-byte buffer.
		int length = LorreNo.getInstance().encode(register, 0, register.length, framed, 0, ConfigurationConstants.lorreNoHeader, true);
		send(framed, length, 25201);

		SIPDTO dto = take(QueueManager.m_RegisterQueue, "reg-2");
		assertReceived(dto, Status.METHOD_REGISTER, "reg-2");
		assertTrue(dto.m_lorreNo);
		assertTrue(dto.dynamicKey);
		assertSame(dynamicKeySocket, dto.receiverSocket);
		// After unframing, m_data holds exactly the plain request, with no header or padding.
		assertEquals(register.length, dto.m_data.length);
	}
}
