/*
 * Keeps the set of master IMEIs from vbMasterIMEI in memory and answers whether an IMEI is in it.
 * It uses the same lazy shared instance, minute-plus-jitter refresh and restore-on-failure reload
 * as GALMETIXRepository, with a single map instead of three.
 */
package galmeTix;

import databasemanager.DatabaseManagerPinProtector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MasterIMEIRepository
{
       		
	//1 min is the interval; but add random so that not all the servers hit the DB at the same time
	public static long REFRESH_INTERVAL = 60000 + (int)(Math.random() * 1000);

	static Logger logger = Logger.getLogger(MasterIMEIRepository.class);
	
	static MasterIMEIRepository masterIMEIRepository = null;	
	private long loadingTime;	
	/**
	 * Each IMEI is mapped to itself, so the map acts as a set.
	 */
	private HashMap<String, String> masterIMEIByIMEI; 	

	public MasterIMEIRepository()
	{		
		this.forceReload();
	}
	
	public static MasterIMEIRepository getInstance() 
	{
		if(masterIMEIRepository == null)
		{
			CreateMasterIMEIRepository();
		}
		return masterIMEIRepository;
	}
	
	private static synchronized void CreateMasterIMEIRepository()
	{
		if(masterIMEIRepository == null)
		{
			masterIMEIRepository = new MasterIMEIRepository();
		}
	}
	
	/**
	 * On failure the previous map is restored when one exists; a failed first load leaves the new
	 * empty or partial map in place.
	 */
	private void reload()
	{
		Connection connection = null;
		Statement stmt = null;
		HashMap<String, String> prevMasterIMEIByIMEI = this.masterIMEIByIMEI;
		try 
		{
			this.masterIMEIByIMEI = new HashMap();
			
			String sql = new StringBuilder()
				.append("select masterIMEINo from vbMasterIMEI")
				.toString();
			
			connection = DatabaseManagerPinProtector.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			while(resultSet.next() == true)
			{				
				String masterIMEI = resultSet.getString("masterIMEINo");                                
				this.masterIMEIByIMEI.put(masterIMEI,masterIMEI);				
			}
			resultSet.close();
		} 
		catch (Exception ex) 
		{
			logger.fatal("Error while getting PIN IMEI DTO", ex);
			if(prevMasterIMEIByIMEI != null)
			{
				this.masterIMEIByIMEI = prevMasterIMEIByIMEI;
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

	/**
	 * Returns the IMEI string itself when it is a master IMEI, null otherwise; callers only test
	 * for null.
	 */
	public synchronized String getMasterIMEIDTOByIMEI(String masterImei)
	{
		this.checkForReload();
		return this.masterIMEIByIMEI.get(masterImei);
	}


	private void checkForReload()
	{
		long currentTime = System.currentTimeMillis();

		// The timer is reset before reloading, so a failing database is queried at most once per
		// interval.
		if((currentTime - this.loadingTime) > MasterIMEIRepository.REFRESH_INTERVAL)
		{
			this.loadingTime = currentTime;
			this.reload();
		}
	}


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
