/*
 * Stand-in for the media node (the RTP media proxy server of the switch's maker, "mediaNode" in
 * config/server.cfg), which no Debian package can play. It listens on a UDP port and speaks the
 * switch's media node protocol (util.MediaUtils TLV, numbers of
 * messageprocessor.RTPPortRequestImplementation): a port request (type 1) gets a port reply
 * (type 2) with the ports it allocates for the call from a counter starting at a base port, an
 * audio/video pair (audio even, video = audio + 2) facing the caller and another facing the route;
 * a repeated request of the same call gets the same ports; a release (type 3) frees them.
 * It relays no media. For the IVR it answers a play request (type 5) when "played" (at once, no
 * audio is sent) with a play done (type 6), then sends a BYE (type 4) when the request asked to
 * hang up, else the next group of its DTMF script, one DTMF message (type 9) per key. A record
 * request (type 7) records for the length asked, or until the call's release (type 3) when that comes
 * first: then the recording file is written at the path asked, of that length (u-law silence, 50
 * chunks of 160 bytes a second, in the format org.DataConverterEngine reads), and a record done
 * (type 8) sent. The script (groups of keys 0-9, * and #, separated by commas) is given on
 * the command line or by setDigits, and each new call plays it from its start.
 *
 * By hand: java -cp <test-classes>:<itelswitchplus.jar> stubs.MediaNodeStub port [basePort [dtmf]]
 *   (port = the port of mediaNode in server.cfg, 27000 there; basePort defaults to 40000;
 *   dtmf e.g. 1,12345# = the key 1 after the first prompt, 12345# after the second)
 */
package stubs;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import messageprocessor.RTPPortRequestImplementation;

import util.MediaUtils;

public class MediaNodeStub extends Thread {
	private final DatagramSocket socket;
	private int nextPort;
	// call id -> org audio, org video, ter audio, ter video
	private final Map<String, int[]> allocated = new HashMap<String, int[]>();
	private volatile boolean running = true;
	private boolean print;
	// the DTMF script of the next calls, and what each call has left of it
	private String[] digits = new String[0];
	private final Map<String, LinkedList<String>> digitsLeft = new HashMap<String, LinkedList<String>>();
	// call id -> its recordings going on: path, start time (ms), length asked (s), SocketAddress of the switch, TimerTask
	private final Map<String, List<Object[]>> recordings = new HashMap<String, List<Object[]>>();
	private final Timer recordingTimer = new Timer("MediaNodeStub recordings", true);
	// call id -> the file lists it was asked to play, in order
	private final Map<String, List<List<String>>> played = new HashMap<String, List<List<String>>>();

	public MediaNodeStub(int port, int basePort) throws Exception {
		super("MediaNodeStub:" + port);
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		nextPort = basePort;
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		MediaNodeStub stub = new MediaNodeStub(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 40000);
		stub.print = true;
		if (args.length > 2) {
			stub.setDigits(args[2].split(","));
		}
		stub.run();
	}

	// the DTMF script of the calls from now on: one group of keys after each prompt
	public synchronized void setDigits(String... groups) {
		digits = groups;
	}

