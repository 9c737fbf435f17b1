/*
 * Caches one destination code per phone number from vbSubscription, loaded lazily when a number is
 * first looked up. A miss is stored as an entry with a null code, so the same number is not
 * queried again while that entry is cached. reload refreshes only numbers already cached, and only
 * when a row is newer than what is stored. clearOldData evicts entries whose timestamp is older
 * than repositoryClearTimeInMills, and runs at most once per that interval. Every public method is
 * synchronized on the single instance.
 */
package portability;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PortabilitySubscriptionRepository implements Repository{

	Logger logger = Logger.getLogger(PortabilitySubscriptionRepository.class);
	static PortabilitySubscriptionRepository instance = null;
	public  static Date repositoryLastLoadDateTime;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms (30 minutes), used both as the gap between sweeps and as the
	 * age limit for entries.
	 */
	public static long repositoryClearTimeInMills = 30 * 60 * 1000;

	SubscriptionDTO dummyDTO = null;
	/**
	 * Time of the last sweep; it starts at construction, so the first sweep can run only 30
	 * minutes later.
	 */
	long lastClearingTime = 0;
	
	/**
	 * Keys are phone numbers exactly as passed to the lookup; numbers read in reload are trimmed
	 * before matching.
	 */
	ConcurrentHashMap<String, SubscriptionDTO> mapNumberToDestCode;

	private String tableName = "vbSubscription";

	public static PortabilitySubscriptionRepository getInstance() {
		if(instance == null) {
			createPortabilitySubscriptionRepository();            
		}
		return instance;
	}
	private static synchronized void createPortabilitySubscriptionRepository() {
		if(instance == null) {
			instance = new PortabilitySubscriptionRepository();
		}
	}

	private PortabilitySubscriptionRepository() {
		mapNumberToDestCode = new ConcurrentHashMap<String, SubscriptionDTO>();
		dummyDTO = new SubscriptionDTO();
		lastClearingTime = System.currentTimeMillis();
		RepositoryManager.getInstance().addRepository(this, false);
	}

	/**
	 * Returns the cached code, including a cached null. On a miss it loads from the database and
	 * reads the map again; if loading failed nothing was stored, so the call returns null and the
	 * next call queries again. Lookups do not refresh lastAccessTime.
	 */
	public synchronized String getDestCodeByPhoneNo(String phoneNo) {

		SubscriptionDTO dto = mapNumberToDestCode.get(phoneNo);

		if(dto != null) {
			if(dto.destCode == null)
				return null;
			else
				return dto.destCode;
		} else {
			loadPhonePrefixFromDb(phoneNo);
		}
		dto = mapNumberToDestCode.get(phoneNo);

		return dto == null ? null : dto.destCode;
	}
	
	/**
	 * Runs only if the caller invokes it; keys are collected first and removed afterwards.
	 */
	public synchronized void clearOldData() {

		long currentTime = System.currentTimeMillis();
		if((currentTime-lastClearingTime)>repositoryClearTimeInMills) {
			Iterator<String> it = mapNumberToDestCode.keySet().iterator();
			ArrayList<String> removeKeyList = new ArrayList<String>();
			while(it.hasNext()) {
				String phoneNumber = it.next();
				SubscriptionDTO dto = mapNumberToDestCode.get(phoneNumber);
				// E.g. a lastAccessTime of 1,000,000 at current time 3,000,000 is 2,000,000 old,
				// which exceeds 1,800,000, so the entry is removed.
				if((currentTime - dto.lastAccessTime) > repositoryClearTimeInMills) {
					removeKeyList.add(phoneNumber);
				}

			}
			for (int i = 0; i < removeKeyList.size(); i++) {
				mapNumberToDestCode.remove(removeKeyList.get(i));
			}
			lastClearingTime = currentTime;
		}

	}

	/**
	 * Keeps the code of the row with the highest activation_timestamp, since lastAccessTime starts
	 * at 0 and any larger timestamp replaces it. E.g. rows (100, "A"), (300, "B"), (200, "C") give
	 * "B" with time 300; ties keep the earlier row.
	 */
	public synchronized void loadPhonePrefixFromDb(String phoneNo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		String sql = null;
	
		try {
			sql = " select phoneNo,destCode,activation_timestamp " +
					"  from "+ tableName +
					"  where phoneNo = ?";

			conn = DatabaseManager.getInstance().getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, phoneNo);
			resultSet = stmt.executeQuery();
			SubscriptionDTO dto = new SubscriptionDTO();
			dto.phoneNumber = phoneNo;
			boolean found = false;
			while (resultSet.next()) {
				long time = resultSet.getLong(3);
				if(dto.lastAccessTime < time) {
					dto.lastAccessTime = time;
					dto.destCode = resultSet.getString(2);
				}
				found = true;
			}
			// An entry with no rows gets the current time, so it ages out like any other entry.
			if(!found)
				dto.lastAccessTime = System.currentTimeMillis();
			
			mapNumberToDestCode.put(phoneNo, dto);
	
			resultSet.close();
			logger.debug("Number of items in Subscription repository after reload: "+mapNumberToDestCode.size());
	
		}catch (Exception e) {
			logger.fatal("Exception at loading subscription repository!", e);
		} finally {
			if(stmt != null) {
				try{
					stmt.close();
				}catch (Exception e) {
					logger.fatal("Exception at closing statement!", e);
				}
			}
	
			if (conn!=null) {
				try {
					DatabaseManager.getInstance().freeConnection(conn);
				} catch (Exception e) {
					logger.fatal("Exception at closing connection!", e);
				}
			}
		}
	}
		/**
		 * The flag is not used: rows changed at or after RepositoryManager.lastModifyTime are
		 * read. Numbers not yet cached are skipped and will be loaded on their first lookup.
		 */
		public synchronized void reload(boolean reloadAll) {
	
			Connection conn = null;
			Statement stmt = null;
			ResultSet resultSet = null;
			String sql = null;
			try {
				sql = " select phoneNo,destCode,activation_timestamp " +
						"  from "+ tableName +
						"  where scLastModificationTime >= "+ RepositoryManager.lastModifyTime;
	
				conn = DatabaseManager.getInstance().getConnection();
				stmt = conn.createStatement();
				resultSet = stmt.executeQuery(sql);
				while (resultSet.next()) {
					String phoneNo = resultSet.getString(1).trim();
					long lastAccessTime = resultSet.getLong(3);
	
					SubscriptionDTO oldDTO = mapNumberToDestCode.get(phoneNo);
					// A row is applied only when its activation_timestamp is later than the stored
					// time; a cached miss carries its load time, so the same comparison applies to
					// it.
					if(oldDTO != null && oldDTO.lastAccessTime < lastAccessTime) {
						oldDTO.lastAccessTime = lastAccessTime;
						oldDTO.destCode = resultSet.getString(2).trim();
						mapNumberToDestCode.put(phoneNo, oldDTO);
					}
	
				}
				resultSet.close();
				logger.debug("Number of items in Subscription repository after reload: "+mapNumberToDestCode.size());
	
			}catch (Exception e) {
				logger.fatal("Exception at loading subscription repository!", e);
			} finally {
				if(stmt != null) {
					try{
						stmt.close();
					}catch (Exception e) {
						logger.fatal("Exception at closing statement!", e);
					}
				}
	
				if (conn!=null) {
					try {
						DatabaseManager.getInstance().freeConnection(conn);
					} catch (Exception e) {
						logger.fatal("Exception at closing connection!", e);
					}
				}
			}
		}

		@Override
		public String getTableName() {
			return tableName;
		}


}
