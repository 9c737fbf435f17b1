package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Permission;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import databasemanager.DatabaseManagerFailed;

import modulevalue.ModuleValueDTO;
import modulevalue.ModuleValueReqestProcessor;
import modulevalue.ModuleValueRequestProcessorImplementation;

import util.MediaUtils;

/**
 * The start, the 30 s reload and the stop, the module value listener and packet logging, on one
 * switch started through iTelSwitchApplication.main; the stop comes last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SwitchStartTest
{
	/**
	 * Holds everything printed to System.out after start(), so tests can look for the switch's
	 * start and stop lines.
	 */
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	static final String callID = "start-test-" + System.currentTimeMillis();

	@BeforeAll
	public static void start() throws Exception
	{
		// The tee keeps the real console output and copies each byte into console; autoflush is
		// on.
		PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				out.write(b);
				console.write(b);
			}
		}, true));
		// DB key 20 (packet logging) on in this JVM's settings only: the switch reads it at start
		RadiusConfiguration.getInstance().forceReload();
		// Put after forceReload, since a reload would read the value from the DB again.
		RadiusConfiguration.getInstance().map.put(RadiusConfigurationConstants.DEBUG_ENABLE, "1");
		SwitchTestSupport.start();
	}

	/**
	 * True when the port cannot be bound on HOST, so something (the switch) holds it; exceptions
	 * other than BindException propagate.
	 */
	static boolean udpBound(int port) throws Exception
	{
		try
		{
			new DatagramSocket(port, InetAddress.getByName(SwitchTestSupport.HOST)).close();
			return false;
		}
		catch (BindException e)
		{
			return true;
		}
	}

	@Test
	@Order(1)
	public void startPrintsItsLineAndBindsItsPorts() throws Exception
	{
		// main runs on its own thread, so this waits up to 3 s for the start line.
		for (long end = System.currentTimeMillis() + 3000; !console.toString().contains("started successfully") && System.currentTimeMillis() < end;)
		{
			Thread.sleep(50);
		}
		assertTrue(console.toString().contains("iTelSwitchPlus 7.0.5  minor 9  started successfully."), console.toString());
		assertTrue(udpBound(SwitchTestSupport.orgPort()));
		assertTrue(udpBound(SwitchTestSupport.terPort()));
		// All 20 byte-saver ports orgPort+1..+20 must be held.
		for (int i = 1; i <= 20; i++)
		{
			assertTrue(udpBound(SwitchTestSupport.orgPort() + i), "orgPort+" + i);
		}
		assertTrue(udpBound(SwitchTestSupport.moduleValuePort()));
		// The recharge port is TCP: a connect that succeeds shows a listener.
		new Socket(SwitchTestSupport.HOST, SwitchTestSupport.rechargePort()).close();
		// DB key 15 is the longest talk time in seconds; the switch keeps it in ms
		long seconds = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.MAX_TALK_TIME));
		assertEquals(seconds * 1000, ConfigurationConstants.maxTalkTime);
	}

	@Test
	@Order(2)
	public void moduleValuePacketIsKeptAndReadBack() throws Exception
	{
		byte[] packet = new byte[128];
		MediaUtils.prepareMessage(packet, ModuleValueRequestProcessorImplementation.MODULE_VALUE);
		MediaUtils.addAttribute(ModuleValueRequestProcessorImplementation.TNX_ID, 9780, packet);
		MediaUtils.addAttribute(ModuleValueRequestProcessorImplementation.MODULE_ID, ModuleValueDTO.MODULE_ID_SWITCH_CAPACITY, packet);
		MediaUtils.addAttribute(ModuleValueRequestProcessorImplementation.MODULE_VALUE_ATTRIBUTE, 250, packet);
		MediaUtils.addAttribute(ModuleValueRequestProcessorImplementation.LICENSE_STATUS, 1, packet);
		MediaUtils.addAttribute(ModuleValueRequestProcessorImplementation.SWITCH_IP, SwitchTestSupport.HOST, packet);
		// The value returned by the last addAttribute is the size of the message to send.
		int length = MediaUtils.addAttribute(ModuleValueRequestProcessorImplementation.SWITCH_PORT, SwitchTestSupport.orgPort(), packet);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName(SwitchTestSupport.HOST)))
		{
			sender.setSoTimeout(3000);
			sender.send(new DatagramPacket(packet, length, InetAddress.getByName(SwitchTestSupport.HOST), SwitchTestSupport.moduleValuePort()));
			byte[] ack = new byte[64];
			sender.receive(new DatagramPacket(ack, ack.length));
			// The ack has its code at byte 0 and one attribute, TNX_ID, at byte 4 with its
			// four-byte value at 8-11, big-endian, echoing 9780.
			assertEquals(ModuleValueRequestProcessorImplementation.MODULE_VALUE_ACK, MediaUtils.twoByteToInt(ack, 0));
			assertEquals(ModuleValueRequestProcessorImplementation.TNX_ID, MediaUtils.twoByteToInt(ack, 4));
			assertEquals(9780, (ack[8] & 0xff) << 24 | (ack[9] & 0xff) << 16 | (ack[10] & 0xff) << 8 | (ack[11] & 0xff));
		}
		ModuleValueReqestProcessor processor = ModuleValueReqestProcessor.getInstance();
		ModuleValueDTO dto = processor.getValueDTOByModuleID(ModuleValueDTO.MODULE_ID_SWITCH_CAPACITY, SwitchTestSupport.HOST, SwitchTestSupport.orgPort());
		assertEquals(250, dto.moduleValue);
		assertEquals(1, dto.licenseStatus);
		assertFalse(dto.isGracePeriod);
		// no packet, no value: nothing a licence decides is granted by default
		assertNull(processor.getValueDTOByModuleID(ModuleValueDTO.MODULE_ID_IM, SwitchTestSupport.HOST, SwitchTestSupport.orgPort()));
		// A different port counts as a different switch: values are kept per IP and port.
		assertNull(processor.getValueDTOByModuleID(ModuleValueDTO.MODULE_ID_SWITCH_CAPACITY, SwitchTestSupport.HOST, SwitchTestSupport.orgPort() + 1));
	}

	@Test
	@Order(3)
	public void sentPacketIsLoggedWhenKey20IsOn() throws Exception
	{
		assertTrue(ConfigurationConstants.debug);
		// Packet tables are per week since the epoch: milliseconds divided by 604,800,000.
		String table = "vbPacket_" + System.currentTimeMillis() / (7 * 24 * 60 * 60 * 1000L);
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(SwitchTestSupport.HOST)))
		{
			byte[] message = ("BYE sip:9780@127.0.0.1 SIP/2.0\r\nCall-ID: " + callID + "\r\nCSeq: 2 BYE\r\nContent-Length: 0\r\n\r\n").getBytes();
			// The peer's receive shows the send completed before the DB is polled.
			iTelSwitchApplication.sendSignalMessage(iTelSwitchApplication.orgSocket, new DatagramPacket(message, message.length, peer.getLocalSocketAddress()), callID, (short) 1);
			peer.setSoTimeout(3000);
			peer.receive(new DatagramPacket(new byte[512], 512));
		}
		Connection cn = DatabaseManagerFailed.getInstance().getConnection();
		try
		{
			Statement stmt = cn.createStatement();
			String content = null;
			// Polls every 200 ms for up to 5 s, since the row may be written after the send
			// returns.
			for (long end = System.currentTimeMillis() + 5000; content == null && System.currentTimeMillis() < end; Thread.sleep(200))
			{
				try
				{
					ResultSet rs = stmt.executeQuery("select pktContent, pktDirection, pktSwitchPort from " + table + " where pktCallID = '" + callID + "'");
					if (rs.next())
					{
						content = rs.getString(1);
						assertEquals(1, rs.getInt(2));
						assertEquals(SwitchTestSupport.orgPort(), rs.getInt(3));
					}
				}
				catch (java.sql.SQLException e)
				{
					// the week's table is made by the first packet logged
				}
			}
			assertTrue(content != null && content.startsWith("BYE sip:9780@127.0.0.1"), "packet not logged: " + content);
			// Removes rows of every run of this class, since each run's call ID carries its own
			// timestamp.
			stmt.executeUpdate("delete from " + table + " where pktCallID like 'start-test-%'");
		}
		finally
		{
			DatabaseManagerFailed.getInstance().freeConnection(cn);
		}
	}

	@Test
	@Order(4)
	public void changedServerCfgIsReadAgainWithin30s() throws Exception
	{
		// a lower INVITE retransmission count removes PinTimers ("just reduced"); the keys after it are still read
		SwitchTestSupport.writeConfig("maxNumberOfInviteRetransmissionForPinCall=5", "maxNumberOfMessageRetransmissionTimes=7");
		// The file is read again every 30 s, so 40 s covers one cycle with margin.
		for (long end = System.currentTimeMillis() + 40000; ConfigurationConstants.numberOfTimesToRetransmitMessage != 7 && System.currentTimeMillis() < end;)
		{
			Thread.sleep(200);
		}
		assertEquals(7, ConfigurationConstants.numberOfTimesToRetransmitMessage);
		assertEquals(5, ConfigurationConstants.maxNumberOfRestransmissionForPinCall);
		// server.cfg's ladder from 500 ms, 200 ms more each time: timers at 700, 1100, 1700 and 2500 ms
		assertEquals(2500, ConfigurationConstants.inviteRouteTimeOutForPinCall);
	}

	@Test
	@Order(5)
	public void shutDownClosesTheSockets() throws Exception
	{
		// Taken before shutDown so the assertions check these very sockets.
		DatagramSocket org = iTelSwitchApplication.orgSocket;
		DatagramSocket ter = iTelSwitchApplication.terSocket;
		// shutDown ends in System.exit; checkExit turns it into a SecurityException so the test
		// JVM lives on, and all other permissions are allowed.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission perm)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			assertThrows(SecurityException.class, () -> iTelSwitchApplication.iTelSwitchApp.shutDown());
		}
		finally
		{
			// Removed in finally so nothing later in this JVM is kept from exiting.
			System.setSecurityManager(null);
		}
		assertTrue(console.toString().contains("shutting down successfully."));
		assertTrue(org.isClosed());
		assertTrue(ter.isClosed());
		assertTrue(ModuleValueReqestProcessor.socket.isClosed());
		// After the stop each byte-saver port can be bound again.
		for (int i = 1; i <= 20; i++)
		{
			assertFalse(udpBound(SwitchTestSupport.orgPort() + i), "orgPort+" + i);
		}
		assertThrows(ConnectException.class, () -> new Socket(SwitchTestSupport.HOST, SwitchTestSupport.rechargePort()));
		assertThrows(ConnectException.class, () -> new Socket(SwitchTestSupport.HOST, SwitchTestSupport.registrationSenderPort()));
	}
}
