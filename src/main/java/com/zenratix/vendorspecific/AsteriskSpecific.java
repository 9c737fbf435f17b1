/*
 * Adjusts incoming call request data for Asterisk and builds the reply attributes for its
 * authentication and authorization requests. Both modification methods cut the remote address down
 * to the part after '@', and the accounting one also builds a key from several request fields. The
 * response method calls AccountingAuthenticationUtil and maps its integer result to an h323 return
 * code or credit attributes. It appends these to a byte array and marks acceptance by writing 2
 * into the caller's code[0].
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class AsteriskSpecific {

	static Logger logger = Logger.getLogger(AsteriskSpecific .class) ; 
	public void doAccountingModification(AccountingRequestDTO accDTO, final String senderIP, HashMap extraAttributes) {
		
		if(accDTO.h323_remote_address != null){
			int index = accDTO.h323_remote_address.indexOf('@') ;
			if(index >=0)
				accDTO.h323_remote_address = accDTO.h323_remote_address.substring(index+1) ;
		}
		// The key joins the setup time plus 59, the terminating IP, the stripped remote address,
		// the called number, the port and the session id, mostly separated by ';'.
		accDTO.uniqueCheckingStr = ((accDTO.h323_original_setup_time + 59) + accDTO.terminating_IP_Address      + ';'
												  + accDTO.h323_remote_address +';'
												  + accDTO.Called_Station_Id_In     	+ ';'
												  + accDTO.Tenor_NAS_Port				+ ';'
												  + accDTO.Acct_Session_Id);
		
	}

	/**
	 * Only the remote address is normalised here; no uniqueness key is built for authentication.
	 */
	public void doAuthenticationModification(AccountingRequestDTO accDTO, final String senderIP, HashMap extraAttributes) {
		
		if(accDTO.h323_remote_address != null){
			int index = accDTO.h323_remote_address.indexOf('@') ;
			if(index >=0)
				accDTO.h323_remote_address = accDTO.h323_remote_address.substring(index+1) ;
		}
		
	}
	
	
	
	/**
	 * This function should return authentization response for authorization/Authentication request. 
	 */
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, final String senderIP, HashMap extraAttributes, byte[] code) {
		logger.debug("AuthenticationAuthorization request for Asterisk");
		// Each append returns a new array, so Attributes is reassigned every time; if no branch
		// appends, an empty array is returned.
		byte Attributes[] = new byte[ 0 ];
		
		// Authorization request
		if(accDTO.Called_Station_Id_In != null && !accDTO.Called_Station_Id_In.equals("-1") && accDTO.Called_Station_Id_In.length() != 0){
			logger.debug("Authorization request for Asterisk");
			try {

				HashMap param = new HashMap();
				long actualDuration = 0 ;

				// When Calling_Station_Id is "-1", the user name is sent as the calling number
				// instead; param is filled by the call and read back on success.
				int authorizationResult  = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name,
						accDTO.Called_Station_Id_In,
						accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name : accDTO.Calling_Station_Id,
						accDTO.Access_Number,
						accDTO.h323_remote_address,
						senderIP,
						param);
				logger.debug("Authorization Result:" + authorizationResult);	
				switch ( authorizationResult )
				{

					// -8 falls through to -5, so both report return code 99; results not listed
					// here (e.g. 0 or 2) append nothing and leave code[0] as it was.
					case -8:
						
					case -5:

						logger.debug("Autherization Failed");
						Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
						break;

					case -7:  // PIN_BUSY
						logger.debug("PIN BUSY");
						Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
						break;

					case -6: //	Pin_Blocked
						logger.debug("Account Blocked");
						Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
						break;

					case -4: //  INSUFFICIENT BALANCE
						logger.debug("insufficient balance");
						Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
						break;

					case -3: //  RATE_NOT_ASSIGNED
						logger.debug("invalid number dialed. Rate not assigned");
						Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
						break;

					case -2: //	BALANCE_ZERO
						logger.debug("balance zero or negative");
						Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
						break;

					case -1: //	ORIGINATOR_NOT_FOUND:
						logger.debug("Originating client not found");
						Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
						break;
						
					case 1: //	SUCCESS

						// Only this success branch writes 2 into code[0], telling the caller to
						// accept.
						code[0] = 2;
						logger.debug("Client Authorized. User Name :" + accDTO.User_Name );
						// ACTUAL_TIME must be a Long and CREDIT_AMOUNT a Double in param, or the
						// casts throw into the catch below.
						actualDuration = ((Long) (param.get("ACTUAL_TIME"))).longValue();
						double creditAmount = ((Double) (param.get("CREDIT_AMOUNT"))).doubleValue();
						
						// The pattern gives two decimals, so a credit of 12.5 is sent as "12.50".
						DecimalFormat df = new DecimalFormat("0.00");
						accDTO.h323_setup_time = accDTO.h323_connect_time =System.currentTimeMillis() ;
						Attributes   = AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount="+df.format(creditAmount));
						Attributes   = AccountingAuthenticationUtil.append(true, 102, Attributes, "h323-credit-time=" + actualDuration );
						break;	
				}
			}catch (Exception ex) {
				// Exceptions are logged, and whatever attributes were appended before the failure
				// are still returned.
				logger.fatal("Error in Asterisk Authorization",ex);
			}

		} else {
			//Authentication record
			logger.debug("Authentication request for Asterisk");
			try {
				// 7 is kept for any result the switch does not list.
				int h323_return_code = 7 ;
				HashMap param = new HashMap();
				int authenticationResult  = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, accDTO.Calling_Station_Id.equals("-1") ? accDTO.User_Name : accDTO.Calling_Station_Id, accDTO.h323_remote_address, senderIP,param);
				switch ( authenticationResult )
				{
					
					case -4: //Invalid Gateway IP
						h323_return_code =  2 ;
						logger.debug("invalid gateway/gatekeeper received the pin");
						break;
						
					case -2: //	PIN_BALANCE_ZERO
						h323_return_code = 4;
						logger.debug("balance zero or negative");
						break;
						
					case -1: //	ORIGINATOR_NOT_FOUND:
						h323_return_code = 2 ;
						logger.debug("originating client not found");
						break;
						
					case 1: //	SUCCESS

						code[0] = 2;
						h323_return_code = 0;
						break;
						
					default : //AuthenticationFailed	
						h323_return_code = 7;
				}

				// This method never writes 3, so the reject branch runs only if code[0] already
				// held 3 on entry; any other value appends nothing.
				switch ( code[0] )
				{
					case 2: // access accept

						// The credit amount comes from param as filled by
						// authenticateOriginatingClient.
						double creditAmount = ((Double) (param.get("CREDIT_AMOUNT"))).doubleValue();
						DecimalFormat df= new DecimalFormat("0.00");

						Attributes   = AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount="+df.format(creditAmount));
						Attributes   = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
						Attributes   = AccountingAuthenticationUtil.append(true, 107, Attributes, "h323-preferred-lang=En");
						Attributes   = AccountingAuthenticationUtil.append(true, 110, Attributes, "h323-currency=USD");
						logger.debug("Client Authenticated");
						break;	

					case 3: // access reject

						Attributes   = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=" + h323_return_code);
						logger.debug("Authentication Failed");
						break;
				}

			}catch (Exception e) {
				logger.fatal("Error in Radius Service",e);
			}
		}

		return(Attributes);
	}
}
