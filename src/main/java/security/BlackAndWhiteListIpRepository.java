/*
 * Caches IP address ranges from the black and white list table in memory and answers whether an
 * address falls inside a white-listed or black-listed range. Each record lives in an ID map and in
 * one of two lists ordered by start address, and reload keeps all three in step. The public
 * methods are synchronized on the singleton, so a lookup never runs in the middle of a reload. The
 * constructor registers the instance with RepositoryManager.
 */
package security;

import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class BlackAndWhiteListIpRepository implements Repository {

    private static Logger logger = Logger.getLogger(BlackAndWhiteListIpRepository.class);
    public String tableName = "vbWhiteOrBlackListIps";
    private ArrayList<BlackOrWhiteListIPDTO> blackListedIP = null;
    private ArrayList<BlackOrWhiteListIPDTO> whiteListedIP = null;
    /**
     * Keyed by wbId, this map holds every live record of either type so that later reloads can
     * find, update or remove the existing object.
     */
    private HashMap<Long, BlackOrWhiteListIPDTO> blackOrWhiteListedIPById = null;
    private static BlackAndWhiteListIpRepository blackListedIPRepository = null;

    private BlackAndWhiteListIpRepository() {
        blackOrWhiteListedIPById = new HashMap<Long, BlackOrWhiteListIPDTO>();
        blackListedIP = new ArrayList<BlackOrWhiteListIPDTO>();
        whiteListedIP = new ArrayList<BlackOrWhiteListIPDTO>();
        RepositoryManager.getInstance().addRepository(this);
    }

    /**
     * Called only from getInstance, which already holds the class lock, so the null check and
     * creation happen under that lock.
     */
    private synchronized static void createUserDepository() {
        if (blackListedIPRepository == null) {
            blackListedIPRepository = new BlackAndWhiteListIpRepository();
        }
    }

    public static synchronized BlackAndWhiteListIpRepository getInstance() {
        if (blackListedIPRepository == null) {
            BlackAndWhiteListIpRepository.createUserDepository();
        }
        return blackListedIPRepository;
    }

    public synchronized String getTableName() {
        return tableName;
    }

    public synchronized void reload(boolean reloadAll) {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "select wbId,wbIpWithCIDR,wbStartIP,wbEndIP,wbIPType,wbIsDeleted from vbWhiteOrBlackListIps";
            // An incremental load fetches every row changed since
            // RepositoryManager.lastModifyTime, including deleted ones, so removals can be
            // applied; a full load fetches only live rows.
            if (!reloadAll) {
                sql += " where wbLastModificationTime >=" + RepositoryManager.lastModifyTime;
            } else {
                sql = sql + " where wbIsDeleted =0";
            }
            sql = sql + " order by wbId ";
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                long id = rs.getLong(1);
                boolean isDeleted = rs.getBoolean(6);
                int type = rs.getInt(5);

                String ipWihtMask = rs.getString(2);
                BlackOrWhiteListIPDTO dto = blackOrWhiteListedIPById.get(id);
                // A deleted row that was never cached is skipped.
                if (isDeleted) {
                    if (dto != null) {
                        if (dto.type == BlackOrWhiteListIPDTO.IP_TYPE_WHITE_LISTED) {
                            whiteListedIP.remove(dto);
                        }
                        if (dto.type == BlackOrWhiteListIPDTO.IP_TYPE_BLACK_LISTED) {
                            blackListedIP.remove(dto);
                        }
                        blackOrWhiteListedIPById.remove(id);
                    }
                } else {
                    // A row whose type is neither of the two known values goes into the ID map but
                    // into neither list, so it never matches a lookup.
                    if (dto == null) {
                        dto = new BlackOrWhiteListIPDTO();
                        blackOrWhiteListedIPById.put(id, dto);
                        dto.ipWihtMask = ipWihtMask;
                        dto.startIp = rs.getLong(3);
                        dto.endTIp = rs.getLong(4);
                        dto.type = type;
                        if (type == BlackOrWhiteListIPDTO.IP_TYPE_WHITE_LISTED) {
                            addToList(whiteListedIP, dto);
                        } else if (type == BlackOrWhiteListIPDTO.IP_TYPE_BLACK_LISTED) {
                            addToList(blackListedIP, dto);
                        }
                    } else {
                        int oldType = dto.type;
                        dto.ipWihtMask = ipWihtMask;
                        dto.startIp = rs.getLong(3);
                        dto.endTIp = rs.getLong(4);
                        dto.type = type;
                        // When the type changes, the object moves to the other list, and addToList
                        // places it by its updated start address. A range change that keeps the
                        // same type leaves the object at its old position in its list.
                        if (oldType != type) {
                            if (oldType == BlackOrWhiteListIPDTO.IP_TYPE_WHITE_LISTED) {
                                whiteListedIP.remove(dto);
                                addToList(blackListedIP, dto);
                            } else if (oldType == BlackOrWhiteListIPDTO.IP_TYPE_BLACK_LISTED) {
                                blackListedIP.remove(dto);
                                addToList(whiteListedIP, dto);
                            }
                        }
                        dto.ipWihtMask.equals(ipWihtMask);
                    }

                }
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            logger.fatal("error in try catch of BlackListed Repository close", e);
        } finally {
            try {
                if (connection != null) {
                    DatabaseManager.getInstance().freeConnection(connection);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inserts before the first entry whose start is strictly greater, so entries with equal starts
     * keep arrival order; with starts 10, 20 and 30, a new entry starting at 20 goes in at index
     * 2.
     */
    private void addToList(ArrayList<BlackOrWhiteListIPDTO> list, BlackOrWhiteListIPDTO dto) {
        int i = 0;
        try {
            for (; i < list.size(); i++) {
                BlackOrWhiteListIPDTO tempDto = list.get(i);
                if (tempDto.startIp > dto.startIp) {
                    break;
                }
            }
            list.add(i, dto);
        } catch (Exception e) {
        }
    }

    public synchronized boolean isWhiteListed(String ip) {
        boolean contains = false;
        // Ranges are inclusive at both ends, so an address equal to startIp or endTIp matches; the
        // linear scan stops at the first hit.
        long ipInLong = IPConvert.stringToLong(ip);
        for (int i = 0; i < whiteListedIP.size(); i++) {
            BlackOrWhiteListIPDTO ipDTO = whiteListedIP.get(i);
            if (ipDTO.startIp <= ipInLong && ipDTO.endTIp >= ipInLong) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Uses the same inclusive range test as isWhiteListed but only over the black list; an address
     * can fall in ranges of both lists, and each check answers on its own.
     */
    public synchronized boolean isBlackListedIP(String ip) {
        boolean contains = false;
        long ipInLong = IPConvert.stringToLong(ip);
        for (int i = 0; i < blackListedIP.size(); i++) {
            BlackOrWhiteListIPDTO ipDTO = blackListedIP.get(i);
            if (ipDTO.startIp <= ipInLong && ipDTO.endTIp >= ipInLong) {
                contains = true;
                break;
            }
        }
        return contains;
    }
}
