/*
 * Caches payment gateway configuration rows from the database, grouped by account ID, in one
 * lazily created shared instance. The constructor loads the cache once. Each lookup first reloads
 * it when more than ten minutes have passed since the last successful load, then scans that
 * account's list for the first entry of the requested gateway type. A reload builds a new map and
 * swaps it in only after every row has been read, so a failed query leaves the previous map and
 * reload time in place. Reload and lookup are both synchronized on the instance.
 */
package recharge;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PayementGatewayInfoRepository {

    /**
     * The single shared instance, created on the first getInstance call.
     */
    static PayementGatewayInfoRepository paymentGatewayInfoRepo = null;
    /**
     * Milliseconds of the last successful reload; it stays unchanged when a reload fails, so the
     * next lookup tries again.
     */
    public long lastReloadingTime = 0;
    /**
     * 10 * 60 * 1000 = 600000 ms, so the cache is refreshed at most every ten minutes, and only
     * when a lookup triggers it.
     */
    final int repoloadingInterval = 10 * 60 * 1000;
    /**
     * An account can have several rows, so each key maps to a list that is searched by gateway
     * type.
     */
    HashMap<Long, ArrayList<OnlinePaymentConfigDTO>> paymentInfoByClientID = null;
    static Logger logger = Logger.getLogger(PayementGatewayInfoRepository.class);

    /**
     * Checks without locking first; createInstance repeats the check under the class lock, so
     * racing callers construct only one instance.
     */
    public static PayementGatewayInfoRepository getInstance() {
        if (paymentGatewayInfoRepo == null) {
            createInstance();
        }
        return paymentGatewayInfoRepo;
    }

    private static synchronized void createInstance() {
        if (paymentGatewayInfoRepo == null) {
            paymentGatewayInfoRepo = new PayementGatewayInfoRepository();
        }
    }

    private PayementGatewayInfoRepository() {
        paymentInfoByClientID = new HashMap<Long, ArrayList<OnlinePaymentConfigDTO>>();
        reload();
    }// end of constructor

    /**
     * Runs from the constructor and from lookups that find the cache stale; it is synchronized, so
     * it never overlaps a lookup.
     */
    private synchronized void reload() {
        {
            //paypal username:cpcPayPalUsername
            //paypal password:cpcPayPalPassword
            //signature key:cpcPayPalSignature
            String sql = "select cpcPayPalUsername,cpcPayPalPassword,cpcPayPalSignature,"
                    + "cpcgatewaytype,cpcPaypalId,cpcTax,cpcIsLiveAccount,cpcAccountID, cpcgatewaytype from vbPaymentGatewayCredentials";
            Connection connection = null;
            Statement stmt = null;
            try {
                connection = DatabaseManager.getInstance().getConnection();
                stmt = connection.createStatement();
                ResultSet resultSet = stmt.executeQuery(sql);
                // Rows are collected into a fresh map so that lookups never see a half-filled
                // cache.
                HashMap<Long, ArrayList<OnlinePaymentConfigDTO>> loadedInfoByClientID = new HashMap<Long, ArrayList<OnlinePaymentConfigDTO>>();
                while (resultSet.next()) {
                    OnlinePaymentConfigDTO onlinepaymentconfigdto = new OnlinePaymentConfigDTO();
                    onlinepaymentconfigdto.setApikey(resultSet.getString("cpcPayPalUsername"));
                    onlinepaymentconfigdto.settransactionkey(resultSet.getString("cpcPayPalPassword"));
                    onlinepaymentconfigdto.setsignaturekey(resultSet.getString("cpcPayPalSignature"));
                    onlinepaymentconfigdto.setpaypalID(resultSet.getString("cpcPaypalId"));
                    onlinepaymentconfigdto.setTaxAmount(resultSet.getDouble("cpcTax"));
                    onlinepaymentconfigdto.isLiveAccount = resultSet.getInt("cpcIsLiveAccount");
                    onlinepaymentconfigdto.setaccountid(resultSet.getLong("cpcAccountID"));
                    onlinepaymentconfigdto.setpaymentgatewaytype(resultSet.getShort("cpcgatewaytype"));
                    // The first row for an account creates its list and later rows append in
                    // result order. For example, two rows for account 7 with types 1 and 2 give
                    // one list of two entries.
                    ArrayList<OnlinePaymentConfigDTO> list = loadedInfoByClientID.get(onlinepaymentconfigdto.getaccountid());
                    if (list == null) {
                        list = new ArrayList<OnlinePaymentConfigDTO>();
                        loadedInfoByClientID.put(onlinepaymentconfigdto.getaccountid(), list);
                    }
                    list.add(onlinepaymentconfigdto);
                } // end of while clause
                // Reached only after the whole result set is read; an exception skips both the
                // swap and the timestamp update.
                paymentInfoByClientID = loadedInfoByClientID;
                lastReloadingTime = System.currentTimeMillis();
                resultSet.close();
            } catch (Exception ex) {
                logger.error("Exception at getting payment gateway credentials ", ex);
            } finally {
                // Close errors on the statement are swallowed so that the connection is still
                // handed back to DatabaseManager.
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Throwable t) {
                }
                try {
                    if (connection != null) {
                        DatabaseManager.getInstance().freeConnection(connection);
                    }
                } catch (Exception e) {
                    logger.fatal("DAO finally :", e);
                }
            }
        }

    }// end reload

    /**
     * Returns null when the account has no rows or none of its rows has the given type. A call
     * made 600001 ms after the last reload reloads first.
     */
    public synchronized OnlinePaymentConfigDTO getPaymentConfigByClientIDAndtype(long accountID,int type) {
        if (System.currentTimeMillis() - lastReloadingTime > repoloadingInterval) {
            reload();
        }
        OnlinePaymentConfigDTO dto=null;
        ArrayList<OnlinePaymentConfigDTO> list = paymentInfoByClientID.get(accountID);
        if(list!=null && list.size()>0){
            for(int i=0;i<list.size();i++){
                // The stored gateway type is a short, widened to int for this comparison; the
                // first match in list order wins.
                if(list.get(i).getpaymentgatewaytype()==type){
                    return list.get(i);
                }
            }
            return dto;
        }else{
            return dto;
        }

    }


}
