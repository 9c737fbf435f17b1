/*
 * Keeps an in-memory cache of undeleted vbPin rows, indexed by PIN number, by account ID and by a
 * reversed-digit Trie for suffix lookups. reload fills or patches all three under the instance
 * lock, and the lookup methods read them under the same lock. The constructor creates neither the
 * maps nor the Trie; a full reload does, so it has to run before lookups or incremental reloads.
 * getPinByPinNO can also fall back to CallerIDRepository to turn a caller ID into an account.
 */
package pin;

import client.CallerIDRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PinRepository implements Repository {
	static Logger logger = Logger.getLogger(PinRepository.class);
	/**
	 * Both maps point at the same PinDTO objects, one per account ID.
	 */
	HashMap<String, PinDTO> pinByPinNO;
	HashMap<Long, PinDTO> pinByAccountID;
	static PinRepository pinRepository = null;
	
	private String tableName="vbPin";
	/**
	 * Holds every cached PIN number reversed by digit for getPinBySuffix, and is replaced on each
	 * full reload.
	 */
	Trie tree;

	/**
	 * Registers this instance with RepositoryManager through both addRepository overloads.
	 */
	private PinRepository(){
		RepositoryManager.getInstance().addRepository(this);		
		RepositoryManager.getInstance().addRepository(this, false);		
	}

	/**
	 * Presizes both maps to the undeleted row count plus 10%; for example, 1000 rows gives a
	 * capacity of 1100. Any failure is swallowed and leaves the maps as they were.
	 */
	private void setInitialMapSize() {
		String countSQl = "select count(*) as total from vbPin where pinIsDeleted=0" ;
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;		
		try {			
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(countSQl);
			int size=0;
			while(resultSet.next()){
				size = resultSet.getInt("total");				
			}
			size=(int)(size*1.1);
			resultSet.close();
			pinByAccountID = new HashMap<Long, PinDTO>(size);
			pinByPinNO = new HashMap<String, PinDTO>(size);
			
		} catch (Exception ex) {

		} finally {
			try {
				stmt.close();
			} catch (Throwable localThrowable1) {
			}

			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * The unsynchronized check avoids locking once the instance exists, and createPinRepository
	 * checks again under the class lock so only one instance is built.
	 */
	public static PinRepository getInstance() {
		if (pinRepository == null) {
			createPinRepository();
		}
		return pinRepository;
	}

	private static synchronized void createPinRepository() {
		if (pinRepository == null) {
			pinRepository = new PinRepository();
		}
	}

	/**
	 * A full reload counts the undeleted rows and allocates fresh maps and a fresh Trie, then
	 * loads every undeleted row. An incremental reload keeps the existing structures and applies
	 * only rows with pinLastModificationTime at or after RepositoryManager.lastModifyTime, deleted
	 * ones included, so that they can be removed.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		//@formatter:off
		String sql = "select pinExpirationTime,pinIsDeleted, pinNO, pinSerialNo, "
				+ " pinAccountID, pinFirstUseTime, pinBatchID, pinActivationTime,pinLastRegistrationTime,pinLastRegSwitchID from vbPin ";
		//@formatter:on
		if(reloadAll) sql+=" where pinIsDeleted=0";
		else sql+=" where pinLastModificationTime >="+RepositoryManager.lastModifyTime;

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		long startTime=System.currentTimeMillis();
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			
			if(reloadAll){
				String countSQl = "select count(*) as total from vbPin where pinIsDeleted=0" ;
				resultSet = stmt.executeQuery(countSQl);
				int size=0;
				while(resultSet.next()){
					size = resultSet.getInt("total");				
				}
				size=(int)(size*1.1);
				resultSet.close();
				pinByAccountID = new HashMap<Long, PinDTO>(size);
				pinByPinNO = new HashMap<String, PinDTO>(size); 
				tree=new Trie();
			}
			// Column numbers below follow the select list: 1 expiration, 2 deleted flag, 3 PIN
			// number, 4 serial, 5 account, 6 first use, 7 batch, 8 activation, 9 last
			// registration, 10 last switch ID.
			resultSet = stmt.executeQuery(sql);
			while(resultSet.next()){
				boolean isDeleted=resultSet.getBoolean(2);
				String pinNo=resultSet.getString(3);
				String pinSerialNo=resultSet.getString(4);;
				
				long accountID=resultSet.getLong(5);
				
				long pinActivationTime=resultSet.getLong(8);
				
				// Rows are matched by account ID, so a row whose PIN number changed updates the
				// existing object instead of adding a second one.
				PinDTO dto=pinByAccountID.get(accountID);
				if(dto == null){
					// A deleted row for an account that is not cached is skipped.
					if(isDeleted) continue;
					
					dto=new PinDTO();
					pinByPinNO.put(pinNo, dto);
					pinByAccountID.put(accountID, dto);
					tree.insert(pinNo);
				}
				else{
					if(isDeleted)
					{
						// Removal uses the cached pinNO rather than the row's, because the row's
						// PIN number may differ.
						pinByAccountID.remove(dto.pinAccountID);
						pinByPinNO.remove(dto.pinNO);
						tree.del(dto.pinNO);
						continue;						
					
					}	
					else if(!pinNo.equalsIgnoreCase(dto.pinNO))
					{
						// The PIN number changed, so the PIN map is re-keyed and the number is
						// moved in the Trie; a change in letter case alone does not re-key.
						pinByPinNO.remove(dto.pinNO);
						pinByPinNO.put(pinNo, dto);
						tree.del(dto.pinNO);
						tree.insert(pinNo);
					}
				}
				
				
				// Fields are written last so that new and existing entries both take the row's
				// values.
				dto.pinNO=pinNo;
				dto.pinSerialNO=pinSerialNo;
				dto.pinAccountID=accountID;
				dto.pinBatchID=resultSet.getLong(7);
				dto.pinActivationTime=pinActivationTime;			
				dto.pinFirstUseTime=resultSet.getLong(6);
				dto.pinExpirationTime=resultSet.getLong(1);
				dto.pinLastRegistrationTime=resultSet.getLong(9);		
				dto.lastRegSwitchID=resultSet.getInt(10);
				
			}
			resultSet.close();
			if(reloadAll)logger.debug("pin Repositroy reloaded time:"+(System.currentTimeMillis()-startTime));
		} catch (Exception ex) {
			// Errors are logged and swallowed, and rows applied before the failure stay applied.
			logger.fatal("Error while getting pin ", ex);

		} finally {
			// Closing the statement also closes its result set; close failures are ignored so the
			// connection is still returned.
			try {
				stmt.close();
			} catch (Throwable localThrowable1) {
			}

			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable throwable) {
			}
		}
	}
	/**
	 * Looks up by exact PIN number and returns -1 when it is absent.
	 */
	public synchronized long getAccountID(String pinNO)
	{
		PinDTO pinDTO= pinByPinNO.get(pinNO);
		if(pinDTO == null)	{
			String toLowerCase=pinNO;
			pinDTO=pinByPinNO.get(toLowerCase);
			if(pinDTO == null)return -1;
			return pinDTO.pinAccountID;
		}
		return pinDTO.pinAccountID;
	}
	
	/**
	 * Delegates to Trie.find, where fromPinNo supplies the leading digits that find may try to
	 * prepend.
	 */
	public synchronized String getPinBySuffix(String pinNo, String fromPinNo){
		String pinInLowecase = pinNo;
		return tree.find(pinInLowecase, fromPinNo);
	}

	public synchronized PinDTO getPinByAccountID(long accountID) {
		return pinByAccountID.get(new Long(accountID));
	}
	/**
	 * When the PIN number is not a key, it is treated as a caller ID, and only a positive account
	 * ID from CallerIDRepository is looked up.
	 */
	public synchronized PinDTO getPinByPinNO(String pinNO) {
		PinDTO pinDTO= pinByPinNO.get(pinNO);
		if(pinDTO == null)	{
			String toLowerCase=pinNO;
			pinDTO=pinByPinNO.get(toLowerCase);
		}
		if(pinDTO == null){
			logger.debug("checking caller id to get client");
			long accountID=CallerIDRepository.getInstance().getAccountID(pinNO);
			if(accountID>0L) pinDTO=pinByAccountID.get(accountID);
		}
		return pinDTO;
	}

	@Override
	public String getTableName() {
		return tableName;
	}
}
