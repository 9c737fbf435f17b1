/*
 * Loads the codec number column of the audio codec table, sorted by ascending codecPriority, into
 * an in-memory list and hands out copies of it. One lazily created instance registers itself with
 * RepositoryManager when it is constructed. The reload method refreshes the list, and
 * allCodecListByPriority copies it. Both are synchronized on the instance, so a reader waits while
 * a reload is rebuilding the list.
 */
package ivr;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class CodecPriorityRepository implements Repository{	
    static Logger logger = Logger.getLogger(CodecPriorityRepository.class);
	ArrayList<byte[]> codecList;

	private static CodecPriorityRepository ivrLanguageRepository = null;	
    String tableName = "vbCodecPriority";

        
	private CodecPriorityRepository() {
		codecList = new ArrayList<byte[]>();
		RepositoryManager.getInstance().addRepository(this);
	}
        
    public static CodecPriorityRepository getInstance() {
        if (ivrLanguageRepository == null) {
        	createIVRLanguageRepository();
        }
        return ivrLanguageRepository;
    }

    private synchronized static void createIVRLanguageRepository() {
        if (ivrLanguageRepository == null) {
            ivrLanguageRepository = new CodecPriorityRepository();            
        }
    }    

    @Override
    public synchronized void reload(boolean reloadAll) {
		// Only the first column, codecNumber, is kept; the ORDER BY makes the list index follow
		// priority, so index 0 holds the codec with the smallest codecPriority value.
		String sql = "select codecNumber,codecID, codecName,codecPriority from vbAudioCodec order by codecPriority";
	  	Connection connection = null;
	  	Statement stmt = null;
	  	try {
	    	connection = DatabaseManager.getInstance().getConnection();
	    	stmt = connection.createStatement();
	    	ResultSet resultSet = stmt.executeQuery(sql);
	    	// The list is cleared only after the query has succeeded, so a failed connection or
	    	// query keeps the previous list. An error part way through the rows leaves just the
	    	// rows read so far.
	    	codecList.clear();
	 
	    	while (resultSet.next()) {	    		
	    		codecList.add(resultSet.getBytes(1));	    		
	    	}
	 
	    	resultSet.close();    		    	
	    } catch (Exception ex) {
	    	logger.fatal("Error while getting all IVR Currency", ex);
	    } finally {
	    	try { if (stmt != null) stmt.close();} catch (Exception e) {}
	    	try { if (connection != null) DatabaseManager.getInstance().freeConnection(connection);} catch (Exception e) {}
	    }
	}


	
	public synchronized ArrayList<byte[]> allCodecListByPriority(){
		// The copy is shallow: callers may reorder or trim their list freely, but the byte arrays
		// inside are the same ones the repository holds.
		return new ArrayList<byte[]>(this.codecList);
	}
	

    @Override
	public String getTableName() {
		return tableName;
	}

}
