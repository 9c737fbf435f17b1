/*
 * Creates per-extension copies of three CDR tables, successful, failed and reseller, named
 * base_extension. createTableIfDontExists probes the table with a count query. When MySQL-style
 * error text says the table is missing, it copies the base table's structure with CREATE TABLE ...
 * LIKE; if that copy fails, it first creates the base table from a built-in DDL string and tries
 * again. createTableIndex queues key and index statements for a table by name prefix and runs them
 * as one batch. Both methods take a caller-owned Statement and log failures instead of throwing.
 */
package com.zenratix.utils;

import java.sql.Statement;

import org.apache.log4j.Logger;

public class CDRTableUtil {

    private static Logger logger = Logger.getLogger(CDRTableUtil.class);
    /**
     * DDL for the successful-CDR base table, used by createTableIfDontExists when copying from the
     * base table fails. It sets MyISAM, latin1 and a large MAX_ROWS, with cdrID as primary key,
     * uniqueStr as unique key and eight secondary indexes.
     */
    static String successfulCDRSQL = "CREATE TABLE vbSuccessfulCDR(" +
            " cdrID int(11) NOT NULL," +
            "orgIPAddress bigint(20) DEFAULT NULL, " +
            "nasIPAddress bigint(20) DEFAULT NULL, " +
            "terIPAddress bigint(20) DEFAULT NULL, " +
            "userName varchar(50) DEFAULT NULL," +
            "callingStationID varchar(50) DEFAULT NULL, " +
            "orgClientAccountID int(11) DEFAULT NULL," +
            "terClientAccountID int(11) DEFAULT NULL," +
            "incomingCallingID varchar(15) DEFAULT NULL," +
            "outgoingCallingID varchar(15) DEFAULT NULL, " +
            "calledStationID varchar(50) DEFAULT NULL, " +
            "accessNumber varchar(50) DEFAULT NULL," +
            "setupTime bigint(20) DEFAULT NULL," +
            "connectTime bigint(20) DEFAULT NULL,  " +
            "disconnectTime bigint(20) DEFAULT NULL," +
            "sessionTime int(11) DEFAULT NULL, " +
            "orgDestCode varchar(20) DEFAULT NULL," +
            "orgRateID int(11) DEFAULT NULL, " +
            "orgBilledDuration int(11) DEFAULT NULL, " +
            "orgBilledAmount decimal(20,4) DEFAULT NULL, " +
            "terDestCode varchar(20) DEFAULT NULL," +
            "terRateID int(11) DEFAULT NULL,  " +
            "terBilledDuration int(11) DEFAULT NULL, " +
            "terBilledAmount decimal(20,4) DEFAULT NULL, " +
            "orgCodec varchar(50) DEFAULT NULL," +
            "terCodec varchar(50) DEFAULT NULL, " +
            "disconnectCauseCode smallint(6) DEFAULT NULL, " +
            "delayTime int(11) DEFAULT NULL, " +
            "uniqueStr varchar(200) DEFAULT NULL," +
            "orgPort smallint(5) unsigned DEFAULT NULL, " +
            "terPort smallint(5) unsigned DEFAULT NULL, " +
            "packageID int(11) DEFAULT '-1', " +
            "acctSessionID varchar(200) DEFAULT NULL," +
            "callType tinyint(4) DEFAULT '0', " +
            "originalSrcIP decimal(18,0) DEFAULT NULL," +
            "overheadBillDuration int," +
            "overheadBillAmount double," +
            "seltaRaDetails varchar(500), " +
            "PRIMARY KEY (cdrID), " +
            "UNIQUE KEY uniqueStr (uniqueStr), " +
            "KEY nasIPAddress_index (nasIPAddress)," +
            "KEY userName_index (userName), " +
            "KEY orgClientAccountID_index (orgClientAccountID), " +
            "KEY terClientAccountID_index (terClientAccountID)," +
            "KEY calledStationID_index (calledStationID)," +
            "KEY disconnectTime_index (disconnectTime), " +
            "KEY terDestCode_index (terDestCode), " +
            "KEY orgDestCode_index (orgDestCode))" +
            "ENGINE=MyISAM DEFAULT CHARSET=latin1 MAX_ROWS=1000000000";
    /**
     * Base DDL for reseller CDR rows, keyed by ResellerCDRID, with indexes on the reseller
     * account, disconnect time, destination code and parent CDRID; unlike the other two tables it
     * has no unique key.
     */
    static String resellerCDRSQL = "CREATE TABLE vbResellerCDR (" +
            "ResellerCDRID decimal(18,0) NOT NULL, " +
            "CDRID decimal(18,0) NOT NULL, " +
            "resellerAccountID decimal(18,0) DEFAULT NULL, " +
            "childAccountID decimal(18,0) DEFAULT NULL," +
            "h323_connect_time decimal(18,0) DEFAULT NULL," +
            "h323_disconnect_time decimal(18,0) DEFAULT NULL," +
            "destCode varchar(50) DEFAULT NULL," +
            "orgBilledDuration decimal(10,0) DEFAULT NULL," +
            "orgBilledAmount decimal(20,4) DEFAULT NULL," +
            "orgRateID decimal(18,0) DEFAULT NULL," +
            "overheadBillDuration int(11) DEFAULT NULL," +
            "overheadBillAmount double DEFAULT NULL," +
            "seltaRaDetails varchar(200) DEFAULT NULL," +
            "PRIMARY KEY (ResellerCDRID)," +
            "KEY cdr_reseller_accid_index (resellerAccountID)," +
            "KEY cdr_reseller_disctime_index (h323_disconnect_time)," +
            "KEY cdr_reseller_dest_index (destCode)," +
            "KEY cdr_reseller_cdrid (CDRID)" +
            ") ENGINE=MyISAM";
    /**
     * Base DDL for failed-call CDRs. It keeps the successful table's identity and party columns,
     * typed as decimal(18,0), but has no timing, rating or billing columns beyond setup and
     * disconnect time, and it adds originalSrcPort.
     */
    static String failedCDRSQL = " CREATE TABLE vbFailedCDR(" +
            "cdrID decimal(18,0) NOT NULL, " +
            "orgIPAddress decimal(18,0) DEFAULT NULL," +
            "nasIPAddress decimal(18,0) DEFAULT NULL, " +
            "terIPAddress decimal(18,0) DEFAULT NULL," +
            "userName varchar(50) DEFAULT NULL," +
            "callingStationID varchar(50) DEFAULT NULL," +
            "orgClientAccountID decimal(18,0) DEFAULT NULL," +
            "terClientAccountID decimal(18,0) DEFAULT NULL," +
            "incomingCallingID varchar(15) DEFAULT NULL," +
            "outgoingCallingID varchar(15) DEFAULT NULL," +
            "calledStationID varchar(50) DEFAULT NULL," +
            "accessNumber varchar(50) DEFAULT NULL," +
            "setupTime decimal(18,0) DEFAULT NULL," +
            "disconnectTime decimal(18,0) DEFAULT NULL," +
            "orgDestCode varchar(20) DEFAULT NULL," +
            "terDestCode varchar(20) DEFAULT NULL," +
            "orgCodec varchar(50) DEFAULT NULL," +
            "terCodec varchar(50) DEFAULT NULL," +
            "disconnectCauseCode decimal(10,0) DEFAULT NULL," +
            "uniqueStr varchar(200) DEFAULT NULL," +
            "orgPort int(11) DEFAULT NULL," +
            "terPort int(11) DEFAULT NULL," +
            "acctSessionID varchar(200) DEFAULT NULL," +
            "callType tinyint(4) DEFAULT '0'," +
            "originalSrcIP decimal(18,0) DEFAULT NULL," +
            "originalSrcPort int(11) DEFAULT NULL," +
            "PRIMARY KEY (cdrID)," +
            "UNIQUE KEY uniqueStr (uniqueStr)," +
            "KEY nasIPAddress_index (nasIPAddress)," +
            "KEY orgClientAccountID_index (orgClientAccountID)," +
            "KEY terClientAccountID_index (terClientAccountID)," +
            "KEY calledStationID_index (calledStationID)," +
            "KEY disconnectTime_index (disconnectTime)," +
            "KEY terDestCode_index (terDestCode)," +
            "KEY orgDestCode_index (orgDestCode)" +
            ") ENGINE=MyISAM ";

