/*
 * Keeps an in-memory map from DID rate ID to its type and cost, loaded from vbDIDRate by a lazily
 * built singleton registered with RepositoryManager. A full reload reads every row, otherwise only
 * rows modified since RepositoryManager.lastModifyTime are read. Either way rows are merged into
 * the existing map, cached DTOs are updated in place, and nothing is ever removed.
 */
package did;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class DIDRateRepository implements Repository
{
	Logger logger = org.apache.log4j.Logger.getLogger(DIDRateRepository.class );
	static DIDRateRepository clientBalanceRepository = null;
	private String t_Name = "vbDIDRate";
	HashMap<Long, DidRateDTO> rateDTOByID = null;
	private DIDRateRepository()
	{
		rateDTOByID = new HashMap<Long,DidRateDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static DIDRateRepository getInstance()
	{
		if(clientBalanceRepository == null)
			DIDRateRepository.createClientBalanceRepository();
		return clientBalanceRepository;
	}
	private static synchronized void createClientBalanceRepository()
	{
		if(clientBalanceRepository == null)
			clientBalanceRepository = new DIDRateRepository();
	}

	@Override
	public String getTableName() 
	{
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean realoadAll)
	{
		String sql = " select drID, drType, drCost from vbDIDRate ";
		
		// lastModifyTime is concatenated directly into the SQL text.
		if(!realoadAll)
			sql += " where drLastModificationTime >= " + RepositoryManager.lastModifyTime;
		Connection cn = null;
		Statement stmt = null;
		try
		{
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			
			while(rs.next())
			{
				long rateID = rs.getLong(1);
				// Reusing the cached DTO means callers already holding it see the new type and
				// cost after reload.
				DidRateDTO didRateDTO = rateDTOByID.get(rateID);
				
				if(didRateDTO == null)
				{
					didRateDTO = new DidRateDTO();
					rateDTOByID.put(rateID, didRateDTO);
				}

				didRateDTO.id = rateID;
				didRateDTO.rateType = rs.getInt(2);
				didRateDTO.cost = rs.getDouble(3);
				
			}
			rs.close();
		}
		catch(Exception ee)
		{
			// Rows read before a failure stay applied.
			logger.fatal("Exception at loading DID Rate Repository",ee);
		}
		finally
		{
			if(stmt != null)
			{
				try{stmt.close();}catch(Exception e){}
			}
			if(cn != null)
			{
				try{DatabaseManager.getInstance().freeConnection(cn);}catch(Exception e){}
			}
		}
	}
	
	public synchronized DidRateDTO getDIDRateByID(long rateID)
	{
		// Returns null for an ID that was never loaded.
		return rateDTOByID.get(rateID);
	}
}
