/*
 * Caches PackageDTO rows from the vbPackage table by package ID and serves them through
 * getPackageDTOByID. The single instance is created lazily, registers itself with
 * RepositoryManager, and guards both reload and lookups with its own lock. Deletion comes from the
 * pkgIsDeleted column rather than from a negative ID. A full reload reads only packages that are
 * not deleted, while an incremental reload reads every row changed since
 * RepositoryManager.lastModifyTime and removes cached packages that are now flagged as deleted.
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

public class PackageRepository implements Repository {

    Logger logger = Logger.getLogger(PackageRepository.class);
    static PackageRepository clientPackageRepository = null;
    private String t_Name = "vbPackage";
    /**
     * Keyed by pkgID. The constructor replaces this map with a fresh one, and reload never clears
     * it.
     */
    HashMap<Long, PackageDTO> packageDTOByID = new HashMap<Long, PackageDTO>();

    private PackageRepository() {
        packageDTOByID = new HashMap<Long, PackageDTO>();
        RepositoryManager.getInstance().addRepository(this);
    }

    public static PackageRepository getInstance() {
        if (clientPackageRepository == null) {
            createPackageRepository();
        }
        return clientPackageRepository;
    }

    /**
     * Re-checks under the class lock, so racing first callers of getInstance still end up with one
     * instance.
     */
    private synchronized static void createPackageRepository() {
        if (clientPackageRepository == null) {
            clientPackageRepository = new PackageRepository();
        }
    }

    @Override
    public String getTableName() {

        return t_Name;
    }

    public synchronized PackageDTO getPackageDTOByID(long packageID) {
        return packageDTOByID.get(packageID);
    }

    @Override
    public synchronized void reload(boolean realoadAll) {
        String sql = "select pkgID,pkgValue,pkgRegAmount,pkgPeriod,pkgStartDate,pkgEndDate,"
                + "pkgStatus,pkgIsDeleted,pkgRatePlanID,"
                + "pkgActivationShortCode,pkgGroupID,pkgNumberOfAllowedPhoneNumber,pkgType,pkgName,pkgMin,pkgRoutingPrefix,pkgGroupID from vbPackage";

        // A full reload reads only live packages, so it never removes anything already cached;
        // removal happens only during incremental reloads that see the deleted flag.
        if (realoadAll == true) {
            sql += " where pkgIsDeleted=0";
        } else {
            sql += " where pkgLastModificationTime>=" + RepositoryManager.lastModifyTime;
        }

        Connection connection = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(sql);

            PackageDTO row;
            boolean isDeleted;
            long packageID;
            while (resultSet.next()) {
                isDeleted = resultSet.getBoolean(8);
                packageID = resultSet.getLong(1);
                row = packageDTOByID.get(packageID);
                // A package flagged as deleted that was never cached is skipped, so it never
                // enters the map.
                if (row == null) {
                    if (isDeleted) {
                        continue;
                    }
                    row = new PackageDTO();
                    packageDTOByID.put(packageID, row);
                } else {
                    if (isDeleted) {
                        packageDTOByID.remove(packageID);
                    }
                }

                // Column positions follow the select list: columns 5 and 6 are read as long values
                // into the activation and deactivation times, and columns 14 and 16 are read as
                // strings.
                row.packageID = resultSet.getLong(1);
                row.packageValue = resultSet.getDouble(2);
                row.packageRegValue = resultSet.getDouble(3);
                row.packagePeriod = resultSet.getInt(4);
                row.packageActivationTime = resultSet.getLong(5);
                row.packageDeActivationTime = resultSet.getLong(6);
                row.packageStatus = resultSet.getInt(7);
                row.m_isDeleted = resultSet.getBoolean(8);

                row.packageRatePlanID = resultSet.getLong(9);
                row.packageActivationCode = resultSet.getInt(10);
                row.packageGroupID = resultSet.getLong(11);
                row.noOfAllowedPhoneNumber = resultSet.getInt(12);
                row.packageType = resultSet.getInt(13);
                row.packageName = resultSet.getString(14);
                row.packageMin = resultSet.getInt(15);
                row.packageRoutingPrefix = resultSet.getString(16);
            }
            resultSet.close();
            stmt.close();

        } catch (Exception ex) {
            // Failures are logged, not rethrown, and rows processed before the error remain
            // applied.
            logger.fatal("Error while getting Package information", ex);
        } finally {
            try {
                // On success the statement is already closed, and it is still null if getting the
                // connection failed; the empty catch absorbs either case.
                stmt.close();
            } catch (Throwable e) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Throwable e) {
            }
        }
    }
}
