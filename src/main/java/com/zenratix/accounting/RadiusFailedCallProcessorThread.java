/*
 * Drains a queue of accounting requests for failed calls on its own thread and writes each one as
 * a row in a failed-CDR table chosen by the call's disconnect time. getInstance hands out one
 * shared thread, and run pops requests from RadiusFailedCallsQueue and passes each to
 * insertFailedCDR until stopService clears the running flag. Both insert methods resolve the
 * originating and terminating accounts, strip the longest matching calling-ID prefix from the
 * called numbers, fill a prepared insert, and retry after creating the period's table if the first
 * insert fails. insertAuthFailedCDR writes to the auth-failed table instead and is not called from
 * run.
 */
package com.zenratix.accounting;

import billing.BillDTO;
import billing.BillGenerator;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusFailedCallsQueue;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerFailed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import pin.PinRepository;

public class RadiusFailedCallProcessorThread extends Thread{

	static Logger logger = (Logger)Logger.getLogger(RadiusFailedCallProcessorThread.class);

	/**
	 * 30 days in milliseconds, which is 2,592,000,000 and above the int maximum; casting the first
	 * factor makes the whole product long so it does not wrap.
	 */
	final static long MILLIS_IN_MONTH = (long) 30*24*60*60*1000;
	
	/**
	 * Cleared by stopService; run tests it before each pop, so a pop already in progress still
	 * finishes.
	 */
	boolean running = true;		

	int portToListen;

	/**
	 * The one shared instance, set by createInstance.
	 */
	public static RadiusFailedCallProcessorThread failedCallProcessor;

	public RadiusFailedCallProcessorThread() {

		super("FailedCallProcessor");
	}	

	/**
	 * The check here takes no lock; createInstance repeats it under the class lock, so a second
	 * caller that also saw null gets the instance the first caller made.
	 */
	public static RadiusFailedCallProcessorThread getInstance() {

		if(failedCallProcessor == null)
			createInstance();
		return failedCallProcessor;
	}

	private static synchronized RadiusFailedCallProcessorThread createInstance() {

		if(failedCallProcessor == null)
			failedCallProcessor = new RadiusFailedCallProcessorThread();
		return failedCallProcessor;
	}

	@Override
	public void run() {

		while (running){
			// Catching Throwable keeps the loop alive: a failure on one request is logged and the
			// thread goes on to the next pop.
			try{
				logger.debug("Failed Call queue size:" + RadiusFailedCallsQueue.getInstance().countItems());
				AccountingRequestDTO accDT0 = RadiusFailedCallsQueue.getInstance().pop();
				insertFailedCDR(accDT0);
			}catch(Throwable io) {

				logger.fatal("Error in worker thread ",io);
			}
		} 
	}

	public void stopService(){

		running = false;
	}


