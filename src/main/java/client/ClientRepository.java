/*
 * Caches vbClient rows as ClientDTO objects, indexed both by account ID and by billing password. A
 * full reload reads only non-deleted rows, while an incremental one reads rows changed since
 * RepositoryManager.lastModifyTime and also applies deletions. Existing objects are updated in
 * place, so fields written by other repositories, such as the keys, survive a reload. Several
 * integer columns pack one flag or code per byte and are unpacked here. reload and both lookups
 * are synchronized on the instance.
 */
package client;

import clientpackage.ClientPackageNumberRepository;
import clientpackage.ClientPackageRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class ClientRepository implements Repository {
	static Logger logger = Logger.getLogger(ClientRepository.class);
	HashMap <Long,ClientDTO>accountIDMap ; 
	HashMap <String,ClientDTO>accountIDByPassword; 
	
	private ClientRepository(){
		accountIDMap = new HashMap<Long, ClientDTO>(); 
		accountIDByPassword = new HashMap<String, ClientDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	static ClientRepository clientRepository = null;
	

	String tableName = "vbClient";

	
	public static ClientRepository getInstance(){
		if(clientRepository == null){
			createClientRepository();
		}
		return clientRepository;
	}

	/**
	 * Creating the client cache also creates the balance, package and package number repositories,
	 * so they exist as soon as this one does.
	 */
	private static synchronized void createClientRepository(){
		if(clientRepository == null){
			clientRepository = new ClientRepository();
			
			ClientBalanceRepository.getInstance();
			ClientPackageRepository.getInstance();
			ClientPackageNumberRepository.getInstance();
		}
	}
	
	@Override
	public synchronized void reload(boolean reloadAll) {		
		String sql = "select clAccountID,clIsDeleted, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID,clBillingPassword,  clStatus, clMaxCalls ," +
				" clTerRatePlan,clIVRCurrencyAndLanguage, clVideoStatus,clAuthenticationType,clDisableChildIVR," +
				"clTopUpRatePlan, clProxyMedia,clANIAsCallBackCallerID,clResPartitionID,clMTRatePlanID,clResellerType" +
				",clMinAndBalanceIVR " +
				" from " + tableName;
		
		// A full reload does not clear either map, so an account missing from the result stays
		// cached until a row for it marks it deleted.
		if (reloadAll) {
			sql += " where clIsDeleted =0";
		} else {
			sql += " where clLastModificationTime >=" + RepositoryManager.lastModifyTime;			
		}

		Connection connection = null;
		Statement stmt = null; 
		ResultSet resultSet = null;
		long startTime = System.currentTimeMillis();
		try {
			connection = DatabaseManager.getInstance().getConnection(); 
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);

			String customerID;
			ClientDTO row = null;
			long accountID;
			boolean isDeleted;
			int customerType;
			String password ;
			while (resultSet.next()) {
				accountID = resultSet.getLong(1);
				isDeleted = resultSet.getBoolean(2);
				
				customerID = resultSet.getString(3);
				password = resultSet.getString(7);
				customerType=resultSet.getInt(4);
				
				// Row cases: new and deleted is skipped; new gets a DTO indexed in both maps;
				// cached and deleted leaves both maps; cached and live is re-indexed only if its
				// password changed.
				row = (ClientDTO) accountIDMap.get(accountID); 
				if (row == null) {
					if (isDeleted) {
						continue;
					}
					row = new ClientDTO();
					accountIDMap.put(accountID, row);
					// If two clients share a password, the password map keeps only the one stored
					// last.
					accountIDByPassword.put(password, row);
				} else {	
					if (isDeleted) {
						accountIDMap.remove(accountID);
						accountIDByPassword.remove(password);
						continue;
					} else {
						if (! password.equals(row.getBillingPassword())) {
							accountIDByPassword.remove(row.getBillingPassword());
							accountIDByPassword.put(password, row);
						}
					}
				}
				// Fields are set on the cached object itself, so references already handed out by
				// getClient see the new values.
				row.setAccountID(accountID);
				row.setCustomerID(customerID);
				row.setCustomerTypeID(customerType);
				row.setParentAccountNo(resultSet.getLong(5));
				row.setRatePlanID(resultSet.getLong(6));
				row.setBillingPassword(password);
				row.setStatusID(resultSet.getInt(8));
				row.setMaxConcurrentCallLimit(resultSet.getInt(9));
				row.setTerRatePlanID(resultSet.getLong(10));
				
				// packed bytes: low byte is the IVR language, next byte the IVR currency
				int ivrCurLanVid = resultSet.getInt(11);
				// The value 0x0203 gives IVR language 3 and IVR currency 2.
				int ivrProp = ivrCurLanVid & 0X00FF;
				row.setIVRLanguage((byte)ivrProp);
				ivrCurLanVid >>= 8;
				ivrProp = ivrCurLanVid & 0X00FF;
				row.setIVRCurrency((byte)ivrProp);

				// packed bytes: video status, then call recording
				int videoAndRecordingStatus = resultSet.getInt(12);
				// Video needs its byte to equal exactly 1, and a 2 counts as off; the next byte
				// gives call recording, so 0x0101 turns on both.
				long tempval = videoAndRecordingStatus & 0x00ff;
				videoAndRecordingStatus >>= 8;
				row.setVideoStatus(tempval == 1 ? true : false);
				tempval = videoAndRecordingStatus & 0x00ff;
				row.callRecord  = tempval == 1 ? true : false;

				// packed bytes: PIN, caller ID, prefix, IP authentication
				long authType = resultSet.getLong(13);
				// Bytes run from low to high as PIN, caller ID, prefix, IP; 0x01000001 turns on
				// PIN and IP only.
				tempval = authType & 0x00ff;
				authType >>= 8;
				row.setAuthByPIN(tempval > 0 ? true : false);
				tempval = authType & 0x00ff;
				authType >>= 8;
				row.setAuthByCallerID(tempval > 0 ? true : false);
				tempval = authType & 0x00ff;
				authType >>= 8;
				row.setAuthByPrefix(tempval > 0 ? true : false);
				tempval = authType & 0x00ff;
				authType >>= 8;
				row.setAuthByIP(tempval > 0 ? true : false);

				row.setDisableChildIVR(resultSet.getBoolean(14));
				row.setTopUpRatePlan(resultSet.getInt(15));
				row.setProxymedia(resultSet.getInt(16));
				row.m_ANIAsCallBackCallerID=resultSet.getInt(17);
				row.m_ResPartitionID=resultSet.getLong(18);
				row.moneyTransferRatePlanID = resultSet.getLong(19);

				row.m_resellerType=resultSet.getInt(20);
				
				// packed bytes: play minutes IVR, then play balance IVR
				long minAndBalanceIVR = resultSet.getInt(21);
				tempval = minAndBalanceIVR & 0x00ff;
				minAndBalanceIVR >>= 8;
				row.playMinIvr = tempval > 0 ? true : false;
				tempval = minAndBalanceIVR & 0x00ff;
				minAndBalanceIVR >>= 8;
				row.playBalanceIVR = tempval > 0 ? true : false;
			}
			resultSet.close();
			if (reloadAll) {
				logger.debug("client Repositroy reloaded time:"+ (System.currentTimeMillis() - startTime));
			}
		} catch (Exception ex) {
			logger.fatal("Error while getting client information", ex);
		} finally {
			// Each close has its own try, so a failed statement close still hands the connection
			// back to DatabaseManager.
			try {
				stmt.close();
			} catch (Throwable th) {}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable th) {}
		}
	}

	/**
	 * Returns the shared cached object, or null for an account that is unknown or was removed as
	 * deleted.
	 */
	public synchronized ClientDTO getClient(long accountID) {
		return accountIDMap.get(new Long(accountID));
	}

	/**
	 * Looks up by exact billing password; returns null if no cached client has it.
	 */
	public synchronized ClientDTO getClientByPassword(String password) {
		return accountIDByPassword.get(password);
	}

	
	@Override
	public String getTableName() {
		return tableName;
	}

}
