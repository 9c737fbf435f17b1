/*
 * Stand-in for the SMS gateway of vbSMSServerInfo (smsServerIP:smsServerPort), which no Debian
 * package here can play. It listens on UDP for the requests that smssender.SMSSenderThread sends in
 * the util.MediaUtils TLV format: message type 257 (MessageUtil.SMS_REQUEST), attributes
 * 262/261 sender caller ID, 258 destination, 259 text, 260 operator code, 267 SMS type. It prints
 * each SMS it receives and keeps it; it answers nothing, since the switch reads no answer
 * (SMSPacketSender.run is never started).
 *
 * By hand: java -cp <test-classes> stubs.SmsServerStub port
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import util.MessageUtil;

public class SmsServerStub extends Thread {
	private final DatagramSocket socket;
	private final LinkedBlockingQueue<Map<Integer, String>> received = new LinkedBlockingQueue<Map<Integer, String>>();

	public SmsServerStub(int port) throws Exception {
		super("SmsServerStub");
		setDaemon(true);
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** The next SMS received within timeoutMs (attribute type to text), or null. */
	public Map<Integer, String> nextSms(long timeoutMs) throws InterruptedException {
		return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				int length = Math.min(packet.getLength(), twoBytes(buf, 2));
				if (packet.getLength() < 4 || twoBytes(buf, 0) != MessageUtil.SMS_REQUEST) {
					System.out.println("SmsServerStub: not an SMS request from " + packet.getSocketAddress());
					continue;
				}
				Map<Integer, String> sms = new LinkedHashMap<Integer, String>();
				int index = 4;
				while (index + 4 <= length) {
					int type = twoBytes(buf, index);
					int valueLength = twoBytes(buf, index + 2);
					sms.put(type, new String(buf, index + 4, valueLength));
					index += 4 + valueLength;
				}
				System.out.println("SmsServerStub: SMS to " + sms.get(258) + " from " + sms.get(261) + " operator " + sms.get(260)
						+ " type " + sms.get(267) + ": " + sms.get(259));
				received.offer(sms);
			} catch (Exception e) {
				if (!socket.isClosed()) {
					System.out.println("SmsServerStub: " + e);
				}
			}
		}
	}

	private static int twoBytes(byte[] data, int off) {
		return ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff);
	}

	public static void main(String[] args) throws Exception {
		SmsServerStub stub = new SmsServerStub(Integer.parseInt(args[0]));
		System.out.println("SmsServerStub listening on 127.0.0.1:" + stub.port());
		stub.join();
	}
}
