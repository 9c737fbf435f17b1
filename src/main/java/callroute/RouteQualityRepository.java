/*
 * Caches vbRouteQuality as a map from destination ID to RouteQualityDTO behind a lazily created
 * singleton, reached through getInstanceOf and registered with RepositoryManager. reload clears
 * and rebuilds the map, converting the stored integer ACD and ASR to decimals; getByDestID reads
 * it. Both methods are synchronized on the instance.
 */
package callroute;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class RouteQualityRepository implements Repository {
    String tableName = "vbRouteQuality";
    static Logger logger = Logger.getLogger(RouteQualityRepository.class);
    private static RouteQualityRepository quality_repository = null;
    private HashMap<Long, RouteQualityDTO> map = null;

    private RouteQualityRepository() {
        map = new HashMap<Long, RouteQualityDTO>();
        RepositoryManager.getInstance().addRepository(this);
    }

    private static synchronized void createRouteQualityRepository() {
        if (quality_repository == null) {
            quality_repository = new RouteQualityRepository();
        }
    }

    public static RouteQualityRepository getInstanceOf() {
        if (quality_repository == null) {
            createRouteQualityRepository();
        }
        return quality_repository;
    }

    public synchronized void reload(boolean reloadAll) {
        String sql = "select rqDestID,rqACD,rqASR from vbRouteQuality ";
        Connection conn = null;
        Statement stmt = null;
        ResultSet result_set = null;
        // Emptied before the query, so a failed load leaves no entries and getByDestID returns
        // null for every destination.
        map.clear();
        RouteQualityDTO dto = null;
        try {
            conn = DatabaseManager.getInstance().getConnection();
            stmt = conn.createStatement();
            result_set = stmt.executeQuery(sql);
            while (result_set.next()) {
                Long id = result_set.getLong(1);
                // A fresh object per row; a destination listed twice keeps the values of the last
                // row.
                dto = new RouteQualityDTO();
                // Integer divided by 100.0 gives a double: 4550 becomes 45.5 and 7 becomes 0.07.
                dto.rqACD = result_set.getInt(2) / 100.0;
                dto.rqASR = result_set.getInt(3) / 100.0;
                map.put(id, dto);
            }
            result_set.close();
        } catch (Exception ex) {
            logger.fatal("Exception thrown while reading table vbRouteQuality", ex);
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {

            }
            try {
                // conn is still null when getConnection itself failed, so nothing is handed back
                // then.
                if (conn != null) {
                    DatabaseManager.getInstance().freeConnection(conn);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * The long is boxed to Long so it matches the keys stored from getLong; returns null when the
     * destination has no row.
     */
    public synchronized RouteQualityDTO getByDestID(long dest_id) {
        return map.get(dest_id);
    }

    public String getTableName() {
        return tableName;
    }
}
