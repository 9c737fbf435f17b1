/*
 * Stand-in for Asterisk, which no Debian package here can play: the Asterisk 1.4 manager (AMI)
 * server side. It listens on a TCP port, greets with the "Asterisk Call Manager/1.0" banner,
 * answers the login action with "Response: Success" (and the events action likewise) and then
 * sends the Asterisk-1.4-style events it is given (Newchannel, Newdnid, Link, Unlink, Hangup),
 * each as "Name: value" lines ending in a blank line. It records the actions it received.
 *
 * By hand: java -cp <test-classes> stubs.AmiServerStub port [eventfile]
 *   eventfile: events as AMI text, blank line between events; "sleep N" on a line waits N ms.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AmiServerStub extends Thread {
	private final ServerSocket serverSocket;
	private final List<String> actions = new ArrayList<String>();
	private volatile Socket client;
	private volatile boolean loggedIn;
	private volatile boolean running = true;
	private boolean print;

	public AmiServerStub(int port) throws Exception {
		super("AmiServerStub:" + port);
		serverSocket = new ServerSocket(port);
		setDaemon(true);
	}

	public AmiServerStub print(boolean p) {
		print = p;
		return this;
	}

	public void run() {
		while (running) {
			try {
				Socket s = serverSocket.accept();
				client = s;
				loggedIn = false;
				OutputStream out = s.getOutputStream();
				write(out, "Asterisk Call Manager/1.0\r\n");
				InputStream in = s.getInputStream();
				String action;
				while ((action = readMessage(in)) != null) {
					synchronized (this) {
						actions.add(action);
					}
					if (print) {
						System.out.print("<- " + action.replace("\r\n", "\n   ") + "\n");
					}
					String name = value(action, "Action");
					if ("login".equalsIgnoreCase(name)) {
						write(out, "Response: Success\r\nMessage: Authentication accepted\r\n\r\n");
						loggedIn = true;
					} else if ("events".equalsIgnoreCase(name)) {
						write(out, "Response: Success\r\nEvents: On\r\n\r\n");
					} else if ("logoff".equalsIgnoreCase(name)) {
						write(out, "Response: Goodbye\r\nMessage: Thanks for all the fish.\r\n\r\n");
						s.close();
						break;
					} else {
						write(out, "Response: Success\r\n\r\n");
					}
				}
			} catch (Exception e) {
				// connection closed or server halted
			}
		}
	}

	/** Waits until a manager client has logged in. */
	public boolean awaitLogin(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!loggedIn && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return loggedIn;
	}

	/** Sends one event: fields are name, value, name, value, ... after "Event: name". */
	public void event(String name, String... fields) throws Exception {
		StringBuilder b = new StringBuilder("Event: ").append(name).append("\r\n");
		b.append("Privilege: call,all\r\n");
		for (int i = 0; i + 1 < fields.length; i += 2) {
			b.append(fields[i]).append(": ").append(fields[i + 1]).append("\r\n");
		}
		b.append("\r\n");
		sendRaw(b.toString());
	}

	/** Sends text as it is (it should end with a blank line). */
	public synchronized void sendRaw(String text) throws Exception {
		Socket s = client;
		if (s == null) {
			throw new IllegalStateException("no manager client connected");
		}
		if (print) {
			System.out.print("-> " + text.replace("\r\n", "\n   ") + "\n");
		}
		write(s.getOutputStream(), text);
	}

	public synchronized List<String> getActions() {
		return new ArrayList<String>(actions);
	}

	public void halt() {
		running = false;
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
		}
	}

	private static void write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes());
		out.flush();
	}

	// one message up to its blank line, without it; null at the end of the stream
	private static String readMessage(InputStream in) throws Exception {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			msg.write(c);
			String s = msg.toString();
			if (s.endsWith("\r\n\r\n")) {
				return s.substring(0, s.length() - 4);
			}
		}
		return null;
	}

	private static String value(String msg, String name) {
		for (String line : msg.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: AmiServerStub port [eventfile]");
			return;
		}
		AmiServerStub stub = new AmiServerStub(Integer.parseInt(args[0])).print(true);
		stub.start();
		System.out.println("-- AMI stand-in listening on port " + args[0]);
		while (!stub.awaitLogin(1000)) {
		}
		Thread.sleep(500);
		if (args.length > 1) {
			BufferedReader r = new BufferedReader(new FileReader(args[1]));
			StringBuilder ev = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				if (line.startsWith("sleep ")) {
					Thread.sleep(Long.parseLong(line.substring(6).trim()));
				} else if (line.trim().length() == 0) {
					if (ev.length() > 0) {
						stub.sendRaw(ev.append("\r\n").toString());
						ev.setLength(0);
					}
				} else {
					ev.append(line).append("\r\n");
				}
			}
			if (ev.length() > 0) {
				stub.sendRaw(ev.append("\r\n").toString());
			}
			r.close();
		}
		System.out.println("-- events sent; Ctrl-C to stop");
		stub.join();
	}
}
