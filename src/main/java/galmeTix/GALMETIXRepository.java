/*
 * Keeps an in-memory copy of every PIN/IMEI row in vbGALMETIX, filled from the database when the
 * shared instance is built and refilled at most about once a minute when a lookup finds the copy
 * stale. Each row becomes one PINIMEIDTO, which is indexed three ways: by the combined "pin:imei"
 * key, as an IMEI list per PIN, and as a DTO list per IMEI. All three maps are replaced together
 * on each reload. The public lookups synchronize on the instance, so staleness checks, reloads and
 * reads do not interleave.
 */
package galmeTix;

import databasemanager.DatabaseManagerPinProtector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class GALMETIXRepository
{
  		
	//1 min is the interval; but add random so that not all the servers hit the DB at the same time
	public static long REFRESH_INTERVAL = 60000 + (int)(Math.random() * 1000);

	static Logger logger = Logger.getLogger(GALMETIXRepository.class.getName());
	
	/**
	 * Created lazily by getInstance; the constructor performs the first load.
	 */
	static GALMETIXRepository galmeTixRepository = null;	
	/**
	 * Time of the last reload attempt, set before the query runs, so a failed load also waits a
	 * full interval before the next try.
	 */
	private long loadingTime;	
	//key-> pinNO:imeiNO
	private HashMap<String, PINIMEIDTO> pin_IMEI_DTO_ByGALMETIX; 
	/**
	 * PIN to the IMEIs read for it, in result-set order; duplicate rows give duplicate entries.
	 */
	private HashMap<String, ArrayList<String>> imei_list_byPIN;
	/**
	 * IMEI to every DTO that carries it, one per PIN row.
	 */
	private HashMap<String, ArrayList<PINIMEIDTO>> pin_IMEI_DTO_list_byIMEI; 

	public GALMETIXRepository()
	{		
		this.forceReload();
	}
	
	public static GALMETIXRepository getInstance() 
	{
		if(galmeTixRepository == null)
		{
			CreateGALMETIXRepository();
		}
		return galmeTixRepository;
	}
	
	/**
	 * The second null check inside the synchronized method stops two threads that both saw null
	 * from building two instances.
	 */
	private static synchronized void CreateGALMETIXRepository()
	{
		if(galmeTixRepository == null)
		{
			galmeTixRepository = new GALMETIXRepository();
		}
	}
	
	/**
	 * Builds fresh maps, so lookups during a reload see the new, partly filled maps. On any
	 * exception the previous maps are put back when there were any. If the very first load fails,
	 * the fields keep the new maps, which are empty or partly filled.
	 */
	private void reload()
	{
		Connection connection = null;
		Statement stmt = null;
		HashMap<String, PINIMEIDTO> prevByGalmetix = this.pin_IMEI_DTO_ByGALMETIX;
		HashMap<String, ArrayList<String>> prevImeiListByPin = this.imei_list_byPIN;
		HashMap<String, ArrayList<PINIMEIDTO>> prevDtoListByImei = this.pin_IMEI_DTO_list_byIMEI;
		try 
		{
			this.pin_IMEI_DTO_ByGALMETIX = new HashMap();
			this.imei_list_byPIN = new HashMap();
			this.pin_IMEI_DTO_list_byIMEI = new HashMap();

			String sql = new StringBuilder()
				.append("select pinID, pinNo, galmeTix, pinStatus,lastRegistrationTime from vbGALMETIX")
				.toString();
			
			connection = DatabaseManagerPinProtector.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			while(resultSet.next() == true)
			{				
				PINIMEIDTO dto = new PINIMEIDTO();											 
				dto.setPinID(resultSet.getLong("pinID"));		
				dto.setPinNO(resultSet.getString("pinNo"));
				dto.setImeiNO(resultSet.getString("galmeTix"));
				dto.setStatus(resultSet.getInt("pinStatus"));
				dto.setLastRegistrationTime(resultSet.getLong("lastRegistrationTime"));
				// A row with pinNo "A" and galmeTix "X" is stored under "A:X"; a later row with
				// the same pair overwrites the earlier DTO in this map, while both still go into
				// the two lists.
				this.pin_IMEI_DTO_ByGALMETIX.put(dto.getPinNO()+":"+dto.getImeiNO(),dto);
				ArrayList<String> list = this.imei_list_byPIN.get(dto.getPinNO());
				if(list == null)
				{
					list = new ArrayList<String>();
					this.imei_list_byPIN.put(dto.getPinNO(), list);
				}
				list.add(dto.getImeiNO());
				
				ArrayList<PINIMEIDTO> dtoList = this.pin_IMEI_DTO_list_byIMEI.get(dto.getImeiNO());
				if(dtoList == null)
				{
					dtoList = new ArrayList<PINIMEIDTO>();
					this.pin_IMEI_DTO_list_byIMEI.put(dto.getImeiNO(), dtoList);
				}
				dtoList.add(dto);
			}
			resultSet.close();
		} 
		catch (Exception ex) 
		{
			logger.fatal("Error while getting PIN IMEI DTO", ex);
			if(prevByGalmetix != null)
			{
				this.pin_IMEI_DTO_ByGALMETIX = prevByGalmetix;
				this.imei_list_byPIN = prevImeiListByPin;
				this.pin_IMEI_DTO_list_byIMEI = prevDtoListByImei;
			}
		}
		finally
		{
			try
			{
				stmt.close();
			}
			catch(Throwable t)
			{}
			try
			{
				DatabaseManagerPinProtector.getInstance().freeConnection(connection);
			}
			catch(Throwable t)
			{}
		}
	}

	public synchronized ArrayList<PINIMEIDTO> getPINIMEIDTOListByIMEI(String imei)
	{
		this.checkForReload();
		// Returns the list held by the map, not a copy, or null when the IMEI has no rows.
		return this.pin_IMEI_DTO_list_byIMEI.get(imei);
	}

	public synchronized PINIMEIDTO getPINIMEIDTOByGALMETIX(String pin, String imei)
	{
		this.checkForReload();
		return this.pin_IMEI_DTO_ByGALMETIX.get(pin+":"+imei);
	}
	
	public synchronized ArrayList<String> getIMEIListByPIN(String pin)
	{
		this.checkForReload();
		return this.imei_list_byPIN.get(pin);
	}

	private void checkForReload()
	{
		long currentTime = System.currentTimeMillis();

		// Uses a strict comparison, so a lookup exactly REFRESH_INTERVAL ms after the last load
		// still uses the old data.
		if((currentTime - this.loadingTime) > GALMETIXRepository.REFRESH_INTERVAL)
		{
			this.loadingTime = currentTime;
			this.reload();
		}
	}


	/**
	 * Resets the timer and reloads at once, whatever the age of the data; reload already handles
	 * its own errors.
	 */
	public synchronized void forceReload()
	{
		try
		{
			this.loadingTime = System.currentTimeMillis();
			this.reload();
		}
		catch(Exception ex)
		{
			// if there is an error then what????
			// just ignore
		}
	}
}
