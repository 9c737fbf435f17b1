/*
 * Caches vendor-specific user credentials from the vbChangedUserInfo table and looks them up by
 * vendor and client account. Each VendorSpecificUserInfoDTO is held in two maps, one keyed by row
 * ID and one keyed by a "vendorID;clientAccountID" string, and the synchronized reload keeps both
 * maps pointing at the same objects. The lazily created instance registers itself with
 * RepositoryManager. A full reload reads positive-ID rows. An incremental reload reads rows
 * changed since RepositoryManager.lastModifyTime, where a negative ID deletes the entry with the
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

public class VendorSpecificUserInfoRepository implements Repository {

    String tableName = "vbChangedUserInfo";
    static VendorSpecificUserInfoRepository instance = null;
    /**
     * The key is the vendor ID, a semicolon, then the client account ID; vendor 7 and client 1001
     * give "7;1001". A later row with the same pair replaces the earlier entry here, while both
     * entries stay in the ID map.
     */
    HashMap<String, VendorSpecificUserInfoDTO> vendorSpecificUserInfoByVendorAndClientID = null;
    HashMap<Long, VendorSpecificUserInfoDTO> specificVendorUserInfoDTOByID = null;

    static Logger logger = Logger.getLogger(VendorSpecificUserInfoRepository.class);

    private VendorSpecificUserInfoRepository() {
        vendorSpecificUserInfoByVendorAndClientID = new HashMap<String, VendorSpecificUserInfoDTO>();
        specificVendorUserInfoDTOByID = new HashMap<Long, VendorSpecificUserInfoDTO>();
        RepositoryManager.getInstance().addRepository(this);
    }

    public static VendorSpecificUserInfoRepository getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private synchronized static void createInstance() {
        if (instance == null) {
            instance = new VendorSpecificUserInfoRepository();
        }
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        String sql = "select cuiID,cuiClientAccountID,cuiUsername,cuiPassword,cuiVendorID from   vbChangedUserInfo";

        if (reloadAll == false) {
            sql += " where cuiLastModificationTime >= " + RepositoryManager.lastModifyTime;
        } else {
            sql += " where cuiID>0 ";
        }

        Connection cn = null;
        Statement stmt = null;

        try {

            String key;
            long id;
            boolean isDeleted;
            VendorSpecificUserInfoDTO dto = null;
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            long accountID;
            long vendorID;
            ResultSet rs = stmt.executeQuery(sql);

            while (rs.next()) {
                id = rs.getLong(1);
                // a negative id marks a deleted entry
                isDeleted = id < 0;
                accountID = rs.getLong(2);
                vendorID = rs.getLong(5);

                dto = specificVendorUserInfoDTOByID.get(id);
                if (dto == null) {
                    if (isDeleted) {
                        // Row -42 looks up cached entry 42 and removes it from both maps; continue
                        // then skips the field copying, so the marker itself is never stored.
                        dto = specificVendorUserInfoDTOByID.get(-id);
                        if (dto != null) {
                            specificVendorUserInfoDTOByID.remove(dto.vendorUserID);
                            key = dto.vendorID + ";" + dto.orgClientAccountID;
                            vendorSpecificUserInfoByVendorAndClientID.remove(key);
                        }
                        continue;
                    } else {
                        dto = new VendorSpecificUserInfoDTO();
                        specificVendorUserInfoDTOByID.put(id, dto);
                    }
                } else {
                    // When an entry's vendor or client changes, its old composite key has to be
                    // dropped first; otherwise a lookup by the old pair would still return the
                    // updated object.
                    if ((dto.vendorID != vendorID) || (dto.orgClientAccountID != accountID)) {
                        key = dto.vendorID + ";" + dto.orgClientAccountID;
                        vendorSpecificUserInfoByVendorAndClientID.remove(key);
                    }
                }
                dto.vendorUserID = id;
                dto.orgClientAccountID = accountID;
                dto.userName = rs.getString(3);
                dto.userPassword = rs.getString(4);
                dto.vendorID = vendorID;

                // The entry is put again for every row, so a new or moved entry can be found by
                // its current pair.
                key = dto.vendorID + ";" + dto.orgClientAccountID;
                vendorSpecificUserInfoByVendorAndClientID.put(key, dto);
            }
            rs.close();

        } catch (Exception ee) {

            // Errors are only logged, and rows applied before the failure stay in both maps.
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

    public synchronized VendorSpecificUserInfoDTO getVendorSpecificDTOByClientAndVendorID(long vendorID, long clientAccountID) {
        // Builds the key in the same format as reload and returns null when no entry matches.
        String key = vendorID + ";" + clientAccountID;
        return vendorSpecificUserInfoByVendorAndClientID.get(key);
    }
}
