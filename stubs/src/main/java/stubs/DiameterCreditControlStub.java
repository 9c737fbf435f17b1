/*
 * Stand-in for the Diameter credit control server (OCS, RFC 4006) of config/diameter.properties,
 * which no Debian package here can play. It serves the switch's client (renvaRex.cca.RequestProcessor:
 * one TCP connection to diameterServerCCAIP:diameterServerCCAPort, no CER/DWR) and answers each
 * Credit-Control-Request (command 272, application 4) with a Credit-Control-Answer in the AVPs that
 * renvaRex.util.ProcessDiameterPacket reads:
 *   Session-Id 263 (echoed), Result-Code 268, Origin-Host 264, Origin-Realm 296, Auth-Application-Id 258,
 *   CC-Request-Type 416, CC-Request-Number 415, and for CCR-Initial/Update
 *   Multiple-Services-Credit-Control 456 { Granted-Service-Unit 431 { CC-Time 420 }, Service-Identifier 439,
 *   Result-Code 268 }.
 * It keeps a balance in seconds per subscriber (Subscription-Id-Data 444 of the session's CCR-Initial,
 * the caller number; a session is billed to it whatever later requests carry there): each
 * CCR-Update/Termination debits the CC-Time of its Used-Service-Unit 446, each CCR-Initial/Update grants
 * the requested CC-Time (Requested-Service-Unit 437) or what is left, with Result-Code 2001. An empty
 * balance is refused with 4012 DIAMETER_CREDIT_LIMIT_REACHED, an unknown subscriber with
 * 5030 DIAMETER_USER_UNKNOWN (the switch treats every code but 2001/2002 as a refusal). It prints each
 * request and answer.
 *
 * By hand: java -cp <test-classes> stubs.DiameterCreditControlStub port subscriber=seconds [subscriber=seconds ...]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DiameterCreditControlStub extends Thread {
	public static final int SUCCESS = 2001;
	public static final int CREDIT_LIMIT_REACHED = 4012;
	public static final int USER_UNKNOWN = 5030;

	/** One Credit-Control-Request as received, with the answer's result code and granted seconds. */
	public static class Ccr {
		public String sessionId;
		public int requestType;
		public int requestNumber;
		public String subscriber;
		public int requestedTime = -1;
		public int usedTime = -1;
		public int serviceIdentifier;
		public int resultCode;
		public int grantedTime;

		public String toString() {
			return "CCR type " + requestType + " #" + requestNumber + " session " + sessionId + " subscriber " + subscriber + " requested "
					+ requestedTime + " used " + usedTime + " -> result " + resultCode + " granted " + grantedTime;
		}
	}

	private final ServerSocket server;
	private final Map<String, Long> balances = new ConcurrentHashMap<String, Long>();
	private final Map<String, String> subscriberBySession = new ConcurrentHashMap<String, String>();
	private final LinkedBlockingQueue<Ccr> received = new LinkedBlockingQueue<Ccr>();

	public DiameterCreditControlStub(int port, Map<String, Long> secondsBySubscriber) throws Exception {
		super("DiameterCreditControlStub");
		setDaemon(true);
		balances.putAll(secondsBySubscriber);
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public Long balance(String subscriber) {
		return balances.get(subscriber);
	}

	/** The next request answered within timeoutMs, or null. */
	public Ccr nextRequest(long timeoutMs) throws InterruptedException {
		return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void close() throws Exception {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				new Thread("DiameterCreditControlStub connection") {
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (Exception e) {
				if (!server.isClosed()) {
					System.out.println("DiameterCreditControlStub: " + e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[20];
				in.readFully(header);
				int length = toInt(header, 1, 3);
				byte[] message = new byte[length];
				System.arraycopy(header, 0, message, 0, 20);
				in.readFully(message, 20, length - 20);
				int flags = message[4] & 0xff;
				int command = toInt(message, 5, 3);
				if (command != 272 || (flags & 0x80) == 0) {
					System.out.println("DiameterCreditControlStub: command " + command + " flags " + flags + " not served");
					continue;
				}
				Ccr ccr = new Ccr();
				readAvps(message, 20, length, ccr, 0);
				byte[] answer = answer(message, ccr);
				out.write(answer);
				out.flush();
				System.out.println("DiameterCreditControlStub: " + ccr + ", balance left " + balances.get(ccr.subscriber));
				received.offer(ccr);
			}
		} catch (Exception e) {
			System.out.println("DiameterCreditControlStub: connection closed (" + e + ")");
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	// grouped AVPs of the CCR are read through; "parent" tells whose CC-Time 420 it is
	private void readAvps(byte[] data, int index, int end, Ccr ccr, int parent) {
		while (index + 8 <= end) {
			int code = toInt(data, index, 4);
			int flags = data[index + 4] & 0xff;
			int avpLength = toInt(data, index + 5, 3);
			if (avpLength < 8) {
				return;
			}
			int value = index + ((flags & 0x80) != 0 ? 12 : 8);
			int valueEnd = index + avpLength;
			switch (code) {
			case 263:
				ccr.sessionId = new String(data, value, valueEnd - value);
				break;
			case 416:
				ccr.requestType = toInt(data, value, 4);
				break;
			case 415:
				ccr.requestNumber = toInt(data, value, 4);
				break;
			case 444:
				ccr.subscriber = new String(data, value, valueEnd - value);
				break;
			case 439:
				ccr.serviceIdentifier = toInt(data, value, 4);
				break;
			case 420:
				if (parent == 437) {
					ccr.requestedTime = toInt(data, value, 4);
				} else if (parent == 446) {
					ccr.usedTime = toInt(data, value, 4);
				}
				break;
			case 443:
			case 456:
			case 437:
			case 446:
			case 440:
				readAvps(data, value, valueEnd, ccr, code);
				break;
			default:
				break;
			}
			index += (avpLength + 3) & ~3;
		}
	}

	private byte[] answer(byte[] request, Ccr ccr) throws Exception {
		// a session is billed to the subscriber of its CCR-Initial
		if (ccr.requestType == 1 && ccr.subscriber != null) {
			subscriberBySession.put(ccr.sessionId, ccr.subscriber);
		} else if (subscriberBySession.containsKey(ccr.sessionId)) {
			ccr.subscriber = subscriberBySession.get(ccr.sessionId);
		}
		if (ccr.requestType == 3) {
			subscriberBySession.remove(ccr.sessionId);
		}
		Long balance = ccr.subscriber == null ? null : balances.get(ccr.subscriber);
		if (balance == null) {
			ccr.resultCode = USER_UNKNOWN;
		} else {
			if (ccr.usedTime > 0) {
				balance = Math.max(0, balance - ccr.usedTime);
				balances.put(ccr.subscriber, balance);
			}
			if (ccr.requestType == 3) {
				ccr.resultCode = SUCCESS;
			} else if (balance <= 0) {
				ccr.resultCode = CREDIT_LIMIT_REACHED;
			} else {
				ccr.resultCode = SUCCESS;
				ccr.grantedTime = (int) Math.min(ccr.requestedTime > 0 ? ccr.requestedTime : 60, balance);
			}
		}

		ByteArrayOutputStream avps = new ByteArrayOutputStream();
		avps.write(avp(263, ccr.sessionId.getBytes()));
		avps.write(avp(268, u32(ccr.resultCode)));
		avps.write(avp(264, "ocs.localdomain".getBytes()));
		avps.write(avp(296, "localdomain".getBytes()));
		avps.write(avp(258, u32(4)));
		avps.write(avp(416, u32(ccr.requestType)));
		avps.write(avp(415, u32(ccr.requestNumber)));
		if (ccr.requestType == 1 || ccr.requestType == 2) {
			ByteArrayOutputStream mscc = new ByteArrayOutputStream();
			if (ccr.grantedTime > 0) {
				mscc.write(avp(431, avp(420, u32(ccr.grantedTime))));
			}
			mscc.write(avp(439, u32(ccr.serviceIdentifier)));
			mscc.write(avp(268, u32(ccr.resultCode)));
			avps.write(avp(456, mscc.toByteArray()));
		}
		byte[] body = avps.toByteArray();
		byte[] answer = new byte[20 + body.length];
		System.arraycopy(request, 0, answer, 0, 20);
		putInt(answer.length, answer, 1, 3);
		answer[4] = (byte) (request[4] & 0x40); // the R bit cleared, P kept
		System.arraycopy(body, 0, answer, 20, body.length);
		return answer;
	}

	// an AVP with the M flag, padded to 4 bytes
	private static byte[] avp(int code, byte[] data) {
		byte[] avp = new byte[(8 + data.length + 3) & ~3];
		putInt(code, avp, 0, 4);
		avp[4] = 0x40;
		putInt(8 + data.length, avp, 5, 3);
		System.arraycopy(data, 0, avp, 8, data.length);
		return avp;
	}

	private static byte[] u32(int value) {
		byte[] data = new byte[4];
		putInt(value, data, 0, 4);
		return data;
	}

	private static void putInt(int value, byte[] data, int off, int len) {
		for (int i = 0; i < len; i++) {
			data[off + i] = (byte) (value >> (8 * (len - i - 1)));
		}
	}

	private static int toInt(byte[] data, int off, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (data[off + i] & 0xff);
		}
		return value;
	}

	public static void main(String[] args) throws Exception {
		Map<String, Long> balances = new ConcurrentHashMap<String, Long>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=");
			balances.put(pair[0], Long.parseLong(pair[1]));
		}
		DiameterCreditControlStub stub = new DiameterCreditControlStub(Integer.parseInt(args[0]), balances);
		System.out.println("DiameterCreditControlStub listening on 127.0.0.1:" + stub.port() + " balances " + balances);
		stub.join();
	}
}
