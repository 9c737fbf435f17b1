/*
 * Caches destination codes keyed by number prefix, each prefix holding a list of last-four-digit
 * ranges, loaded from the vbCadupDestCodeMap table. The constructor registers the single instance
 * with RepositoryManager, and reload fills or updates the map. getDestCodeByPhoneNo splits a
 * number into prefix and last four digits and returns the code of the first range that covers
 * them. Both methods are synchronized on the instance, so a lookup never sees a map that is only
 * half rebuilt.
 */
package portability;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class CadupRepository implements Repository{

    Logger logger = Logger.getLogger(CadupRepository.class);
    static CadupRepository instance = null;
    /**
     * Key is the number without its last four digits; each list holds at most one entry per exact
     * (from, upto) pair.
     */
    HashMap<String, ArrayList<CadupInfoDTO>> mapNumberToDestCodeList;
    private String tableName = "vbCadupDestCodeMap";

    public static CadupRepository getInstance() {
        if(instance == null) {
            createCadupRepository();
        }
        return instance;
    }
    private static synchronized void createCadupRepository() {
        if(instance == null) {
            instance = new CadupRepository();
        }
    }

    private CadupRepository() {
        mapNumberToDestCodeList = new HashMap<String, ArrayList<CadupInfoDTO>>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * Example: "8801712345678" gives prefix "880171234" and last4digit 5678, and the first range
     * covering 5678 supplies the code. Returns null when the prefix is unknown or no range
     * matches; a number shorter than four characters or with non-digits at the end throws inside
     * the try, which is logged and also gives null.
     */
    public synchronized String getDestCodeByPhoneNo(String phoneNo) {
        try {
            int phnNoLen = phoneNo.length();
            String numberPrefix = phoneNo.substring(0, phnNoLen-4);
            int last4digit = Integer.parseInt(phoneNo.substring( phnNoLen-4, phnNoLen ));

            logger.debug("looking in cadup, phoneNo: " + phoneNo + "\tnumberPrefix:" + numberPrefix + "\tlast4digit:" + last4digit);

            ArrayList<CadupInfoDTO> lst = mapNumberToDestCodeList.get(numberPrefix);
            if(lst != null && lst.size() > 0) {
                Iterator it = lst.iterator();
                while (it.hasNext()) {
                    CadupInfoDTO dto = (CadupInfoDTO) it.next();
                    // Both bounds are inclusive; where ranges overlap, the one earliest in the
                    // list wins.
                    if(last4digit >= dto.last4digitRangeFrom && last4digit <= dto.last4digitRangeUpto) {
                        return dto.destCode;
                    }
                }
            }
        } catch (Exception t) {
            logger.fatal("Exception at looking up dest code by phone no from cadup repo.", t);
        }
        return null;
    }

    /**
     * With reloadAll the whole table is read and the map rebuilt. Otherwise only rows changed
     * after RepositoryManager.lastModifyTime are read and merged into the existing lists, so rows
     * deleted from the table stay cached.
     */
    public synchronized void reload(boolean reloadAll) {
        logger.debug("reloading cadup repository. reloadAll:"+reloadAll);

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        ArrayList<CadupInfoDTO> lst = null;
        CadupInfoDTO dto = null;
        String sql = null;
        try {
            conn = DatabaseManager.getInstance().getConnection();

            sql = " select NumberPrefix,last4digitFrom,last4digitUpto,destCode,cdcmLastModificationTime from " + tableName;
            if(!reloadAll) {
                sql += " where cdcmLastModificationTime>"+ RepositoryManager.lastModifyTime;
            }

            logger.debug("reloading cadup repository. sql:"+sql);

            ps = conn.prepareStatement(sql);
            resultSet = ps.executeQuery();
            // Clearing comes after the query has run, so a failure in preparing or executing it
            // leaves the previous data in place.
            if(reloadAll) {
                mapNumberToDestCodeList.clear();
            }

            while (resultSet.next()) {
                String numberPrefix = resultSet.getString(1);
                int rangeBegin = resultSet.getInt(2);
                int rangeEnd = resultSet.getInt(3);
                String destCode = resultSet.getString(4);

                dto = new CadupInfoDTO();
                dto.last4digitRangeFrom = rangeBegin;
                dto.last4digitRangeUpto = rangeEnd;
                dto.destCode = destCode;

                lst = mapNumberToDestCodeList.get(numberPrefix);
                if(lst == null) {
                    lst = new ArrayList<CadupInfoDTO>();
                    mapNumberToDestCodeList.put(numberPrefix, lst);
                }
                // A row whose range bounds match an existing entry replaces that entry instead of
                // adding a second one.
                checkAndAddtoList(lst, dto);
            }

            resultSet.close();
            ps.close();
            logger.debug("Cadup repository reloaded. number of entries in map:"+ mapNumberToDestCodeList.size());


        } catch (Exception e) {
            logger.fatal("Exception at loading cadup repository!", e);
        } finally {
            if (conn != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(conn);
                } catch (Exception ee) {
                    logger.fatal("Exception at closing connection!", ee);
                }
            }
        }
    }

    /**
     * Linear scan: an entry with the same from and upto is overwritten in place, keeping its
     * position; otherwise the new entry is appended.
     */
    private void checkAndAddtoList(ArrayList<CadupInfoDTO> lst, CadupInfoDTO dto) {
        for (int i = 0; i < lst.size(); i++) {
            CadupInfoDTO existingDTO = lst.get(i);
            if ((existingDTO.last4digitRangeFrom == dto.last4digitRangeFrom) && (existingDTO.last4digitRangeUpto == dto.last4digitRangeUpto)) {
                lst.set(i, dto);
                return;
            }
        }

        lst.add(dto);
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
