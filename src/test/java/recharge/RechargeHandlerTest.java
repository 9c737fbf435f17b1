package recharge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import factory.MessageFactory;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import util.MediaUtils;

public class RechargeHandlerTest {

	// a first recharge request built with MediaUtils is parsed by RechargeHandler, which answers with the nonce
	@Test
	public void firstRequestIsAnsweredWithTheNonce() throws Exception {
		// the accepted socket is handed to RechargeServer through its queue, as its listener would
		// hand it over
		RechargeServer.getInstance();
		// port 0 takes any free loopback port; a backlog of 1 is enough for the single client
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket("127.0.0.1", listener.getLocalPort());
		RechargeServer.SocketQueue.put(listener.accept());
		byte[] request = new byte[128];
		MediaUtils.prepareMessage(request, RechargeUtil.RECHARGE_REQUEST);
		MediaUtils.addAttribute(RechargeUtil.RECHARGE_CARD_NUMBER, "778899", request);
		int length = MediaUtils.addAttribute(RechargeUtil.RECHARGE_PIN, "9001", request);
		client.getOutputStream().write(request, 0, length);

		client.setSoTimeout(5000);
		InputStream in = client.getInputStream();
		byte[] reply = new byte[128];
		int read = 0;
		// bytes 0-1 hold the message type and bytes 2-3 the total length; reading stops once the
		// header and that length are in
		while (read < 4 || read < MediaUtils.twoByteToInt(reply, 2)) {
			read += in.read(reply, read, reply.length - read);
		}
		assertEquals(1001, MediaUtils.twoByteToInt(reply, 0));
		assertEquals(1007, MediaUtils.twoByteToInt(reply, 4));
		int nonceLength = MediaUtils.twoByteToInt(reply, 6);
		// the length is 4 header bytes plus 4 attribute header bytes plus the nonce, e.g. a
		// 16-byte nonce gives 24
		assertEquals(4 + 4 + nonceLength, MediaUtils.twoByteToInt(reply, 2));
		assertArrayEquals(MessageFactory.getNonce(), Arrays.copyOfRange(reply, 8, 8 + nonceLength));
		client.close();
		listener.close();
	}
}
