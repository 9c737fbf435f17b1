/*
 * Caches, per account ID, the set of FNF numbers read from the vbFNFDetails table and answers
 * whether a dialed number belongs to an account's set. The singleton registers itself with
 * RepositoryManager when it is first created. reload fills or updates the shared map, and
 * isFNFNumberForClient reads it. Both methods are synchronized on the instance, so a lookup waits
 * while a reload is applying rows.
 */
package fnf;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class FNFRepository implements Repository {
    static Logger logger = Logger.getLogger(FNFRepository.class);
    /**
     * Maps each account ID to an inner map whose keys and values are the same number, used as a
     * set.
     */
    public static HashMap<Long, HashMap<String, String>> fnfNumberMapByAccountID;
    static FNFRepository fnfRepository = null;
    String tableName = "vbFNFDetails";
    private FNFRepository() {
        fnfNumberMapByAccountID = new HashMap<Long, HashMap<String, String>>();
        // Registration happens in the constructor, so RepositoryManager knows about the repository
        // from the first getInstance call onward.
        RepositoryManager.getInstance().addRepository(this);
    }

    public static FNFRepository getInstance() {
        if (fnfRepository == null) {
            createForwardRepository();
        }
        return fnfRepository;
    }

    private synchronized static void createForwardRepository() {
        if (fnfRepository == null) {
            fnfRepository = new FNFRepository();
        }
    }

    /**
     * With reloadAll true, every row not flagged as deleted is read. With false, only rows
     * modified at or after RepositoryManager.lastModifyTime are read, whether deleted or not, so
     * deletions can be applied. Rows are merged into the existing map rather than into a new one.
     */
    public synchronized void reload(boolean reloadAll){
        String sql=null;
        if(reloadAll){
            sql="select  fnfNumber, fnfIsDeleted, fnfAccountID" +
                    " from vbFNFDetails" +
                    "  where fnfIsDeleted=0";
        }else{
            sql="select  fnfNumber, fnfIsDeleted, fnfAccountID" +
                    " from vbFNFDetails" +
                    "  where fnfModificationTime>="+RepositoryManager.lastModifyTime;
        }
        Connection connection =null;
        Statement stmt = null;
          ResultSet resultSet=null;

        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            resultSet=stmt.executeQuery(sql);
            while(resultSet.next()){
                String fnfNumber=resultSet.getString(1);
                boolean isDeleted=resultSet.getBoolean(2);
                long accountID=resultSet.getLong(3);
                // Merge rules per row: a deleted row for an account with no map is skipped, and a
                // new account gets a fresh inner map. A deleted row removes the number and drops
                // the account once its set is empty, so removing an account's only number makes
                // lookups for it return false.
                HashMap<String, String> fnfNumberMap=fnfNumberMapByAccountID.get(accountID);
                if(fnfNumberMap==null){
                    if(isDeleted) continue;
                    fnfNumberMap= new HashMap<String, String>();
                    fnfNumberMap.put(fnfNumber, fnfNumber);
                    fnfNumberMapByAccountID.put(accountID, fnfNumberMap);
                } else {
                    if(isDeleted){
                        fnfNumberMap.remove(fnfNumber);
                        if(fnfNumberMap.size()==0) fnfNumberMapByAccountID.remove(accountID);
                    } else fnfNumberMap.put(fnfNumber, fnfNumber);
                }
            }
            resultSet.close();
        } catch (Exception ex) {
            logger.fatal("Error while getting forward information", ex);
        } finally {
            // Close failures are swallowed. The connection is released through freeConnection in
            // its own try block, so a failed statement close cannot keep it from being freed.
            try {
                stmt.close();
            } catch (Throwable t) {
            }
            try {
                if (connection != null) {
                    DatabaseManager.getInstance().freeConnection(connection);
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Returns false for an unknown account; otherwise the dialed number must exactly match a
     * stored string.
     */
    public synchronized boolean isFNFNumberForClient(long accountID, String dialedNumber){
        boolean isFNF=false;
        HashMap<String, String> fnfMap=fnfNumberMapByAccountID.get(accountID);
        if(fnfMap!=null){
            isFNF=fnfMap.containsKey(dialedNumber);
        }
        return isFNF;
    }

    public String getTableName(){
        return tableName;
    }

}
