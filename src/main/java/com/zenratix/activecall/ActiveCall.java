/*
 * Keeps the vbRunningCall table as a live list of calls in progress, built from accounting
 * requests. ActiveCall is a lazily created singleton thread: creating it empties the table and
 * starts run(), which repeatedly deletes rows whose acctUpdateTime is older than UPDATE_INTERVAL.
 * addActiveCall drops repeat requests using two in-memory key maps, resolves the originating and
 * terminating accounts, strips their calling-ID prefixes, looks up rates and destination codes,
 * and then inserts a row. updateActiveCall refreshes a row's update time so the sweeper keeps it,
 * and removeActiveCall deletes the row and clears the map key. Every database method catches and
 * logs its own exceptions, so callers never see a failure.
 */
package com.zenratix.activecall;

import billing.BillGenerator;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import destination.DestinationDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pin.PinRepository;

import rateplan.RatePlanRepository;

public class ActiveCall extends Thread {
	/**
	 * Single shared instance, assigned only inside the synchronized createActiveCall.
	 */
	private static ActiveCall activeCall;
	static Logger logger = Logger.getLogger(ActiveCall.class);
	/**
	 * Sweep period in milliseconds. The first sleep in run() uses whatever value is set beforehand
	 * (0 if never assigned). After each sleep it is reloaded as configuration value 5 times 1000,
	 * so that setting is read in seconds.
	 */
	public static long UPDATE_INTERVAL;

	/**
	 * Used as a set (value equals key) of "sessionId;senderAddress" strings for NAS types other
	 * than 1, 2, 4 and 10. A key already present makes addActiveCall only refresh the call.
	 */
	HashMap acctSessionIDMap = new HashMap();
	/**
	 * Used as a set of incoming called station IDs for NAS types 1, 2, 4 and 10. removeActiveCall
	 * drops entries only for types 1, 2 and the two Cisco types.
	 */
	HashMap acctDialedNumberMap = new HashMap();
	
	/**
	 * 
	 * @return the total running call for this client. 
	 * For customer types 1 and 3 the client's own running calls are counted,
	 * for customer type 4 the running calls of the client and of all
	 * clients below it are counted, otherwise 0 is returned.
	 */
	public static int getTotalRunningCalls(ClientDTO clientDTO){
		int totalRunningCall=0;
		int customerTypeID = clientDTO.getCustomerTypeID();
		long clientAccountID = clientDTO.getAccountID();
		
		// For these types, a single count query on the client's own account gives the result.
		if(customerTypeID==1 
			||customerTypeID==3){		
			String query = "select count(*) from vbRunningCall where orgClientAccountID = ?";
	
			Connection connection = null;
			PreparedStatement ps = null; 
			try{
				connection = DatabaseManager.getInstance().getConnection();
				ps = connection.prepareStatement(query);
				ps.setLong(1, clientAccountID);
				ResultSet r = ps.executeQuery();
				if(r.next()){
					totalRunningCall=r.getInt(1);
				}
				r.close();
			}catch (Exception ex){
				logger.fatal("Failed to get total Running Call for Client:" + clientAccountID, ex);
			}finally{
				try{
					// close and freeConnection are wrapped separately, so a null statement left by
					// a failed getConnection cannot stop the connection from being freed. On any
					// error, the count gathered so far is returned.
					ps.close();
				}catch(Exception e){
				}
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch(Exception e){
				}
			}
		}else if(customerTypeID==4){
			// Every running call is read, and each one walks up the parent chain, so the cost
			// grows with row count times hierarchy depth.
			String query = "select orgClientAccountID from vbRunningCall";
	
			Connection connection = null;
			Statement stmt = null;
			try{
				connection = DatabaseManager.getInstance().getConnection();
				stmt = connection.createStatement();
				ResultSet r = stmt.executeQuery(query);
				while(r.next()){
					long accountID = r.getLong("orgClientAccountID");
					//for each call, walk up its parent accounts and check if one of them
					//is this client
					while(accountID!=-1){
						if(accountID==clientAccountID){
							totalRunningCall++;
							break;
						}
						ClientDTO tempClientDTO = ClientRepository.getInstance().getClient(accountID);
						// An account missing from the repository ends the walk, and that call is
						// not counted.
						if(tempClientDTO==null){
							break;
						}
						accountID=tempClientDTO.getParentAccountNo();
					}
				}
				r.close();
			}catch (Exception ex){
				logger.fatal("Failed to get total Running Call for Client:" + clientAccountID, ex);
			}finally{
				try{
					stmt.close();
				}catch(Exception e){
				}
				try{
					DatabaseManager.getInstance().freeConnection(connection);
				}catch(Exception e){
				}
			}		
		}
		
		return totalRunningCall;
	}
	
