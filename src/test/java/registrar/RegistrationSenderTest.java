package registrar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static registrar.RegistrarTestSupport.*;

import java.io.ObjectInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

import core.iTelSwitchApplication;

import util.ByteArray;

/**
 * A peer switch (listed in registrationReceiverIPList) connects to RegistrationSender and
 * reads the registration map the Registrar holds.
 */
public class RegistrationSenderTest
{
	@Test
	public void peerReadsTheRegistrationMap() throws Exception
	{
		// start() runs only once per JVM, so this class also works alone.
		RegistrarTestSupport.start();
		DatagramSocket client = newClient();
		try
		{
			String response = registerWithDigest(client, PIN_A, PASSWORD_A, 300);
			assertEquals(200, statusCode(response), response);

			// The port and the loopback peer address must be set before start() uses them.
			iTelSwitchApplication.regSenderBindPort = REGISTRATION_SENDER_PORT;
			iTelSwitchApplication.regReceiverIPInetAddress.add(InetAddress.getByName(HOST));
			RegistrationSender sender = RegistrationSender.getInstance();
			sender.start();
			try
			{
				Socket socket = new Socket(HOST, REGISTRATION_SENDER_PORT);
				socket.setSoTimeout(5000);
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				// The sender writes the map as one serialized object. The 5 s timeout bounds the
				// wait for it.
				Object received = in.readObject();
				socket.close();

				assertTrue(received instanceof Map, "not a map: " + received);
				@SuppressWarnings("unchecked")
				Map<ByteArray, ArrayList<RegistrationDTO>> registrations = (Map<ByteArray, ArrayList<RegistrationDTO>>) received;
				ArrayList<RegistrationDTO> list = registrations.get(new ByteArray(PIN_A.getBytes()));
				assertNotNull(list, "user missing from the replicated map: " + registrations.keySet());
				// The latest registration is the last entry in the list.
				RegistrationDTO regDTO = list.get(list.size() - 1);
				assertEquals(PIN_A, regDTO.m_reqUser.toString());
				assertEquals(client.getLocalPort(), regDTO.m_reqPort);
				assertEquals(InetAddress.getByName(HOST), regDTO.m_reqIP);
			}
			finally
			{
				// shutdown() runs even when an assertion fails.
				sender.shutdown();
			}
		}
		finally
		{
			client.close();
		}
	}
}
