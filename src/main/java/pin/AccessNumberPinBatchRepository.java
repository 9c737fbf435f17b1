/*
 * Holds the valid pairs of PIN batch ID and access number, read by joining the access-number batch
 * table with the DID calling card table. reload builds a fresh map and swaps it in only after
 * every row is read, so a failed query leaves the previous contents in place.
 * checkAccessNumberValidity tests a key of the form batchID;number against that map.
 */
package pin;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class AccessNumberPinBatchRepository implements Repository
{
    static Logger logger = Logger.getLogger(GatewayPinBatchRepository.class);
    /**
     * Keys are batchID + ";" + number and values are the number itself; for example, batch 12 with
     * number 8801 gives the key 12;8801.
     */
    HashMap<String,String> accessNumberByBatchIDAndAccessNumber;

    static AccessNumberPinBatchRepository accessNumberPinBatchRepository = null;
    String tableName = "vbAccessNumberPinBatch";


    private AccessNumberPinBatchRepository()
    {
        accessNumberByBatchIDAndAccessNumber = new HashMap<String,String>(100,1.0f);

        RepositoryManager.getInstance().addRepository(this);

    }

    public static AccessNumberPinBatchRepository getInstance()
    {
        if (accessNumberPinBatchRepository == null)
            createPinBatchRepository();

        return accessNumberPinBatchRepository;
    }

    private static synchronized void createPinBatchRepository()
    {
        if (accessNumberPinBatchRepository == null)
            accessNumberPinBatchRepository = new AccessNumberPinBatchRepository();
    }

    /**
     * reloadAll is ignored: every call reads the whole join again, so deleted pairs simply have no
     * key in the new map.
     */
    public synchronized void reload(boolean reloadAll)
    {
        java.sql.Connection connection = null;
        java.sql.Statement stmt = null;
        try
        {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();

             HashMap<String,String> loaded = new HashMap<String,String>(100,1.0f);

            String querygw = "select anpbPinBatchID,dccNumber from vbAccessNumberPinBatch, vbDIDCallingCard where dccID = anpbAccessNumberID";

            java.sql.ResultSet resultSet = stmt.executeQuery(querygw);
            long batchID;
            String accessNumber;

            while (resultSet.next())
            {
                 batchID = resultSet.getLong(1);
                 accessNumber = resultSet.getString(2);
                loaded.put(batchID + ";" + accessNumber,accessNumber);
            }
            resultSet.close();
            accessNumberByBatchIDAndAccessNumber = loaded;
        }
        catch (Exception ex)
        {
            logger.fatal("Error while getting all AccessNumber Pin Batch ID", ex);
        }
        finally
        {
            try
            {
                if (stmt != null)
                    stmt.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (connection != null)
                    DatabaseManager.getInstance().freeConnection(connection);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * The key must be built exactly as in reload; a pair whose number is null maps to null and so
     * reports false.
     */
    public synchronized boolean checkAccessNumberValidity(String Key)
    {
        if (accessNumberByBatchIDAndAccessNumber.get(Key) != null)
        {
            return true;
        }
        return false;
    }

    public String getTableName()
    {
        return tableName;
    }
}
