/*
 * Rewrites request objects from a SER sender before generic accounting and RADIUS-style handling,
 * and builds the attribute bytes for the reply. Accounting first records a composite
 * duplicate-check string from the fields as received. On start it normalises the user, called and
 * calling identifiers and takes the remote address from the session id. On stop it copies those
 * identifiers and the start time back from the vbRunningCall row for the session. Authentication
 * and authorization replies map result codes from AccountingAuthenticationUtil to h323-return-code
 * attributes and report success to the caller through code[0].
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SERSpecific {
			
	static Logger logger = Logger.getLogger(SERSpecific.class);
	
	/**
	 * Only Acct_Status_Type 1 (start) and 2 (stop) change the DTO; any other value gets only
	 * uniqueCheckingStr. On start, User_Name, Called_Station_Id_In, Calling_Station_Id and
	 * Acct_Session_Id must be non-null, because indexOf on null throws.
	 */
	public void doAccountingModification(com.zenratix.accounting.AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		
		// Built before any rewriting below, so it holds the identifiers as the sender sent them.
		// The left operand is a String, so the char ';' separators are appended as text, for
		// example "id;setup;term;remote;called;port;session".
		accDTO.uniqueCheckingStr = accDTO.Identifier+";"+accDTO.h323_original_setup_time+';'+ accDTO.terminating_IP_Address+';'+(accDTO.h323_remote_address)+';' + accDTO.Called_Station_Id_In+';'
		+accDTO.Tenor_NAS_Port+';'+ accDTO.Acct_Session_Id;
		
		int index = -1;
		switch(accDTO.Acct_Status_Type){
			
			/**
			 * index > 0 only strips when something stands before the separator.
			 * User_Name: cut everything from '@'.
			 * Called_Station_Id_In and Calling_Station_Id: cut everything from '@', then drop everything up to ':'.
			 * On stop, the start time and numbers are taken from the running call table.
			 */
			
			case 1 : 
												index = accDTO.User_Name.indexOf('@');
												if(index > 0){
													accDTO.User_Name = accDTO.User_Name.substring(0,index);
												}
												
												index = accDTO.Called_Station_Id_In.indexOf('@');
												if(index > 0){
													accDTO.Called_Station_Id_In = accDTO.Called_Station_Id_In.substring(0,index);
												}
												// Example: "sip:5551234@proxy" becomes "sip:5551234"
												// after the '@' cut, then "5551234" after the ':'
												// cut. Only the first ':' is used.
												index = accDTO.Called_Station_Id_In.indexOf(':');
												if(index > 0){
													accDTO.Called_Station_Id_In = accDTO.Called_Station_Id_In.substring(index+1,accDTO.Called_Station_Id_In.length());
												}
												
												index = accDTO.Calling_Station_Id.indexOf('@');
												if(index > 0){
													accDTO.Calling_Station_Id = accDTO.Calling_Station_Id.substring(0,index);
												}
												
												index = accDTO.Calling_Station_Id.indexOf(':');
												if(index > 0){
													accDTO.Calling_Station_Id = accDTO.Calling_Station_Id.substring(index+1,accDTO.Calling_Station_Id.length());
												}
												/**
												 * Acct_Session_Id has the form X@Z; Z is taken as the remote address.
												 */
												index = accDTO.Acct_Session_Id.lastIndexOf('@');
												if(index > 0){
													accDTO.h323_remote_address = accDTO.Acct_Session_Id.substring(index+1,accDTO.Acct_Session_Id.length());
												}
												logger.debug("SER Accounting Start request.");
												break;
												
			case 2 :	logger.debug("SER Accounting Stop request.");
												// Returns -1 when there is no row or the query
												// fails, and then nothing below runs. If a row
												// exists but its connectTime is 0 or less, the
												// identifiers have still been overwritten by the
												// lookup, but the times are not set.
												long startTime = getStartTimeUserNameCallerIDDialedNumberFromActiveCall(accDTO);
												if(startTime > 0){
													
													index = accDTO.Acct_Session_Id.lastIndexOf('@');
													if(index > 0){
														accDTO.h323_remote_address = accDTO.Acct_Session_Id.substring(index+1,accDTO.Acct_Session_Id.length());
														logger.debug(accDTO.h323_remote_address);
													}
													
													// Setup and connect both get the stored connect
													// time, and disconnect gets the time this stop is
													// handled, so the span between them is the call's
													// elapsed time.
													accDTO.h323_connect_time = startTime;
													accDTO.h323_setup_time = startTime;
													accDTO.h323_disconnect_time = System.currentTimeMillis();
												}
												break;
		}

	}
	
	/**
	 * Reads the first vbRunningCall row whose AcctSessionId matches. When found, it overwrites
	 * User_Name, Called_Station_Id_In and Calling_Station_Id on the DTO and returns connectTime;
	 * otherwise it returns -1.
	 */
	private long getStartTimeUserNameCallerIDDialedNumberFromActiveCall(AccountingRequestDTO accDTO){
		
		long startTime = -1;
		String query = "select userName, callingStationID, incomingCallingID, calledStationID, connectTime from vbRunningCall where  AcctSessionId = ?";
		
		PreparedStatement stmt = null;
		Connection connection = null;
		try{
			connection = DatabaseManager.getInstance().getConnection();
			
			stmt = connection.prepareStatement(query);
			stmt.setString(1, accDTO.Acct_Session_Id);
			ResultSet r = stmt.executeQuery();
			if(r.next()){
				startTime = r.getLong("connectTime");
				accDTO.User_Name = r.getString("userName");
				String callingID = r.getString("incomingCallingID");
				accDTO.Called_Station_Id_In = r.getString("calledStationID");
				
				// A non-null incomingCallingID is prefixed to the stored called number, so "00"
				// and "4412345" give "004412345".
				if(callingID != null){
					accDTO.Called_Station_Id_In = callingID + accDTO.Called_Station_Id_In;
				}
				
	        	accDTO.Calling_Station_Id = r.getString("callingStationID");
			}
			// Reached only when the query succeeds; on an exception the catch logs it and
			// startTime stays -1.
			r.close();
		}catch(Exception ex){
			logger.fatal("Failed to get Start time from Active Call table.",ex);
		}finally{
			// Each release has its own try, so a failure to close the statement still lets the
			// connection be handed back, and neither failure escapes the method.
			try{
				stmt.close();
			}catch(Exception exx){}
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Exception exx){}
		}
		return startTime;
	}
	/*******************************************************
	 * Modification of Authentication , Authorization Request.
	 ******************************************************/	
	public void doAuthenticationModification(com.zenratix.accounting.AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		
		int index;
		
		// Drops any realm part of the user name, just as the accounting start path does.
		index = accDTO.User_Name.indexOf('@');
		if(index > 0){
			accDTO.User_Name = accDTO.User_Name.substring(0,index);
		}
		
		// The value must be a String, or the cast throws. The called number is replaced only when
		// both ':' and '@' are found with text before each; "sip:5551234@proxy" yields "5551234".
		// Setting it here makes the later response take the authorization branch.
		String ser_normal_207_sip = (String)extraAttributes.get("ser_normal_207_sip");
		if(ser_normal_207_sip != null){
			
			index = ser_normal_207_sip.indexOf(':');
			if(index > 0){
				
				ser_normal_207_sip = ser_normal_207_sip.substring(index+1);
				
				index = ser_normal_207_sip.indexOf('@');
				if(index > 0){
					ser_normal_207_sip = ser_normal_207_sip.substring(0,index);
					
					accDTO.Called_Station_Id_In = ser_normal_207_sip;
				}	
			}
		}
		
	}
	
	/***************************************************************************
	 * Preparing Authentication, Authorization response attributes for SER customer  
	 * based on the response codes received from AuthenticationAuthorizationServer.  
	 ***************************************************************************/
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte[] code){
		
		logger.debug("AuthenticationAuthorization request for SER");
		byte[] Attributes = new byte[0];
		// A null or "-1" called number means authentication; anything else is treated as
		// authorization with a dialled number.
		if(accDTO.Called_Station_Id_In == null || accDTO.Called_Station_Id_In.equals("-1")){
			logger.debug("Authentication request for SER");
		
			try{
				
				// Stays 7 when the result matches none of the cases below.
				int h323_return_code = 7;
				
				HashMap param = new HashMap();
				
				// A Calling_Station_Id of "-1" is replaced by User_Name. The util fills param,
				// which the success path reads.
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(
							accDTO.User_Name,
							accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name : accDTO.Calling_Station_Id,
							accDTO.h323_remote_address,
							senderIP,
							param
							);
				switch (authenticationResult) {

				case 1: 
					
					// code is an in/out one-element array. Only success writes 2; otherwise the
					// caller's value is kept, and the second switch adds an attribute only when
					// that value is 2 or 3.
					code[0] = 2;
					h323_return_code = 0;
					break;

				case -2: 

					h323_return_code = 4;
					logger.debug("balance zero or negative");
					break;

				case -4: 

					h323_return_code = 2;
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;

				case -1: 

					h323_return_code = 2;
					logger.debug("originating client not found");
					break;
				} // end of switch
				
				switch (code[0]) {
					
					case 2:	
						
						// CREDIT_AMOUNT must be present as a Double; if it is missing, the cast or
						// unboxing throws, the catch logs it, and an empty array is returned.
						double creditAmount = ((Double)param.get("CREDIT_AMOUNT")).doubleValue();
						// On success this carries "h323-return-code=0".
						Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
						logger.debug("Client Authenticated");			
						break;
							
					case 3 :
						
						Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
						logger.debug("Authentication Failed");
						break;
				}
			}catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			}
		}else{// Authorization
			
			logger.debug("Authorization request for SER");
		
			try{
				HashMap param = new HashMap();

				long actualDuration = 0;					

				// Unlike authentication, this also passes the dialled number and Access_Number.
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(
							accDTO.User_Name,
							accDTO.Called_Station_Id_In,
							accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name : accDTO.Calling_Station_Id,
							accDTO.Access_Number,
							accDTO.h323_remote_address,
							senderIP,
							param
						);
				
				logger.debug("Authorization Result:"+authorizationResult);
	
			
				switch(authorizationResult){
					
				case 1:
					
					// Only result 1 sets code[0]; every failure case leaves the caller's code
					// unchanged and adds one return-code attribute.
					code[0] = 2;
					logger.debug("Client Authorized. User Name :"+accDTO.User_Name);
					// ACTUAL_TIME must be present as a Long. It is narrowed to int for attribute
					// 27, the only one added here with false as the first argument and an int
					// value.
					actualDuration = ((Long)param.get("ACTUAL_TIME")).longValue();
			
					// Setup and connect times are stamped with the moment authorization succeeds.
					accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
					
					Attributes = AccountingAuthenticationUtil.append(false,27,Attributes,(int)(actualDuration));
					break;
					
				// Results -12 and -2 share return code 4, and -8 and -5 below share 99.
				case -12:
				case -2:
					
					logger.debug("balance zero or negative");
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=4");
					break;
					
				case -4  :		
					
					logger.debug("insufficient balance");
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=12");
					break;
					
				case -3 :
					
					logger.debug("invalid number dialed. Rate not assigned");
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=21");
					break;
					
				case -1 :
					
					logger.debug("Originating client not found");
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=1");
					break;
				
				case -6 :

					logger.debug("Account Blocked");
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=7");
					break;
					
				case -8:
				case -5:  
					logger.debug("Autherization Failed");
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=99");
					break;
					
				case -7  :

					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=3");
					break;
				}
				 
			}catch(Exception  ex){
				logger.fatal("Error in SER Authorization",ex);
			}
		}
		// Empty when an exception was caught or the result matched no case.
		return Attributes;
	}

}
