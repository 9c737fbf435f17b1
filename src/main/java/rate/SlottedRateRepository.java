/*
 * Caches the non-deleted rows of vbSlot as lists of SlotDTO per rate ID, behind a lazily created
 * singleton that registers itself with RepositoryManager. reload builds a complete new map and
 * then swaps it in under the instance lock. getSlottedDTOListByRateID reads under the same lock,
 * so a reader sees either the old map or the full new one, never a partly filled one.
 */
package rate;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class SlottedRateRepository implements Repository
{
	private String tableName = "vbSlot";
	static SlottedRateRepository slottedRateRepository = null;
	
	HashMap<Long, ArrayList<SlotDTO>> slotDTOByRateID = null;
	
	static Logger logger = Logger.getLogger(SlottedRateRepository.class);

	@Override
	public String getTableName()
	{
		return tableName;
	}

	private SlottedRateRepository()
	{
		slotDTOByRateID = new HashMap<Long, ArrayList<SlotDTO>>();
		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * This gives the instance of this singleton class
	 * @return SlottedRateRepository
	 */
	public static SlottedRateRepository getInstance()
	{
		if(slottedRateRepository == null)
		{
			createSlottedRateRepository();
		}
		return slottedRateRepository;
	}

	/**
	 * Creates the singleton object
	 */
	private synchronized static void createSlottedRateRepository()
	{
		if(slottedRateRepository == null)
		{
			slottedRateRepository = new SlottedRateRepository();
		}
	}

	@Override
	public void reload(boolean realoadAll)
	{
		// Rows come ordered by slDay descending and ArrayList keeps insertion order, so each
		// rate's list runs from the highest day to the lowest.
		String sql = "select slCallRateID,slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from " +
				"vbSlot where slIsDeleted=0 order by slDay desc";
		Connection cn = null;

		Statement stmt = null;
		try
		{
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			HashMap<Long, ArrayList<SlotDTO>> newSlotDTOByRateID = new HashMap<Long, ArrayList<SlotDTO>>();
			ResultSet rs = stmt.executeQuery(sql);
			SlotDTO dto = null;
			ArrayList<SlotDTO> list = null;
			while(rs.next()){
				dto = new SlotDTO();
				dto.m_rateID = rs.getLong(1);
				dto.m_slotDay = rs.getInt(2);
				dto.m_slotStartHour = rs.getInt(3);
				dto.m_slotStartMin = rs.getInt(4);
				dto.m_slotEndHour = rs.getInt(5);
				dto.m_slotEndMin = rs.getInt(6);
				dto.m_slotRate = rs.getDouble(7);
				dto.m_slotfirstInterval = rs.getInt(8);
				dto.m_slotincrementInterval = rs.getInt(9);
				list = newSlotDTOByRateID.get(dto.m_rateID);
				if(list == null){
					list = new ArrayList<SlotDTO>();
					newSlotDTOByRateID.put(dto.m_rateID, list);
				}
				list.add(dto);
			}
			rs.close();
			synchronized(this)
			{
				slotDTOByRateID = newSlotDTOByRateID;
			}
		}
		catch(Exception ex)
		{
			// On failure the swap is skipped, so the previous map stays in use.
			logger.fatal("Exception at loading slotted Repository",ex);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
				}
			}
			if(cn != null)
			{
				try
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
				catch (Exception e)
				{
				}
			}
		}	
	}
	
	public synchronized ArrayList<SlotDTO> getSlottedDTOListByRateID(long rateID)
	{
		// Returns the map's own list, not a copy, or null for a rate with no slots.
		return slotDTOByRateID.get(rateID);
	}
}
