/*
 * Caches a map from reseller partition ID to SIP server name, which reload fills from the
 * database; the single instance registers with RepositoryManager when it is created.
 * getPartitionServerNameByPinNo resolves a PIN to its account, climbs to the top-level ancestor
 * and looks up that account's reseller partition in the map. Both public methods are synchronized
 * on the instance, so a lookup never sees a reload halfway through.
 */
package partition;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import repository.Repository;
import repository.RepositoryManager;

public class PartitionRepository implements Repository
{

    static Logger logger = Logger.getLogger(PartitionRepository.class);

    HashMap<Long, String> partitionSipServerNameById = null;

    private static PartitionRepository partitionRepository = null;
    String tableName = "vbPartitionManagement";
   
    private PartitionRepository()
    {
        partitionSipServerNameById = new HashMap<Long, String>();

        RepositoryManager.getInstance().addRepository(this);

    }

    /**
     * The null check is repeated inside the synchronized creator, so concurrent first calls build
     * only one instance.
     */
    public static PartitionRepository getInstance()
    {
        if (partitionRepository == null)
            createPartitionRepository();

        return partitionRepository;
    }
    private static synchronized void createPartitionRepository()
    {
        if (partitionRepository == null)
            partitionRepository = new PartitionRepository();
    }

    /**
     * Returns null when the PIN is unknown, when the top-level account's customer type is not 4,
     * when it has no reseller partition (-1), or when that partition ID is not in the map.
     */
    public synchronized String getPartitionServerNameByPinNo(String pinNo){
        PinDTO pinDTO=PinRepository.getInstance().getPinByPinNO(pinNo);
        if(pinDTO==null)
            return null;
        ClientDTO clientDTO=ClientRepository.getInstance().getClient(pinDTO.pinAccountID);

        // walk up to the top-level account
        while(clientDTO.getParentAccountNo()!=-1)
            clientDTO=ClientRepository.getInstance().getClient(clientDTO.getParentAccountNo());

        if(clientDTO.getCustomerTypeID()==4&&clientDTO.m_ResPartitionID!=-1)
            return partitionSipServerNameById.get(clientDTO.m_ResPartitionID);
        return null;
    }

    /**
     * An incremental load (reloadAll false) reads every reseller partition changed since
     * RepositoryManager.lastModifyTime, deleted ones included, and removes or upserts each one. A
     * full load reads only undeleted rows and adds or replaces them without clearing entries
     * already in the map.
     */
    public synchronized void reload(boolean reloadAll)
    {

        String sql = "select pmID,pmSipServerName,pmIsDeleted from vbPartitionManagement where pmisPTypeReseller=1 ";

        if(!reloadAll)
            sql+=" and  pmLastModificationTime>="+RepositoryManager.lastModifyTime;
        else
            sql+=" and  pmIsDeleted=0";

        java.sql.Connection connection = null;
        java.sql.Statement stmt = null;
        try
        {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            java.sql.ResultSet resultSet = stmt.executeQuery(sql);
            long pmID;
            boolean isDeleted;
            String sipServerName;
            while (resultSet.next())
            {
                pmID = resultSet.getLong(1);
                sipServerName = resultSet.getString(2);
                isDeleted = resultSet.getBoolean(3);

                if (isDeleted)
                    partitionSipServerNameById.remove(pmID);
                else
                    partitionSipServerNameById.put(pmID, sipServerName);

            }
            resultSet.close();
        }
        catch (Exception ex)
        {
            // Rows applied before a failure stay in the map; the statement and connection are
            // still released below.
            logger.fatal("Error while getting partitions", ex);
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


    public String getTableName()
    {
        return tableName;
    }
}
