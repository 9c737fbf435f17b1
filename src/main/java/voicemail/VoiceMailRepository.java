/*
 * Caches voicemail settings per account from the vbVmUser table and answers lookups from that
 * cache. A single shared instance is created lazily and registers itself with RepositoryManager
 * when constructed. reload either fills the map from the whole table or merges only rows changed
 * since RepositoryManager.lastModifyTime. Lookups and reload are synchronized on the instance, so
 * a lookup waits until a running reload has finished.
 */
package voicemail;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class VoiceMailRepository implements Repository {

    private static Logger logger = Logger.getLogger(VoiceMailRepository.class);
    /**
     * Keyed by account ID. reload adds or updates entries but this class never removes one, so an
     * account deleted from the table keeps its last cached settings.
     */
    private HashMap<Long, VoiceMailDTO> vmuserByID;
    private String t_name = "vbVmUser";

    private VoiceMailRepository() {
        vmuserByID = new HashMap<>();
        RepositoryManager.getInstance().addRepository(this);
    }

    static VoiceMailRepository vmuserRepository = null;

    /**
     * The unlocked null check avoids locking once the instance exists. createVmuserRepository
     * repeats the check under the class lock, so callers racing on first use get a single
     * instance.
     */
    public static VoiceMailRepository getInstance() {
        if (vmuserRepository == null) {
            createVmuserRepository();
        }
        return vmuserRepository;
    }

    private static synchronized void createVmuserRepository() {
        if (vmuserRepository == null) {
            vmuserRepository = new VoiceMailRepository();
        }
    }

    /**
     * Returns null when reload has not stored a row for this account.
     */
    public synchronized VoiceMailDTO getVmuser(long accountID) {
        return vmuserByID.get(accountID);
    }

    @Override
    public synchronized void reload(boolean reloadAll) {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "SELECT vuID, vuAccountID, vuStatus, vuPassword, vuAutoDeleteOldMail, "
                + "vuWhenToForwardToVoiceMail, vuForwardToEmail, vuEmailID from " + t_name;
        // A partial reload adds a time filter, so only rows modified at or after the manager's
        // last modify time are read and merged into the existing map.
        if (!reloadAll) {
            sql += " where vuLastModificationTime>=" + RepositoryManager.lastModifyTime;
        }
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                long accountID = rs.getLong("vuAccountID");
                VoiceMailDTO vmuserDTO = vmuserByID.get(accountID);
                // A row is cached only if ClientRepository knows the account; otherwise it is
                // skipped and tried again on a later reload.
                if (vmuserDTO == null) {
                    ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
                    if (clientDTO != null) {
                        vmuserDTO = new VoiceMailDTO();
                        vmuserByID.put(accountID, vmuserDTO);
                    } else {
                        continue;
                    }
                }
                vmuserDTO.accountID = rs.getLong("vuAccountID");
                vmuserDTO.status = rs.getInt("vuStatus");
                vmuserDTO.voiceMailPassword = rs.getString("vuPassword");
                vmuserDTO.vuAutoDeleteOldMail = rs.getBoolean("vuAutoDeleteOldMail");
                vmuserDTO.vuEmailID = rs.getString("vuEmailID");
                vmuserDTO.vuForwardToEmail = rs.getInt("vuForwardToEmail");
                // vuWhenToForwardToVoiceMail packs one flag per byte, lowest byte first
                long flags = rs.getLong(6);
                // Column 6 is vuWhenToForwardToVoiceMail. For example, 0x0100 gives unreachable
                // false (low byte 0) and unanswered true (next byte 1), and any nonzero byte
                // counts as set.
                long flag = flags & 255L;
                flags >>= 8;
                vmuserDTO.voiceMailWhenUnreachable = (flag > 0);
                flag = flags & 255L;
                flags >>= 8;
                vmuserDTO.voiceMailWhenUnAnswered = (flag > 0);
                flag = flags & 255L;
                flags >>= 8;
                vmuserDTO.voiceMailWhenBusy = (flag > 0);
                flag = flags & 255L;
                flags >>= 8;
                vmuserDTO.alwaysFowardToVoiceMail = (flag > 0);
            }
            rs.close();
        } catch (Exception e) {
            // Failures are only logged, so rows merged before the error stay in the map and the
            // rest keep their older values.
            logger.fatal("repository exception!", e);
        } finally {
            // Each resource is closed in its own try, so a failure closing one still lets the next
            // be released. The connection is handed back to DatabaseManager rather than closed.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                logger.fatal("error in resultset close", e);
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                logger.fatal("error in statement close", e);
            }
            try {
                if (connection != null) {
                    DatabaseManager.getInstance().freeConnection(connection);
                }
            } catch (Exception e) {
                logger.fatal("error in connection close", e);
            }
        }
    }

    @Override
    public String getTableName() {
        return t_name;
    }

    public synchronized boolean voiceMailExists(long pinAccountID) {
        VoiceMailDTO dto = vmuserByID.get(pinAccountID);
        // Any nonzero status counts as active; a missing entry or status 0 means the account has
        // no voicemail.
        if (dto == null || dto.status == 0) {
            return false;
        }
        return true;
    }
}
