/*
 * Maps each DID number to the client accounts assigned to it, and each account back to its DID
 * number, using a join of vbDIDClient and vbDID. The singleton registers with RepositoryManager
 * when first built. Every reload clears both maps and refills them from the full join, and lookups
 * return the cached values under the same lock.
 */
package did;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class DIDRepository implements Repository {
  static Logger logger = org.apache.log4j.Logger.getLogger( DIDRepository.class );
  /**
   * Each joined row adds one account ID, so an account linked twice to a number appears twice in
   * its list.
   */
  HashMap<String, ArrayList<Long>> targetClientAccountIDListByDID;
  /**
   * Holds one number per account, so when an account has several DIDs the last row read wins.
   */
  HashMap<Long, String> didNoByAccountID;
  private static DIDRepository didRepository = null;
  String tableName = "vbDID";
  
  @Override
	public String getTableName() {
		return tableName;
	}
  
  private DIDRepository(){
    targetClientAccountIDListByDID = new HashMap<String, ArrayList<Long>>();
    didNoByAccountID = new HashMap<Long, String>();
    RepositoryManager.getInstance().addRepository(this);
  }

  public static DIDRepository getInstance(){
    if(didRepository == null){
      createDIDRepository();
    }
    return didRepository;
  }
  
  private static synchronized void createDIDRepository(){
    if(didRepository == null){
      didRepository = new DIDRepository();
    }

  }

  @Override
	public synchronized void reload(boolean reloadAll) {
    String sql = "select dcAccountID, didNO from vbDIDClient, vbDID where dcDIDID = DIDID ";
    Connection connection = null;
    Statement stmt = null;

    try {
      connection = DatabaseManager.getInstance().getConnection();
      stmt = connection.createStatement();
      ResultSet resultSet = stmt.executeQuery(sql);
      // The maps are cleared only after the query runs, so a failed query keeps the old data. An
      // error while reading rows leaves the maps partly filled.
      targetClientAccountIDListByDID.clear();
      didNoByAccountID.clear();

      while(resultSet.next()){
        long accountID = resultSet.getLong(1);
        String didNO = resultSet.getString(2);
        didNoByAccountID.put(accountID, didNO);
        ArrayList<Long> targetClientAccountIDList = (ArrayList<Long>)targetClientAccountIDListByDID.get(didNO);
        
        if(targetClientAccountIDList == null){
          targetClientAccountIDList = new ArrayList<Long>();
          targetClientAccountIDListByDID.put(didNO, targetClientAccountIDList);
        }

        targetClientAccountIDList.add(new Long(accountID));
      }

      resultSet.close();
    } catch (Exception ex) {
      logger.fatal("Error while getting all DID", ex);        
      System.out.println(ex.getMessage());
    } finally {
      try{if(stmt != null) stmt.close();}catch(Exception ex){};
      try{if(connection != null) DatabaseManager.getInstance().freeConnection(connection);}catch(Exception ex){};
    }
  }

  
  public synchronized ArrayList<Long> getTargetClientAccountIDListByDIDNO(String didNO){
    // Returns the internal list itself, or null when no account uses the number.
    return (ArrayList<Long>) targetClientAccountIDListByDID.get(didNO);
  }

  public synchronized String getDIDNOByAccountID(long accountID){
    return (String) didNoByAccountID.get(accountID);
  }
}
