/*
 * Caches the language name column of the IVR language table as raw bytes keyed by language ID. A
 * single lazily created instance registers with RepositoryManager on construction. Calling reload
 * fills the map from the database, and getLanguageSuffixByID reads it. Both are synchronized on
 * the instance.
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

public class IVRLanguageRepository implements Repository{	
    static Logger logger = Logger.getLogger(IVRLanguageRepository.class);
    	
    HashMap<Integer,byte[]> languageSuffixByID;

	private static IVRLanguageRepository ivrLanguageRepository = null;	
    String tableName = "vbIVRLanguage";

        
	private IVRLanguageRepository() {
		languageSuffixByID = new HashMap<Integer,byte[]>();
		RepositoryManager.getInstance().addRepository(this);
	}
        
    public static IVRLanguageRepository getInstance() {
        if (ivrLanguageRepository == null) {
        	createIVRLanguageRepository();
        }
        return ivrLanguageRepository;
    }

    private synchronized static void createIVRLanguageRepository() {
        if (ivrLanguageRepository == null) {
            ivrLanguageRepository = new IVRLanguageRepository();            
        }
    }    

    @Override
    public synchronized void reload(boolean reloadAll) {
		String sql = "select ivrLgID, ivrLgName from vbIVRLanguage";
	  	Connection connection = null;
	  	Statement stmt = null;
	  	try {
	    	connection = DatabaseManager.getInstance().getConnection();
	    	stmt = connection.createStatement();
	    	ResultSet resultSet = stmt.executeQuery(sql);
	 
	    	// The map is not cleared before this loop, so a reload adds new IDs and overwrites
	    	// existing ones, while IDs no longer in the table keep their old bytes.
	    	while (resultSet.next()) {	    		
	    		// Stores the ivrLgName column as bytes under the ivrLgID key; for a duplicate ID
	    		// the last row read wins.
	    		languageSuffixByID.put(resultSet.getInt(1), resultSet.getBytes(2));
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
	 * Returns null for an ID that has never been loaded. The array returned is the cached one, not
	 * a copy.
	 */
	public synchronized byte[] getLanguageSuffixByID(int languageID){
		return languageSuffixByID.get(languageID);
	}
	

    @Override
	public String getTableName() {
		return tableName;
	}

}
