/*
 * Caches vbGtway rows under two indexes, by gateway ID and by an "ip:port:type" key, and both
 * indexes share the same GatewayDTO objects. reload(true) reads every non-deleted row;
 * reload(false) reads only rows modified after RepositoryManager.lastModifyTime and merges them
 * in. Neither mode clears the maps, so a full reload adds and updates rows but keeps entries
 * already cached. The IP lookup tries fallback keys, and ClientGatewayCategoryRepository depends
 * on the ID lookup.
 */
package gateway;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class GatewayRepository implements Repository{

	private static final String SEPARATOR = ":";
	static Logger logger = Logger.getLogger(GatewayRepository.class);
	private HashMap<String, GatewayDTO> gatewayByIP;
	HashMap <Long,GatewayDTO> gatewayByID;
	private static GatewayRepository gatewayRepository = null;
	String tableName = "vbGtway";
	
	private GatewayRepository() {
		// Initial capacity 50 with load factor 1, so the table only resizes once it holds more
		// than 50 entries.
		gatewayByIP = new HashMap<String, GatewayDTO>(50, 1);
		gatewayByID = new HashMap<Long , GatewayDTO>(50, 1);
		RepositoryManager.getInstance().addRepository(this);
	}

	public static GatewayRepository getInstance() {
		if (gatewayRepository == null) {
			createGatewayRepository();
		}
		return gatewayRepository;
	}

	private synchronized static void createGatewayRepository() {
		if (gatewayRepository == null) {
			gatewayRepository = new GatewayRepository();
		}
	}

	public synchronized void reload(boolean reloadAll) {
		String sql = "select gtGatewayID, gtIsDeleted, gtIPAddress,  gtType, gtAccountID,gtUserName,gtUserPassword,gtPort "
				+ " from vbGtway ";
		if (reloadAll) {
			sql += "  where gtIsDeleted=0 ";
		} else {
			// The timestamp is appended to the SQL text as it stands; deleted rows are included
			// here so they can be removed from the cache.
			sql = sql + " where gtLastModificationTime >"
					+ RepositoryManager.lastModifyTime;
		}
		Connection connection=null;
		Statement stmt=null;
		ResultSet resultSet=null;
		
		try  {
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			resultSet=stmt.executeQuery(sql);	
			long gatewayID;
			boolean isDeleted;
			String ipAddress;
			int port;
			int gatewayType;
			GatewayDTO row;
			while (resultSet.next()){								
				gatewayID=resultSet.getLong(1);
				isDeleted =resultSet.getBoolean(2); 
				ipAddress=resultSet.getString(3);
				port= resultSet.getInt(8);
				gatewayType = resultSet.getInt(4);
				// An existing cached object decides between the insert path and the update path.
				row = gatewayByID.get(gatewayID);

				if (row == null) {
					// A deleted row that was never cached is ignored.
					if(isDeleted)continue;
					row = new GatewayDTO();
					gatewayByID.put(gatewayID, row);
					gatewayByIP.put(ipAddress
							+ SEPARATOR + port + SEPARATOR
							+ gatewayType, row);
				} else {
					if (isDeleted) {
						gatewayByID.remove(gatewayID);
						// The key is rebuilt from the stored fields, the values it was indexed
						// under, not from the incoming row.
						gatewayByIP.remove(row.m_gatewayIP
								+ SEPARATOR + row.m_gatewayPort + SEPARATOR
								+ row.m_gatewayTypeID);
						continue;
					}
					// Checked before the setters below overwrite the fields, because the old key
					// has to be built from the old values. For example, a port change from 5060 to
					// 5070 moves the same object from "ip:5060:1" to "ip:5070:1".
					if (!ipAddress.equalsIgnoreCase(row.m_gatewayIP)
							|| port != row.m_gatewayPort
							|| gatewayType != row.m_gatewayTypeID) {
						
						gatewayByIP.remove(row.m_gatewayIP
								+ SEPARATOR + row.m_gatewayPort + SEPARATOR
								+ row.m_gatewayTypeID);
						gatewayByIP.put(ipAddress
								+ SEPARATOR + port + SEPARATOR
								+ gatewayType, row);						
					}
				}
				// Applied to new and updated rows alike; a new row gets its fields only here,
				// after it has been put into both maps.
				row.setGatewayID(gatewayID);
				row.setGatewayIP(ipAddress);
				row.setGatewayTypeID(gatewayType);
				row.m_accountID=resultSet.getLong(5);
				row.setGatewayUserName(resultSet.getString(6));
				row.setGatewayUserPassword(resultSet.getString(7));
				row.m_gatewayPort = resultSet.getInt(8);
			}
			resultSet.close();			
		} catch (Exception ex) {
			logger.fatal("Error while getting all Gateway", ex);
		} finally {
			try {
				stmt.close();
			} catch (Throwable th) {}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable th) {}
		}
	}

	// Falls back to type "both" (3) and to port 0 (dynamic port) when no exact match exists.
	public synchronized GatewayDTO getGateway(String ipAddress, int port,
			int tgwType) {
		GatewayDTO dto = null;
		String key = ipAddress + SEPARATOR + port + SEPARATOR + tgwType;
		dto = gatewayByIP.get(key);
		// When tgwType is already 3, this step and the last one would only repeat earlier keys, so
		// they are skipped.
		if (dto == null && tgwType != 3) {
			logger.debug("checking for customer type both");
			key = ipAddress + SEPARATOR + port + SEPARATOR + 3;
			dto = gatewayByIP.get(key);
		}
		if (dto == null) {
			logger.debug("checking for dynamic port settings");
			key = ipAddress + SEPARATOR + 0 + SEPARATOR + tgwType;
			dto = gatewayByIP.get(key);
		}
		if (dto == null && tgwType != 3) {
			logger.debug("checking for dynamic port settings customer type both");
			key = ipAddress + SEPARATOR + 0 + SEPARATOR + 3;
			dto = gatewayByIP.get(key);
		}
		return dto;
	}
	/**
	 * Returns null when the ID is not cached, for example a deleted gateway or one not loaded yet.
	 */
	public synchronized GatewayDTO getGateway(long gatewayID){
		return gatewayByID.get(gatewayID);
	}

	public String getTableName() {
		return tableName;
	}
}
