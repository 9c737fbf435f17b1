package ralrozo.agi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The FastAGI listener: reads the agi_* environment block that Asterisk sends up to the
 * blank line and runs the script that agi_network_script (or agi_request) names on the
 * connection, each in a thread of its own.
 */
public class AGIServer extends Thread {
	static Logger logger = Logger.getLogger(AGIServer.class);
	// random replacement caller ID -> original caller ID
	public static Map callerIDMapping = Collections.synchronizedMap(new HashMap());
	private ServerSocket serverSocket;
	private boolean running;

	public AGIServer(int port) throws Exception {
		super("AGIServer:" + port);
		serverSocket = new ServerSocket(port);
	}

	public void run() {
		running = true;
		logger.debug("AGI server listening on port " + serverSocket.getLocalPort());
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread("AGI:" + socket.getRemoteSocketAddress()) {
					public void run() {
						serve(socket);
					}
				}.start();
			} catch (Exception e) {
				if (running) {
					logger.error("Error while accepting an AGI connection", e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String req = readEnvironment(in);
			String script = getScriptName(req);
			logger.debug("AGI request for script " + script);
			if ("CallingCardAGI".equals(script)) {
				new CallingCardAGI(socket, in, out, req);
			} else if ("CallingCardWithMinuteAGI".equals(script)) {
				new CallingCardWithMinuteAGI(socket, in, out, req);
			} else if ("CallingCardWithBalanceAndMinuteAGI".equals(script)) {
				new CallingCardWithBalanceAndMinuteAGI(socket, in, out, req);
			} else if ("CallingCardWithMusicUntillConnect".equals(script)) {
				new CallingCardWithMusicUntillConnect(socket, in, out, req);
			} else if ("IVRBalance".equals(script)) {
				new IVRBalance(socket, in, out, req);
			} else if ("RoutingAGI".equals(script)) {
				new RoutingAGI(socket, req);
			} else if ("RoutingWithMinuteAnnouncementAGI".equals(script)) {
				new RoutingWithMinuteAnnouncementAGI(socket, in, out, req);
			} else {
				logger.error("Unknown AGI script: " + script);
			}
		} catch (Exception e) {
			logger.error("Error while serving an AGI request", e);
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	// the lines up to the first blank line, each ending with "\n"
	private static String readEnvironment(InputStream in) throws Exception {
		StringBuilder req = new StringBuilder();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				String text = line.toString().trim();
				line.reset();
				if (text.length() == 0) {
					break;
				}
				req.append(text).append('\n');
			} else {
				line.write(c);
			}
		}
		return req.toString();
	}

	// the last path part of agi_network_script or agi_request, without its arguments
	private static String getScriptName(String req) {
		String value = getValue(req, "agi_network_script");
		if (value == null) {
			value = getValue(req, "agi_request");
		}
		if (value == null) {
			return null;
		}
		int q = value.indexOf('?');
		if (q >= 0) {
			value = value.substring(0, q);
		}
		return value.substring(value.lastIndexOf('/') + 1);
	}

	private static String getValue(String req, String name) {
		for (String line : req.split("\n")) {
			if (line.startsWith(name + ":")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	public void halt() throws Exception {
		running = false;
		serverSocket.close();
	}
}
