/*
 * Loads per-route caller ID settings from the vbRouteCallerID table and writes them straight onto
 * the RouteDTO objects held by RouteRepository; it keeps no map of its own. The single instance
 * registers itself with RepositoryManager when created. Rows whose route ID is not found in
 * RouteRepository are skipped, so routes must already be loaded there for these values to land.
 */
package callroute;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class RandomCallerIDRepository implements Repository
{
	Logger logger = Logger.getLogger(RandomCallerIDRepository.class);
	static RandomCallerIDRepository randomCallerIDRepo = null;
	private String t_Name = "vbRouteCallerID";
	private RandomCallerIDRepository()
	{
		RepositoryManager.getInstance().addRepository(this);
	}
	/**
	 * Checks without a lock and enters the synchronized create method only while no instance
	 * exists; that method checks again, so two racing first callers still build one instance.
	 */
	public static RandomCallerIDRepository getInstance()
	{
		if(randomCallerIDRepo == null)
			createRandomCallerIDRepository();
		return randomCallerIDRepo;
	}
	private static synchronized void createRandomCallerIDRepository()
	{
		if(randomCallerIDRepo == null)
			randomCallerIDRepo = new RandomCallerIDRepository();
	}
	public String getTableName()
	{
		return t_Name;
	}
	public synchronized void reload(boolean realoadAll)
	{

		// Columns are read by position below: 1 route ID, 2 min length, 3 prefix, 4 incoming
		// prefixes, 5 max length, so the select order must stay as written.
		String	sql = " select rcID, rcMinCallerIdLength ,rcCallerIdStartPrefix,rcIncomingCallerIDStartPrefixes,rcMaxCallerIdLength" +
						"   from vbRouteCallerID";
		Connection		cn		= null;
		Statement 		stmt	= null;
		try
		{
			cn			= DatabaseManager.getInstance().getConnection();
			stmt 		= cn.createStatement();
			ResultSet rs =stmt.executeQuery(sql);
			while(rs.next())
			{
				long	routeID 		= rs.getLong(1);
				int		length			= rs.getInt(2);
				String prefix			=  rs.getString(3);

				RouteDTO routeDTO = RouteRepository.getInstance().getRouteDTOByID(routeID);

				if(routeDTO!=null){

					routeDTO.callerIdMinLength = length;
					routeDTO.callerIdMaxLength = rs.getInt(5);
					routeDTO.callerIDPrefix =  prefix;

					String prefixes 		=  rs.getString(4);
					// A null or blank column leaves the route's existing incomingCallerIDPrefixes
					// as they were.
					if(prefixes!=null)
					{
						prefixes							= prefixes.trim();
						if(prefixes.length()>0){

							// StringTokenizer treats "||" as a set of delimiter characters, so
							// every '|' splits and empty tokens are dropped: "880||017" and
							// "880|017" both give {"880", "017"}.
							StringTokenizer stk 			= new StringTokenizer(prefixes,"||");
							int countTokens 				= stk.countTokens();
							// Sized from countTokens, so the loop below fills exactly every slot.
							routeDTO.incomingCallerIDPrefixes= new String[countTokens];
							int i =0;
							while (stk.hasMoreTokens()) {

								routeDTO.incomingCallerIDPrefixes[i++] = stk.nextToken();
							}
						}
					}
				}
			}
			rs.close();
		}
		catch(Exception ee)
		{
			// Routes updated before an error keep their new values; later rows are not applied.
			logger.fatal("Exception at loading Route caller ID Repository",ee);
		}
		finally
		{
			if(stmt!=null)  try{stmt.close();}catch(Exception ee){}
			if(cn!=null)	try{DatabaseManager.getInstance().freeConnection(cn);}catch(Exception e){}
		}
	}

}