	public void insertFailedCDR(AccountingRequestDTO accReq) throws Exception {
		// A called number that is null, empty or "-1" gets no row at all.
		if(accReq.Called_Station_Id_In == null || accReq.Called_Station_Id_In.equals("-1") || accReq.Called_Station_Id_In.length() == 0){
			logger.debug("Found call without Called_Station_Id:" + accReq.Called_Station_Id_In);
			return;
		}

		logger.debug("Called_Station_Id_In:" + accReq.Called_Station_Id_In);
		logger.debug("Called_Station_Id_Out:" + accReq.Called_Station_Id_Out);

		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		long orgClientAccountID = -1;
		long terClientAccountID = -1;

		// Selects the table suffix by 30-day period: a disconnect time of 5,184,000,000 ms gives
		// 2, so the row goes to vbFailedCDR_2.
		String extension = (accReq.h323_disconnect_time / (MILLIS_IN_MONTH)) + "";
		
		// Used only in the outer catch, to tell a duplicate uniqueStr apart from any other insert
		// failure.
		String failedUniqueChequeSql = "select cdrID from vbFailedCDR_" + extension + " where uniqueStr = ?";
		// 29 placeholders; the setters below bind them by this column order.
		String insertFailedSql = "insert into vbFailedCDR_" + extension +
				"(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID,"
				+ " orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber, setupTime,"
				+ " disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode,"
				+ " uniqueStr,orgPort,terPort,acctSessionID,callType,originalSrcIP,originalSrcPort,orgMediaIP,terMediaIP,isProxyCall) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		try{		
			cn = DatabaseManagerFailed.getInstance().getConnection();
			ps = cn.prepareStatement(insertFailedSql);
			stmt = cn.createStatement();

			// Accounts already on the request are kept; -1 means unresolved and triggers a lookup.
			orgClientAccountID = accReq.orgClientAccountID ;
			terClientAccountID = accReq.terClientAccountID;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			// The terminating account is looked up only when missing. The loop then keeps the
			// longest entry of that account's calling-ID list that prefixes the outgoing number:
			// with "9" and "99" and number "99123", "99" wins.
			if(terClientAccountID == -1){
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(
						accReq.terminating_IP_Address, accReq.terminatingPort, accReq.Called_Station_Id_Out, accReq.forwardedCallByRoute);
				if(terClientAccountID != -1) {
					ArrayList allCallingIDList  = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
					String temp = null;
					if(allCallingIDList != null) {
						for(int i=0;i<allCallingIDList.size();i++){
							temp = (String) allCallingIDList.get(i);
							if(accReq.Called_Station_Id_Out.startsWith(temp) && 
									(outgoingCallingID == null || outgoingCallingID.length() < temp.length())){
								outgoingCallingID = temp;
							}
						}
					}
				}
			}
			else{
				// When the request already had a terminating account, its terPrefix is taken as
				// the prefix without checking it against the list.
				outgoingCallingID = accReq.terPrefix;
			}

			if(outgoingCallingID != null){
				// Removes the prefix, so "99123" with "99" becomes "123"; the stripped number is
				// what billing rates later.
				accReq.Called_Station_Id_Out = accReq.Called_Station_Id_Out.substring(outgoingCallingID.length());
			}


			// Unlike the terminating side, the prefix search below runs even when the request
			// supplied the originating account.
			if(orgClientAccountID == -1){
				orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(
						accReq.User_Name, accReq.Called_Station_Id_In, accReq.Calling_Station_Id, accReq.h323_remote_address, accReq.orgPort);
			}
			if(orgClientAccountID != -1) {
				ArrayList allCallingIDList  = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
				String temp = null;
				if(allCallingIDList != null) {
					for(int i=0;i<allCallingIDList.size();i++){
						temp = (String) allCallingIDList.get(i);
						if(accReq.Called_Station_Id_In.startsWith(temp) && 
								(incomingCallingID == null || incomingCallingID.length() < temp.length())){
							incomingCallingID = temp;
						}
					}
				}
				if(incomingCallingID != null){
					accReq.Called_Station_Id_In = accReq.Called_Station_Id_In.substring(incomingCallingID.length());
				}
			}
			
			// The row ID comes from a sequence in DatabaseManager, while the row itself is written
			// through the DatabaseManagerFailed connection.
			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			ps.setLong(1,stopAccountingRequestID);
			// IP address strings are stored as numbers via IPConvert.
			ps.setLong(2,IPConvert.stringToLong(accReq.h323_remote_address));
			ps.setLong(3,IPConvert.stringToLong(accReq.nas_IP_Address));
			ps.setLong(4,IPConvert.stringToLong(accReq.terminating_IP_Address));
			ps.setString(5,accReq.User_Name);
			ps.setString(6,accReq.Calling_Station_Id);
			ps.setLong(7,orgClientAccountID);
			ps.setLong(8,terClientAccountID);

			ps.setString(9,incomingCallingID);
			ps.setString(10,outgoingCallingID);

			ps.setString(11, accReq.Called_Station_Id_In);

			ps.setString(12,accReq.Access_Number);
			ps.setLong(13,accReq.h323_setup_time);
			ps.setLong(14,accReq.h323_disconnect_time);

			int freePintoPinCall = 0;
			try{
				// A missing or non-numeric setting leaves 0, and 0 sends every call to the billing
				// branch below.
				freePintoPinCall = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(30L));
			}catch(Exception ex){}

