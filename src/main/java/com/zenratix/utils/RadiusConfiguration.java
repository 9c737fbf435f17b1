/*
 * Caches the rows of vbRadiusConfiguration as a map from configuration ID to text value, in one
 * instance shared through getInstance. The constructor loads the table, getConfigurationValue
 * reloads it once the last recorded update is over 60 seconds old, and forceReload reloads at once
 * and restarts that timer. Each load also copies a few IDs into static int fields of
 * RadiusConfigurationConstants. Those fields therefore change only when the map reloads.
 */
package com.zenratix.utils;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class RadiusConfiguration {

	static Logger logger = Logger.getLogger(RadiusConfiguration.class);

	private static RadiusConfiguration m_instance;
	public static final long REFRESH_INTERVAL = 60 * 1000; // only query from
	// database after
	// every 60 seconds

	public HashMap<Long, String> map = new HashMap<>();
	private long lastUpdateTime = 0;

	private RadiusConfiguration() {

		reloadConfiguration();
	}

	/**
	 * lastUpdateTime stays 0 after construction, so the first call reloads again; later, with
	 * lastUpdateTime=1000000, a call at 1060001 reloads and one at 1060000 does not.
	 */
	public String getConfigurationValue(long ID) {
		long currentTime = System.currentTimeMillis();
		if ((currentTime - REFRESH_INTERVAL) > lastUpdateTime) {
			lastUpdateTime = currentTime;
			reloadConfiguration();
		}
		return map.get(ID);
	}

	public void forceReload() {
		lastUpdateTime = System.currentTimeMillis();
		reloadConfiguration();
	}

	private void reloadConfiguration() {
		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();

			stmt = connection.createStatement();
			String sql = "select configurationID, configurationValue from vbRadiusConfiguration  where configurationID>0";
			ResultSet resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				long key = resultSet.getLong("configurationID");
				String value = resultSet.getString("configurationValue");

				// Entries are only put, never removed, so an ID missing from a later query keeps
				// its earlier value.
				map.put(key, value);

				// getInt(2) reads the second selected column, configurationValue, as an int for
				// these flag IDs.
				if (key == RadiusConfigurationConstants.ENABLE_IP_SECURITY_CHECK) {
					RadiusConfigurationConstants.ipSecurityCheckValue = resultSet
							.getInt(2);
				} else if (key == RadiusConfigurationConstants.ENABLE_PORTABILITY) {
					RadiusConfigurationConstants.portabilityEnabled = resultSet
							.getInt(2);
				} else if (key == RadiusConfigurationConstants.PROXY_ON_NET_CALLS) {
					RadiusConfigurationConstants.proxyOnNetCalls = resultSet
							.getInt(2);
				} 
				else if (key == RadiusConfigurationConstants.PROXY_ON_NET_CALLS) {
					RadiusConfigurationConstants.proxyOnNetCalls = resultSet
							.getInt(2);
				} else if (key == RadiusConfigurationConstants.CONSIDER_TER_RATE_FOR_ROUTING) {
					RadiusConfigurationConstants.considerTerRatePlanForRouting = resultSet
							.getInt(2);
				}
			}
			resultSet.close();
		} catch (Exception exception) {
			// A failure is logged and swallowed; rows read before it stay in the map.
			logger.fatal("Failed to load configuration", exception);
		} finally {
			try {
				stmt.close();
			} catch (Exception e1) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception e1) {
			}
		}
	}

	public static RadiusConfiguration getInstance() {
		if (m_instance == null) {
			createConfigurationInstance();
		}
		return m_instance;

	}

	private synchronized static void createConfigurationInstance() {
		if (m_instance == null) {
			m_instance = new RadiusConfiguration();
		}
	}
}
