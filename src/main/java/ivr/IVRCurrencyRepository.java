/*
 * Caches every row of the IVR currency table as IVRCurrencyDTO objects keyed by currency ID. A
 * single lazily created instance registers with RepositoryManager on construction. Calling reload
 * rebuilds the map from the database, and getCurrencyDTOByID reads it. Both methods lock the
 * instance, so a lookup never runs during a rebuild.
 */
package ivr;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class IVRCurrencyRepository implements Repository{	
    static Logger logger = Logger.getLogger(IVRCurrencyRepository.class);
    HashMap<Integer,IVRCurrencyDTO> currencyDTOByCurrenyID;

	private static IVRCurrencyRepository ivrCurrencyRepository = null;	
    String tableName = "vbIVRCurrency";
        
	private IVRCurrencyRepository() {
		currencyDTOByCurrenyID = new HashMap<Integer,IVRCurrencyDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
        
    public static IVRCurrencyRepository getInstance() {
        if (ivrCurrencyRepository == null) {
        	createIVRCurrencyRepository();
        }
        return ivrCurrencyRepository;
    }

    private synchronized static void createIVRCurrencyRepository() {
        if (ivrCurrencyRepository == null) {
            ivrCurrencyRepository = new IVRCurrencyRepository();            
        }
    }    

    @Override
    public synchronized void reload(boolean reloadAll) {
		// Column positions here must match the getInt and getString indexes below: 1 is the ID,
		// then name, description, paper name and coin name.
		String sql = "select ivrCrID, ivrCrName,ivrCrDesc,ivrCrPaperCurrencyName,ivrCrCoinCurrencyName from vbIVRCurrency";
	  	Connection connection = null;
	  	Statement stmt = null;
	  	try {
	    	connection = DatabaseManager.getInstance().getConnection();
	    	stmt = connection.createStatement();
	    	ResultSet resultSet = stmt.executeQuery(sql);
                // Clearing after the query succeeds means a connection or query failure keeps the
                // old map, while a row-read error leaves only the rows read before it.
                currencyDTOByCurrenyID.clear();
	 
	    	while (resultSet.next()) {
	    		IVRCurrencyDTO currencyDTO = new IVRCurrencyDTO();
	    		currencyDTO.currencyID = resultSet.getInt(1);
	    		currencyDTO.currencyName = resultSet.getString(2);
	    		currencyDTO.currencyDescription = resultSet.getString(3);
	    		currencyDTO.paperCurrencyName = resultSet.getString(4);
	    		currencyDTO.coincurrencyName = resultSet.getString(5);
	    		// If two rows share an ID, the later row replaces the earlier one.
	    		currencyDTOByCurrenyID.put(currencyDTO.currencyID, currencyDTO);
	    	}
	 
	    	resultSet.close();    		    	
	    } catch (Exception ex) {
	    	logger.fatal("Error while getting all IVR Currency", ex);
	    } finally {
	    	try { if (stmt != null) stmt.close();} catch (Exception e) {}
	    	try { if (connection != null) DatabaseManager.getInstance().freeConnection(connection);} catch (Exception e) {}
	    }
	}


	
	/**
	 * Returns null for an unknown ID or before the first reload. The DTO returned is the cached
	 * object itself, so changing its fields changes what later callers see.
	 */
	public synchronized IVRCurrencyDTO getCurrencyDTOByID(int currencyID){
		return currencyDTOByCurrenyID.get(currencyID);
	}

    @Override
	public String getTableName() {
		return tableName;
	}

}
