/*
 * Adapts requests from a SIPSP sender and builds its reply attributes. Accounting records the
 * duplicate-check string from the fields as received, then swaps the remote and terminating
 * address fields; authentication modification leaves the request unchanged. Replies follow the
 * same authenticate-or-authorize choice as the SER handler, but a successful authentication
 * returns credit amount, return code, language and currency, and a successful authorization
 * returns credit time from SOUNDED_TIME. A static map shared by every instance holds earlier
 * authorized requests keyed by user name plus called number. modifyFromAuthorizationMessage reads
 * that map to restore the calling id and drops the entry on stop.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class SIPSPSpecific {

	static Logger logger = Logger.getLogger(SIPSPSpecific.class);
	
	// Authorized requests keyed by user name and called station id
	// An entry is removed on the stop message for that key
	static HashMap authorizedMap = new HashMap();
	
		
	public void doAccountingModification(com.zenratix.accounting.AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){	
		
		// Built before the swap, so the third and fourth fields hold the terminating and remote
		// addresses as received.
		accDTO.uniqueCheckingStr = accDTO.Identifier+";"+accDTO.h323_original_setup_time+';'+ accDTO.terminating_IP_Address+';'+(accDTO.h323_remote_address)+';' + accDTO.Called_Station_Id_In+';'
		+accDTO.Tenor_NAS_Port+';'+ accDTO.Acct_Session_Id;

		logger.debug("Accounting Modification for SIPSP");
		String tempIP = accDTO.h323_remote_address;
		String tempCID =accDTO.terminating_IP_Address;
		
		accDTO.terminating_IP_Address = tempIP;
		accDTO.h323_remote_address = tempCID;
	}
	public void doAuthenticationModification(com.zenratix.accounting.AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		logger.debug("Authentication Modification for SIPSP");
	}
	
	/*******************************************
	 * Preparing authentication, Authorization response for SIPSP
	 ********************************************/
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte[] code){
		
		byte[] Attributes = new byte[0];
		
		// Same rule as the SER handler: a null or "-1" called number means authentication.
		if(accDTO.Called_Station_Id_In == null || accDTO.Called_Station_Id_In.equals("-1")){
					
			try{
				
				int h323_return_code = 7;
				
				HashMap param = new HashMap();
				
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(
							accDTO.User_Name,
							accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name : accDTO.Calling_Station_Id,
							accDTO.h323_remote_address,
							senderIP,
							param
							);
				switch (authenticationResult) {

				case 1: 
					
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
				
				// Attributes are appended in order 101, 103, 107, 110. Language and currency are
				// fixed values. A creditAmount of 12.5 is sent as "h323-credit-amount=12.5". Any
				// code other than 2 or 3 leaves the array empty.
				if(code[0] == 2){
					
					// CREDIT_AMOUNT must be present as a Double, or the exception is logged and an
					// empty array is returned.
					double creditAmount = ((Double)param.get("CREDIT_AMOUNT")).doubleValue();
					Attributes = AccountingAuthenticationUtil.append(true,101,Attributes,"h323-credit-amount="+creditAmount);			
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
					Attributes = AccountingAuthenticationUtil.append(true,107,Attributes,"h323-preferred-lang=En");
					Attributes = AccountingAuthenticationUtil.append(true,110,Attributes,"h323-currency=USD");			
					logger.debug("Client Authenticated");			
							
				}else if(code[0] == 3){
					
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
					logger.debug("Authentication Failed");
				}
			}catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			}
		}else{// Authorization
			
	
			try{
				HashMap param = new HashMap();

				long actualDuration = 0,soundedDuration=0;					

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
					
					code[0] = 2;
					logger.debug("Client Authorized. User Name :"+accDTO.User_Name);
					// SOUNDED_TIME must be present as a Long. It is sent as text, such as
					// "h323-credit-time=300", followed by return code 0, not as the int attribute
					// 27 used by the SER handler.
					soundedDuration = ((Long)param.get("SOUNDED_TIME")).longValue();
			
					// Setup and connect times are stamped with the moment authorization succeeds.
					accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
					
					Attributes = AccountingAuthenticationUtil.append(true,102,Attributes,"h323-credit-time="+soundedDuration);
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=0");
					break;
					
				// The failure mapping matches the SER handler: -12 and -2 give 4, -8 and -5 give
				// 99, -7 gives 3, -4 gives 12, -3 gives 21, -1 gives 1 and -6 gives 7, and code[0]
				// is left unchanged.
				case -12:
				case -2:
					
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=4");
					logger.debug("balance zero or negative");				
					break;
					
				case -8:
				case -5:  
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=99");
					logger.debug("Autherization Failed");
					break;
					
				case -7  :
					
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=3");
					logger.debug("PIN BUSY");
					break;
					
				case -4  :
					
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=12");
					logger.debug("insufficient balance");
					break;
					
				case -3 :
					
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=21");
					logger.debug("invalid number dialed. Rate not assigned");
					break;
					
				case -1 :
					
					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=1");
					logger.debug("Originating client not found");
					break;
					
				case -6 :

					Attributes  = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=7");
					logger.debug("Account Blocked");
					break;
				}
				 
			}catch(Exception  ex){
				logger.fatal("Error in Radius Service",ex);
			}
		}
		return Attributes;
	}
	
	private void modifyFromAuthorizationMessage(AccountingRequestDTO accDTO){
		// The leading "" forces string concatenation, so null fields become "null". "alice" and
		// "123" give "alice123", the same key as "alic" and "e123".
		String key = ""+accDTO.User_Name+accDTO.Called_Station_Id_In;
		AccountingRequestDTO authorizedDTO = (AccountingRequestDTO) authorizedMap.get(key);
		if(authorizedDTO!=null){			
			// The stored calling id replaces the current one only when the stored user name and
			// calling id are both non-null and differ.
			if(authorizedDTO.User_Name != null && authorizedDTO.Calling_Station_Id!=null && !authorizedDTO.User_Name.equals(authorizedDTO.Calling_Station_Id)){
				accDTO.Calling_Station_Id =  authorizedDTO.Calling_Station_Id;
			}						
		}
		// Only a stop removes the entry, whether or not one was found. Starts and other types
		// leave the map as it is.
		switch(accDTO.Acct_Status_Type){
			
			case 2:
									authorizedMap.remove(key);
									break;
		}
		
	}
}
