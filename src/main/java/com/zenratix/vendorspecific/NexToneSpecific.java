/*
 * Adjusts request data from one switch type and builds its authentication and authorization
 * replies. Accounting only copies the incoming conference id into the session id. Authentication
 * routes a username extra attribute either to the remote address or to the user name. The reply
 * method authorizes when a called number is present and authenticates otherwise. Every attribute
 * is written with appendMVTS, and success sets the caller's code[0] to 2.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class NexToneSpecific {
	static Logger logger = Logger.getLogger(NexToneSpecific.class);

	public void doAccountingModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		//Accounting
		 accDTO.Acct_Session_Id = accDTO.h323_incoming_conf_id;
	}

	public void doAuthenticationModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
	//Authentication
		String portaBilling_Username = (String)extraAttributes.get("PortaBilling_UserName");
		logger.debug("doAuthenticationModification:"+portaBilling_Username);
		// An IP-shaped value goes to the remote address and any other value becomes the user name.
		// A null value leaves both unchanged.
		if(portaBilling_Username != null){
			if(AccountingAuthenticationUtil.isIPAddress(portaBilling_Username)){
				accDTO.h323_remote_address = portaBilling_Username;
				logger.debug("Set to accDTO.h323_remote_address:"+portaBilling_Username);
			}else{
				accDTO.User_Name = portaBilling_Username;
			}
		}
	}
	
	/**
	 * Returns an empty array when no case matches or an exception is caught.
	 */
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte [] code){
		byte [] Attributes = new byte[0];

		if (accDTO.Called_Station_Id_In  != null && accDTO.Called_Station_Id_In.length() != 0){
			try{
				HashMap param = new HashMap() ;
                                long actualDuration = 0;
				long soundedDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name,accDTO.Called_Station_Id_In,accDTO.Calling_Station_Id,accDTO.Access_Number,accDTO.h323_remote_address,senderIP, param);
				logger.debug("Authorization Result:"+authorizationResult);
				
				switch (authorizationResult) {
				case 1: //success
					code[0] = 2;
					logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
					actualDuration = ((Long)param.get("ACTUAL_TIME")).longValue();
					// SOUNDED_TIME must also be a Long. Its value, not ACTUAL_TIME, is sent as the
					// credit time.
					soundedDuration = ((Long)param.get("SOUNDED_TIME")).longValue();
					accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
					
					// The order matters: the terminating address is copied into the remote address
					// before being overwritten with "Unknown".
					accDTO.h323_remote_address = accDTO.terminating_IP_Address; 
					accDTO.terminating_IP_Address = "Unknown";
					
					 // The amount is only logged on this path. A missing or non-Double
					 // CREDIT_AMOUNT ends in the catch, with code[0] already 2 and no attributes.
					 double creditAmount = ((Double) param.get("CREDIT_AMOUNT")).doubleValue();
					 DecimalFormat df = new DecimalFormat("0.00");
					 logger.debug(df.format(creditAmount));					 
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,102,Attributes,"h323-credit-time="+soundedDuration);
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=0");
					
					break;
				case -1: //Originating client not found 
					logger.debug("Originating client not found");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=1");
					break;
				case -2: //balance negative or zero 
				case -12:
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=4");
					break;
				case -3: //invalid number dialed.
					logger.debug("Invalid number dialed. Rate not assigned");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=21");
					break;
				case -4: //insufficient balance
					logger.debug("Insufficient balance");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=12");
					break;
				case -5: //Authe. Failed 
				case -8:
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=99");
					break;
				case -6: // Account Blocked
					logger.debug("Account Blocked");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=7");
					break;
				case -7: // PIN BUSY
					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=3");
					break;
				}//switch
			}catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			}
		}else{
			try{
				int h323_return_code = 7;
				HashMap param = new HashMap() ;
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name,accDTO.Calling_Station_Id,accDTO.h323_remote_address,senderIP,param);
				
				// Same mapping as elsewhere: 1 gives 0, -1 and -4 give 2, -2 gives 4, and any
				// other result gives 7.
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
			
				// code[0] equals 3 only if the caller set it before the call, since this method
				// writes only 2.
				if (code[0] == 2){
					
					 double creditAmount = ((Double) param.get("CREDIT_AMOUNT")).doubleValue();
					 DecimalFormat df = new DecimalFormat("0.00");
					 logger.debug(df.format(creditAmount));
					// The credit amount is rounded to two decimals, for example 7 is sent as
					// "h323-credit-amount=7.00".
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,101,Attributes,"h323-credit-amount="+df.format(creditAmount));					
					
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code="+h323_return_code);
					logger.debug("Client Authenticated");
				}else if (code[0] == 3){
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code="+h323_return_code);
					logger.debug("Authentication Failed");
				}				

			}catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			}
		}			
		return Attributes;
	}
}
