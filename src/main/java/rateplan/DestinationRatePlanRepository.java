/*
 * Caches, for each rate plan ID, a map from destination ID to that destination's rate entries,
 * kept in ascending effective-time order, and answers which rate applies to a dialed number. Plans
 * are loaded lazily by loadSingleDestinationRatePlan the first time getRateID or
 * getDestRateMapByRatePlanID asks for one. reload applies only rows changed since
 * RepositoryManager.lastModifyTime, and only to plans already cached. Rates that RateRepository
 * does not yet know are gathered into one comma-separated list and loaded in a single call after
 * each scan. Every public method that touches the cache is synchronized on the singleton.
 * getRateID also prunes superseded entries and hands their IDs to ExpiredRateMarkerThread, whose
 * database update later returns through reload as expired rows.
 */
package rateplan;

import databasemanager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

import rate.RateDTO;
import rate.RateRepository;

import repository.Repository;
import repository.RepositoryManager;

public class DestinationRatePlanRepository implements Repository   {
    static Logger logger = Logger.getLogger(DestinationRatePlanRepository.class);
	private int m_maxDestination;
	/**
	 * Maps rate plan ID to a map of destination ID to entries sorted by ascending effectiveDate. A
	 * missing key means the plan was never loaded. A key mapped to dummy_rateplan_map means the
	 * plan was loaded and had no usable rows.
	 */
	HashMap<Long,HashMap<Long,ArrayList<DestinationRatePlanDTO>> >ratePlanByID;
	/**
	 * Shared empty sentinel that is compared by identity and never filled, so a plan with no rows
	 * is not queried again on every lookup.
	 */
	HashMap<Long,ArrayList<DestinationRatePlanDTO>>dummy_rateplan_map;
    private static DestinationRatePlanRepository destinationRatePlanRepository = null;
    String tableName="vbDestinationRatePlan";

    private DestinationRatePlanRepository() {
        // Used only as the initial capacity of each per-plan destination map built in
        // loadSingleDestinationRatePlan.
        m_maxDestination=DestinationRepository.getInstance().getTotalDestinationCount();
        // Initial capacity 512 with load factor 1, so the table does not resize until it holds
        // more than 512 plans.
        ratePlanByID = new  HashMap<Long,HashMap<Long,ArrayList<DestinationRatePlanDTO>> >(512,1);
	dummy_rateplan_map=new HashMap< Long,ArrayList<DestinationRatePlanDTO> >(0 );          
     RepositoryManager.getInstance().addRepository(this,false);
    }

    /**
     * Lazy singleton: the unsynchronized null check is repeated inside the synchronized
     * createDestinationRatePlanRepository, so two first callers still build only one instance.
     */
    public static DestinationRatePlanRepository getInstance() {
        if (destinationRatePlanRepository == null) {
            createDestinationRatePlanRepository();
        }
        return destinationRatePlanRepository;
    }

