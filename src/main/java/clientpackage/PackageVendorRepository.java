/*
 * Maintains a two-way mapping between vendor IDs and client account IDs from the vbVendorDetails
 * table, which getVendorIDByClientID queries. The synchronized reload updates both maps together,
 * so each vendor maps to one client and that client maps back to the same vendor. The single
 * lazily created instance registers itself with RepositoryManager. A full reload reads every
 * positive-ID row. An incremental reload reads rows changed since
 * RepositoryManager.lastModifyTime, where a negative vendor ID removes the pair belonging to the
 * matching positive ID.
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

public class PackageVendorRepository implements Repository {

    String tableName = "vbVendorDetails";
    static PackageVendorRepository instance = null;
    HashMap<Long, Long> vendorIDByClientID = null;
    /**
     * The two maps must stay inverses of each other, so every change below removes or rewrites the
     * stale side before the new pair is stored.
     */
    HashMap<Long, Long> clientIDByVendorID = null;

    static Logger logger = Logger.getLogger(PackageVendorRepository.class);

    private PackageVendorRepository() {
        vendorIDByClientID = new HashMap<Long, Long>();
        clientIDByVendorID = new HashMap<Long, Long>();
        RepositoryManager.getInstance().addRepository(this);
    }

    public static PackageVendorRepository getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private synchronized static void createInstance() {
        if (instance == null) {
            instance = new PackageVendorRepository();
        }
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        String sql = "select vendorID,vendorClientID from   vbVendorDetails";

        if (reloadAll == false) {
            sql += " where vendorLastModificationTime >= " + RepositoryManager.lastModifyTime;
        } else {
            sql += " where vendorID>0";
        }

        Connection cn = null;
        Statement stmt = null;

        try {

            long id;
            boolean isDeleted;

            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();

            ResultSet rs = stmt.executeQuery(sql);
            long vendorClientAccountID;
            Long accountID;
            long oldAccountID;
            while (rs.next()) {
                id = rs.getLong(1);
                // a negative id marks a deleted vendor
                isDeleted = id < 0;
                vendorClientAccountID = rs.getLong(2);

                accountID = clientIDByVendorID.get(id);
                if (accountID == null) {
                    if (isDeleted) {
                        // For row -5, vendor 5 is looked up; if it maps to client 100, both 5 ->
                        // 100 and 100 -> 5 are dropped.
                        accountID = clientIDByVendorID.get(-id);
                        if (accountID != null) {
                            clientIDByVendorID.remove(-id);
                            vendorIDByClientID.remove(accountID);
                        }
                    } else {
                        clientIDByVendorID.put(id, vendorClientAccountID);
                        vendorIDByClientID.put(vendorClientAccountID, id);
                    }
                } else {
                    oldAccountID = accountID;
                    // The comparison is by value after unboxing. If vendor 5 moves from client 100
                    // to client 200, the stale 100 -> 5 entry is removed and 5 -> 200 and 200 -> 5
                    // are written; if the client is unchanged, nothing is written.
                    if (oldAccountID != vendorClientAccountID) {
                        vendorIDByClientID.remove(oldAccountID);

                        clientIDByVendorID.put(id, vendorClientAccountID);
                        vendorIDByClientID.put(vendorClientAccountID, id);
                    }
                }
            }
            rs.close();

        } catch (Exception ee) {

            // Errors are only logged, and pairs applied before the failure remain.
            logger.fatal("Exception at loading vendor specific user information", ee);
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

    public synchronized long getVendorIDByClientID(long clientAccountID) {
        // Returns -1 when the client has no vendor mapping, so callers test for -1 rather than
        // null.
        long vendorID = -1;
        Long vendorIDobj = vendorIDByClientID.get(clientAccountID);
        if (vendorIDobj != null) {
            vendorID = vendorIDobj;
        }

        return vendorID;
    }
}
