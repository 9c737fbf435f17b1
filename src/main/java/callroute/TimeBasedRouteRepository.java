/*
 * Keeps an in-memory map from route ID to that route's time slots (day, start hour and minute, end
 * hour and minute), read from vbRouteTimeSlot. reload builds a fresh map on the side and swaps it
 * in under the instance lock. getTimeSlotDTOListByRouteID holds the same lock, so a reader sees
 * either the whole old map or the whole new one, never a half-filled one. getInstance creates the
 * single instance lazily, and it registers itself with RepositoryManager when constructed.
 */
package callroute;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class TimeBasedRouteRepository implements Repository{

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}


	private String tableName="vbRouteTimeSlot";
	static TimeBasedRouteRepository timeBasedRouteRepository = null;
	HashMap<Long,ArrayList<RouteSlotDTO>> timeSlotByRouteID= null;
	
	static Logger logger = Logger.getLogger(TimeBasedRouteRepository.class);
	
	private TimeBasedRouteRepository(){
		timeSlotByRouteID= new HashMap<Long,ArrayList<RouteSlotDTO>>(); 
		// Registration happens in the constructor, so it runs once for each instance created.
		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * @return TimeBasedRouteRepository
	 */
	public static TimeBasedRouteRepository getInstance(){
		if(timeBasedRouteRepository == null){
			createSlottedRateRepository();
		}
		return timeBasedRouteRepository;
	}

	private synchronized static void createSlottedRateRepository(){
		// Checked again inside the synchronized method so that two threads which both saw null in
		// getInstance build only one instance.
		if(timeBasedRouteRepository == null){
			timeBasedRouteRepository = new TimeBasedRouteRepository();
		}
	}
/* (non-Javadoc)
 * @see repository.Repository#reload(boolean)
 */
public void reload(boolean realoadAll) {
	// The flag is not used, so every call reads the whole table. Rows arrive sorted by rtsDay
	// descending, so each route's list holds its slots in that day order.
	String sql = "select rtsRouteID,rtsDay, rtsFromHH,rtsFromMM,rtsToHH,rtsToMM " + 
										"from vbRouteTimeSlot  order by rtsDay desc" ;
			
			Connection cn = null;
			Statement stmt = null;
			
			try{
				cn =DatabaseManager.getInstance().getConnection();
				stmt = cn.createStatement();
				HashMap<Long,ArrayList<RouteSlotDTO>> newTimeSlotByRouteID = new HashMap<Long,ArrayList<RouteSlotDTO>>();
				ResultSet rs =  stmt.executeQuery(sql);				
				
				while ( rs.next() ){
					RouteSlotDTO dto = new RouteSlotDTO();
					dto.m_routeID=rs.getLong(1);
					dto.m_slotDay=rs.getInt(2);
					dto.m_slotStartHour=rs.getInt(3);
					dto.m_slotStartMin=rs.getInt(4);
					dto.m_slotEndHour=rs.getInt(5);
					dto.m_slotEndMin=rs.getInt(6);
					ArrayList<RouteSlotDTO> list= newTimeSlotByRouteID.get(dto.m_routeID);
					if (list==null){
						list= new ArrayList<RouteSlotDTO>();
						newTimeSlotByRouteID.put(dto.m_routeID, list);
					}
					list.add(dto);
					
				}
				 rs.close();
				 // Only the reference swap is locked. If the query or a row read throws, this line
				 // is never reached and the previous map stays in use.
				 synchronized(this){
					 timeSlotByRouteID = newTimeSlotByRouteID;
				 }

				 
			}catch ( Exception ex ) {
				logger.fatal("Exception at loading Time slot Repository for Route ", ex);
			}
			
			 finally{

				if (stmt != null)
					try {
						stmt.close();
						
					} catch (Exception ex) {
						stmt = null;
					}

				if (cn != null)
					try {
						DatabaseManager.getInstance().freeConnection(cn);
						
					} catch (Exception ex) {
						cn = null;
					}
			}
		
	}
	
	
	
	
	
	/**
	 * Returns null for an ID that has no slots. The argument is used as the route ID key of the
	 * map.
	 */
	public synchronized ArrayList<RouteSlotDTO> getTimeSlotDTOListByRouteID(long rateID){
		return timeSlotByRouteID.get(rateID);
	}
	
}