    @Override
    public synchronized void reload( boolean reloadAll) {
        String sql;
            // Selects every row changed since the last refresh time, deleted or not, so that
            // deletions and expirations can be applied to the cache as well.
            sql = "select drpDtDestID, drpID, drpRPID,  drpCallRateID,"+
		"drpDestRateStatus, drpEffectiveDate,drpIsDeleted from "+
                " vbDestinationRatePlan where " +
		" drpLastModificationTime >=" +
                RepositoryManager.lastModifyTime ;

        Connection dbConn = null;
        Statement s = null;
        try {
            dbConn = DatabaseManager.getInstance().getConnection();
            s = dbConn.createStatement();
            ResultSet r = s.executeQuery(sql);
		DestinationRepository.getInstance();
		String ids="";
		HashMap<Long,Long>rateIDMap=new HashMap<Long,Long>();
		boolean addComa=false;
            while (r.next()) {
		long drpID=r.getLong( 2);
                 long destinationID=r.getLong( 1);
		 long effectiveDate=r.getLong(6);
                 int rateStatus=r.getInt(5);
		boolean isDeleted=r.getBoolean("drpIsDeleted"); 
	// Expired rows are handled like deleted ones, which is how entries marked by
	// ExpiredRateMarkerThread leave the cache.
	if(rateStatus==DestinationRatePlanDTO.RATE_STATUS_EXPIRED)
			isDeleted=true;
	  	HashMap<Long,ArrayList<DestinationRatePlanDTO>> destinationMap=ratePlanByID.get( r.getLong(3));
		if(destinationMap==null){//rate plan didn't load yet, so nothing to update
			continue;
		}
		if(destinationMap==dummy_rateplan_map)//but this time rateplan could be loaded
		{	
			// The sentinel is swapped for a real map before anything is added, because
			// dummy_rateplan_map is shared and must stay empty.
			destinationMap=new HashMap<Long,ArrayList<DestinationRatePlanDTO>>();
			ratePlanByID.put(r.getLong(3),destinationMap);	
		}
		ArrayList<DestinationRatePlanDTO> rateInfoList=destinationMap.get(destinationID);
		DestinationRatePlanDTO rateInfo=null;
		if(rateInfoList!=null)
		{

		boolean alreadyExists=false;
		// For a deleted row, only the entry with the same drpID is removed, and the scan then
		// stops. For a live row, a matching drpID marks that entry to be updated in place, and it
		// keeps its list position.
		for( int i=0;i<rateInfoList.size();i++)
		{	
			 rateInfo=rateInfoList.get(i);
			if(isDeleted)
			{
				if(rateInfo.drpID!=drpID)
					continue;
				else{
					logger.debug("removing destination rate plan :"+drpID);
					rateInfoList.remove(rateInfo);
				}
				break;
			}	
			if(rateInfo.drpID==drpID)
			{
					alreadyExists=true;
					break;		
			}
		}
		if(!alreadyExists&&!isDeleted)
		{	logger.debug("adding new rate infor for id:"+drpID);
			rateInfo=new DestinationRatePlanDTO();
			rateInfo.drpID=drpID;
			// The list can be empty here after earlier deletions removed its last entry.
			if(rateInfoList.size() == 0) {
                    					rateInfoList.add(rateInfo);
                			} else {
                    					// Walks back from the tail to the last entry whose
                    					// effectiveDate is not later than the new one, then
                    					// inserts after it. For example, times [10, 20, 30] and a
                    					// new time of 25 stop at index 1 and insert at 2, giving
                    					// [10, 20, 25, 30]. If every entry is later, index ends at
                    					// -1 and the new entry goes first.
                    					int index = rateInfoList.size() - 1;
		                		while (index >= 0) {
                        					if ( rateInfoList.get(index).effectiveDate <= effectiveDate) {
                            						break;
                        					
                    					}
	                    				index--;
							logger.debug("current index is:"+index);
                				}
                				rateInfoList.add(index + 1,  rateInfo);
            				}
		}
		
		}
		else  {
			// A deleted row for a destination with no cached entries needs no action.
			if(isDeleted) continue;
			rateInfoList=new ArrayList<DestinationRatePlanDTO>();
			rateInfo=new DestinationRatePlanDTO();
			rateInfo.drpID=drpID;
			rateInfoList.add(rateInfo);
		}
		// Deleted rows stop here, after any removal above.
		if(isDeleted){ continue;}
		rateInfo.effectiveDate=effectiveDate;
		long rateID=r.getLong(4);
		rateInfo.rateID=rateID;
		// Rates unknown to RateRepository are collected once each, deduplicated through rateIDMap,
		// into a comma-separated ID list that is loaded after the loop; for example, missing rates
		// 7, 9, 7 give "7,9".
		RateDTO rateDTO=RateRepository.getInstance().getRate(rateID);
		if(rateDTO==null&&!rateIDMap.containsKey(rateID))
		{
			rateIDMap.put(rateID,rateID);
			if(addComa) ids+=",";
			ids+=rateID;
			addComa=true;
		}
		// A blocked status is stored as rate ID -1, which getRateID treats as a blocked
		// destination; the real rate is still queued for loading above.
		if(rateStatus==DestinationRatePlanDTO.RATE_STATUS_BLOCKED)
			rateID=-1;
		rateInfo.rateID=rateID;
		// This put is needed for a newly created list; for an existing list it stores the same
		// object again.
		destinationMap.put(destinationID,rateInfoList);
            }
            r.close();
		if(ids.length()>0) 
			RateRepository.getInstance().loadListCallRate(ids);
		rateIDMap.clear();
        } catch (Exception ex) {
            logger.fatal("Error while getting all destination rate Plan", ex);
        } finally {
            try {
                if (s != null) s.close();
            } catch (Exception e) {
            }
            try {
                // The connection is handed back through freeConnection whether or not the query
                // succeeded.
                if (dbConn != null) DatabaseManager.getInstance().freeConnection(dbConn);
            } catch (Exception e) {
            }
        }
    }
/**
 * Loads every live row of one rate plan into a new destination map, replacing either a missing
 * entry or the sentinel. Rows for destinations unknown to DestinationRepository are skipped. If no
 * row gets past that check, the plan is stored as dummy_rateplan_map, so later lookups find it
 * loaded but empty.
 */
public synchronized void loadSingleDestinationRatePlan(long rate_plan_id) {
        String sql;
            // Only non-deleted, non-expired rows are fetched, in ascending effective time, so most
            // rows append at the tail of their destination's list.
            sql = "select drpDtDestID,drpID , drpRPID,  drpCallRateID, "+
		"drpDestRateStatus, drpEffectiveDate,drpIsDeleted from "+
                " vbDestinationRatePlan where " +
		"drpIsDeleted=0 and drpDestRateStatus!="+DestinationRatePlanDTO.RATE_STATUS_EXPIRED
		+" and drpRPID="+ rate_plan_id+" order by drpEffectiveDate asc";

        Connection dbConn = null;
        Statement s = null;
        try {
            dbConn = DatabaseManager.getInstance().getConnection();
            s = dbConn.createStatement();
            ResultSet r = s.executeQuery(sql);
		long ratePlanID=-1;
		HashMap<Long,ArrayList<DestinationRatePlanDTO>> destinationMap=null;
            DestinationRepository  dr = DestinationRepository.getInstance();
		String ids="";
		HashMap<Long,Long>rateIDMap=new HashMap<Long,Long>();
		boolean addComa=false;
		while (r.next()) {
                long destinationID=r.getLong(1);
		DestinationDTO destDTO=dr.getDestination(destinationID);
		long effectiveDate=r.getLong(6);
	
                if(destDTO==null) continue;
		 destinationMap=ratePlanByID.get( r.getLong(3));
			 // The plan ID is read from the row, and the query's filter makes it equal
			 // rate_plan_id.
			 ratePlanID=r.getLong(3);
		long rateID=r.getLong(4);
		int rateStatus=r.getInt(5);
			if(destinationMap==null||destinationMap==dummy_rateplan_map)
      			{
         			destinationMap=new HashMap<Long,ArrayList<DestinationRatePlanDTO>>(m_maxDestination);
         			ratePlanByID.put(ratePlanID,destinationMap);
		}
		long drpID=r.getLong(2);
		ArrayList<DestinationRatePlanDTO> rateInfoList=destinationMap.get(destinationID);
		DestinationRatePlanDTO rateInfo=null;
		if(rateInfoList!=null)
		{
		boolean alreadyExists=false;
		for( int i=0;i<rateInfoList.size();i++)
		{
			DestinationRatePlanDTO rateInfoDTO=rateInfoList.get(i);
			
			if(rateInfoDTO.drpID==drpID)
			{
				
					alreadyExists=true;
					break;
		}}
		if(!alreadyExists)
		{
			rateInfo=new DestinationRatePlanDTO();
			rateInfo.drpID=drpID;
			if(rateInfoList.size() == 0) {
                    					rateInfoList.add(rateInfo);
                			} else {
                    					int index = rateInfoList.size() - 1;
		                		while (index>0) {
                        					if ( rateInfoList.get(index).effectiveDate <= effectiveDate) {
                            						break;
                        					
                    					}
	                    				index--;
                				}
                				rateInfoList.add(index + 1,  rateInfo);
            					
            				}
						}}

		else  {
	  		rateInfoList=new ArrayList<DestinationRatePlanDTO>();

			rateInfo=new DestinationRatePlanDTO();
			rateInfo.drpID=drpID;
	
			rateInfoList.add(rateInfo);
			}
		rateInfo.effectiveDate=effectiveDate;
		rateInfo.drpID=drpID;
		// Uses the same missing-rate batching as reload.
		RateDTO rateDTO=RateRepository.getInstance().getRate(rateID);
		if(rateDTO==null&&!rateIDMap.containsKey(rateID))
		{
			rateIDMap.put(rateID,rateID);
			if(addComa) ids+=",";
			ids+=rateID;
			addComa=true;
		}
		if(rateStatus==DestinationRatePlanDTO.RATE_STATUS_BLOCKED)
			rateID=-1;
		rateInfo.rateID=rateID;
		destinationMap.put(destinationID,rateInfoList);
            }
            r.close();
		
		if(ids.length()>0) 
			RateRepository.getInstance().loadListCallRate(ids);
		rateIDMap.clear();
		// destinationMap stays null only when no row was accepted.
		if(destinationMap==null)
			ratePlanByID.put(rate_plan_id,dummy_rateplan_map);
        } catch (Exception ex) {
            logger.fatal("Error while getting all destination rate Plan", ex);
        } finally {
            try {
                if (s != null) s.close();
            } catch (Exception e) {
            }
            try {
                if (dbConn != null) DatabaseManager.getInstance().freeConnection(dbConn);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dropping the entry makes the next lookup for this plan reload it from the database.
     */
    public synchronized void removeRatePlan(long ratePlanID) {
	synchronized(ratePlanByID){
        ratePlanByID.remove(ratePlanID);
	}
    }

    /**
     * Returns the rate ID in effect now for the longest destination code that prefixes
     * dialedNumber and has an effective entry in the plan. It returns -1 when no code matches,
     * when the plan is empty, or when the matched destination is blocked. On a match it also
     * writes DESTINATION_CODE into param when param is given, and it prunes the entries that the
     * selected one supersedes.
     */
    public synchronized long getRateID(long ratePlanID, String dialedNumber, HashMap param) {
        long rateID = -1;
        long currentTime = System.currentTimeMillis();
        	Long ratePlanIDObj=new Long(ratePlanID);
		HashMap<Long,ArrayList<DestinationRatePlanDTO>> destinationMap=ratePlanByID.get(ratePlanIDObj);
		if(destinationMap==null){
			loadSingleDestinationRatePlan(ratePlanID);//loading of new rateplan;
           		destinationMap=ratePlanByID.get(ratePlanIDObj);
		}
		if(destinationMap==null||destinationMap.size()==0) return rateID;
        
	    	// Prefixes are tried from longest to shortest; for example, dialed "1234567" with a
	    	// longest code of 5 tries "12345", "1234", "123", "12" and "1".
	    	int startPoint = DestinationRepository.getInstance().getMaxDestinationCodeLength();
            	if (startPoint > dialedNumber.length())
                	startPoint = dialedNumber.length();
            	for (int i = startPoint; i > 0; i--) {
                	String destCode = dialedNumber.substring(0, i);
                	DestinationDTO destDTO = DestinationRepository.getInstance().getDestination(destCode);
			if (destDTO != null) {
				logger.debug("checking rate for code:"+destDTO.m_destinationCode);
				ArrayList<DestinationRatePlanDTO> rateInfoList=destinationMap.get(destDTO.m_destinationID);
				// A destination with no entries in this plan, or with only future-dated ones,
				// falls through to the next shorter prefix.
				if(rateInfoList!=null){
				logger.debug("Rate Info list size:"+rateInfoList.size() +" for code:"+destDTO.m_destinationCode);
				long effectiveDate=-1;
				 DestinationRatePlanDTO rateInfoSelected=null;
				 int selectedIndex=-1;
				for(int j=0;j<rateInfoList.size();j++){
					DestinationRatePlanDTO rateInfo=rateInfoList.get(j);
					logger.debug("rate info id:"+rateInfo.drpID);
					// Keeps the latest effectiveDate that is not after now; the comparison is with
					// System.currentTimeMillis(), so effective times are epoch milliseconds. For
					// example, times [10, 20, 90] at a current time of 50 select 20 at index 1.
					if((effectiveDate<rateInfo.effectiveDate)&&(rateInfo.effectiveDate<=currentTime)){
						effectiveDate=rateInfo.effectiveDate;
						rateInfoSelected=rateInfo;
						selectedIndex=j;
				}}
			
					
						if(rateInfoSelected!=null){
							logger.debug("found rate info:"+rateInfoSelected.drpID);
						rateID=rateInfoSelected.rateID;
						
						// A blocked entry stops the search and returns -1 rather than trying
						// shorter codes.
						if(rateID==-1)
								{logger.debug("Destiantion code:"+destCode+" is blocked");
	                                		break;}
		
						if (param != null) {
		                            	param.put("DESTINATION_CODE", destCode);
		                        	}
			//deleting all expired rates;
				 		for(int k=0;k<selectedIndex;k++){
						logger.debug("removing expired rates as new effective rates found");
						// Removes from the head at most selectedIndex entries that are older than
						// the selected one, which relies on the ascending order. In the example
						// above, only the entry at time 10 is removed, and it is queued to be
						// marked expired in the database.
						DestinationRatePlanDTO rateInfo=rateInfoList.get(0);
							if(rateInfo.effectiveDate>=effectiveDate){
								//no rate of  index below current effective date
								break;
							}
							rateInfoList.remove(0);
							logger.debug("Sending to expire rate id:"+rateInfo.drpID);
						ExpiredRateMarkerThread.getInstance().destinationRatePlanIDQueue.offer(Long.valueOf(rateInfo.drpID));
					}
						// The first prefix with a selected entry ends the search.
						break;
			}	
		}}}
    
            	   return rateID;
}
/**
 * Builds a map of destination ID to the rate ID in effect now for one plan, loading the plan first
 * if it was never cached. Destinations with only future-dated entries are left out, blocked ones
 * map to -1, and an unknown or empty plan yields an empty map. Unlike getRateID, it prunes
 * nothing.
 */
public synchronized HashMap<Long,Long> getDestRateMapByRatePlanID(long ratePlanID){
	HashMap<Long,ArrayList<DestinationRatePlanDTO>> destinationMap=ratePlanByID.get(ratePlanID);
	HashMap<Long,Long>resultMap=new HashMap<Long,Long>();
	long currentTime=System.currentTimeMillis();
	if(destinationMap==null){
        	loadSingleDestinationRatePlan(ratePlanID);
        	destinationMap=ratePlanByID.get(ratePlanID);
        }
	if(destinationMap!=null&&destinationMap.size()>0){
		Set<Long>keys=destinationMap.keySet();
		// The keys of destinationMap are destination IDs, whatever the loop variable is called.
		for(Long ratePlanIDKey:keys){			
			ArrayList<DestinationRatePlanDTO> rateInfoList=destinationMap.get(ratePlanIDKey);
			if(rateInfoList!=null){
				long effectiveDate=-1;
				DestinationRatePlanDTO rateInfoSelected=null;
				for(int j=0;j<rateInfoList.size();j++){
					DestinationRatePlanDTO rateInfo=rateInfoList.get(j);
					if((rateInfo.effectiveDate>effectiveDate)&&(rateInfo.effectiveDate<=currentTime)){
						effectiveDate=rateInfo.effectiveDate;
						rateInfoSelected=rateInfo;
					}
				}
				if(rateInfoSelected!=null){
					resultMap.put(ratePlanIDKey,rateInfoSelected.rateID);
				}
			}
		}
		return resultMap;
	}
	return resultMap;
}

    /**
     * The second null check under the lock means concurrent first calls create a single instance,
     * and that instance registers itself with RepositoryManager in its constructor.
     */
    private static synchronized void createDestinationRatePlanRepository() {
        if (destinationRatePlanRepository == null) {
            destinationRatePlanRepository = new DestinationRatePlanRepository();
        }
    }

    /**
     * Reports the table that reload and loadSingleDestinationRatePlan read.
     */
    @Override
    public String getTableName() {
        return tableName;
    }
}
