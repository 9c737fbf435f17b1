/*
 * Keeps an in-memory cache of call rates from vbCallRate, keyed by rate ID, behind a lazily
 * created singleton that registers itself with RepositoryManager on construction. reload refreshes
 * the cache, either in full or only for rows changed since RepositoryManager.lastModifyTime, while
 * loadListCallRate fetches a chosen set of IDs; both copy the columns into RateDTO objects the
 * same way. getRate and both loaders are synchronized on the instance, so a lookup never runs
 * while a load is writing the map. Entries are added or updated but never removed.
 */
package rate;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class RateRepository implements Repository
{
	static Logger logger = Logger.getLogger(RateRepository.class);
	HashMap<Long, RateDTO> rateByID;
	static RateRepository rateRepository = null;
	String tableName = "vbCallRate";
	
	private RateRepository()
	{
		// Capacity 512 with load factor 1.0 means the map only resizes once it holds more than 512
		// rates.
		rateByID = new HashMap<Long, RateDTO>(512, 1.0f);
		RepositoryManager.getInstance ().addRepository(this, false);
	}
	
	public static RateRepository getInstance()
	{
		if(rateRepository == null)
		{
			createRateRepository();
		}
		return rateRepository;
	}
	
	private synchronized static void createRateRepository()
	{
		if(rateRepository == null)
		{
			rateRepository = new RateRepository();
		}
	}
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		String sql = "select crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod, crFailedCallDuration,  crIsSlotted," +
				"crTaxPercentage from vbCallRate";
		// With reloadAll false, only rows whose crLastModificationTime is at or after the shared
		// timestamp are read.
		if(!reloadAll)
		{
			sql += " where crLastModificationTime >="+RepositoryManager.lastModifyTime;
		}
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		
		try
		{
			connection = DatabaseManager.getInstance().getConnection();		
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			
			long rateID;
			RateDTO row = null;
			
			while(resultSet.next())
			{
				rateID = resultSet.getLong(1);
				// An existing RateDTO is updated in place rather than replaced, so a reference
				// handed out earlier by getRate sees the new values.
				row = rateByID.get(rateID);
				if(row == null)
				{
					row = new RateDTO();
					rateByID.put(rateID, row);
				}
				row.m_rateID = rateID;
				
				row.m_connectionFee = resultSet.getDouble(2);
				row.m_firstInterval = resultSet.getInt(3);
				row.m_incrementInterval = resultSet.getInt(4);
				row.m_flatRate = resultSet.getDouble(5);
				row.m_gracePeriod = resultSet.getInt(6);
				row.m_failedCallDuration = resultSet.getInt(7);
				row.m_isSlotted = resultSet.getInt(8);
				row.taxPercentage = resultSet.getDouble(9);
			}
			resultSet.close();
		}
		catch(Exception ex)
		{
			// Failures are logged and swallowed; rows read before the error stay in the cache.
			logger.fatal("Error while getting Rates",ex);
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Throwable e1)
			{
			}
			try
			{
				DatabaseManager.getInstance().freeConnection(connection);
			}
			catch (Throwable e1)
			{
			}
		}
	}
	
	public synchronized void loadListCallRate(String call_rate_id_list)
	{
		// "in (null)" matches no rows, so there is nothing to load
		if(call_rate_id_list == null)
		{
			return;
		}
		// comma separated rate IDs, each bound as a parameter
		String[] rateIDs = call_rate_id_list.split(",");
		// For "3, 7" the split gives ["3", " 7"], the placeholders become "?,?" and, after trim, 3
		// and 7 are bound as parameters 1 and 2.
		StringBuilder placeholders = new StringBuilder();
		for(int i = 0; i < rateIDs.length; i++)
		{
			placeholders.append(i == 0 ? "?" : ",?");
		}
	
		String sql = "select crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate, crGracePeriod, crFailedCallDuration,  crIsSlotted,"
				+"crTaxPercentage from vbCallRate where crCallRateID in ("+placeholders
				+") ";
		
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		
		try
		{
			connection = DatabaseManager.getInstance().getConnection();		
			stmt = connection.prepareStatement(sql);
			for(int i = 0; i < rateIDs.length; i++)
			{
				// A non-numeric entry, including the empty string from an empty list, makes
				// parseLong throw; the catch below logs it, so nothing is loaded.
				stmt.setLong(i + 1, Long.parseLong(rateIDs[i].trim()));
			}
			resultSet = stmt.executeQuery();
			
			long rateID;
			RateDTO row = null;
			
			while(resultSet.next())
			{
				rateID = resultSet.getLong(1);
				row = rateByID.get(rateID);
				if(row == null)
				{
					row = new RateDTO();
					rateByID.put(rateID, row);
				}
				row.m_rateID = rateID;
				
				row.m_connectionFee = resultSet.getDouble(2);
				row.m_firstInterval = resultSet.getInt(3);
				row.m_incrementInterval = resultSet.getInt(4);
				row.m_flatRate = resultSet.getDouble(5);
				row.m_gracePeriod = resultSet.getInt(6);
				row.m_failedCallDuration = resultSet.getInt(7);
				row.m_isSlotted = resultSet.getInt(8);
				row.taxPercentage = resultSet.getDouble(9);
			}
			resultSet.close();
		}
		catch(Exception ex)
		{
			logger.fatal("Error while getting Rates",ex);
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch (Throwable e1)
			{
			}
			try
			{
				DatabaseManager.getInstance().freeConnection(connection);
			}
			catch (Throwable e1)
			{
			}
		}
	}

	
	public synchronized RateDTO getRate(long id)
	{
		// Returns null when the ID has never been loaded by either method.
		Long ID = new Long(id);
		RateDTO dto = rateByID.get(ID);
		return dto;
	}
	
	@Override
	public String getTableName() 
	{
		return tableName;
	}
}
