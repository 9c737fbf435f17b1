package redundancy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A backup switch's HeartBeatManager (redundancy.HeartBeatManager.main, run as a process of its
 * own from a folder holding its config/backup.cfg) turns slave while the master's heartbeats come,
 * and master once they stop. The test plays the master's heartbeat socket.
 */
public class HeartBeatManagerTest
{
	static final String HOST = "127.0.0.1";

	/* the next status the backup sends, or -1 */
	static int nextStatus(DatagramSocket master, long until) throws Exception
	{
		byte[] data = new byte[50];
		// at least 1 ms, since a timeout of 0 would wait with no limit
		master.setSoTimeout((int) Math.max(1, until - System.currentTimeMillis()));
		try
		{
			master.receive(new DatagramPacket(data, data.length));
			// the status byte is read unsigned
			return data[0] & 0xff;
		}
		catch (SocketTimeoutException e)
		{
			return -1;
		}
	}

	@Test
	public void backupTurnsMasterWhenTheMastersHeartbeatsStop() throws Exception
	{
		File folder = Files.createTempDirectory("backup-switch").toFile();
		new File(folder, "config").mkdir();
		try (DatagramSocket master = new DatagramSocket(0, InetAddress.getByName(HOST));
			DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(HOST));
			DatagramSocket freePublic = new DatagramSocket(0, InetAddress.getByName(HOST)))
		{
			// free ports are found by binding and closing, so the backup process can bind them
			// itself
			int backupPort = free.getLocalPort();
			int publicPort = freePublic.getLocalPort();
			free.close();
			freePublic.close();
			try (FileWriter writer = new FileWriter(new File(folder, "config/backup.cfg")))
			{
				// heartbeats every 1 s; after 2 s without an answer the backup takes over. The
				// backup's remote side is the test's socket
				writer.write("local_ip=" + HOST + "\nlocal_port=" + backupPort + "\nremote_ip=" + HOST + "\nremote_port=" + master.getLocalPort()
					+ "\npublic_ip=" + HOST + "\npublic_port=" + publicPort + "\nmy_priority=1\nremote_priority=2\npacket_sending_interval_in_sec=1"
					+ "\nresponse_timeout_to_change_master_slave_in_sec=2\nremote_signaling_ip=" + HOST + "\nremote_signaling_port=" + master.getLocalPort() + "\n");
			}
			// a JVM of its own with the test's class path; started in the folder, so
			// config/backup.cfg resolves against it
			Process backup = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "redundancy.HeartBeatManager")
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "out.log")).start();
			try
			{
				byte[] masterStatus = { HeartBeatConstant.STATUS_IS_MASTER };
				DatagramPacket heartbeat = new DatagramPacket(masterStatus, 1, InetAddress.getByName(HOST), backupPort);
				int status = -1;
				for (long end = System.currentTimeMillis() + 10000; status != HeartBeatConstant.STATUS_IS_SLAVE && System.currentTimeMillis() < end;)
				{
					// a heartbeat each round, with up to 500 ms to wait for the backup's answer
					master.send(heartbeat);
					status = nextStatus(master, System.currentTimeMillis() + 500);
				}
				assertEquals(HeartBeatConstant.STATUS_IS_SLAVE, status, "backup not slave while the master beats");

				// the master stops: after the 2 s response time-out and the 10 s wait for the interface, master
				for (long end = System.currentTimeMillis() + 20000; status != HeartBeatConstant.STATUS_IS_MASTER && System.currentTimeMillis() < end;)
				{
					status = nextStatus(master, end);
				}
				assertEquals(HeartBeatConstant.STATUS_IS_MASTER, status, "backup not master once the heartbeats stopped");
			}
			finally
			{
				// the process is ended and awaited even when an assertion fails
				backup.destroy();
				backup.waitFor();
			}
		}
	}
}