			// Billing is skipped only when the terminating client has customer type 1, has a pin,
			// and the setting is 1; then both destination codes are stored as null.
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
			if( clientDTO != null && clientDTO.getCustomerTypeID() == 1 &&
					 PinRepository.getInstance().getPinByAccountID(terClientAccountID) != null && freePintoPinCall == 1){
				ps.setString(15,null);
				ps.setString(16,null);
				ps.setString(17,accReq.Src_Codec);
				ps.setString(18,accReq.Dst_Codec);
				int disconnectCause = 0;
				if(accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0){
					// this cause code is a hex number 
					try{
						// Parsed as base 16, so "10" stores 16; a value that does not parse stores
						// 0.
						disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16) ;
					}catch (NumberFormatException e) {}
				}
				ps.setInt(19, disconnectCause);
				ps.setString(20,accReq.uniqueCheckingStr);
				ps.setInt(21, accReq.orgPort);
				ps.setInt(22, accReq.terminatingPort);
				ps.setString(23, accReq.Acct_Session_Id);
				ps.setInt(24, accReq.callType);
				ps.setLong(25, accReq.orginalSrcIP);
				ps.setInt(26, accReq.orgSrcPort);
				ps.setLong(27, accReq.orgMediaIP);
				ps.setLong(28, accReq.terMediaIP);
				ps.setBoolean(29, accReq.isProxyCall);

