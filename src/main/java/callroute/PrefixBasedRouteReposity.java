/*
 * Loads origination prefix rules per route from vbPrefixBasedRoute into an in-memory map and
 * answers whether a call's incoming prefix may use a route. reload clears the map and rebuilds it,
 * dropping rows whose route ID RouteRepository does not know, so routes should be loaded first.
 * The singleton registers itself with RepositoryManager, and reload and both lookups synchronize
 * on the instance, so a lookup waits while a reload is rebuilding the map.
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

public class PrefixBasedRouteReposity implements Repository {


	Logger logger = org.apache.log4j.Logger.getLogger( PrefixBasedRouteReposity.class );
	
	static PrefixBasedRouteReposity prefixBasedRouteRepo = null;
	private String t_Name = "vbPrefixBasedRoute";
	/**
	 * Maps a route ID to its allowed origination prefixes; a route missing from the map has no
	 * prefix restriction at all.
	 */
	HashMap<Long, ArrayList<String>> orgPrefixListByRouteID = new HashMap<Long, ArrayList<String>>();
	
	private PrefixBasedRouteReposity() {
		RepositoryManager.getInstance().addRepository(this);
	}
	
	public static PrefixBasedRouteReposity getInstance(){	
		
		if( prefixBasedRouteRepo == null ){
			createPrefixBasedRouteRepository();
		}

		return prefixBasedRouteRepo;
	}
	
	private static synchronized void createPrefixBasedRouteRepository(){
		if( prefixBasedRouteRepo == null )
		{
			prefixBasedRouteRepo = new PrefixBasedRouteReposity();
		}
	}



	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean realoadAll) {

		String sql = " select pbRouteID, pbRouteOrgPrefix"
				+ "   from vbPrefixBasedRoute";

		Connection cn = null;
		Statement stmt = null;

		try {

			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			
			// The map is cleared only once the query has run, so a failed connection or query
			// keeps the previous rules; an exception while reading rows leaves a partly rebuilt
			// map.
			orgPrefixListByRouteID.clear();

			while (rs.next()) {

				long routeID = rs.getLong(1);
				String prefix = rs.getString(2);
				RouteDTO routeDTO = RouteRepository.getInstance().getRouteDTOByID(routeID);
				if(routeDTO!=null){
					// Duplicate rows for the same route and prefix are both appended, which does
					// not change the result of matching.
					ArrayList<String> list = orgPrefixListByRouteID.get(routeID);
					if(list==null){
						list = new ArrayList<String>();
						orgPrefixListByRouteID.put(routeID, list);
					}
					list.add(prefix);
				}

			}
			rs.close();

		} 
		catch (Exception ee) 
		{
			logger.fatal("Exception at loading Route caller ID Repository", ee);
		}

		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
			}

			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception ex) {
				}
			}
		}

	}
	
	/**returns the origination prefixes configured for the route, or null. 
	 * @param routeID
	 * @return
	 */
	public synchronized ArrayList<String> getRoutePrefixList(long routeID){
		return orgPrefixListByRouteID.get(routeID);
	}
	/**
	 * Returns true if the route has no prefix rules or the incoming prefix matches one of them
	 * @param routeID
	 * @param incomingPrefix 
	 * @return
	 */
	public synchronized boolean isRouteValidForPrefix(long routeID, String incomingPrefix){
		ArrayList<String> prefixList = orgPrefixListByRouteID.get(routeID);
		if(prefixList == null || prefixList.size() == 0){
			// no prefix based routing rules for this route. Return true.
			return true;
		}else{
			// Matching is exact and case-sensitive: with rules "880" and "881", incoming "880"
			// returns true but "8801" returns false, and a null incomingPrefix matches nothing.
			for(int i = 0; i < prefixList.size(); i++){
				String prefix = prefixList.get(i);
				if(prefix.equals(incomingPrefix)){
					return true;
				}
			}
			return false;
		}
	}

}