    /**
     * The result is false when the probe query succeeds, meaning the table is already there, and
     * true after a successful copy. It is also false when both the copy and the fallback fail, or
     * when the base name has no built-in DDL.
     */
    public static boolean createTableIfDontExists(String p_baseTableName, String extension, Statement stmt) {
        // Base "vbFailedCDR" with extension "x" gives "vbFailedCDR_x"; the name is concatenated
        // into the SQL unquoted.
        String tableToBeCreated = p_baseTableName + "_" + extension;
        boolean createdNewTable = false;
        String sql = null;
        try {

            // The count query is only a probe: success means the table exists, and the result is
            // discarded.
            sql = "select count(*) from " + tableToBeCreated;
            if (!stmt.execute(sql)) {
            }
        } catch (Exception ex) {
            // Missing-table detection relies on the exception text containing "doesn't exist"; any
            // other probe failure still returns true without creating anything.
            if (!ex.toString().contains("doesn't exist")) {
                createdNewTable = true;
            } else {
                try {

                    logger.debug("Creating Table with new extension");
                    // LIKE copies the base table's column and index definitions, so the new table
                    // gets the same keys as the base.
                    sql = "create table " + tableToBeCreated + " like  " + p_baseTableName;
                    try {

                        stmt.execute(sql);
                        createdNewTable = true;
                        return createdNewTable;
                    } // base table does not exists, nor the p_baseTableName_extension
                    catch (Exception ee) {
                        logger.fatal("Exception at creating table from base table", ee);

                        logger.debug("now creating table from default sql");
                        // The fallback DDL is chosen by exact base name; any other name leaves it
                        // empty, so the method falls through and returns false.
                        String baseTableSQL = "";
                        if (p_baseTableName.equals("vbSuccessfulCDR")) {
                            baseTableSQL = successfulCDRSQL;
                        } else if (p_baseTableName.equals("vbResellerCDR")) {
                            baseTableSQL = resellerCDRSQL;
                        } else if (p_baseTableName.equals("vbFailedCDR")) {
                            baseTableSQL = failedCDRSQL;
                        }
                        if (baseTableSQL.trim().length() > 0) {
                            try {
                                // The base table must exist before the LIKE copy is retried, hence
                                // this order; if either statement fails, the error is logged and
                                // false is returned.
                                stmt.executeUpdate(baseTableSQL);
                                logger.debug("base table created");
                                stmt.execute(sql);
                                createdNewTable = true;
                                return createdNewTable;
                            } catch (Exception e2) {
                                logger.fatal("exception creating table from base sql", e2);
                            }
                        }

                    }
                } catch (Exception ex1) {
                    logger.fatal("Exception in createNewCDRTable() method : ", ex1);
                    // Exceptions that escape the inner handling count as success only when their
                    // text reports a missing base table or view.
                    if (ex1.toString().contains("Base table or view not found")) {
                        createdNewTable = true;
                    }
                }
            }
        }

        return createdNewTable;


    }

