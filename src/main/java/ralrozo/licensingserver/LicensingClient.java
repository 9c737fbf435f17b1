/*
 * Licensing helpers: a polling loop that reports an expired license, a connection to the first
 * reachable licensing server listed in a properties file, a product-number lookup and a count of
 * recently used NAS ports. connectToServer() leaves its connection in the static socket.
 */
package ralrozo.licensingserver;

import com.zenratix.RadiusServerApp;

import databasemanager.DatabaseManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class LicensingClient {
	static Logger logger = Logger.getLogger(LicensingClient.class.getName());

	public final static String LICENSING_SERVER_CONF_FILE = "LicensingServerConf.properties";
	public final static String PORT = "PORT";
	public final static String SERVER = "SERVER";
	public final static String PRODUCT = "PRODUCT_NO";
	public static Socket socket;
	public boolean running;
	/**
	 * Three days is 259,200,000 ms, which fits in int arithmetic; the two-hour interval below is
	 * 7,200,000 ms.
	 */
	long waitingTimeForServerDown = 3 * 24 * 60 * 60 * 1000;
	long checkingInterval = 2 * 60 * 60 * 1000;
	RadiusServerApp radiusServer;

	public LicensingClient(long waitingTimeForServerDown,long checkingInterval) {
		this.waitingTimeForServerDown=waitingTimeForServerDown;
		this.checkingInterval=checkingInterval;
		running=true;
	}
	
	public LicensingClient(RadiusServerApp radiusServer) {
		this.radiusServer = radiusServer;
		waitingTimeForServerDown = 3 * 24 * 60 * 60 * 1000;
		checkingInterval = 2 * 60 * 60 * 1000;
		running = true;
	}

	public LicensingClient() {
		this(null);
	}

	/**
	 * Every four hours (14,400,000 ms) compares the clock with a fixed expiry instant and only
	 * logs and prints on expiry; exceptions, interrupts included, are swallowed, so only clearing
	 * running ends the loop.
	 */
	public void run() {
		while (running) {
			try {
				long currentTime = System.currentTimeMillis();
				long expireTime = new GregorianCalendar(2009, 0, 20)
						.getTimeInMillis();
				if (currentTime > expireTime) {
					logger.debug("LICENSE EXPIRED");
					System.out.println("LICENSE EXPIRED");
				}
				Thread.sleep(4 * 60 * 60 * 1000);
			} catch (Exception ex) {
			}
		}
	}

	public static void connectToServer() throws Exception {
		Properties properties = new Properties();
		FileInputStream fin = new FileInputStream(LICENSING_SERVER_CONF_FILE);
		properties.load(fin);
		fin.close();
		String portList = properties.getProperty(PORT);
		String serverList = properties.getProperty(SERVER);
		// SERVER and PORT must both be set; each list splits on commas, spaces or semicolons.
		StringTokenizer stkServer = new StringTokenizer(serverList, ", ;");
		socket = null;
		// Tries every port for each server in order: SERVER=a,b and PORT=1;2 gives a:1, a:2, b:1,
		// b:2. If all fail, socket stays null and no exception is thrown.
		while (stkServer.hasMoreTokens()) {
			String server = stkServer.nextToken();
			StringTokenizer stkPort = new StringTokenizer(portList, ", ;");
			while (stkPort.hasMoreTokens()) {
				// Parsing sits outside the try, so a non-numeric port throws NumberFormatException
				// out of the method.
				int port = Integer.parseInt(stkPort.nextToken());
				try {
					socket = new Socket(server, port);
					return;
				} catch (Exception ex) {
					socket = null;
					ex.printStackTrace();
				}
			}
		}
	}

	public static String getProductNo() throws IOException {
		FileInputStream fout = new FileInputStream("product.info");
		Properties prop = new Properties();
		prop.load(fout);
		fout.close();
		// Returns null when product.info has no PRODUCT_NO entry.
		return (String) prop.get(PRODUCT);
	}

	public static int getTotalPortsUsed() {
		int totalPorts = 0;
		long dateTo = System.currentTimeMillis();
		long dateFrom = dateTo - 5 * 60 * 1000;
		// Counts distinct NAS address and port pairs among stop records whose remote address is
		// not '-1' and whose disconnect time lies within the last 300,000 ms, compared as epoch
		// milliseconds.
		String query = "select NAS_IP_Address,Tenor_NAS_Port from vbStop_Accounting_Request" +
				"  where h323_remote_address !='-1'  " +
				"and h323_disconnect_time between " + dateFrom + " and "+ dateTo +
				" group by   NAS_IP_Address, Tenor_NAS_Port";
		try {
			Connection connection = DatabaseManager.getInstance().getConnection();
			Statement stmt = connection.createStatement();
			ResultSet result = stmt.executeQuery(query);
			while (result.next()) {
				totalPorts++;
			}
			result.close();
			stmt.close();
			DatabaseManager.getInstance().freeConnection(connection);
			return totalPorts;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return totalPorts;
	}

}
