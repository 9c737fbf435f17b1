/*
 * Loads the whole vbIvrMenu table into memory once and answers which transition follows a given
 * service, current state and key string. getInstance creates the single instance lazily, and the
 * constructor reads every row before returning. Lookups only read the map, and nothing reloads it,
 * so later table changes are not seen by this instance.
 */
package util;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class IVRStateRepository {
	
	
	public static IVRStateRepository instance = null;
	
	
	HashMap <String, IVRStateDTO > ivrStates = new HashMap<String, IVRStateDTO>();
	
	static Logger logger = Logger.getLogger(IVRStateRepository.class);

	
	private IVRStateRepository(){
		loadIVRState();
	}
	
	
	public static IVRStateRepository getInstance(){
		if(instance == null)
		{
			createIVRStateInstance();
		}
		return instance;
	}
	
	
	/**
	 * The null test is repeated inside the synchronized method, so two threads that both pass the
	 * unsynchronized check in getInstance still build only one repository.
	 */
	private static synchronized void createIVRStateInstance(){
		if(instance == null)
			instance = new IVRStateRepository();
	}
	
	
	private void loadIVRState() {
		
		Connection cn = null;
		Statement stmt = null;
		
		try
		{
			
			String sql = "SELECT imID, imServiceID, imCurrentState, imKeyPress, imNextState, imAction, "
							+"imPlayFile, imInputLength, imFunction, imRecordingTime, imHasDTMFStream FROM vbIvrMenu";
			
			
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				int serviceID = rs.getInt(2);
				int state = rs.getInt(3);
				String keyPress = rs.getString(4);
				
				// Rows are keyed as serviceID|state|keys; service 1, state 1000 and keys "5" give
				// "1|1000|5". A later row with the same key overwrites the fields of the earlier
				// DTO.
				String key = serviceID + "|" + state + "|" + keyPress;
				
				IVRStateDTO dto = ivrStates.get(key);
				
				if(dto == null )
				{
					dto = new IVRStateDTO();
					ivrStates.put(key, dto);
				}
				
				dto.serviceID = serviceID;
				dto.currentState = state;
				dto.pressedKeys =keyPress;
				dto.nextState = rs.getInt(5);
				dto.actionType = rs.getInt(6);
				dto.fileToPlay = rs.getString(7);
				dto.inputLength = rs.getInt(8);
				dto.exucuteFunctionName = rs.getInt(9);
				dto.recordingTimeInSec = rs.getInt(10);
				dto.imHasDTMFStream = rs.getInt(11);
			}
	
		}
		catch( Exception ee )
		{
			logger.fatal("Exception at loading IVR state.", ee);
			// The error leaves the constructor, so instance stays null and the next getInstance
			// call tries the load again.
			throw new RuntimeException("Exception at loading IVR state.", ee);
		}
		finally
		{
			if( stmt != null)
			{
				try {  stmt.close(); } catch( Exception ee ) { logger.fatal("Exception at closing statement on IVRStateRepository.", ee); }
			}

			if( cn != null )
			{
				try {  DatabaseManager.getInstance().freeConnection( cn ); } 
				catch( Exception ee ) { logger.fatal("Exception at connection closing at IVRStateRepository.", ee);}
			}
		}
	}
	
	
	public synchronized IVRStateDTO getIVRNextState(int serviceID, int currentState, String keyPressed )
	{
		String key = serviceID + "|" + currentState + "|" + keyPressed;
		
		return ivrStates.get(key);
	}
	
	/**
	 * Callers must build the key in the same serviceID|state|keys form used at load time.
	 */
	public synchronized IVRStateDTO getIVRNextState(String key )
	{
		return ivrStates.get(key);
	}
	
}