				try{
					// A failed insert is taken as a sign that the period's table may not exist
					// yet.
					ps.execute();
				}catch(Exception e) {

					// If the table had to be created, the insert is retried once and a CHECK TABLE
					// is run. If it already existed, the error is rethrown to the outer catch for
					// the duplicate test. A failing retry also ends up in that catch.
					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbFailedCDR", extension, stmt);
					if(createdNewTable){
						logger.fatal("Error While Inserting Failed CDR",e);
						ps.execute();
						String failedCDRCheck = "check table vbFailedCDR_" + extension;
						stmt.execute(failedCDRCheck);
					}
					else{
						throw e;
					}
				}

			}else{
				BillGenerator bg = new BillGenerator();
				// Rating uses terDestCode when it is set, and otherwise the outgoing number after
				// its prefix was stripped.
				String terNumberToCheckRate = accReq.Called_Station_Id_Out;
				if(accReq.terDestCode != null && accReq.terDestCode.length() >0){
					terNumberToCheckRate = accReq.terDestCode ; 
					logger.debug("ter number to check rate:" + terNumberToCheckRate);
				}
				
				BillDTO billdto = bg.getBillInformation(orgClientAccountID,
						terClientAccountID,incomingCallingID, outgoingCallingID, accReq.Called_Station_Id_In,
						terNumberToCheckRate, accReq.accessNumberSellingRateId, accReq.nas_IP_Address,accReq.h323_connect_time ,
						accReq.h323_disconnect_time, false);

				ps.setString(15,billdto.getOrgDestinationCode());
				ps.setString(16,billdto.getTerDestinationCode());
				ps.setString(17,accReq.Src_Codec);
				ps.setString(18,accReq.Dst_Codec);
				int disconnectCause = 0;
				if(accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0){
					// this cause code is a hex number 
					try{
						disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16) ;
					}catch (NumberFormatException e) {}
				}
				ps.setInt(19, disconnectCause);
				ps.setString(20,accReq.uniqueCheckingStr);
				// Setter order does not matter here, because JDBC binds by index.
				ps.setString(23, accReq.Acct_Session_Id);
				ps.setInt(21, accReq.orgPort);
				ps.setInt(22, accReq.terminatingPort);
				ps.setInt(24, accReq.callType);
				ps.setLong(25, accReq.orginalSrcIP);
				ps.setInt(26, accReq.orgSrcPort);
				ps.setLong(27, accReq.orgMediaIP);
				ps.setLong(28, accReq.terMediaIP);
				ps.setBoolean(29, accReq.isProxyCall);

				try{
					// Same retry rule as the other branch, but with no CHECK TABLE after a
					// successful retry.
					ps.execute();
				}catch(Exception e) {

					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbFailedCDR", extension, stmt);
					if(createdNewTable){
						logger.fatal("Error While Inserting Failed CDR",e);
						ps.execute();
					}
					else{
						throw e;
					}
				}




			}
			
		}catch (Exception e) {

			// Looks up the uniqueStr: a match is logged as a duplicate packet, anything else as an
			// insert error. An exception thrown by this lookup leaves the method and is caught in
			// run.
			PreparedStatement uniquePS = cn.prepareStatement(failedUniqueChequeSql);
			uniquePS.setString(1,accReq.uniqueCheckingStr);
			ResultSet unique = uniquePS.executeQuery();
			boolean x=false;
			if(unique.next())
				x=true;
			unique.close();
			uniquePS.close();
			if(!x)
				logger.fatal("Error while Inserting Failed CDR", e);
			else
				logger.fatal("Got Duplicate Failed CDR Accounting Packet");

		}
		finally {
			// Each close is wrapped separately, so one failing close still lets the connection go
			// back through freeConnection.
			if(stmt !=null){
				try{ 
					stmt.close();
				}catch(Exception e1){}
			}
			if(ps != null){
				try{ 
					ps.close();
				}
				catch(Exception e1){}
			}
			if(cn != null){
				try	{
					DatabaseManagerFailed.getInstance().freeConnection(cn);
				}
				catch(Throwable e){}
			}
		}
	}
	
	/**
	 * Writes to vbAuthFailedCDR_<period> with 23 columns and no guard on the called number. It
	 * always looks up both accounts itself and ignores any on the request. Failures are logged and
	 * not rethrown.
	 */
	public void insertAuthFailedCDR(AccountingRequestDTO accReq) throws Exception {

		logger.debug("Called_Station_Id_In:" + accReq.Called_Station_Id_In);
		logger.debug("Called_Station_Id_Out:" + accReq.Called_Station_Id_Out);

		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		long orgClientAccountID = -1;
		long terClientAccountID = -1;

		String extension = (accReq.h323_disconnect_time / (MILLIS_IN_MONTH)) + "";
		
		String insertFailedSql = "insert into vbAuthFailedCDR_" + extension +
				"(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID,"
				+ " orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber, setupTime,"
				+ " disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode,"
				+ " uniqueStr,acctSessionID,orgPort,terPort) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		try{		
			cn = DatabaseManagerFailed.getInstance().getConnection();
			ps = cn.prepareStatement(insertFailedSql);
			stmt = cn.createStatement();

			// Resets both accounts, so values carried on the request are never used here.
			orgClientAccountID = -1 ;
			terClientAccountID = -1;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(accReq.terminating_IP_Address, accReq.terminatingPort, accReq.Called_Station_Id_Out, accReq.forwardedCallByRoute);
				if(terClientAccountID != -1) {
					ArrayList allCallingIDList  = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
					String temp = null;
					if(allCallingIDList != null) {
						for(int i=0;i<allCallingIDList.size();i++){
							temp = (String) allCallingIDList.get(i);
							if(accReq.Called_Station_Id_Out.startsWith(temp) && 
									(outgoingCallingID == null || outgoingCallingID.length() < temp.length())){
								outgoingCallingID = temp;
							}
						}
					}
					// Here the outgoing prefix is stripped only when a terminating account was
					// found.
					if(outgoingCallingID != null){
						accReq.Called_Station_Id_Out = accReq.Called_Station_Id_Out.substring(outgoingCallingID.length());
					}
				}
			
		
					orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(accReq.User_Name, accReq.Called_Station_Id_In,
								accReq.Calling_Station_Id, accReq.h323_remote_address, accReq.orgPort);
					if(orgClientAccountID != -1) {
						ArrayList allCallingIDList  = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
						String temp = null;
						if(allCallingIDList != null) {
							for(int i=0;i<allCallingIDList.size();i++){
								temp = (String) allCallingIDList.get(i);
								if(accReq.Called_Station_Id_In.startsWith(temp) && 
										(incomingCallingID == null || incomingCallingID.length() < temp.length())){
									incomingCallingID = temp;
								}
							}
						}
						if(incomingCallingID != null){
							accReq.Called_Station_Id_In = accReq.Called_Station_Id_In.substring(incomingCallingID.length());
						}
						
					}
			
			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			ps.setLong(1,stopAccountingRequestID);
			ps.setLong(2,IPConvert.stringToLong(accReq.h323_remote_address));
			ps.setLong(3,IPConvert.stringToLong(accReq.nas_IP_Address));
			ps.setLong(4,IPConvert.stringToLong(accReq.terminating_IP_Address));
			ps.setString(5,accReq.User_Name);
			ps.setString(6,accReq.Calling_Station_Id);
			ps.setLong(7,orgClientAccountID);
			ps.setLong(8,terClientAccountID);

			ps.setString(9,incomingCallingID);
			ps.setString(10,outgoingCallingID);

			ps.setString(11, accReq.Called_Station_Id_In);

			ps.setString(12,accReq.Access_Number);
			ps.setLong(13,accReq.h323_setup_time);
			ps.setLong(14,accReq.h323_disconnect_time);

			// With no pin on the terminating account, which includes an unresolved -1, the call
			// goes to billing. No customer type or configuration check applies here.
			if(PinRepository.getInstance().getPinByAccountID(terClientAccountID) != null){

				ps.setString(15,null);
				ps.setString(16,null);
				ps.setString(17,accReq.Src_Codec);
				ps.setString(18,accReq.Dst_Codec);
				int disconnectCause = 0;
				if(accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0){
					// this cause code is a hex number 
					try{
						disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16) ;
					}catch (NumberFormatException e) {}
				}
				ps.setInt(19, disconnectCause);
				ps.setString(20,accReq.uniqueCheckingStr);
				ps.setString(21, accReq.Acct_Session_Id);
				ps.setInt(22, accReq.orgPort);
				ps.setInt(23, accReq.terminatingPort);

				try{
					ps.execute();
				}
				catch(Exception e){
					
					// If the table already existed, the failure is logged as a duplicate uniqueStr
					// and not rethrown, so the outer catch never sees it.
					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbAuthFailedCDR", extension, stmt);
					if(createdNewTable){
						logger.fatal("Error While Inserting Auth Failed CDR",e);
						ps.execute();
					}
					else{
						logger.fatal("Duplicate Accouting Request for Auth Failed unique Str:" + accReq.uniqueCheckingStr);
					}
					
				}

				}else{
					BillGenerator bg = new BillGenerator();
					// Rates with the request's orgDestCode and terDestCode, not with the called
					// numbers stripped above.
					BillDTO billdto = bg.getBillInformation(orgClientAccountID, terClientAccountID,incomingCallingID, outgoingCallingID, accReq.orgDestCode,
							accReq.terDestCode, accReq.accessNumberSellingRateId, accReq.nas_IP_Address, accReq.h323_connect_time ,
							accReq.h323_disconnect_time, false);

					ps.setString(15,billdto.getOrgDestinationCode());
					ps.setString(16,billdto.getTerDestinationCode());
					ps.setString(17,accReq.Src_Codec);
					ps.setString(18,accReq.Dst_Codec);
					int disconnectCause = 0;
					if(accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0){
						// this cause code is a hex number 
						try{
							disconnectCause = Integer.parseInt(accReq.h323_disconnect_cause, 16) ;
						}catch (NumberFormatException e) {}
					}
					ps.setInt(19, disconnectCause);
					ps.setString(20,accReq.uniqueCheckingStr);
					ps.setString(21, accReq.Acct_Session_Id);
					ps.setInt(22, accReq.orgPort);
					ps.setInt(23, accReq.terminatingPort);			
					
					try{
						ps.execute();
					}
					catch(Exception e){
						// The retry runs only if the table was just created. In every case the
						// original error is logged twice and the method carries on.
						logger.fatal("Error While Inserting Auth Failed CDR",e);
						boolean TableExists = CDRTableUtil.createTableIfDontExists("vbAuthFailedCDR", extension, stmt);
						if(TableExists){
							ps.execute();
						}
						logger.fatal("Error While Inserting Auth Failed CDR",e);
						
					}			
				}
			
		}catch (Exception e) {
			// Any failure outside the inner retries, including a failing retry, is logged here
			// only.
			logger.fatal("Error while Inserting Auth failed CDR", e);
		}
		
		finally {
			if(stmt !=null){
				try{ 
					stmt.close();
				}catch(Exception e1){}
			}
			if(ps != null){
				try{ 
					ps.close();
				}
				catch(Exception e1){}
			}
			if(cn != null){
				try	{
					DatabaseManagerFailed.getInstance().freeConnection(cn);
				}
				catch(Throwable e){}
			}
		}
	}
}
