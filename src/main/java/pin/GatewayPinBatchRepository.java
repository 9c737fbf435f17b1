/*
 * Holds the valid pairs of PIN batch ID and gateway IP, read by joining the gateway batch table
 * with the shared secret table on gateway ID. reload builds a new map and replaces the old one
 * only once every row is read, so a failed query keeps the previous contents. checkGateway tells
 * whether a batchID;ip key is present.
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

public class GatewayPinBatchRepository implements Repository
{
    static Logger logger = Logger.getLogger(GatewayPinBatchRepository.class);
    /**
     * Keys are batchID + ";" + ip and values are the ip; for example, batch 7 with ip X gives the
     * key 7;X.
     */
    HashMap<String,String> gatewayIPByBatchIDAndIP;

    static GatewayPinBatchRepository gatewayPinBatchRepository = null;
    String tableName = "vbGatewayPinBatch";


    private GatewayPinBatchRepository()
    {
        gatewayIPByBatchIDAndIP = new HashMap<String,String>(100,1.0f);

        RepositoryManager.getInstance().addRepository(this);

    }

    public static GatewayPinBatchRepository getInstance()
    {
        if (gatewayPinBatchRepository == null)
            createPinBatchRepository();

        return gatewayPinBatchRepository;
    }

    private static synchronized void createPinBatchRepository()
    {
        if (gatewayPinBatchRepository == null)
            gatewayPinBatchRepository = new GatewayPinBatchRepository();
    }

    /**
     * reloadAll has no effect here; each call is a full reload, and the field is assigned in one
     * step, so checkGateway sees either the old map or the new one.
     */
    public synchronized void reload(boolean reloadAll)
    {
        java.sql.Connection connection = null;
        java.sql.Statement stmt = null;
        try
        {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();

             HashMap<String,String> loadedMap = new HashMap<String,String>(100,1.0f);

            String querygw = "select gpbPinBatchID, ip from vbGatewayPinBatch, vbSharedSecret where gpbGatewayID = id";

            java.sql.ResultSet resultSet = stmt.executeQuery(querygw);
            long batchID;
            String ip;

            while (resultSet.next())
            {
                 batchID = resultSet.getLong(1);
                 ip = resultSet.getString(2);
                loadedMap.put(batchID + ";" + ip,ip);
            }

            resultSet.close();
            gatewayIPByBatchIDAndIP = loadedMap;
        }
        catch (Exception ex)
        {
            logger.fatal("Error while getting all gatewayPinBatchID", ex);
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
     * An entry stored with a null ip also returns false, since only a non-null value counts.
     */
    public synchronized boolean checkGateway(String Key)
    {
        if (gatewayIPByBatchIDAndIP.get(Key) != null)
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
