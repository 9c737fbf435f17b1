/*
 * Caches vbRoutePercentage as a map from route ID to an integer percentage behind a lazily created
 * singleton that registers with RepositoryManager. reload clears and refills the map;
 * getPercentageByRouteID reads it. Both lock the instance, so readers never see a partly loaded
 * map.
 */
package callroute;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class RoutePercentageRepository implements Repository  
{
	static Logger logger = Logger.getLogger( RoutePercentageRepository.class);
	private HashMap <Long, Integer>   routePercentageMap = null;
	private static RoutePercentageRepository routePercentageRepository =null;
	String  tableName = "vbRoutePercentage";
	
	private RoutePercentageRepository()
	{
		routePercentageMap = new HashMap <Long, Integer>(); 
		RepositoryManager.getInstance().addRepository(this);
	}
	
	public static RoutePercentageRepository getInstance()
	{
		if(routePercentageRepository == null)
		createRoutePercentageRepository();
		
		return routePercentageRepository ;
	}
	
	private static synchronized void createRoutePercentageRepository()
	{
		if(routePercentageRepository == null)
			routePercentageRepository = new RoutePercentageRepository();
	}
	
	public synchronized void reload(boolean reloadAll) 
	{
		String sql = "select rpcRouteID,rpcPercentage  from vbRoutePercentage ";
		
		Connection connection	= null;
		Statement stmt			= null;
		ResultSet resultSet		= null;
		
		// Cleared before connecting, so if loading fails the map stays empty and every lookup
		// returns null.
		routePercentageMap.clear();
		
		try{
			
			connection = DatabaseManager.getInstance().getConnection();
			stmt		=	connection.createStatement();			
			resultSet	= 	stmt.executeQuery(sql);
			
			while(resultSet.next())
			{
				Long   routeID 		= resultSet.getLong(1);
				Integer percentage 		= resultSet.getInt(2); 
				
				// A route listed twice keeps the percentage from the last row returned.
				routePercentageMap.put(routeID,percentage);
			}
			
			resultSet.close();
			
		}
		catch (Exception ex) 
		{
			logger.fatal("Error while getting route percentage", ex);
		}
		finally
		{

				try {
					stmt.close();
				} catch (Throwable e) {
					
					}
				try {
					DatabaseManager.getInstance().freeConnection(
							connection);
				} catch (Throwable e) {
					
					}
		
		}
		
	}
	
	/**
	 * Boxes id to Long to match the stored keys; returns null when the route has no row, so a
	 * caller unboxing to int must check first.
	 */
	public synchronized Integer getPercentageByRouteID( long id)
	{
		return routePercentageMap.get(new Long(id));
	}	
	
	public String getTableName() 
	{
		return tableName;
	}

}
