/*
 * Stand-in for Asterisk, which no Debian package here can play: the FastAGI client side.
 * Like Asterisk running AGI(agi://host:port/Script) it connects to the AGI server, sends the
 * agi_* environment block and a blank line, then answers every command line it gets with
 * "200 result=...": the next given digits for GET DATA ("200 result= (timeout)" when none are
 * left), 0 for the rest unless a result was set for the command. It records each command line;
 * a last line that comes without its newline (only as the server closes) is printed, not run.
 *
 * By hand: java -cp <test-classes> stubs.AgiClientStub host port Script [agi_name=value ...] [digits=1234,5678]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AgiClientStub {
	private final String host;
	private final int port;
	private final Map<String, String> env = new LinkedHashMap<String, String>();
	private final LinkedList<String> digits = new LinkedList<String>();
	private final Map<String, String> results = new LinkedHashMap<String, String>();
	private final List<String> commands = new ArrayList<String>();
	private boolean print;
	private boolean unterminated;

	public AgiClientStub(String host, int port, String script) {
		this.host = host;
		this.port = port;
		env.put("agi_network", "yes");
		env.put("agi_network_script", script);
		env.put("agi_request", "agi://" + host + ":" + port + "/" + script);
		env.put("agi_channel", "SIP/stub-00000001");
		env.put("agi_language", "en");
		env.put("agi_type", "SIP");
		env.put("agi_uniqueid", "1700000000.1");
		env.put("agi_callerid", "unknown");
		env.put("agi_calleridname", "unknown");
		env.put("agi_dnid", "unknown");
		env.put("agi_context", "default");
		env.put("agi_extension", "s");
		env.put("agi_priority", "1");
		env.put("agi_remoteIP", "127.0.0.1");
		env.put("agi_username", "");
	}

	/** Sets one agi_* variable of the environment block, e.g. env("agi_callerid", "5551234"); null leaves it out. */
	public AgiClientStub env(String name, String value) {
		if (value == null) {
			env.remove(name);
		} else {
			env.put(name, value);
		}
		return this;
	}

	/** Digits the caller keys in, one string for each GET DATA, in order. */
	public AgiClientStub digits(String... keyed) {
		for (String d : keyed) {
			digits.add(d);
		}
		return this;
	}

	/** The result to answer commands starting with the given text, e.g. result("EXEC Dial", "-1"). */
	public AgiClientStub result(String commandStart, String result) {
		results.put(commandStart, result);
		return this;
	}

	public AgiClientStub print(boolean p) {
		print = p;
		return this;
	}

	public synchronized List<String> getCommands() {
		return new ArrayList<String>(commands);
	}

	/**
	 * Runs one call: connects, sends the environment and answers commands until the server
	 * closes the connection or nothing comes for idleTimeoutMs. Returns the commands received.
	 */
	public List<String> call(int idleTimeoutMs) throws Exception {
		Socket socket = new Socket(host, port);
		try {
			socket.setSoTimeout(idleTimeoutMs);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder block = new StringBuilder();
			for (Map.Entry<String, String> e : env.entrySet()) {
				block.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
			}
			block.append('\n');
			out.write(block.toString().getBytes());
			out.flush();
			String line;
			while ((line = readLine(in)) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				if (unterminated) {
					// Asterisk runs a command at its newline only: this one it would never run
					if (print) {
						System.out.println("<- " + line + "   [no newline: came only with the end of the connection, not run]");
					}
					break;
				}
				synchronized (this) {
					commands.add(line);
				}
				String answer = "200 result=" + resultFor(line) + "\n";
				if (print) {
					System.out.println("<- " + line);
					System.out.print("-> " + answer);
				}
				out.write(answer.getBytes());
				out.flush();
			}
		} catch (SocketTimeoutException e) {
			if (print) {
				System.out.println("-- nothing more came in " + idleTimeoutMs + " ms");
			}
		} finally {
			socket.close();
		}
		return getCommands();
	}

	private String resultFor(String line) {
		if (line.startsWith("GET DATA")) {
			String d = digits.poll();
			return d == null ? " (timeout)" : d;
		}
		for (Map.Entry<String, String> e : results.entrySet()) {
			if (line.startsWith(e.getKey())) {
				return e.getValue();
			}
		}
		return "0";
	}

	// one line without its "\n", or null at the end of the stream
	private String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				return line.toString().replace("\r", "");
			}
			line.write(c);
		}
		if (line.size() > 0) {
			// a last command that never got its newline: Asterisk would never run it
			unterminated = true;
			return line.toString();
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: AgiClientStub host port Script [agi_name=value ...] [digits=d1,d2,...] [result:EXEC Dial=-1] [timeout=ms]");
			return;
		}
		AgiClientStub stub = new AgiClientStub(args[0], Integer.parseInt(args[1]), args[2]).print(true);
		int timeout = 70000;
		for (int i = 3; i < args.length; i++) {
			String a = args[i];
			int eq = a.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = a.substring(0, eq);
			String value = a.substring(eq + 1);
			if (name.equals("digits")) {
				stub.digits(value.split(","));
			} else if (name.startsWith("result:")) {
				stub.result(name.substring(7), value);
			} else if (name.equals("timeout")) {
				timeout = Integer.parseInt(value);
			} else {
				stub.env(name, value);
			}
		}
		List<String> received = stub.call(timeout);
		System.out.println("-- " + received.size() + " commands received");
	}
}
