package billing;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;

import core.ConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import destination.DestinationDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import rateplan.RatePlanRepository;

/**
 * Single background thread that applies queued accounting requests to the vbRunningCall table in
 * batches. It is created lazily through getInstance() and starts itself on construction.
 */
public class ActiveCall extends Thread {

    static Logger logger = Logger.getLogger(ActiveCall.class);
    private static ActiveCall activeCall = null;
    /**
     * Suffix that keys the forwarded leg of a call as its own row, e.g. session "abc" becomes
     * "abc_fwd". Status types 4, 5 and 6 all rely on it.
     */
    private static final String FWD ="_fwd";
    public LinkedBlockingQueue<AccountingRequestDTO> activeCallDTO = null;
    boolean running = false;
    ArrayList<AccountingRequestDTO> list;
    ArrayList <String> sqlList = null;
    private ArrayList<Object[]> paramList = null;

    /**
     * Removes every running-call row, whatever NAS wrote it. The constructor clears only this
     * server's rows. If getting the connection fails, stmt stays null and the close error is
     * swallowed.
     */
    public void deleteAllActiveCall() {
        String query = "delete from vbRunningCall";
        Statement stmt = null;
        Connection connection = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception ex) {
            logger.fatal("Failed to clear Active Call table while deleteAllActiveCall called.", ex);
        } finally {
            try {
                stmt.close();
            } catch (Exception ignore) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Drops rows left by an earlier run of this server, matched on its bind IP as a long, before
     * accepting new requests.
     */
    private ActiveCall() {
        list = new ArrayList<AccountingRequestDTO>();
        sqlList = new ArrayList <String> ();
        paramList = new ArrayList<Object[]>();
        String query = "delete from vbRunningCall where  nasIPAddress=" + IPConvert.stringToLong(ConfigurationConstants.orgBindIPStr);
        Statement stmt = null;
        Connection connection = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            stmt.executeUpdate(query);
        } catch (Exception ex) {
            logger.fatal("Failed to clear Active Call table while starting Radius Server.", ex);
        } finally {
            try {
                stmt.close();
            } catch (Exception ignore) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ignore) {
            }
        }
        // The queue must exist before start(), because run() reads activeCallDTO at once.
        activeCallDTO = new LinkedBlockingQueue<AccountingRequestDTO>();
        start();
    }

    /**
     * The outer check skips the lock once the instance exists. The check repeated inside the
     * synchronized method stops two racing callers from each building a thread.
     */
    public static ActiveCall getInstance() {
        if (activeCall == null) {
            createActiveCall();
        }
        return activeCall;
    }

    private static synchronized void createActiveCall() {
        if (activeCall == null) {
            activeCall = new ActiveCall();
        }
    }

    /**
     * JDBC parameters are 1-based, so params[0] binds to placeholder 1. A null is bound with an
     * explicit VARCHAR type rather than through setObject.
     */
    private static void bindParams(PreparedStatement ps, Object[] params) throws java.sql.SQLException {
        for (int p = 0; p < params.length; p++) {
            if (params[p] == null) ps.setNull(p + 1, Types.VARCHAR);
            else ps.setObject(p + 1, params[p]);
        }
    }

    /**
     * Blocks for one request, then drains only as many as were queued at that moment. Requests
     * arriving during the drain go to the next batch, which keeps each batch bounded.
     */
    public void run() {
        AccountingRequestDTO dto = null;
        running = true;
        while (running) {
            try {
                logger.debug("active call queue size:" + activeCallDTO.size());
                dto = activeCallDTO.take();
                list.add(dto);
                int  size = activeCallDTO.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        dto = activeCallDTO.take();
                        list.add(dto);
                    }
                }
                processRunningCallsUpdate(list);
                list.clear();

            } catch (Exception ee) {
                logger.fatal("Exception at inserting data to Active call:", ee);
            } finally {
                // Clearing here too means a batch that threw is dropped rather than reprocessed
                // with the next one.
                list.clear();
            }
        }

    }

    /**
     * Turns each request into one SQL string in sqlList and one parameter array in paramList. The
     * two lists must stay index-aligned: every builder adds its params only when it also returns a
     * non-null sql. Unknown status types add nothing.
     */
    private void processRunningCallsUpdate(ArrayList<AccountingRequestDTO> dtoList) {
        String sql =null;
        AccountingRequestDTO dto;
        for (int i = 0; i <dtoList.size(); i++) {
            dto = dtoList.get(i);
            switch (dto.Acct_Status_Type) {
            case 1: {
                sql = getSqlForUpdateTerInfo(dto);
                if(sql!=null)sqlList.add(sql);
                break;
            }
            case 2:
                sql = "delete from vbRunningCall where acctSessionId =?";
                sqlList.add(sql);
                paramList.add(new Object[] { dto.Acct_Session_Id });
                break;
            case 3: {
                sql = getSqlToInsertToRunningCall(dto);
                if(sql!=null)sqlList.add(sql);
                break;
            }
            case 4:
                sql = getSqlToInsertToRunningCallForFowardCall(dto);
                if(sql!=null)sqlList.add(sql);
                break;
            case 5:
                sql = getSqlForUpdateTerInfoForForwardCall(dto);
                if(sql!=null)sqlList.add(sql);
                break;
            case 6:
                String sessionid  =dto.Acct_Session_Id+FWD;
                 sql = "delete from vbRunningCall where acctSessionId =?";
                sqlList.add(sql);
                paramList.add(new Object[] { sessionid });
                break;
            case 7:
                sql = "update  vbRunningCall set routeID=?,terClientAccountID=? where acctSessionId =?";
                sqlList.add(sql);
                paramList.add(new Object[] { dto.routeID, dto.terClientAccountID, dto.Acct_Session_Id });
                break;
            }
        }//for  each request
        Connection connection = null;
        PreparedStatement stmt = null;

        // Each statement runs on its own. One failing is logged and the rest still run, so a batch
        // can be partly applied.
        try {
            if(sqlList.size()>0){
                connection = DatabaseManager.getInstance().getConnection();
                for (int i=0;i<sqlList.size();i++) {
                    try {
                        stmt = connection.prepareStatement(sqlList.get(i));
                        bindParams(stmt, paramList.get(i));
                        stmt.executeUpdate();
                    } catch (Exception ee) {
                        logger.fatal("Exception at processing running call update:", ee);
                    }
                    if (stmt != null) try {
                        stmt.close();
                    } catch (Exception ee) {
                    }
                    stmt = null;
                }
                sqlList.clear();
                paramList.clear();
            }//sql list size check
        } catch (Exception ee) {
            logger.fatal("Exception at processing running call updates:",ee);
        } finally {
            // Both lists are cleared even after an exception, so misaligned leftovers never reach
            // the next batch.
            sqlList.clear();
            paramList.clear();
            if (stmt != null) try {
                stmt.close();
            } catch (Exception ee) {
            }

            if (connection != null) try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Builds the insert for a new origination leg. It adds the parameters to paramList itself and
     * returns null, adding nothing, if building them throws.
     */
    private String getSqlToInsertToRunningCall(AccountingRequestDTO dto){
        String sql = null;
        long orgClientAccountID = dto.orgClientAccountID;
        String callingID = null;
        String orgDestCode = dto.orgDestCode;
        long orgRateID = dto.orgRateID;
        String dialedNumber = dto.Called_Station_Id_In;
        // callingID is always null here, so only the account check matters.
        if (orgClientAccountID != -1 && callingID == null) {
            ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
            if (allCallingIDList != null) {
                for (int i = 0; i < allCallingIDList.size(); i++) {
                    String temp = (String) allCallingIDList.get(i);
                    // Keeps the longest calling-ID prefix that the dialed number starts with. E.g.
                    // prefixes "12" and "123" with dialed "1235551" give callingID "123".
                    if (dto.Called_Station_Id_In.startsWith(temp)) if (callingID == null || callingID.length() < temp.length()) callingID = temp;
                }//for(allCallingIDList)
            }//if(allCallingIDList!=null)
        }//for getting origination client information
        // Strips the matched prefix: in the example, calledStationID becomes "5551". With no match
        // the full number is kept and incomingCallingID is stored as "".
        if(callingID!=null) dialedNumber =  dto.Called_Station_Id_In.substring(callingID.length());
        else callingID = "";
        try {
            // The sequence ID is consumed here, even if the statement later fails.
            Object[] params = new Object[] {
                  DatabaseManager.getInstance().getNextSequenceId("vbRunningCall"),
                  IPConvert.stringToLong(dto.h323_remote_address), IPConvert.stringToLong(dto.nas_IP_Address),
                  dto.User_Name, dto.Calling_Station_Id, orgClientAccountID, callingID,
                  dialedNumber, dto.h323_setup_time, orgDestCode, orgRateID,
                  dto.Acct_Session_Id, dto.routeID };
            sql = "insert into vbRunningCall (ID, orgIPAddress, nasIPAddress, userName,callingStationID, orgClientAccountID, incomingCallingID,calledStationID, setupTime,orgDestCode, orgRateID,acctSessionId,routeID) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            paramList.add(params);
        } catch (Exception ee) {
            sql = null;
        }
        return sql;
    }

    /**
     * Inserts the forwarded leg as a separate row under the "_fwd" session ID. The termination
     * side is filled from the origination data: the same prefix, orgDestCode as terDestCode, and
     * terRateID fixed at -1.
     */
    private String getSqlToInsertToRunningCallForFowardCall(AccountingRequestDTO dto){
        String sql = null;
        long orgClientAccountID = dto.orgClientAccountID;
        String callingID = dto.incomingPrefix;
        String orgDestCode = dto.orgDestCode;
        long orgRateID = dto.orgRateID;
        String dialedNumber = dto.Called_Station_Id_In;
        if (callingID != null) {
            dialedNumber =  dto.Called_Station_Id_In.substring(callingID.length());
        }
        else   callingID = "";
        long terClientAccountID = dto.terClientAccountID;
        String terDestCode = dto.orgDestCode;
        long terRateID = -1;
        try {
            String acct_Session_Id =  dto.Acct_Session_Id+FWD;
            Object[] params = new Object[] {
                  DatabaseManager.getInstance().getNextSequenceId("vbRunningCall"),
                  IPConvert.stringToLong(dto.h323_remote_address), IPConvert.stringToLong(dto.nas_IP_Address),
                  dto.User_Name, dto.Calling_Station_Id, orgClientAccountID, callingID,
                  dialedNumber, dto.h323_setup_time, orgDestCode, orgRateID,
                  acct_Session_Id, dto.routeID, IPConvert.stringToLong(dto.terminating_IP_Address), terClientAccountID, callingID, terDestCode, terRateID };
            sql = "insert into vbRunningCall (ID, orgIPAddress, nasIPAddress, userName,callingStationID, orgClientAccountID, incomingCallingID,calledStationID, setupTime,orgDestCode, orgRateID,acctSessionId,routeID, terIPAddress,terClientAccountID,outgoingCallingID,terDestCode,terRateID) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            paramList.add(params);
        } catch (Exception ee) {
            sql = null;
        }
        return sql;
    }
    /**
     * Builds the update that fills the termination side of an existing row, keyed by the plain
     * session ID.
     */
    private String getSqlForUpdateTerInfo(AccountingRequestDTO dto){
        String sql = null;
        try {
            long terClientAccountID = dto.terClientAccountID;
            String callingID = dto.terPrefix;
            String calledStationIDOut = dto.Called_Station_Id_Out;
            String terDestCode = null;
            long terRateID = -1;
            // -1 means the termination account is not yet known. It is looked up from the
            // terminating address, port and number. If that still gives -1, terPrefix is kept as
            // is and the number is not stripped.
            if (terClientAccountID == -1) {
                terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(dto.terminating_IP_Address, dto.terminatingPort, dto.Called_Station_Id_Out,dto.forwardedCallByRoute);
                if (terClientAccountID != -1) {
                    ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
                    if (allCallingIDList != null) {
                        for (int i = 0; i < allCallingIDList.size(); i++) {
                            String temp = (String) allCallingIDList.get(i);
                            // terPrefix, if set, is the starting candidate; only a longer matching
                            // calling ID replaces it.
                            if (dto.Called_Station_Id_Out.startsWith(temp)) {
                                if (callingID == null || callingID.length() < temp.length()) {
                                    callingID = temp;
                                }
                            }
                        } //for(allCallingIDList)
                        if (callingID != null) calledStationIDOut = dto.Called_Station_Id_Out.substring(callingID.length());
                        else callingID = "";
                    }
                }

            } else if (callingID != null) calledStationIDOut = dto.Called_Station_Id_Out.substring(callingID.length());
            else callingID = "";
            // A non-empty terDestCode from the request replaces the stripped number used for the
            // rate lookup.
            if(dto.terDestCode !=null && dto.terDestCode.length()>0) calledStationIDOut = dto.terDestCode;
            ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
            if (clientDTO != null) {
                if (clientDTO.getTerRatePlanID() != -1) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // getRateID fills "DESTINATION_CODE" into the map. When there is no rate plan
                    // or no code, the code is derived from the number below.
                    terRateID = RatePlanRepository.getInstance().getRateID(clientDTO.getTerRatePlanID(), calledStationIDOut, map);
                    terDestCode = map.get("DESTINATION_CODE");
                }
            }
            if(terDestCode ==null){
                    BillGenerator bg = new BillGenerator();
                    String destCode = bg.getDestinationCodeFromDialNumber(calledStationIDOut);
                terDestCode =destCode ;
            }
            // Stored as 1 or 0 here; updateTerInfoToActiveCall binds the same column with
            // setBoolean.
            int proxyCall = 1;
            if(!dto.isProxyCall){
                proxyCall = 0;
            }
            Object[] params = new Object[] {
                            IPConvert.stringToLong(dto.terminating_IP_Address), terClientAccountID, callingID,
                            dto.h323_connect_time, System.currentTimeMillis(), terDestCode,
                            terRateID, dto.Src_Codec, dto.Dst_Codec, dto.routeID, proxyCall,
                            dto.orgMediaIP, dto.terMediaIP, dto.Acct_Session_Id };
            sql = "update  vbRunningCall set  terIPAddress=? , terClientAccountID=?, outgoingCallingID=?,connectTime=?,acctUpdateTime=?, terDestCode=?, terRateID=?,orgCodec=?, terCodec=? ,routeID=?,isProxy=?,orgMediaIP=?,terMediaIP=?   where acctSessionId=?";
            paramList.add(params);

        } catch (Exception ee) {
            logger.fatal("Exception at updating terminating info for accounting start request",ee);
        }
        return sql;
    }
    /**
     * Only sets connect and update times on the forwarded row.
     */
    private String getSqlForUpdateTerInfoForForwardCall(AccountingRequestDTO dto){
        String sql = null;
        try {
           String acctSessionID = dto.Acct_Session_Id+FWD;
           Object[] params = new Object[] { dto.h323_connect_time, System.currentTimeMillis(), acctSessionID };
           sql = "update  vbRunningCall set  connectTime=?,acctUpdateTime=? where acctSessionId=?";
           paramList.add(params);

        } catch (Exception ee) {
            logger.fatal("Exception at updating terminating info for accounting start request",ee);
        }
       return sql;
    }


    /**
     * Synchronous form of getSqlForUpdateTerInfo, run on the caller's thread. Unlike the queued
     * path, outgoingCallingID can be bound as null when no prefix applies.
     */
    void updateTerInfoToActiveCall(AccountingRequestDTO dto) {
        Connection connection = null;
        PreparedStatement ps = null;
        Statement stmt = null;


        Connection failedConnection = null;
        PreparedStatement failedStmt= null;
        try {
            long terClientAccountID = dto.terClientAccountID;
            String callingID = dto.terPrefix;
            String calledStationIDOut = dto.Called_Station_Id_Out;
            String terDestCode = null;
            long terRateID = -1;
            if (terClientAccountID == -1) {
                terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(dto.terminating_IP_Address, dto.terminatingPort, dto.Called_Station_Id_Out,dto.forwardedCallByRoute);
                if (terClientAccountID != -1) {
                    ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
                    if (allCallingIDList != null) {
                        for (int i = 0; i < allCallingIDList.size(); i++) {
                            String temp = (String) allCallingIDList.get(i);
                            if (dto.Called_Station_Id_Out.startsWith(temp)) {
                                if (callingID == null || callingID.length() < temp.length()) {
                                    callingID = temp;
                                }
                            }
                        } //for(allCallingIDList)
                        if (callingID != null) calledStationIDOut = dto.Called_Station_Id_Out.substring(callingID.length());
                    }
                }
            } else if (callingID != null) calledStationIDOut = dto.Called_Station_Id_Out.substring(callingID.length());
            ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
            if (clientDTO != null) {
                if (clientDTO.getTerRatePlanID() != -1) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    terRateID = RatePlanRepository.getInstance().getRateID(clientDTO.getTerRatePlanID(), calledStationIDOut, map);
                    terDestCode = map.get("DESTINATION_CODE");
                }
            }
            if(terDestCode ==null){
                    BillGenerator bg = new BillGenerator();
                    String destCode = bg.getDestinationCodeFromDialNumber(calledStationIDOut);
                terDestCode =destCode ;
            }
            String query = "update  vbRunningCall set  terIPAddress=? , terClientAccountID=?, outgoingCallingID=?,connectTime=?,acctUpdateTime=?, terDestCode=?, terRateID=?,orgCodec=?, terCodec=? ,routeID=?,isProxy=?,orgMediaIP=?,terMediaIP=?   where acctSessionId=?";
            connection = DatabaseManager.getInstance().getConnection();
            ps = connection.prepareStatement(query);
            stmt = connection.createStatement();

            int field = 1;
            ps.setLong(field++, IPConvert.stringToLong(dto.terminating_IP_Address));
            ps.setLong(field++, terClientAccountID);
            ps.setString(field++, callingID);
            ps.setLong(field++, dto.h323_connect_time);
            ps.setLong(field++, System.currentTimeMillis());
            ps.setString(field++, terDestCode);
            ps.setLong(field++, terRateID);
            ps.setString(field++, dto.Src_Codec);
            ps.setString(field++, dto.Dst_Codec);
            ps.setLong(field++, dto.routeID);
            ps.setBoolean(field++, dto.isProxyCall);
            ps.setLong(field++, dto.orgMediaIP);
            ps.setLong(field++, dto.terMediaIP);
            ps.setString(field++, dto.Acct_Session_Id);
            // The running-call update is executed before the media IP insert, so a failure there
            // leaves the update in place.
            ps.executeUpdate();
            if (dto.mediaIP.length() != 0) {
                // The row goes through DatabaseManagerFailed's connection, while its ID comes from
                // DatabaseManager's sequence.
                failedConnection =  DatabaseManagerFailed.getInstance().getConnection();
                failedStmt = failedConnection.prepareStatement("insert into vbSuccessfulMediaIP( smID ,acctSessionID, smMediaIP) values (?,?,?)");
                failedStmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbSuccessfulMediaIP"));
                failedStmt.setString(2, dto.Acct_Session_Id);
                failedStmt.setString(3, dto.mediaIP);
                failedStmt.execute();
            }//mediaIP.length()!=0

        } catch (Exception ex) {
            logger.fatal("Failed to add in  Active Call table.",ex);
        } finally {
            try {
                ps.close();
            } catch (Exception ignore) {
            }
            try {
                stmt.close();
            } catch (Exception ignore) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ignore) {
            }

            if(failedStmt !=null)try {
                failedStmt.close();
            } catch (Exception ignore) {
            }
            if (failedConnection != null) try {
                DatabaseManagerFailed.getInstance().freeConnection(failedConnection);
            } catch (Exception e1) {
                ;
            }
        }
    }

    /**
     * Synchronous insert of an origination leg. It returns without writing when the called number
     * is null or empty. incomingCallingID is null, not "", when no prefix matched.
     */
    void InsertToActiveCall(AccountingRequestDTO dto) {
        if (dto.Called_Station_Id_In == null || dto.Called_Station_Id_In.length() == 0) return;
        Connection connection = null;
        PreparedStatement ps = null;
        try {

            long orgClientAccountID = dto.orgClientAccountID;
            String callingID = null;
            String orgDestCode = dto.orgDestCode;
            long orgRateID = dto.orgRateID;
            String dialedNumber = dto.Called_Station_Id_In;
            if (orgClientAccountID != -1 && callingID == null) {
                ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
                if (allCallingIDList != null) {
                    for (int i = 0; i < allCallingIDList.size(); i++) {
                        String temp = (String) allCallingIDList.get(i);
                        if (dto.Called_Station_Id_In.startsWith(temp)) if (callingID == null || callingID.length() < temp.length()) callingID = temp;
                    } //for(allCallingIDList)
                }
            } //for getting origination client information
            if(callingID!=null) dialedNumber =  dto.Called_Station_Id_In.substring(callingID.length());
            connection = DatabaseManager.getInstance().getConnection();
            String query = "insert into vbRunningCall (ID, orgIPAddress, nasIPAddress, userName,callingStationID, orgClientAccountID, incomingCallingID,calledStationID, setupTime,orgDestCode, orgRateID,acctSessionId,routeID) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ps = connection.prepareStatement(query);
            ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbRunningCall"));
            ps.setLong(2, IPConvert.stringToLong(dto.h323_remote_address));
            ps.setLong(3, IPConvert.stringToLong(dto.nas_IP_Address));
            ps.setString(4, dto.User_Name);
            ps.setString(5, dto.Calling_Station_Id);
            ps.setLong(6, orgClientAccountID);
            ps.setString(7, callingID);
            ps.setString(8, dialedNumber);
            ps.setLong(9, dto.h323_setup_time);
            ps.setString(10, orgDestCode);
            // -1 means no rate and is stored as SQL NULL.
            if (orgRateID == -1) ps.setString(11, null);
            else ps.setLong(11, orgRateID);
            ps.setString(12, dto.Acct_Session_Id);
            ps.setLong(13, dto.routeID);
            ps.execute();
        } catch (Exception ex) {
            logger.fatal("Failed to add in  Active Call table.",ex);
        } finally {
            try {
                ps.close();
            } catch (Exception ignore) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ignore) {
            }
        }
    }

    public void updateRouteID(long routeID,String sessionID) {
        String query = "update vbRunningCall set routeID = ?  where  acctSessionId =? ";
        PreparedStatement ps = null;
        Connection connection = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            ps = connection.prepareStatement(query);
            ps.setLong(1, routeID);
            ps.setString(2, sessionID);
            ps.executeUpdate();
        } catch (Exception ex) {
            logger.fatal("Failed to update  route ID in active  Call table.",ex);
        } finally {
            try {
                ps.close();
            } catch (Exception ignore) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ignore) {
            }
        }
    }

    public void removeActiveCall(AccountingRequestDTO dto) {
        String query = "delete from vbRunningCall where acctSessionId = ?";
        PreparedStatement ps = null;
        Connection connection = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            ps = connection.prepareStatement(query);
            ps.setString(1, dto.Acct_Session_Id);
            ps.execute();
        } catch (Exception ex) {
            logger.fatal("Failed to clear Active Call with Acct_Session_Id="+dto.Acct_Session_Id,ex);
        } finally {
            try {
                ps.close();
            } catch (Exception ignore) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception ignore) {
            }
        }
    }
    /**
     * Fills destinationCode[0] from the origination rate plan and destinationCode[1] from the
     * termination plan. The array needs at least two slots. Both stay null when the incoming
     * number is null or empty.
     */
    public void getDestinationCodeFromClientRate(long orgClientAccountID, long terClientAccountID, String incommingDialedNumber, String outgoingDialedNumber, String[] destinationCode, long[] rateID, Statement stmt) throws Exception {
            destinationCode[1] = null;
            destinationCode[0] = null;
            if (incommingDialedNumber == null || incommingDialedNumber.length() == 0) return;
            // Always true, since both slots were just reset to null.
            if (destinationCode[0] == null) {
                ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
                if (clientDTO != null) {
                    if (clientDTO.getRatePlanID() != -1) {
                        HashMap destMap = new HashMap();
                        // The returned rate ID is not kept; only the destination code from the map
                        // is used.
                        RatePlanRepository.getInstance().getRateID(clientDTO.getRatePlanID(), incommingDialedNumber, destMap);
                        destinationCode[0] = (String) destMap.get("DESTINATION_CODE");
                    }
                }
            }
            if (destinationCode[1] == null) {
                ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
                if (clientDTO != null) {
                    if (clientDTO.getTerRatePlanID() != -1) {
                        HashMap destMap = new HashMap();
                        RatePlanRepository.getInstance().getRateID(clientDTO.getTerRatePlanID(), outgoingDialedNumber, destMap);
                        destinationCode[1] = (String) destMap.get("DESTINATION_CODE");
                    }
                }
            }
    }

    /**
     * Builds an SQL-style ID list, e.g. IDs 4, 7 and 9 give "(4,7,9)". An empty list gives "()".
     * The capacity is only an initial size guess.
     */
    private StringBuffer getDestinationBuffer(ArrayList destList) {
        StringBuffer destInStr = new StringBuffer(destList.size() * 5);
        Iterator it = destList.iterator();
        boolean first = true;
        DestinationDTO dto;
        destInStr.append('(');
        while (it.hasNext()) {
            dto = (DestinationDTO) it.next();
            if (first) first = false;
            else destInStr.append(',');
            destInStr.append(dto.m_destinationID);
        }
        destInStr.append(')');
        return destInStr;
    }
}
