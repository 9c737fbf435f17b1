/*
 * Keeps, per rate plan, a map from destination ID to rate ID read from the
 * vbFNFDestinationRatePlan table, and answers rate lookups from it. The constructor registers the
 * single instance with RepositoryManager, which drives reload; reload merges rows into the nested
 * maps, adding live entries and dropping rows that are deleted or whose destination
 * DestinationRepository no longer knows. getRateID resolves a dialed number to a rate ID by the
 * longest matching destination code prefix, and getRate turns a plan and destination into a flat
 * call rate through RateRepository. The public methods synchronize on the instance, so a lookup
 * waits for a running reload to finish.
 */
package rateplan;

import databasemanager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import rate.RateDTO;
import rate.RateRepository;

import repository.Repository;
import repository.RepositoryManager;

public class FNFDestinationRatePlanRepository implements Repository {

	static Logger logger = Logger.getLogger(FNFDestinationRatePlanRepository.class);

	/**
	 * Initial capacity for each new per-plan destination map; reload resets it to
	 * DestinationRepository's total destination count before reading rows.
	 */
	private int m_maxDestination;
	/**
	 * Rate plan ID to (destination ID to rate ID); reload removes a plan's inner map as soon as it
	 * becomes empty, and never creates one without putting an entry into it.
	 */
	HashMap<Long, HashMap<Long, Long>> ratePlanByID;
	private static FNFDestinationRatePlanRepository destinationRatePlanRepository = null;
	String tableName = "vbFNFDestinationRatePlan";