	// the file lists a call was asked to play, in order
	public synchronized List<List<String>> played(String callID) {
		List<List<String>> lists = played.get(callID);
		return lists == null ? new ArrayList<List<String>>() : new ArrayList<List<String>>(lists);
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
				boolean hangUp = false;
				int duration = 0;
				List<String> files = new ArrayList<String>();
				for (int i = 4; i + 4 <= total; i += 4 + MediaUtils.twoByteToInt(data, i + 2)) {
					int attribute = MediaUtils.twoByteToInt(data, i);
					int length = MediaUtils.twoByteToInt(data, i + 2);
					if (attribute == RTPPortRequestImplementation.ATTRIBUTE_CALL_ID) {
						callID = new String(data, i + 4, length);
					} else if (attribute == RTPPortRequestImplementation.ATTRIBUTE_ORG_VIDEO_PORT) {
						video = true;
					} else if (attribute == RTPPortRequestImplementation.ATTRIBUTE_FILE) {
						files.add(new String(data, i + 4, length));
					} else if (attribute == RTPPortRequestImplementation.ATTRIBUTE_HANGUP) {
						hangUp = MediaUtils.fourByteToInt(data, i + 4) == 1;
					} else if (attribute == RTPPortRequestImplementation.ATTRIBUTE_DURATION) {
						duration = MediaUtils.fourByteToInt(data, i + 4);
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
						digitsLeft.remove(callID);
					}
					// the call is over: its recordings end now
					List<Object[]> ended;
					synchronized (this) {
						ended = recordings.remove(callID);
					}
					for (int i = 0; ended != null && i < ended.size(); i++) {
						endRecording(callID, ended.get(i), false);
					}
				} else if (type == RTPPortRequestImplementation.MEDIA_PLAY) {
					play(callID, files, hangUp, packet.getSocketAddress());
				} else if (type == RTPPortRequestImplementation.MEDIA_RECORD && files.size() > 0) {
					startRecording(callID, files.get(0), duration, packet.getSocketAddress());
				}
			} catch (Exception e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	// the files are "played": done, then the hang-up or the next keys of the call's script
	private void play(String callID, List<String> files, boolean hangUp, SocketAddress switchAddress) throws Exception {
		String keys = null;
		synchronized (this) {
			List<List<String>> lists = played.get(callID);
			if (lists == null) {
				lists = new ArrayList<List<String>>();
				played.put(callID, lists);
			}
			lists.add(files);
			LinkedList<String> left = digitsLeft.get(callID);
			if (left == null) {
				left = new LinkedList<String>(Arrays.asList(digits));
				digitsLeft.put(callID, left);
			}
			if (!hangUp && !left.isEmpty()) {
				keys = left.removeFirst();
			}
		}
		if (print) {
			System.out.println("  play " + files + (hangUp ? " then hang up" : keys != null ? " then keys " + keys : ""));
		}
		send(RTPPortRequestImplementation.MEDIA_PLAY_DONE, callID, -1, null, switchAddress);
		if (hangUp) {
			send(RTPPortRequestImplementation.MEDIA_BYE, callID, -1, null, switchAddress);
			return;
		}
		for (int i = 0; keys != null && i < keys.length(); i++) {
			char key = keys.charAt(i);
			int digit = key == '*' ? 10 : key == '#' ? 11 : key - '0';
			Thread.sleep(20);
			byte[] message = new byte[128];
			MediaUtils.prepareMessage(message, RTPPortRequestImplementation.MEDIA_DTMF);
			MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_CALL_ID, callID, message);
			int length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_DIGIT, digit, message);
			socket.send(new DatagramPacket(message, length, switchAddress));
		}
	}

	// a recording lasts the length asked, or less when the call ends (release) before
	private void startRecording(final String callID, String path, int seconds, SocketAddress switchAddress) {
		final Object[] recording = new Object[] { path, System.currentTimeMillis(), seconds, switchAddress, null };
		TimerTask end = new TimerTask() {
			public void run() {
				synchronized (MediaNodeStub.this) {
					List<Object[]> list = recordings.get(callID);
					if (list == null || !list.remove(recording)) {
						return;
					}
				}
				endRecording(callID, recording, true);
			}
		};
		recording[4] = end;
		synchronized (this) {
			List<Object[]> list = recordings.get(callID);
			if (list == null) {
				list = new ArrayList<Object[]>();
				recordings.put(callID, list);
			}
			list.add(recording);
		}
		if (print) {
			System.out.println("  recording " + path + " for " + seconds + " s at the most");
		}
		recordingTimer.schedule(end, seconds * 1000L);
	}

	// writes the recording of its length (the time asked when it ran out, else the time it ran), then tells the switch
	private void endRecording(String callID, Object[] recording, boolean timeIsUp) {
		((TimerTask) recording[4]).cancel();
		int seconds = (Integer) recording[2];
		if (!timeIsUp) {
			seconds = (int) Math.min(seconds, (System.currentTimeMillis() - (Long) recording[1] + 999) / 1000);
		}
		try {
			record((String) recording[0], seconds);
			if (print) {
				System.out.println("  recorded " + seconds + " s into " + recording[0]);
			}
			send(RTPPortRequestImplementation.MEDIA_RECORD_DONE, callID, RTPPortRequestImplementation.ATTRIBUTE_FILE, (String) recording[0], (SocketAddress) recording[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// a recording of the caller: 3 version bytes, then 20 ms chunks (size, codec 0 = u-law, sequence number, 160 bytes)
	private static void record(String path, int seconds) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[] { 1, 0, 0 });
			byte[] silence = new byte[160];
			Arrays.fill(silence, (byte) 0xff);
			for (int i = 0; i < seconds * 50; i++) {
				out.write(new byte[] { 0, (byte) 163, 0, (byte) (i >> 8), (byte) i });
				out.write(silence);
			}
		}
	}

	private void send(int type, String callID, int attribute, String value, SocketAddress switchAddress) throws Exception {
		byte[] message = new byte[512];
		int length = MediaUtils.prepareMessage(message, type);
		length = MediaUtils.addAttribute(RTPPortRequestImplementation.ATTRIBUTE_CALL_ID, callID, message);
		if (value != null) {
			length = MediaUtils.addAttribute(attribute, value, message);
		}
		socket.send(new DatagramPacket(message, length, switchAddress));
	}

	public void halt() {
		running = false;
		recordingTimer.cancel();
		socket.close();
	}
}
