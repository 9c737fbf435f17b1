/*
 * Maps a gateway IP address to the client gateway category row read from vbClientGtwayType. Each
 * row's gateway ID is resolved through GatewayRepository to get that IP, so GatewayRepository must
 * already hold the gateways. reload builds a fresh map and swaps it in only when every row has
 * been read. The one instance registers itself with RepositoryManager, and both reload and lookup
 * are synchronized on it.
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

public class ClientGatewayCategoryRepository implements Repository {

	/**
	 * Keyed by the bare IP, without port or type, so two category rows whose gateways share an IP
	 * collapse into one entry, and the later row wins.
	 */
	private HashMap<String, ClientGatewayDTO> clientGtwayTypeDtoByGatewayIP;
	static Logger logger = Logger
			.getLogger(ClientGatewayCategoryRepository.class);
	static ClientGatewayCategoryRepository clientGtwayTypeRepository = null;
	String tableName = "vbClientGtwayType";
	
	private ClientGatewayCategoryRepository() {
		clientGtwayTypeDtoByGatewayIP = new HashMap<String, ClientGatewayDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static ClientGatewayCategoryRepository getInstance() {
		if (clientGtwayTypeRepository == null) {
			CreateClientGtwayTypeRepository();
		}
		return clientGtwayTypeRepository;
	}

	private synchronized static void CreateClientGtwayTypeRepository() {
		if (clientGtwayTypeRepository == null) {
			clientGtwayTypeRepository = new ClientGatewayCategoryRepository();
		}
	}

	public synchronized void reload(boolean reloadAll) {		

		Connection connection=null;
		Statement stmt=null;

		try {
			// Filled on the side and assigned to the field only after the loop ends, so an
			// exception partway through leaves the previous map untouched.
			HashMap<String, ClientGatewayDTO> loaded = new HashMap<String, ClientGatewayDTO>();
			String sql = "select cgtID,cgtGatewayID,cgtAccountID,cgtType from vbClientGtwayType";
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			ResultSet resultSet=stmt.executeQuery(sql);
			ClientGatewayDTO dto = null;
			GatewayDTO gatewayDTO = null;
			while (resultSet.next()) {					
				dto = new ClientGatewayDTO();
				dto.m_clientGtwayTypeID = resultSet.getLong(1);
				dto.m_gatewayID = resultSet.getLong(2);
				gatewayDTO = GatewayRepository.getInstance().getGateway(
						dto.m_gatewayID);
				// Rows whose gateway ID is not in GatewayRepository's cache are dropped; the
				// account and type columns are read only for rows that are kept.
				if (gatewayDTO == null)
					continue;
				dto.m_accountID = resultSet.getLong(3);
				dto.m_gatewayType = resultSet.getShort(4);
				loaded.put(gatewayDTO.m_gatewayIP, dto);
			}
			resultSet.close();
			clientGtwayTypeDtoByGatewayIP = loaded;
		} catch (Exception ex) {
			logger.fatal("Error while getting client gateway type", ex);
		}
		finally {
			try {
				stmt.close();
			} catch (Throwable th) {}
			try {
				// Called even when connection is still null; any exception from it is ignored.
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable th) {}
		
		}
	}

	/**
	 * Returns null when no category row is indexed under this IP.
	 */
	public synchronized ClientGatewayDTO getClientGtwayTypeDTOByGatewayIP(
			String gatewayIP) {
		return clientGtwayTypeDtoByGatewayIP.get(gatewayIP);
	}	
	public String getTableName() {
		return tableName;
	}
}
