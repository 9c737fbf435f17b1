/*
 * Caches PIN batch settings by batch ID; the single instance registers with RepositoryManager when
 * it is created. reload applies database rows to the map in place, creating, updating or removing
 * entries, and getPinBatch reads from it. Both methods are synchronized on the instance.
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

public class PinBatchRepository implements Repository
{
    static Logger logger = Logger.getLogger(PinBatchRepository.class);
    HashMap<Long, PinBatchDTO> pinBatchByID;

    static PinBatchRepository pinBatchRepository = null;
    String tableName = "vbPinBatch";

    private PinBatchRepository()
    {
        pinBatchByID = new HashMap<Long, PinBatchDTO>(256,1.0f);

        RepositoryManager.getInstance().addRepository(this);

    }

    public static PinBatchRepository getInstance()
    {
        if (pinBatchRepository == null)
            createPinBatchRepository();

        return pinBatchRepository;
    }

    private static synchronized void createPinBatchRepository()
    {
        if (pinBatchRepository == null)
            pinBatchRepository = new PinBatchRepository();
    }

    /**
     * An incremental load reads every batch changed since RepositoryManager.lastModifyTime,
     * deleted ones included; a full load reads only undeleted batches and does not clear entries
     * already cached.
     */
    public synchronized void reload(boolean reloadAll)
    {
        Statement stmt = null;
        Connection connection = null;
        try
        {
            String sql = "select pbID, pbActivationTime, pbType, pbAllowMultiCall,pbIsDeleted from vbPinBatch";

            if(!reloadAll)
                sql += " where pbLastModificationTime >="+RepositoryManager.lastModifyTime;
           else
                sql += " where pbIsDeleted =0";
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);

            PinBatchDTO row;
            long pinBatchID;
            boolean isDeleted;

            while (resultSet.next())
            {
                pinBatchID = resultSet.getLong("pbID");
                isDeleted = resultSet.getBoolean("pbIsDeleted");

                // There are four cases: an unknown deleted batch is skipped, an unknown live batch
                // gets a new object, a known deleted batch is removed, and a known live batch is
                // updated in place, so callers holding the object from getPinBatch see the new
                // values.
                row = pinBatchByID.get(pinBatchID);
                if (row == null)
                {
                    if(isDeleted)
                    continue;

                    row = new PinBatchDTO();
                    pinBatchByID.put(pinBatchID, row);
                }
                else if (isDeleted)
                {
                    pinBatchByID.remove(pinBatchID);
                    continue;
                }

                row.setpinBatchID(pinBatchID);
                row.setActivationTime(resultSet.getLong("pbActivationTime"));
                row.setPinType(resultSet.getLong("pbType"));
                // Any value other than 1, including 0 or a NULL read as 0, leaves multi-call off.
                row.m_multiCallAllow = resultSet.getInt("pbAllowMultiCall") == 1;
            }
            resultSet.close();
        }
        catch (Exception ex)
        {
            // Rows handled before a failure keep their changes; the cleanup below still runs.
            logger.fatal("Error while getting all pin Batch", ex);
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
      * Returns null for an ID that is not cached, including one removed as deleted.
      */
     public synchronized PinBatchDTO getPinBatch(long id)
    {
        Long ID = new Long(id);
        return pinBatchByID.get(ID);
    }


    public String getTableName()
    {
        return tableName;
    }
}
