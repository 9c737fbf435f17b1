package core;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import shutdown.ShutDownService;

/**
 * Starts the whole switch once per test JVM through iTelSwitchApplication.main, from a copy of
 * config/server.cfg whose ports are moved to the first free block of 100 in 26000-29999:
 * org = base, base+1..+20 (byte-saver ports), ter = base+30, registration sender = base+40,
 * module values = base+45, media replies = base+50, media node = base+55, recharge = base+60.
 * Extra settings (key=value) replace those of server.cfg. The log goes to the temp folder.
 */
public class SwitchTestSupport
{
	public static final String HOST = "127.0.0.1";
	public static int base;
	public static String configFile;
	static boolean started = false;

	public static int orgPort() { return base; }
	public static int terPort() { return base + 30; }
	public static int registrationSenderPort() { return base + 40; }
	public static int moduleValuePort() { return base + 45; }
	public static int mediaListenPort() { return base + 50; }
	public static int mediaNodePort() { return base + 55; }
	public static int rechargePort() { return base + 60; }

	/**
	 * Only the first call starts the switch; later calls return at once and their settings are
	 * ignored.
	 */
	public static synchronized void start(String... settings) throws Exception
	{
		if (started)
		{
			return;
		}
		// All ports derive from base, so it is chosen before the config is written.
		base = freeBase();
		new File("cdr/voicemail").mkdirs();
		configFile = System.getProperty("java.io.tmpdir") + "/switch-test-" + base + ".cfg";
		writeConfig(settings);
		ConfigurationConstants.configFile = configFile;
		// main blocks, so it runs on a daemon thread that does not keep the test JVM alive.
		Thread main = new Thread(() -> iTelSwitchApplication.main(new String[0]), "switch-main");
		main.setDaemon(true);
		main.start();
		// main redirects log4j through log4j.properties: add the test's file after that
		Field listeners = ShutDownService.class.getDeclaredField("listenerList");
		listeners.setAccessible(true);
		long end = System.currentTimeMillis() + 60000;
		// The start counts as done once the switch has registered a shutdown listener, read from
		// the private listenerList.
		while (((List<?>) listeners.get(ShutDownService.getInstance())).isEmpty())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new IllegalStateException("the switch did not start within 60 s");
			}
			Thread.sleep(100);
		}
		Logger root = Logger.getRootLogger();
		root.setLevel(Level.DEBUG);
		// Append is off: each run's log replaces that of an earlier run with the same base.
		root.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c{1}:%L - %m%n"), System.getProperty("java.io.tmpdir") + "/switch-test-" + base + ".log", false));
		started = true;
	}

	// rewrites config/server.cfg with this run's ports and the given settings
	public static void writeConfig(String... settings) throws Exception
	{
		StringBuilder out = new StringBuilder();
		// Each call starts again from config/server.cfg, so settings of an earlier call are lost,
		// and a setting whose key is not in the file is never written.
		for (String line : Files.readAllLines(Paths.get("config/server.cfg")))
		{
			// # comments and lines without '=' pass through unchanged; the key is the text before
			// the first '='.
			String key = line.contains("=") && !line.startsWith("#") ? line.substring(0, line.indexOf('=')) : null;
			String value = null;
			if ("orgBindPort".equals(key)) value = "" + orgPort();
			if ("terBindPort".equals(key)) value = "" + terPort();
			if ("registraionSenderBindPort".equals(key)) value = "" + registrationSenderPort();
			if ("localConfigListeningPort".equals(key)) value = "" + moduleValuePort();
			if ("mediaListenPort".equals(key)) value = "" + mediaListenPort();
			if ("mediaNode".equals(key)) value = HOST + ":" + mediaNodePort();
			if ("rechargeServerListenPort".equals(key)) value = "" + rechargePort();
			// Settings are applied after the port values and override them; for a repeated key the
			// last one wins.
			for (String setting : settings)
			{
				if (key != null && setting.startsWith(key + "="))
				{
					value = setting.substring(key.length() + 1);
				}
			}
			out.append(value == null ? line : key + "=" + value).append('\n');
		}
		try (FileWriter writer = new FileWriter(configFile))
		{
			writer.write(out.toString());
		}
	}

	static int freeBase()
	{
		// Candidates 26000, 26100, ... 29900: 40 blocks of 100.
		for (int candidate = 26000; candidate < 30000; candidate += 100)
		{
			if (free(candidate))
			{
				return candidate;
			}
		}
		throw new IllegalStateException("no free block of ports in 26000-29999");
	}

	// the socket on base+99 stays bound for the JVM's life: another test JVM skips this block
	static DatagramSocket reservation;

	static boolean free(int candidate)
	{
		try
		{
			InetAddress host = InetAddress.getByName(HOST);
			// The reservation is bound first, so a block another JVM has reserved fails here.
			reservation = new DatagramSocket(candidate + 99, host);
			// Every UDP port base..base+60 and TCP ports +40 and +60 must be bindable; each is
			// released at once for the switch.
			for (int port = candidate; port <= candidate + 60; port++)
			{
				new DatagramSocket(port, host).close();
			}
			new ServerSocket(candidate + 40, 1, host).close();
			new ServerSocket(candidate + 60, 1, host).close();
			return true;
		}
		catch (Exception e)
		{
			// A block with any port taken is not kept: its reservation is released.
			if (reservation != null && reservation.getLocalPort() == candidate + 99)
			{
				reservation.close();
			}
			reservation = null;
			return false;
		}
	}
}
