/*
 * Starts the RADIUS server: it sets up logging, registers itself for shutdown callbacks, and
 * starts the failed-call processor and the accounting and authentication listeners on configured
 * ports. It then starts an optional routing listener and the licensing client. Next it starts one
 * AcctManager for each Asterisk manager row in the database. An AGI server starts only if a
 * shared-secret row of the ITELSWITCH_PLUS NAS type exists and a port is configured. The static
 * fields keep the started components so shutDown can stop them, wait one second and exit the JVM.
 */
package com.zenratix;

import com.zenratix.accounting.AccountingThread;
import com.zenratix.accounting.RadiusFailedCallProcessorThread;
import com.zenratix.authentication.AuthenticationThread;
import com.zenratix.routing.ExternalRoutingThread;
import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;

import ralrozo.agi.AGIServer;
import ralrozo.asterisk.AcctManager;
import ralrozo.licensingserver.LicensingClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import shutdown.ShutDownListener;
import shutdown.ShutDownService;

public class RadiusServerApp implements ShutDownListener {
	static Logger logger = Logger.getLogger(RadiusServerApp.class);
	static AccountingThread acc;
	static AuthenticationThread aut;
	static ExternalRoutingThread ert;
	static RadiusServerApp rsp;
	public static final String VERSION = "4.1.2";
	public static final String APPLICATION_NAME = "RadiusServer";
	static ArrayList accountManagerList;
	static AGIServer agiServer;

	public static void main(String[] args) {
		// The version flag prints and exits before logging or any thread is set up.
		if (args != null && args.length > 0 && args[0].equalsIgnoreCase("-v")) {
			System.out.println("ralroZo RadiusServer Version "
					.concat(VERSION));
			System.exit(0);
		}
		try {
			PropertyConfigurator.configure("log4j.properties");
			rsp = new RadiusServerApp();
			ShutDownService.getInstance().addShutDownListener(rsp);

			System.out.println("Starting ralroZo Radius Server " + VERSION+"..  ");
			// configuration key 2: accounting port
			acc = new AccountingThread(Integer.parseInt(RadiusConfiguration
					.getInstance().getConfigurationValue(2L)));
			// configuration key 1: authentication port
			aut = new AuthenticationThread(Integer.parseInt(RadiusConfiguration
					.getInstance().getConfigurationValue(1L)));
			RadiusFailedCallProcessorThread.getInstance().start();
			acc.start();
			aut.start();
			// configuration key 3: routing port
			String routingPortStr = RadiusConfiguration.getInstance()
					.getConfigurationValue(3L);
			// A missing routing port skips the routing listener, but a non-numeric value throws
			// and ends startup through the catch below.
			if (routingPortStr != null) {
				logger.debug("Starting Routing Thread on port :"
						.concat(routingPortStr));
				ert = new ExternalRoutingThread(Integer.parseInt(routingPortStr));
				ert.start();
			}
			new LicensingClient();
			
			System.out.println("ralroZo RadiusServer " + VERSION+" started successfully.");
		} catch (Exception e) {
			logger.fatal("Failed to start radius server.", e);
			// Any startup failure is logged and the process exits with status 0.
			System.exit(0);
		}

		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			// The list is created only after a connection and statement are obtained; if either
			// fails it stays null, which shutDown checks for.
			accountManagerList = new ArrayList();
			ResultSet rs = stmt
					.executeQuery("select amIP, amUser, amPassword, amPort from vbAsteriskManager_1_4");
			while (rs.next()) {
				String ip = rs.getString("amIP");
				String user = rs.getString("amUser");
				String pass = rs.getString("amPassword");
				int port = rs.getInt("amPort");
				AcctManager accountManager = new AcctManager(ip, user, pass,
						port);
				// Each manager is started before it is kept; an exception on one row ends the
				// loop, and managers started earlier keep running.
				accountManager.start();
				accountManagerList.add(accountManager);
			}
			rs.close();
		} catch (Exception ex) {
			logger.fatal("Error while loading Asterisk Manager Client", ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null) {
				try {
					// Connections go back to the pool through freeConnection; errors from closing
					// the statement are ignored so this release still runs.
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception ex) {
				}
			}
		}
		try {
			// A fresh pooled connection is taken, because the earlier one was released in the
			// finally block above.
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("select ip from vbSharedSecret where NASTypeID = "
					.concat(String.valueOf(SharedSecret.ITELSWITCH_PLUS)));
			// Only whether at least one such row exists matters, not its ip value.
			if (rs.next()) {
				// configuration key 17: AGI server port
				String asteriskServerPort = RadiusConfiguration.getInstance()
						.getConfigurationValue(17L);
				if (asteriskServerPort != null) {
					agiServer = new AGIServer(Integer
							.parseInt(asteriskServerPort));
					agiServer.start();
				}
			}
			rs.close();
		} catch (Exception ex) {
			logger.fatal("Error while starting AGI Server", ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null) {
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception ex) {
				}
			}
		}

	}

	public void shutDown() {
		try {

			acc.stopListening();
			aut.stopListening();
			RadiusFailedCallProcessorThread.getInstance().stopService();
			// The list is null when loading the managers failed before it was created.
			if (accountManagerList != null) {
				for (int i = 0; i < accountManagerList.size(); i++) {
					AcctManager accountManager = (AcctManager) accountManagerList
							.get(i);
					accountManager.halt();
				}
				accountManagerList.clear();
			}
		} catch (Exception ex) {
			logger.fatal("Error while trying to stop Radius Server");
		}
		// A separate try lets the AGI server halt even if stopping the listeners or managers
		// threw.
		try {
			if (agiServer != null) {
				agiServer.halt();
			}
		} catch (Exception ex) {
			logger.fatal("Error while shutdown AGI Server", ex);
		}
		try {
			// The one-second pause gives the stopped threads time to finish before the JVM exits.
			Thread.sleep(1000);
		} catch (Exception ex) {

		}
		System.exit(0);
	}

}