    /**
     * Adds a primary key, a unique key and indexes to an existing table chosen by name prefix, so
     * extension tables such as "vbSuccessfulCDR_x" match; a name with no known prefix runs an
     * empty batch. All statements go into one batch, and any failure, such as an index that
     * already exists, is logged at debug level and swallowed.
     */
    static void createTableIndex(String tableName, Statement stmt) {
        try {
            if (tableName.startsWith("vbSuccessfulCDR")) {
                // The primary key on cdrID and the unique key on uniqueStr are added in one ALTER,
                // before the secondary indexes.
                String sql = "ALTER TABLE " + tableName + " ADD (PRIMARY KEY (cdrID),UNIQUE (uniqueStr))";
                stmt.addBatch(sql);
                sql = "create index nasIPAddress_index on " + tableName + "(nasIPAddress)";
                stmt.addBatch(sql);
                sql = "create index userName_index on " + tableName + "(userName)";
                stmt.addBatch(sql);
                sql = "create index orgClientAccountID_index on " + tableName + "(orgClientAccountID)";
                stmt.addBatch(sql);
                sql = "create index terClientAccountID_index on " + tableName + "(terClientAccountID)";
                stmt.addBatch(sql);
                sql = "create index disconnectTime_index on " + tableName + "(disconnectTime)";
                stmt.addBatch(sql);
                sql = "create index terDestCode_index on " + tableName + "(terDestCode)";
                stmt.addBatch(sql);
                sql = "create index orgDestCode_index on " + tableName + "(orgDestCode)";
                stmt.addBatch(sql);

            } else if (tableName.startsWith("vbFailedCDR")) {
                String sql = "ALTER TABLE " + tableName + " ADD (PRIMARY KEY (cdrID),UNIQUE (uniqueStr))";
                stmt.addBatch(sql);
                sql = "create index orgClientAccountID_index on " + tableName + "(orgClientAccountID)";
                stmt.addBatch(sql);
                sql = "create index terClientAccountID_index on " + tableName + "(terClientAccountID)";
                stmt.addBatch(sql);
                sql = "create index disconnectTime_index on " + tableName + "(disconnectTime)";
                stmt.addBatch(sql);
                sql = "create index terDestCode_index on " + tableName + "(terDestCode)";
                stmt.addBatch(sql);
                sql = "create index orgDestCode_index on " + tableName + "(orgDestCode)";
                stmt.addBatch(sql);
                
            } else if (tableName.startsWith("vbResellerCDR")) {
                String sql = "create index cdr_reseller_accid_index on " + tableName + "(resellerAccountID)";
                stmt.addBatch(sql);
                sql = "create index cdr_reseller_disctime_index on " + tableName + "(h323_disconnect_time)";
                stmt.addBatch(sql);
                sql = "create index cdr_reseller_dest_index on " + tableName + "(destCode)";
                stmt.addBatch(sql);
                sql = "create index cdr_reseller_cdrid on " + tableName + "(CDRID)";
                stmt.addBatch(sql);
            }
            // Under JDBC, when one batched statement fails, whether the later ones still run
            // depends on the driver.
            stmt.executeBatch();
            stmt.clearBatch();
        } catch (Exception ee) {
            logger.debug("Exception at creating  index and constraint:", ee);
        }
    }
}
