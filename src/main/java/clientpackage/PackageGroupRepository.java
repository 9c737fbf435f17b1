/*
 * Keeps an in-memory map from package group ID to PackageGroupDTO, filled from the vbPackageGroup
 * table and read through getPacakgeGroupDTOByID. The single lazily created instance registers
 * itself with RepositoryManager, and reload and the lookup both synchronize on that instance, so a
 * lookup never sees the map halfway through an update. reload reads either every row with a
 * positive ID or only rows modified at or after RepositoryManager.lastModifyTime. A row with a
 * negative ID removes the group with the matching positive ID.
 */
package clientpackage;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class PackageGroupRepository implements Repository {

    String tableName = "vbPackageGroup";
    static PackageGroupRepository instance = null;
    /**
     * Keyed by positive group ID. A full reload adds and updates entries but never clears the map,
     * so a cached group stays until a negative-ID row removes it.
     */
    HashMap<Long, PackageGroupDTO> packageGroupByID = null;

    static Logger logger = Logger.getLogger(PackageGroupRepository.class);

    private PackageGroupRepository() {
        packageGroupByID = new HashMap<Long, PackageGroupDTO>();
        RepositoryManager.getInstance().addRepository(this);
    }

    public static PackageGroupRepository getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Re-checks under the class lock, so callers that both passed the unsynchronized check in
     * getInstance still end up sharing one instance.
     */
    private synchronized static void createInstance() {
        if (instance == null) {
            instance = new PackageGroupRepository();
        }
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        String sql = "select pgID,pgVendorID from   vbPackageGroup";

        if (reloadAll == false) {
            // Incremental mode picks up rows changed since the shared timestamp, deletion markers
            // included; the full mode's pgID>0 filter leaves those markers out.
            sql += " where pgLastModificationTime >= " + RepositoryManager.lastModifyTime;
        } else {
            sql += " where pgID>0";
        }

        Connection cn = null;
        Statement stmt = null;

        try {

            long id;
            boolean isDeleted;
            PackageGroupDTO groupDTO = null;
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();

            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {
                id = rs.getLong(1);
                // a negative id marks a deleted group
                isDeleted = id < 0;
                groupDTO = packageGroupByID.get(id);
                if (groupDTO == null) {
                    if (isDeleted) {
                        // A row with ID -12 removes cached group 12; if group 12 is not cached,
                        // nothing changes.
                        groupDTO = packageGroupByID.remove(-id);
                    } else {
                        groupDTO = new PackageGroupDTO();
                        groupDTO.packageGroupID = id;
                        groupDTO.packageVendorID = rs.getLong(2);
                        packageGroupByID.put(id, groupDTO);
                    }
                } else {
                    // A group that is already cached only has its vendor ID refreshed.
                    groupDTO.packageVendorID = rs.getLong(2);
                }
            }
            rs.close();

        } catch (Exception ee) {

            // Errors are logged and swallowed, so rows applied before the failure stay in the map
            // and the remaining rows wait for the next reload.
            logger.fatal("Exception at loading pacakage group repository ", ee);
        } finally {

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ee) {
                }
            }

            if (cn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(cn);
                } catch (Exception ee) {
                }
            }
        }
    }

    public synchronized PackageGroupDTO getPacakgeGroupDTOByID(long packageGroupID) {
        return packageGroupByID.get(packageGroupID);
    }
}