	/**
	 * Fills the terminating-side columns of a row already present for this Acct_Session_Id. If no
	 * row matches, the update changes nothing.
	 */
	public void updateTerInfoToActiveCall(AccountingRequestDTO accountingRequestDTO, String senderAddress ){
		String query = "update  vbRunningCall set "+ 
		" terIPAddress=? , terClientAccountID=?," +
		" outgoingCallingID=?,connectTime=?,acctUpdateTime=?, terDestCode=?, terRateID=?,"+
		"orgCodec=?, terCodec=? ,routeID=? "+
		" where acctSessionId=?";
         
    	Connection connection = null;     	
		PreparedStatement ps=null;	
		Connection failedConnection=null;
		PreparedStatement failedStmt=null;
		Statement stmt=null;		

		try{
			// -1 in terClientAccountID means the request did not name the terminating account.
			long terKey = accountingRequestDTO.terClientAccountID;
			String userOutgoingCallingID = accountingRequestDTO.terPrefix;
			String outgoingCalledStationID=accountingRequestDTO.Called_Station_Id_Out;
			String terDestCode=null;
			long terRateID=-1;
			if(terKey==-1){
				//trying to find the terClientAccountID from radius client
				terKey = AccountingAuthenticationUtil.getTerminatingClientAccountID(accountingRequestDTO.terminating_IP_Address,accountingRequestDTO.terminatingPort,accountingRequestDTO.Called_Station_Id_Out,accountingRequestDTO.forwardedCallByRoute);

				//trying to find calling id if not found
				if (terKey != -1 ) {
					// Longest-prefix match against the terminating account's calling IDs. For
					// example, with ["88", "8801"] and an outgoing number of "8801712345", the
					// result is "8801". A longer match also replaces a terPrefix supplied in the
					// request.
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terKey);
					if (allCallingIDList != null) {
						for (int i=0; i<allCallingIDList.size(); i++) {
							String temp = (String)allCallingIDList.get(i);
							if (accountingRequestDTO.Called_Station_Id_Out.startsWith(temp)) {
								//a calling id is found. now finding the greater one
								if ((userOutgoingCallingID!=null) && (userOutgoingCallingID.length()<temp.length())) {
									userOutgoingCallingID = temp;
								}
								else if (userOutgoingCallingID==null) {
									userOutgoingCallingID = temp;
								}								
							}
						}
						if (userOutgoingCallingID!=null) {
							// Removes the chosen prefix, leaving the number that is used for the
							// rate lookup.
							outgoingCalledStationID = accountingRequestDTO.Called_Station_Id_Out.substring(userOutgoingCallingID.length());
						}																	
					}
				}		
			}else{
				//the outgoing calling id is already given,
				//get the outgoing called station id.
				if (userOutgoingCallingID!=null) {
					// Assumes Called_Station_Id_Out starts with the supplied prefix, because only
					// its length is used to cut the string.
					outgoingCalledStationID = accountingRequestDTO.Called_Station_Id_Out.substring(userOutgoingCallingID.length());
				}	
			}			
			//first getting the ratePlan of the client
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terKey);
			if(clientDTO!=null){
				if (clientDTO.getTerRatePlanID()!=-1) {
					//then get the rate from the ter ratePlan
					HashMap<String,String> map = new HashMap <String,String>();
					// getRateID returns the rate ID and puts the destination code into the map
					// under DESTINATION_CODE.
					terRateID = RatePlanRepository.getInstance().getRateID(clientDTO.getTerRatePlanID(), outgoingCalledStationID, map);
					terDestCode = map.get("DESTINATION_CODE");
				}						
			}
		    // With no rate plan or no code from it, the destination code is derived from the
		    // dialed digits instead.
		    if(terDestCode == null) {
		    	BillGenerator bg = new BillGenerator();
		    	String destCode=bg.getDestinationCodeFromDialNumber(outgoingCalledStationID);
		    	terDestCode = destCode;
		    }
			
			connection = DatabaseManager.getInstance().getConnection();		
			ps=connection.prepareStatement(query);			
			stmt =connection.createStatement();						
			// The order of the field++ calls must match the placeholder order in the query, ending
			// with the WHERE session ID.
			int field=1;			
			// IP addresses are stored as numbers produced by IPConvert.
			ps.setLong(field++,IPConvert.stringToLong(accountingRequestDTO.terminating_IP_Address)); 			
			ps.setLong(field++,terKey);
			ps.setString(field++,userOutgoingCallingID);
			ps.setLong(field++,accountingRequestDTO.h323_connect_time);
			ps.setLong(field++,System.currentTimeMillis());
			ps.setString(field++,terDestCode);
			ps.setLong(field++,terRateID);
			ps.setString(field++,accountingRequestDTO.Src_Codec);
			ps.setString(field++,accountingRequestDTO.Dst_Codec);
			ps.setLong(field++,accountingRequestDTO.routeID);
			ps.setString(field++,accountingRequestDTO.Acct_Session_Id);

