/*
 * Caches vbDestination rows in memory under two keys, numeric ID and destination code, behind a
 * lazily built singleton that registers itself with RepositoryManager. Reload merges rows into the
 * existing maps: either all undeleted rows, or the rows changed since
 * RepositoryManager.lastModifyTime. Lookups by ID, by code or by longest dialed prefix take the
 * same lock as reload.
 */
package destination;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class DestinationRepository implements Repository {
	static Logger logger = org.apache.log4j.Logger.getLogger( DestinationRepository.class );
	
	/**
	 * Length of the longest code cached so far. It only grows during reload, and it bounds the
	 * prefix search in getDestCodeForDialedNumber.
	 */
	private int m_maxDestinationCodeLength;
	
	public int getTotalDestinationCount(){
		return destinationByID.size();
	}
	
	
	public int getMaxDestinationCodeLength(){
	  return m_maxDestinationCodeLength;	  
	}
	
	
	/**
	 * Both maps point at the same DTO objects, so a DTO updated through one map is seen through
	 * the other.
	 */
	HashMap<Long, DestinationDTO> destinationByID;
	HashMap<String, DestinationDTO> destinationByCode;

	private static DestinationRepository destinationRepository = null;
	
	String tableName = "vbDestination";
	
	@Override
	public String getTableName() {
		return tableName;
	}
	private DestinationRepository(){
		m_maxDestinationCodeLength = 0;
		destinationByID = new HashMap<Long, DestinationDTO> ();
		destinationByCode = new HashMap<String, DestinationDTO> ();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static DestinationRepository getInstance(){
		if(destinationRepository == null){
			createDestinationRepository();
		}
		return destinationRepository;
	}
	
	private static synchronized void createDestinationRepository(){
		if(destinationRepository == null){
			destinationRepository = new DestinationRepository();
		}

	}
	
	@Override
	public synchronized void reload(boolean reloadAll){
		String sql = "select dtDestID,dtDestCode,dtIsDeleted,dtDestName  from vbDestination ";
		// A full reload selects only undeleted rows and does not clear the maps first. An
		// incremental reload takes every changed row, deleted or not.
		if(reloadAll){
      sql += " where dtIsDeleted=0 ";
		} else{
      sql += " where dtLastModificationTime >=" + RepositoryManager.lastModifyTime;
		}
		
		Connection connection = null;
		Statement stmt = null;
		
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			long destinationID;
			String destCode;
			boolean isDeleted;
			while(resultSet.next()){				
				destinationID = resultSet.getLong(1);
				destCode = resultSet.getString(2);
				isDeleted = resultSet.getBoolean(3);
				
				String prefix = destCode;
				
				if (destCode.length()>=2)
				{
					prefix = destCode.substring(0,1);
				}
				
				DestinationDTO row =  destinationByID.get(destinationID);
				
				// A deleted row with no cached entry is skipped, while a deleted row that is
				// cached is dropped from both maps.
				if (row==null)
				{
					if (isDeleted==true)
					{
						continue;
					}
					
					row = new DestinationDTO();
				}
				else
				{
					if (isDeleted==true)
					{
						destinationByID.remove(destinationID);
						destinationByCode.remove(destCode);
						continue;
					}
					else
					{
						// Codes are compared ignoring case. When the code changes, the old code
						// key is dropped so the DTO is reachable only under the new code.
						if (!destCode.equalsIgnoreCase(row.getDestinationCode()))
						{
							destinationByCode.remove(row.getDestinationCode());
							destinationByCode.put(destCode, row);
						}
					}
				}
				
				row.setDestinationID(destinationID);
				row.setDestinationCode(destCode);
				row.m_destinationName = resultSet.getString(4);
				
				destinationByID.put(destinationID, row);
				destinationByCode.put(destCode, row);
				
			  // Example: caching the code "88" and then "8801" raises the maximum from 2 to 4.
			  if(row.getDestinationCode().length() > m_maxDestinationCodeLength){
          m_maxDestinationCodeLength = row.getDestinationCode().length();
        }
			}
			resultSet.close();
		} catch (Exception ex) {
			// Any failure, including a null code throwing on length(), stops the loop, and rows
			// already applied stay in the maps.
			logger.fatal("Error while getting all destination", ex);				
		}finally{
			try{if(stmt != null) stmt.close();}catch(Exception ex){};
			try{if(connection != null) DatabaseManager.getInstance().freeConnection(connection);}catch(Exception ex){};
		}

	}
	
	public synchronized DestinationDTO getDestination(long id)
	{
		return destinationByID.get(id);
	}
	
	public synchronized DestinationDTO getDestination(String destinationCode)
	{
		return destinationByCode.get(destinationCode);
	}
	
  public synchronized String getDestCodeForDialedNumber(String dialedNumber){
    // We need to get the longest dial-plan match against this number.. if any
    int startPoint = getMaxDestinationCodeLength();

    // Example: with a maximum code length of 4, the dialed number "8801712" tries "8801", "880",
    // "88" and "8", and the first cached code wins. A dialed "88" starts at length 2, and an empty
    // string returns null.
    if(startPoint>dialedNumber.length()) {
      startPoint = dialedNumber.length();
    }

    for(int i=startPoint; i > 0;i--){
      String destCode = dialedNumber.substring(0,i);
      DestinationDTO destDTO = destinationByCode.get(destCode);
    
      if(destDTO != null){
        return destCode;
      }
    }

    return null;
  }

}
