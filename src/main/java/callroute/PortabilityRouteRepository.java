/*
 * Copies each route's portability status from the vbPortabilityRoute table onto the matching
 * RouteDTO held by RouteRepository, as a lazily created singleton that registers itself with
 * RepositoryManager when constructed. reload reads every row and writes the status field in place,
 * skipping rows whose route ID RouteRepository does not know, so routes must already be loaded for
 * a reload to have effect. No map of its own is kept.
 */
package callroute;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PortabilityRouteRepository implements Repository {


	Logger logger = org.apache.log4j.Logger.getLogger( PortabilityRouteRepository.class );
	
	static PortabilityRouteRepository portabilityRouteRepo = null;
	private String t_Name = "vbPortabilityRoute";
	
	private PortabilityRouteRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}
	
	/**
	 * The null check runs outside the lock, and createPortabilityRouteRepository checks again
	 * under the class lock, so a second caller does not build and register another instance.
	 */
	public static PortabilityRouteRepository getInstance(){	
		
		if( portabilityRouteRepo == null ){
			createPortabilityRouteRepository();
		}

		return portabilityRouteRepo;
	}
	
	private static synchronized void createPortabilityRouteRepository(){
		if( portabilityRouteRepo == null )
		{
			portabilityRouteRepo = new PortabilityRouteRepository();
		}
	}



	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean realoadAll) {

		String sql = " select prRouteStatus, prRouteID"
				+ "   from vbPortabilityRoute";

		Connection cn = null;
		Statement stmt = null;

		try {

			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {

				// Columns are read by position, matching the select order: column 1 is
				// prRouteStatus and column 2 is prRouteID.
				long routeID = rs.getLong(2);
				int portabilityStatus = rs.getInt(1);
				RouteDTO routeDTO = RouteRepository.getInstance().getRouteDTOByID(routeID);
				if(routeDTO!=null){
					routeDTO.enabledPortability = portabilityStatus;
				}

			}
			rs.close();

		} 
		catch (Exception ee) 
		{
			logger.fatal("Exception at loading portability route repository", ee);
		}

		finally {
			// Errors while closing the statement are swallowed in their own try, so the connection
			// is still handed back to DatabaseManager.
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

}
