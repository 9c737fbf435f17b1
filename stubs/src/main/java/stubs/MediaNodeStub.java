/*
 * Stand-in for the media node (the RTP media proxy server of the switch's maker, "mediaNode" in
 * config/server.cfg), which no Debian package can play. It listens on a UDP port and speaks the
 * switch's media node protocol (util.MediaUtils TLV, numbers of
 * messageprocessor.RTPPortRequestImplementation): a port request (type 1) gets a port reply
 * (type 2) with the ports it allocates for the call from a counter starting at a base port, an
 * audio/video pair (audio even, video = audio + 2) facing the caller and another facing the route;
 * a repeated request of the same call gets the same ports; a release (type 3) frees them.
 * It relays no media and answers no play/record request.
 *
 * By hand: java -cp <test-classes>:<itelswitchplus.jar> stubs.MediaNodeStub port [basePort]
 *   (port = the port of mediaNode in server.cfg, 27000 there; basePort defaults to 40000)
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import messageprocessor.RTPPortRequestImplementation;

import util.MediaUtils;

public class MediaNodeStub extends Thread {
	private final DatagramSocket socket;
	private int nextPort;
	// call id -> org audio, org video, ter audio, ter video
	private final Map<String, int[]> allocated = new HashMap<String, int[]>();
	private volatile boolean running = true;
	private boolean print;

	public MediaNodeStub(int port, int basePort) throws Exception {
		super("MediaNodeStub:" + port);
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		nextPort = basePort;
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		MediaNodeStub stub = new MediaNodeStub(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 40000);
		stub.print = true;
		stub.run();
	}

	// the ports allocated to a call (org audio, org video, ter audio, ter video), or null
	public synchronized int[] allocation(String callID) {
		return allocated.get(callID);
	}

	public void run() {
		byte[] data = new byte[2048];
		byte[] reply = new byte[512];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(data, data.length);
				socket.receive(packet);
				int type = MediaUtils.twoByteToInt(data, 0);
				int total = Math.min(MediaUtils.twoByteToInt(data, 2), packet.getLength());
				String callID = null;
				boolean video = false;
				for (int i = 4; i + 4 <= total; i += 4 + MediaUtils.twoByteToInt(data, i + 2)) {
					int attribute = MediaUtils.twoByteToInt(data, i);
					if (attribute == RTPPortRequestImplementation.ATTRIBUTE_CALL_ID) {
						callID = new String(data, i + 4, MediaUtils.twoByteToInt(data, i + 2));
					} else if (attribute == RTPPortRequestImplementation.ATTRIBUTE_ORG_VIDEO_PORT) {
						video = true;
					}
				}
				if (print) {
					System.out.println("type " + type + " call id " + callID + " from " + packet.getSocketAddress());
				}
				if (callID == null) {
					continue;
				}
				if (type == RTPPortRequestImplementation.MEDIA_PORT_REQUEST) {
					int[] ports;
					synchronized (this) {
						ports = allocated.get(callID);
						if (ports == null) {
							ports = new int[] { nextPort, nextPort + 2, nextPort + 4, nextPort + 6 };
							nextPort += 8;
							allocated.put(callID, ports);
						}
					}
					int length = MediaUtils.prepareMessage(reply, RTPPortRequestImplementation.MEDIA_PORT_RESPONSE);
					length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_CALL_ID, callID, reply);
					length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_ORG_AUDIO_PORT, ports[0], reply);
					length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_TER_AUDIO_PORT, ports[2], reply);
					if (video) {
						length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_ORG_VIDEO_PORT, ports[1], reply);
						length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_TER_VIDEO_PORT, ports[3], reply);
					}
					socket.send(new DatagramPacket(reply, length, packet.getSocketAddress()));
					if (print) {
						System.out.println("  ports org " + ports[0] + " ter " + ports[2]);
					}
				} else if (type == RTPPortRequestImplementation.MEDIA_PORT_RELEASE) {
					synchronized (this) {
						allocated.remove(callID);
					}
				}
			} catch (Exception e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	public void halt() {
		running = false;
		socket.close();
	}
}
