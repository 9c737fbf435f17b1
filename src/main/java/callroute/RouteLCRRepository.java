/*
 * Caches the vbRouteLCR table as a map from destination ID to RouteLCRDTO behind a lazily created
 * singleton that registers with RepositoryManager. reload empties the map and refills it from the
 * database; getByDestinationID reads it. Both are synchronized on the instance, so a lookup waits
 * for a running reload rather than seeing a half-filled map.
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

public class RouteLCRRepository implements Repository
{
	static Logger logger = Logger.getLogger( RouteLCRRepository.class);
	private static RouteLCRRepository routeLCRRepository = null;
	String tableName					=	"vbRouteLCR";
	private HashMap<Long, RouteLCRDTO> map		=	null;

	private RouteLCRRepository()
	{
		map = new HashMap<Long, RouteLCRDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	private static synchronized void createRouteLCRRepository()
	{
		if(routeLCRRepository == null)
			routeLCRRepository = new RouteLCRRepository();
	}
	public static RouteLCRRepository getInstance()
	{
		if(routeLCRRepository == null)
			createRouteLCRRepository();
		return routeLCRRepository;
	}
	public synchronized void reload(boolean reloadAll)
	{
		String sql = "select rlDestID,rlACD,rlASR,rlActionType from vbRouteLCR ";
		
		Connection connection	= null;
		Statement stmt			= null;
		ResultSet resultSet		= null;
		
		// Cleared before the query runs, so a failed load leaves the map empty and every lookup
		// returns null until the next successful reload.
		map.clear();
		
		try{
			
			connection = DatabaseManager.getInstance().getConnection();
			stmt		=	connection.createStatement();			
			resultSet	= 	stmt.executeQuery(sql);
			RouteLCRDTO dto = null;
			while(resultSet.next())
			{
				Long destID = resultSet.getLong(1);
				// The map was just cleared, so an entry already exists only when the query returns
				// the same destination twice; its fields are overwritten and the last row wins.
				dto = map.get(destID);
				if(dto == null)
				{
					dto = new RouteLCRDTO();
				}
				dto.acd = resultSet.getShort(2);
				dto.asr = resultSet.getShort(3);
				
				dto.actionType = resultSet.getShort(4);
								
				map.put(destID, dto);
			}
			resultSet.close();
		}
		catch (Exception ex) 
		{
			logger.fatal("Error while getting quality based lcr ", ex);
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
	public String getTableName()
	{
		return tableName;
	}
	
	/**
	 * Returns null for a destination with no row.
	 */
	public synchronized RouteLCRDTO getByDestinationID(Long destID)
	{
		return map.get(destID);
	}
}