			 ps.executeUpdate();			 

			// A non-empty mediaIP is also logged. The ID comes from the main DatabaseManager
			// sequence, but the insert goes through a DatabaseManagerFailed connection.
			if (accountingRequestDTO.mediaIP.length() !=0) {				 
				 failedConnection = DatabaseManagerFailed.getInstance().getConnection(); 
				 query = "insert into vbSuccessfulMediaIP("+                                            
				 " smID "+ 
				 ",acctSessionID,"+
				 " smMediaIP"+ 
				 ") values (?,?,?)";
				 long smID = DatabaseManager.getInstance().getNextSequenceId("vbSuccessfulMediaIP");
				 failedStmt=failedConnection.prepareStatement(query);
				 failedStmt.setLong(1, smID);
				 failedStmt.setString(2, accountingRequestDTO.Acct_Session_Id);
				 failedStmt.setString(3, accountingRequestDTO.mediaIP);
				 failedStmt.execute(); 				 
			 }

		} catch (Exception ex) {
			logger.fatal("Failed to add in  Active Call table.",ex);
		}finally{
			try{
				ps.close();
			}catch(Exception e){
			}
			try{
				stmt.close();
			}catch(Exception e){
			}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception e){
			}								
			if(failedStmt!=null){
				try{
					failedStmt.close();
				}catch(Exception e){
				}
			}
			if(failedConnection!=null){
				try{
					DatabaseManagerFailed.getInstance().freeConnection(failedConnection);
				}catch(Exception e){
				}
			}			
		}			
		
	}
	
	/**
	 * Both key maps are cleared together with the table, so no stale key can suppress a later
	 * insert. Unlike the constructor, this does not start the sweeper.
	 */
	public void deleteAllActiveCall(){
		acctSessionIDMap.clear();
		acctDialedNumberMap.clear();
		
		String query = "delete from vbRunningCall";

		Connection connection = null;
		Statement stmt = null;
		try{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			stmt.executeUpdate(query);	    	
		}catch (Exception ex){
			logger.fatal("Failed to clear Active Call table while deleteAllActiveCall called.", ex);
		}finally{
			try{
				stmt.close();
			}catch(Exception e){
			}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception e){
			}
		}				
			
		
	}
	
	/**
	 * start() runs only after the delete succeeds. If clearing the table throws, the cleanup
	 * thread is never started.
	 */
	private ActiveCall(){
		//Deleting all calls left in the active call table,
		//then starting the cleanup thread
		String query = "delete from vbRunningCall";

		Connection connection = null;
		Statement stmt = null;
		try{
	    	connection = DatabaseManager.getInstance().getConnection();
	    	stmt = connection.createStatement();
	    	stmt.executeUpdate(query);	   
			start();
    	}catch (Exception ex){
    		logger.fatal("Failed to clear Active Call table while starting Radius Server.", ex);
    	}finally{
			try{
				stmt.close();
			}catch(Exception e){
			}
			try{
		    	DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception e){
			}    	
		}
	}

	/**
	 * The unsynchronized null check skips locking once the instance exists; createActiveCall
	 * rechecks under the lock.
	 */
	public static ActiveCall getInstance() {
		if(activeCall == null)
			createActiveCall();
		return activeCall;
	}

	/**
	 * Each pass sleeps, reloads the interval, and deletes every row last updated before now minus
	 * the interval. For example, a setting of 60 with now = 1,000,000 ms deletes rows whose
	 * acctUpdateTime is below 940,000.
	 */
	public void run(){
		//Deleting the calls which are not updated for more than UPDATE_INTERVAL
		while(true){
			Connection connection = null;
			Statement stmt = null;
			try{
				Thread.sleep(UPDATE_INTERVAL);
				
				// If the setting is missing or not numeric, the exception skips this pass's
				// delete, the previous interval is kept, and the loop continues.
				UPDATE_INTERVAL = 1000*Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(5L));
				
				// The cutoff is a computed long, so it is concatenated directly into the SQL.
				String query = new StringBuilder(
				"delete from vbRunningCall where acctUpdateTime <").append(System.currentTimeMillis()-UPDATE_INTERVAL).toString();
				
		    	connection = DatabaseManager.getInstance().getConnection();
		    	stmt = connection.createStatement();
		    	stmt.executeUpdate(query);			    	
	    	}catch (Exception ex){
	    		logger.fatal("Failed to clear Active Call ", ex);
	    	}finally{
				try{
					stmt.close();
				}catch(Exception e){
				}
				try{
			    	DatabaseManager.getInstance().freeConnection(connection);
				}catch(Exception e){
				}				    	
			}

		}
	}
	/**
	 * The second null check under the class lock ensures that two threads passing getInstance's
	 * check at once build only one instance.
	 */
	private static synchronized void createActiveCall() {
		if(activeCall == null)
			activeCall = new ActiveCall();
	}

	/**
	 * Registers a call from an accounting request. Only the first request per key is inserted;
	 * later ones go to updateActiveCall, which matches by session ID and returns early when the
	 * terminating IP is missing or "-1".
	 */
	public void addActiveCall(AccountingRequestDTO accountingRequestDTO, String senderAddress){
	
		// Before adding a call to the active call table, making sure the calledStationIDIn is not null
		if (accountingRequestDTO.Called_Station_Id_In == null || accountingRequestDTO.Called_Station_Id_In.length() == 0) {
			return;
		}		
		// Decides how a repeat request is recognised: NAS types 1, 2, 4 and 10 by dialed number
		// alone, all others by session ID plus sender address.
		int radiusServerType=SharedSecret.getInstance().getNASTypeID(senderAddress);
		if (radiusServerType==1 
		  ||radiusServerType==2
		  ||radiusServerType==4
		  ||radiusServerType==10) {	
			String callKey=accountingRequestDTO.Called_Station_Id_In;
			if(acctDialedNumberMap.get(callKey)==null){			
				acctDialedNumberMap.put(callKey,callKey);
			}else{
				//if there is a call already with the same dialed number,
				//only its update time is refreshed. then return.
				updateActiveCall(accountingRequestDTO);
				return;
			}
		}else{
			// Including the sender address lets two NAS devices reuse the same session ID without
			// clashing.
			String callKey = new StringBuilder().append(accountingRequestDTO.Acct_Session_Id)
			.append(';')
			.append(senderAddress).toString();		
			if(acctSessionIDMap.get(callKey)==null){			
				acctSessionIDMap.put(callKey,callKey);
			}else{
				//if there is a call already coming with same sessionID,
				//only its update time is refreshed. then return
				updateActiveCall(accountingRequestDTO);
				return;
			}
		}		
				
		
		// 22 columns; the setter indexes further down must follow this order.
		String query = "insert into vbRunningCall "	
			+ 		"(ID," 
					+	" orgIPAddress," 
					+	" nasIPAddress," 
					+	" terIPAddress," 
					+	" userName,"
					+	" callingStationID," 
					+	" orgClientAccountID," 
					+	" terClientAccountID," 
					+	" incomingCallingID,"					
					+	" outgoingCallingID,"
					+	" calledStationID," 
					+	" setupTime," 
					+	" connectTime," 
					+	" acctUpdateTime," 
					+   " orgDestCode," 
					+   " orgRateID,"					
					+   " terDestCode,"
					+   " terRateID,"	
					+	" orgCodec," 
					+	" terCodec," 
					+	" acctSessionId,"										
					+	"routeID)" 
					+   " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		Connection connection = null;     	
		PreparedStatement ps=null;	
		Connection failedConnection=null;
		PreparedStatement failedStmt=null;
		Statement stmt=null;
		try{			
			connection = DatabaseManager.getInstance().getConnection();	 			 				 				 			
			ps=connection.prepareStatement(query);															
			stmt =  connection.createStatement();						
			
			//first assigning the keys from the data in the accounting
			long originkey = accountingRequestDTO.orgClientAccountID;				
			long terKey = accountingRequestDTO.terClientAccountID;				
						
			String callingID=null;
			String destCode=null;			
			String terDestCode=null;
			String incomingCallingID=null;
			long rateId=-1;
			long terRateID=-1;
			String incommingCalledStationID=accountingRequestDTO.Called_Station_Id_In;
			
			if(terKey==-1){
				//trying to find the terClientAccountID from radius client
				terKey = AccountingAuthenticationUtil.getTerminatingClientAccountID(accountingRequestDTO.terminating_IP_Address,accountingRequestDTO.terminatingPort,accountingRequestDTO.Called_Station_Id_Out,accountingRequestDTO.forwardedCallByRoute );
			}
			
			// Originating account resolved from user name, numbers, remote address and port when
			// the request gave -1.
			if(originkey==-1){
				//trying to find the  originKey from radius client
				originkey = AccountingAuthenticationUtil.getOriginatingClientAccountID(accountingRequestDTO.User_Name,accountingRequestDTO.Called_Station_Id_In,accountingRequestDTO.Calling_Station_Id,accountingRequestDTO.h323_remote_address,accountingRequestDTO.orgPort);
				
			}
			// Stays 0 if configuration value 30 is missing or not a number.
			int freePintoPinCall=0;
			//getting the radius configuration value for free Pin to Pin call
			try{
				freePintoPinCall = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(30L));
			}catch (Exception e) {

			}
			
			// The prefix, destination code and rate lookups are skipped only when the terminating
			// account has a PIN and value 30 is non-zero. In that case, both calling IDs, both
			// destination codes and both rates are stored as null.
			if(PinRepository.getInstance().getPinByAccountID(terKey)==null||freePintoPinCall==0){
				if (originkey != -1 ) {
					// callingID is always null at this point, so the lookup always runs once
					// originkey is known.
					if(callingID == null) {
						//if calling id is not found from givin data, trying to find it from radius client
						ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(originkey);
						if (allCallingIDList != null) {
							for (int i=0; i<allCallingIDList.size(); i++) {
								String temp = (String)allCallingIDList.get(i);
								// Same longest-prefix rule as the terminating side: among the
								// originating account's calling IDs that start the incoming
								// number, the longest wins.
								if (accountingRequestDTO.Called_Station_Id_In.startsWith(temp)) {
									//a calling id is found. now finding the greater one
									if ((callingID!=null) && (callingID.length()<temp.length())) {
										callingID = temp;
									}
									else if (callingID==null) {
										callingID = temp;
									}								
								}
							}
						}								
					}
				}			
				
				if (accountingRequestDTO.Called_Station_Id_In != null) {					
					if (callingID!=null) {
						// The incoming number, minus its prefix, is what is stored as
						// calledStationID and used for the originating rate.
						incommingCalledStationID = accountingRequestDTO.Called_Station_Id_In.substring(callingID.length());
					}
				}
				// The originating prefix is saved first, because callingID is then reused for the
				// terminating prefix that goes into outgoingCallingID.
				incomingCallingID=callingID;
				callingID=null;
				if (terKey != -1 ) {
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terKey);
					if (allCallingIDList != null) {
						for (int i=0; i<allCallingIDList.size(); i++) {
							String temp = (String)allCallingIDList.get(i);
							if (accountingRequestDTO.Called_Station_Id_Out.startsWith(temp)) {
								//a calling id is found. now finding the greater one
								if ((callingID!=null) && (callingID.length()<temp.length())) {
									callingID = temp;
								}
								else if (callingID==null) {
									callingID = temp;
								}								
							}
						}
						if (callingID!=null) {
							// This changes the request object itself, so the caller sees
							// Called_Station_Id_Out without its prefix afterwards.
							accountingRequestDTO.Called_Station_Id_Out = accountingRequestDTO.Called_Station_Id_Out.substring(callingID.length());
						}																	
					}
				}
				

				// Both rates default to -1, and getDestinationCodeFromClientRate leaves a slot
				// unchanged when the matching account has no rate plan.
				long[] outRate= new long[2];
				outRate[0]=-1;
				outRate[1]=-1;
				String[] result = new String[2];	
				getDestinationCodeFromClientRate(originkey,terKey, incommingCalledStationID,accountingRequestDTO.Called_Station_Id_Out,result,outRate,stmt);
				destCode=result[0];
				rateId= outRate[0];
				terRateID = outRate[1];
				terDestCode = result[1];
				// A missing code on either side is filled from the incoming number, including on
				// the terminating side.
				if(result[0] == null || result[1]==null) {
					logger.debug( "org dest code:"+result[0] + " ter dest code:"+result[1]);							
					BillGenerator bg = new BillGenerator();
					String tempCode=bg.getDestinationCodeFromDialNumber(incommingCalledStationID);	
					if(result[0] == null ){
						destCode = tempCode;	
					}
					if(result[1] == null ){
						terDestCode = tempCode;
					}
				}
			}			
			// Deleting any earlier row for this session ID first means this insert leaves at most
			// one row per session.
			String deleteQuery = "delete from vbRunningCall where acctSessionId = ?";
			//always clearing the call with same session id. 
			PreparedStatement deletePs = connection.prepareStatement(deleteQuery);
			try{
				deletePs.setString(1, accountingRequestDTO.Acct_Session_Id);
				deletePs.executeUpdate();
			}finally{
				deletePs.close();
			}
			logger.debug("before setting value");
			// The row ID is taken from the sequence for vbRunningCall.
			ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbRunningCall"));
			ps.setLong(2,IPConvert.stringToLong(accountingRequestDTO.h323_remote_address)); 			
			ps.setLong(3,IPConvert.stringToLong(senderAddress));
			ps.setLong(4,IPConvert.stringToLong(accountingRequestDTO.terminating_IP_Address));
			ps.setString(5,accountingRequestDTO.User_Name);
			ps.setString(6,accountingRequestDTO.Calling_Station_Id);
			ps.setLong(7,originkey);
			ps.setLong(8,terKey);
			ps.setString(9,incomingCallingID);
			ps.setString(10,callingID);
			ps.setString(11,incommingCalledStationID);
			ps.setLong(12,accountingRequestDTO.h323_setup_time);
			ps.setLong(13,accountingRequestDTO.h323_connect_time);
			ps.setLong(14,System.currentTimeMillis());
			ps.setString(15,destCode);
			// A -1 rate is written as SQL NULL instead of -1.
			if(rateId==-1){
				ps.setString(16,null);
			}else{
				ps.setLong(16,rateId);
			}
			ps.setString(17,terDestCode);
			if(terRateID==-1){
				ps.setString(18,null);
			}else{
				ps.setLong(18,terRateID);
			}
			ps.setString(19,accountingRequestDTO.Src_Codec);
			ps.setString(20,accountingRequestDTO.Dst_Codec);
			ps.setString(21,accountingRequestDTO.Acct_Session_Id);
			ps.setLong(22,accountingRequestDTO.routeID);						
			ps.execute();			 
			
		
			// Same media IP logging as in updateTerInfoToActiveCall, done after the running-call
			// insert.
			if (accountingRequestDTO.mediaIP.length() !=0) {				 
				 failedConnection = DatabaseManagerFailed.getInstance().getConnection(); 
				 query = "insert into vbSuccessfulMediaIP("+                                            
				 " smID "+ 
				 ",acctSessionID,"+
				 " smMediaIP"+ 
				 ") values (?,?,?)";
				 long smID = DatabaseManager.getInstance().getNextSequenceId("vbSuccessfulMediaIP");
				 failedStmt=failedConnection.prepareStatement(query);
				 failedStmt.setLong(1, smID);
				 failedStmt.setString(2, accountingRequestDTO.Acct_Session_Id);
				 failedStmt.setString(3, accountingRequestDTO.mediaIP);
				 failedStmt.execute(); 				 
			 }			
			
		} catch (Exception ex) {
			logger.fatal("Failed to add in  Active Call table.",ex);
		}finally{
			try{
				ps.close();
			}catch(Exception e){
			}
			try{
				stmt.close();
			}catch(Exception e){
			}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception e){
			}								
			if(failedStmt!=null){
				try{
					failedStmt.close();
				}catch(Exception e){
				}
			}
			if(failedConnection!=null){
				try{
					DatabaseManagerFailed.getInstance().freeConnection(failedConnection);
				}catch(Exception e){
				}
			}			
		}	
				
	}	
	
	/**
	 * Inserts only the originating-side columns, keyed by Acct_Session_Id, so
	 * updateTerInfoToActiveCall can fill the rest later. Unlike addActiveCall, it does not check
	 * the key maps or delete an earlier row for the session.
	 */
	public void InsertToActiveCall(AccountingRequestDTO accountingRequestDTO, String senderAddress){
		// Before adding a call to the active call table, making sure the calledStationIDIn is not null
		if (accountingRequestDTO.Called_Station_Id_In == null || accountingRequestDTO.Called_Station_Id_In.length() == 0) {			
			return;
		}
				
		String query = "insert into vbRunningCall "	
			+ 		"(ID," 
					+	" orgIPAddress," 
					+	" nasIPAddress," 
					+	" userName,"
					+	" callingStationID," 
					+	" orgClientAccountID," 
					+	" incomingCallingID,"										
					+	" calledStationID," 
					+	" setupTime," 
					+   " orgDestCode," 
					+   " orgRateID,"										
					+	" acctSessionId,"										
					+	" routeID)" 
					+   " values(?,?,?,?,?,?,?,?,?,?,?,?,?)";					
		
		Connection connection = null;     	
		PreparedStatement ps=null;									

		try{
			
			//first assigning the keys from the data in the accounting
			long originkey = accountingRequestDTO.orgClientAccountID;				
			long rateId=-1;				
			String callingID=null;
			String destCode=null;// The code from the destination table
			//the incoming calling id portion is later stripped from the
			//incoming called station id to identify the destination
			String incommingCalledStationID=accountingRequestDTO.Called_Station_Id_In;					
			
			// When lease details are present, the first entry supplies the rate, destination code
			// and originating account, overriding the request's account.
			if(accountingRequestDTO.rateAndLeaseDTOList!=null
				&&accountingRequestDTO.rateAndLeaseDTOList.size()>0){
				
				RateAndLeaseDetailsDTO leaseDTO=accountingRequestDTO.rateAndLeaseDTOList.get(0);
				rateId=leaseDTO.m_rateID;
				destCode=leaseDTO.m_DestCode;
				originkey=leaseDTO.m_accountID;
				
			}
			
			// Longest matching originating calling ID, chosen the same way as in addActiveCall.
			if (originkey != -1 ) {
				if(callingID == null) {
					//if calling id is not found from givin data, trying to find it from radius client
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(originkey);
					if (allCallingIDList != null) {
						for (int i=0; i<allCallingIDList.size(); i++) {
							String temp = (String)allCallingIDList.get(i);
							if (accountingRequestDTO.Called_Station_Id_In.startsWith(temp)) {
								//a calling id is found. now finding the greater one
								if ((callingID!=null) && (callingID.length()<temp.length())) {
									callingID = temp;
								}
								else if (callingID==null) {
									callingID = temp;
								}								
							}
						}
					}								
				}
			}			
			
			if (callingID!=null) {
				// No fallback is used here, so destCode stays null when no lease entry supplied
				// one.
				incommingCalledStationID = incommingCalledStationID.substring(callingID.length());
			}
			connection = DatabaseManager.getInstance().getConnection();	 			 				 				 			
			ps=connection.prepareStatement(query);																								
			
			ps.setLong(1,DatabaseManager.getInstance().getNextSequenceId("vbRunningCall"));
			ps.setLong(2,IPConvert.stringToLong(accountingRequestDTO.h323_remote_address)); 			
			ps.setLong(3,IPConvert.stringToLong(senderAddress));			
			ps.setString(4,accountingRequestDTO.User_Name);
			ps.setString(5,accountingRequestDTO.Calling_Station_Id);
			ps.setLong(6,originkey);			
			ps.setString(7,callingID);			
			ps.setString(8,incommingCalledStationID);			
			ps.setLong(9,accountingRequestDTO.h323_setup_time);			
			ps.setString(10,destCode);
			// -1 means no rate, and it is written as SQL NULL.
			if(rateId==-1){
				ps.setString(11,null);
			}else{
				ps.setLong(11,rateId);
			}
			ps.setString(12,accountingRequestDTO.Acct_Session_Id);
			ps.setLong(13,accountingRequestDTO.routeID);						

			ps.execute();			 					
			
		} catch (Exception ex) {
			logger.fatal("Failed to add in  Active Call table.",ex);
		}finally{
			try{
				ps.close();
			}catch(Exception e){
			}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception e){
			}								
			
		}
		
	}
	
	/**
	 * Sets the route on every row with this session ID; a missing row is a silent no-op.
	 */
	public void updateRouteID(long routeID,String sessionID) {
		
		String query = "update vbRunningCall set routeID = ?  where  acctSessionId =? ";

		Connection connection = null;
		PreparedStatement ps = null;
		try{
	    	connection = DatabaseManager.getInstance().getConnection();
	    	ps=connection.prepareStatement(query);	    	
			ps.setLong(1, routeID);
			ps.setString(2, sessionID);
			ps.executeUpdate();	    	
		}catch (Exception ex){
			logger.fatal("Failed to update  route ID in active  Call table.", ex);
		}finally{
			try{
				ps.close();
			}catch(Exception e){
			}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception e){
			}
		}
	}
	/**
	 * Refreshes acctUpdateTime, which is the column the sweeper in run() compares against the
	 * cutoff. Requests without a terminating IP (null or "-1") or without a called number change
	 * nothing.
	 */
	public void updateActiveCall(AccountingRequestDTO accountingRequestDTO){
		if (accountingRequestDTO.terminating_IP_Address == null 
			||accountingRequestDTO.terminating_IP_Address.equals("-1")) {
			return;
		}
		
		if (accountingRequestDTO.Called_Station_Id_In == null 
			|| accountingRequestDTO.Called_Station_Id_In.length() == 0) {
			return;
		}
		
		
		
		String query = "update vbRunningCall set acctUpdateTime = ?  where  acctSessionId =? ";

		Connection connection = null;
		PreparedStatement ps = null;
		try{
	    	connection = DatabaseManager.getInstance().getConnection();
	    	ps=connection.prepareStatement(query);	    	
			ps.setLong(1, System.currentTimeMillis());
			ps.setString(2, accountingRequestDTO.Acct_Session_Id);
			ps.executeUpdate();	    	
		}catch (Exception ex){
			logger.fatal("Failed to update  Active Call table.", ex);
		}finally{
			try{
				ps.close();
			}catch(Exception e){
			}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception e){
			}
		}
	}
	/**
	 * Deletes a finished call and forgets its key, so a new request with the same key is inserted
	 * again.
	 */
	public void removeActiveCall(AccountingRequestDTO accountingRequestDTO, String senderAddress){
			if (accountingRequestDTO.Called_Station_Id_In == null || accountingRequestDTO.Called_Station_Id_In.length() == 0) {
				return;
			}		
			// Session keys are removed for every NAS type except 1 and 2, including types 4 and
			// 10.
			if (SharedSecret.getInstance().getNASTypeID(senderAddress)!=1
					&&(SharedSecret.getInstance().getNASTypeID(senderAddress)!=2)) {				
				String key = new StringBuilder().append(accountingRequestDTO.Acct_Session_Id)
				.append(';')
				.append(senderAddress).toString();
				
				acctSessionIDMap.remove(key);
			}
			
			String query = "delete from vbRunningCall where acctSessionId = ?";
			boolean deleteByCalledStationID = false;
			
			//for NAS types 1 and 2 the calls with the same called station id are deleted too
			if (SharedSecret.getInstance().getNASTypeID(senderAddress)==1
					||(SharedSecret.getInstance().getNASTypeID(senderAddress)==2)||SharedSecret.getInstance().getNASTypeID(senderAddress)==SharedSecret.CISCO_TERMINATION||SharedSecret.getInstance().getNASTypeID(senderAddress)==SharedSecret.CISCO_ORIGINATION) {
				String calledStationIdIn=accountingRequestDTO.Called_Station_Id_In;				
				acctDialedNumberMap.remove(calledStationIdIn);
				
				query = new StringBuilder(query).append(
				" or calledStationID = ?").toString();	
				deleteByCalledStationID = true;
			}
			

			Connection connection = null;
			PreparedStatement ps = null;
			try{
		    	connection = DatabaseManager.getInstance().getConnection();
		    	ps=connection.prepareStatement(query);
				ps.setString(1, accountingRequestDTO.Acct_Session_Id);				
				if (deleteByCalledStationID) {
					// The second parameter exists only when the OR clause was added above.
					ps.setString(2, accountingRequestDTO.Called_Station_Id_In);
				}
		    	ps.executeUpdate();
		    	ps.close();				
			}catch (Exception ex){
				logger.fatal("Failed to clear Active Call with " +
				"Acct_Session_Id=" + accountingRequestDTO.Acct_Session_Id, ex);
			}finally{				
				try{
			    	DatabaseManager.getInstance().freeConnection(connection);
				}catch(Exception e){
				}				
			}
	}
		
	
	
	/**
	 * Results go into the caller's arrays: index 0 holds the originating code and rate from the
	 * rate plan, and index 1 holds the terminating code and rate from the terminating rate plan.
	 * An empty incoming number nulls both codes and leaves the rates unchanged.
	 */
	public void getDestinationCodeFromClientRate(long originKey,long terKey, 
	String incommingCalledStationID, String outgoingCalledStationID, 
	String[] result,long[] rateResult,Statement stmt)
	throws Exception{
		result[1] = null;
		result[0] = null;
		
		if (incommingCalledStationID == null || incommingCalledStationID.length() == 0) {			
			return;
		}
		
		// Always true after the reset above.
		if(result[0] == null ){
			//first getting the ratePlan of the client
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(originKey);
			if(clientDTO!=null){
				if (clientDTO.getRatePlanID()!=-1) {
					//then get the rate from the ratePlan
					HashMap<String,String> map = new HashMap<String,String>();
					// The originating lookup uses the incoming number with its prefix already
					// stripped by the caller.
					rateResult[0] = RatePlanRepository.getInstance().getRateID(clientDTO.getRatePlanID(),incommingCalledStationID,map);
					result[0] = map.get("DESTINATION_CODE");
				}						
			}
		}
		
		if(result[1] == null ){
			//first getting the ratePlan of the client
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terKey);
			if(clientDTO!=null){
				if (clientDTO.getTerRatePlanID()!=-1) {
					//then get the rate from the ter ratePlan
					HashMap<String,String> map = new HashMap<String,String>();
					// The terminating lookup uses the outgoing number, which addActiveCall has
					// already stripped of its prefix.
					rateResult[1] = RatePlanRepository.getInstance().getRateID(clientDTO.getTerRatePlanID(), outgoingCalledStationID, map);
					result[1] = map.get("DESTINATION_CODE");
					logger.debug("ter destination code from rate:"+result[1]);
				}						
			}
		}
		
	}		
	
	/**
	 * Builds a parenthesised, comma-separated list of destination IDs: three DTOs with IDs 3, 7
	 * and 12 give "(3,7,12)", and an empty list gives "()".
	 */
	private StringBuffer getDestinationBuffer(ArrayList destList){
		// The initial capacity of five characters per entry is only a sizing guess; the buffer
		// grows as needed.
		StringBuffer destInStr = new StringBuffer(destList.size()*5);

		Iterator it = destList.iterator();
		boolean first = true;
		destInStr.append('(');
		while(it.hasNext()){
			DestinationDTO dto = (DestinationDTO)it.next();
			if(first)
				first = false;
			else
				destInStr.append(',');

			destInStr.append(dto.m_destinationID);
		}

		destInStr.append(')');

		return destInStr;
	}
	

	
}
