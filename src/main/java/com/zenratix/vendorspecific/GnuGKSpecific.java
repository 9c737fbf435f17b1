/*
 * Adjusts accounting and authentication request data from one gatekeeper type, and builds the
 * attribute bytes for its authentication and authorization replies. The reply method runs
 * authorization when a called number is present and authentication otherwise. Both paths call
 * AccountingAuthenticationUtil and map its integer result to an h323-return-code attribute.
 * Success is signalled by writing 2 into the caller's code[0]. A successful authorization stores
 * the request in a static map. A later accounting request whose user name equals its calling
 * station id reads that entry back, so the substitution happens only if authorization came first.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class GnuGKSpecific {
	static Logger logger = Logger.getLogger(GnuGKSpecific.class);

	/**
	 * Holds the DTO of each successful authorization, keyed by User_Name directly followed by
	 * Called_Station_Id_In with no separator ("1234" and "5551000" give "12345551000"). A repeat
	 * authorization replaces the entry, and only an accounting request with status type 2 removes
	 * it.
	 */
	static HashMap authorizedMap = new HashMap();
	
	public void doAccountingModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		// Built before the next two assignments overwrite the address fields, so the string keeps
		// the addresses as received.
		accDTO.uniqueCheckingStr = accDTO.Identifier + ";"
		+ accDTO.h323_original_setup_time + ';'
		+ accDTO.terminating_IP_Address + ';'
		+ accDTO.h323_remote_address + ';'
		+ accDTO.Called_Station_Id_In + ';'
		+ accDTO.Tenor_NAS_Port + ';'
		+ accDTO.Acct_Session_Id;
		
		accDTO.terminating_IP_Address = accDTO.h323_remote_address;
		// Map.get gives null when the attribute is absent, and the remote address is then left
		// null.
		accDTO.h323_remote_address = (String) extraAttributes.get("NORMAL_EIGHT");
		
		// User_Name must be non-null here or equals throws.
		if (accDTO.User_Name.equals(accDTO.Calling_Station_Id)){
			modifyFromAuthorizationMessage(accDTO);
		}

		
	}
	
	public void doAuthenticationModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		accDTO.terminating_IP_Address = accDTO.h323_remote_address;
		accDTO.h323_remote_address = (String) extraAttributes.get("NORMAL_EIGHT");
	}
	
	/**
	 * Returns the concatenated attributes, or an empty array when the result code matches no case
	 * or an exception is caught. code[0] is written only on success; otherwise the caller's preset
	 * value stays.
	 */
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte [] code){
		logger.debug("AuthenticationAuthorization request for gnugk");
		byte [] Attributes = new byte[0];

		if (accDTO.Called_Station_Id_In  != null && accDTO.Called_Station_Id_In.length() != 0){
			logger.debug("Authorization request for gnugk");
			try{
				HashMap param = new HashMap() ;
				long actualDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name,accDTO.Called_Station_Id_In,accDTO.Calling_Station_Id,accDTO.Access_Number,accDTO.h323_remote_address,senderIP, param);
				logger.debug("Authorization Result:"+authorizationResult);
				
		
			// Result codes with no case, such as -9, add nothing and leave the reply empty.
			switch (authorizationResult) {
			case 1: //success
				code[0] = 2;
				logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
				// ACTUAL_TIME must be a Long. If it is missing, the exception is caught below
				// after code[0] is already 2, and the reply stays empty.
				actualDuration = ((Long)param.get("ACTUAL_TIME")).longValue();
				// Setup and connect times are both set to the same current millisecond value.
				accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
				Attributes = AccountingAuthenticationUtil.append(false,27,Attributes,(int)actualDuration);

				// Must match the key built in modifyFromAuthorizationMessage for the later lookup
				// to hit.
				String key = new StringBuffer().append(accDTO.User_Name).append(accDTO.Called_Station_Id_In).toString();
				authorizedMap.put(key,accDTO);
				
				break;
			case -1: //Originating client not found
				logger.debug("Originating client not found");
				Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=1");
				break;
			case -2: //balance negative or zero 
			case -12:
				logger.debug("balance zero or negative");
				Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=4");
				break;
			case -3: //invalid number dialed.
				logger.debug("invalid number dialed. Rate not assigned");
				Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=21");
				break;
			case -4: //insufficient balance
				logger.debug("insufficient balance");
				Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=12");
				break;
			case -5: //Authe. Failed
			case -8:
				logger.debug("Autherization Failed");
				Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=99");
				break;
			case -6: // Account Blocked
				logger.debug("Account Blocked");
				Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=7");
				break;
			case -7: // PIN BUSY
				logger.debug("PIN BUSY");
				Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code=3");
				break;
			}//switch
			}catch(Exception ex){
				logger.fatal("Error in GnuGK Authorization",ex);
			}
		}else{
			logger.debug("Authentication request for gnugk");
			try{
				int h323_return_code = 7;
				HashMap param = new HashMap() ;
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name,accDTO.Calling_Station_Id,accDTO.h323_remote_address,senderIP,param);
				
				// Maps the authentication result: 1 gives 0, -1 and -4 give 2, -2 gives 4, and
				// anything else gives 7.
				switch (authenticationResult) {
				case 1:
					code[0] = 2;
					h323_return_code = 0;
					break;
				case -1:
					h323_return_code = 2;
					logger.debug("originating client not found");
					break;
				case -2:
					h323_return_code = 4;
					logger.debug("balance zero or negative");
					break;
				case -4:
					h323_return_code = 2;
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;
				default:
					h323_return_code = 7;
					break;
				} //switch
			
				// Branches on code[0], not on the result. Case 3 runs only if the caller preset
				// code[0] to 3, because this method writes only 2.
				switch(code[0]){
				case 2:
					// CREDIT_AMOUNT must be a Double. The format rounds to two decimals, so 12.5
					// becomes "12.50".
					double creditAmount = ((Double) param.get("CREDIT_AMOUNT")).doubleValue();
					DecimalFormat df = new DecimalFormat("0.00");
					Attributes = AccountingAuthenticationUtil.append(true,101,Attributes,"h323-credit-amount="+df.format(creditAmount));
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
					Attributes = AccountingAuthenticationUtil.append(true,107,Attributes,"h323-preferred-lang=En");
					Attributes = AccountingAuthenticationUtil.append(true,110,Attributes,"h323-currency=USD");
					logger.debug("Client Authenticated");
					break;
				case 3:
					Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
					logger.debug("Authentication Failed");
					break;
				} //switch
			}catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			}
		}
		return Attributes;
	}
	
	/**
	 * Puts back the calling number saved at authorization time.
	 */
	private void modifyFromAuthorizationMessage(AccountingRequestDTO accDTO){
		String key = new StringBuffer().append(accDTO.User_Name).append(accDTO.Called_Station_Id_In).toString();
		AccountingRequestDTO authorizedDTO = (AccountingRequestDTO) authorizedMap.get(key);
		
		// Copies only when the stored entry's user name differs from its own calling id, so a
		// stored request that also had matching values changes nothing.
		if(authorizedDTO != null && authorizedDTO.User_Name != null && authorizedDTO.Calling_Station_Id != null && !authorizedDTO.User_Name.equals(authorizedDTO.Calling_Station_Id)){
			accDTO.Calling_Station_Id = authorizedDTO.Calling_Station_Id;
		}
		// Status type 2 drops the entry; any other type keeps it for later requests.
		switch(accDTO.Acct_Status_Type){
		case 2:
			authorizedMap.remove(key);
			break;
		}
	}
}