	private FNFDestinationRatePlanRepository() {
		m_maxDestination = 1024;
		ratePlanByID = new HashMap<Long, HashMap<Long, Long>>(512, 1);
		RepositoryManager.getInstance().addRepository(this);
	}
	public static FNFDestinationRatePlanRepository getInstance() {
		if (destinationRatePlanRepository == null) {
			createDestinationRatePlanRepository();
		}
		return destinationRatePlanRepository;
	}
	/**
	 * Synchronized re-check, so callers that pass the unsynchronized null test in getInstance at
	 * the same time still create one instance.
	 */
	private static synchronized void createDestinationRatePlanRepository() {
		if (destinationRatePlanRepository == null) {
			destinationRatePlanRepository = new FNFDestinationRatePlanRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = "select fnfdrpDtDestID, fnfdrpIsDeleted, fnfdrpRPID, "+
			" fnfdrpCallRateID,"+
			"fnfdrpID "+
			"from  vbFNFDestinationRatePlan ";

		// A full load reads only live rows; an incremental load reads every row changed since
		// RepositoryManager.lastModifyTime, deleted ones included, in ID order, so deletions can
		// be applied. Neither clears existing maps, so rows are merged into the current state.
		if (reloadAll) {
			sql = sql + " where fnfdrpIsDeleted=0";
		} else {
			sql = sql +
			"  where "+
			" fnfdrpLastModificationTime >=" + RepositoryManager.lastModifyTime +
				" order by fnfdrpID";
		}

		Connection connection = null;
		Statement stmt = null;
		try {

			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			ResultSet resultSet = stmt.executeQuery(sql);

			DestinationRepository dr = DestinationRepository.getInstance();
			m_maxDestination = dr.getTotalDestinationCount();

			while (resultSet.next()) {

				long destinationID = resultSet.getLong(1);

				DestinationDTO destDTO = dr.getDestination(destinationID);

				boolean isDeleted = resultSet.getBoolean(2);
				long ratePlanID = resultSet.getLong(3);
				long rateID = resultSet.getLong(4);

				// A map for a plan is created only for a live row with a known destination; a
				// deleted or unknown row for a plan with no map has nothing to remove and is
				// skipped.
				HashMap<Long, Long> destinationMap = (HashMap<Long, Long>) ratePlanByID.get(ratePlanID);
				if (destinationMap == null) {
					//for this rateplan a new hashtable need to be created
					if (!isDeleted && destDTO != null) {
						destinationMap = new HashMap<Long, Long>(m_maxDestination);
						ratePlanByID.put(ratePlanID, destinationMap);
					} else continue;//goto while loop

				} else if (isDeleted || destDTO == null){
					//delete this destination from existing map
					destinationMap.remove(destinationID);
					// Dropping the empty map makes getRateID and getRate give their not-found
					// results for a plan with no destinations left.
					if (destinationMap.isEmpty()) {
						//if this is the last eleement delete the hashmap
						ratePlanByID.remove(ratePlanID);
					}
					continue; //just goto while loop
				}

				// A live row for an existing or just created map inserts or overwrites the
				// destination's rate ID.
				destinationMap.put(destinationID, rateID);
			} //done while

			resultSet.close();

		} catch (Exception ex) {
			logger.fatal("Error while getting all destination rate Plan", ex);
		} finally {
			try{if(stmt!=null)stmt.close();stmt = null;}catch(Exception e){}
			try { if (connection != null)DatabaseManager.getInstance().freeConnection(connection);connection = null;} catch(Exception e){}
		}

	}

	public synchronized void removeRatePlan(long ratePlanID){
		synchronized(ratePlanByID){
			ratePlanByID.remove(ratePlanID);
		}
	}

	/**
	 * Returns -1 for a null or empty number, an unloaded plan, or no matching prefix; on a match
	 * it stores the matched code under DESTINATION_CODE in param when param is given.
	 */
	public synchronized long getRateID(long ratePlanID, String dialedNumber, HashMap param) {

		if (dialedNumber == null || dialedNumber.length() == 0) return -1;

		long rateID = -1;
		//get the destination rateID info
		Long ratePlanIDObj = new Long(ratePlanID);
		HashMap<Long, Long> destinationMap = (HashMap<Long, Long>) ratePlanByID.get(ratePlanIDObj);

		if (destinationMap == null) return rateID;

		int startPoint = DestinationRepository.getInstance().getMaxDestinationCodeLength();

		// Longest-prefix search: with a maximum code length of 4 and dialed number 88017, the
		// prefixes 8801, 880, 88 and 8 are tried in that order, and the first whose destination
		// has an entry in this plan wins. A number shorter than the maximum starts from its own
		// length.
		if (startPoint > dialedNumber.length()) {
			startPoint = dialedNumber.length();
		}

		for (int i = startPoint; i > 0; i--) {
			String destCode = dialedNumber.substring(0, i);
			//get the full destination object so that i can use the destination code
			DestinationDTO destDTO = DestinationRepository.getInstance().getDestination(destCode);
			// get the rating
			if (destDTO != null) {
				Long rateIDObj = destinationMap.get(destDTO.m_destinationID);
				//if this destination exist in destination map then get the rateID and exit
				if (rateIDObj != null ) {
					rateID = rateIDObj.longValue();
					if (param != null){
						param.put("DESTINATION_CODE", destCode);
					}
					break;
				}
			}
		}
		return rateID;
	}

	public synchronized double getRate(long ratePlanID, long destinationID) {

		double callRate = 0;

		Long ratePlanIDObj = new Long(ratePlanID);
		HashMap<Long, Long> destinationMap = (HashMap<Long, Long>) ratePlanByID.get(ratePlanIDObj);
		if (destinationMap != null) {

			DestinationDTO destDTO = DestinationRepository.getInstance().getDestination(destinationID);

			if (destDTO != null) {
				Long rateID = (Long) destinationMap.get(destDTO.m_destinationID);

				if (rateID !=null){
					long rateIDValue = rateID.longValue();

					//check if this is a blocked destination
					if (rateIDValue == -1) {
						logger.debug("Destiantion code:"+destDTO.m_destinationCode+" is blocked");
						return callRate;
					}

					// A stored rate ID of -1 marks a blocked destination and returned 0 above;
					// otherwise only a rate whose m_isSlotted is 2 gives its m_flatRate, while any
					// other value, or a missing rate, plan or destination, leaves the result at 0.
					RateDTO rateDTO = RateRepository.getInstance().getRate(rateIDValue);

					//now get the rate
					if (rateDTO != null)
						switch(rateDTO.m_isSlotted){
							case 2: callRate = rateDTO.m_flatRate; break;
						}
				}
			}
		}

		return callRate;
	}

	@Override
	public String getTableName() {
		return tableName;
	}
}
