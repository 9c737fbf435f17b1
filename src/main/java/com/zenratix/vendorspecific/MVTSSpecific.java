/*
 * Adjusts request data from a gateway whose extra attributes override addresses and dialed
 * numbers, and builds authentication or authorization replies for it. The XPGK_REQUEST_TYPE
 * attribute selects the path. "user" runs authentication and "number" runs authorization, compared
 * without regard to case. Any other value, or none, returns an empty reply. No state is kept
 * between calls, and success is signalled by setting the caller's code[0] to 2.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MVTSSpecific {
	static Logger logger = Logger.getLogger(MVTSSpecific.class);

	public void doAccountingModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		 // Unlike the other request types, no Identifier is included. It is built before the
		 // address fields below are overwritten.
		 accDTO.uniqueCheckingStr = accDTO.h323_original_setup_time + ";" + accDTO.terminating_IP_Address + ';'
		+ accDTO.h323_remote_address + ';' + accDTO.Called_Station_Id_In + ';'
		+ accDTO.Tenor_NAS_Port + ';' + accDTO.Acct_Session_Id;
		 
		String meraH323_gw_address = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
		String xpgk_dst_number_in = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
		String xpgk_dst_number_out = (String) extraAttributes.get("XPGK_DST_NUMBER_OUT");

		accDTO.terminating_IP_Address = accDTO.h323_remote_address;
		// Assigned even when the attribute is absent, leaving null. The authentication variant
		// keeps the old value instead.
		accDTO.h323_remote_address = meraH323_gw_address;
		
		// Called_Station_Id_Out ends as the out number if present, else the in number, else
		// unchanged. For example, in "100" with no out gives Out "100".
		if(xpgk_dst_number_in != null){
			accDTO.Called_Station_Id_In = xpgk_dst_number_in;
			accDTO.Called_Station_Id_Out = xpgk_dst_number_in;
		}
		if(xpgk_dst_number_out != null){
			accDTO.Called_Station_Id_Out = xpgk_dst_number_out;
		}
		
	}

	public void doAuthenticationModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		accDTO.terminating_IP_Address = accDTO.h323_remote_address;
		String remoteAddress = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
		if(remoteAddress != null){
			accDTO.h323_remote_address = remoteAddress;
		}
		if(extraAttributes.get("XPGK_DST_NUMBER_IN") != null){
			accDTO.Called_Station_Id_In = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
		}
	}

	/**
	 * Returns an empty array for an unknown request type, for an authorization result with no
	 * case, or after a caught exception.
	 */
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte [] code){
		String xpgk_request_type = (String) extraAttributes.get("XPGK_REQUEST_TYPE");
		byte [] Attributes = new byte[0];

		if(xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("user")){
			HashMap param = new HashMap() ;
                        // A Calling_Station_Id of "-1" is replaced by the user name. This branch
                        // has no try block, so a null Calling_Station_Id or a failing call throws
                        // to the caller.
                        int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name,accDTO.Calling_Station_Id.equals("-1")?accDTO.User_Name:accDTO.Calling_Station_Id,accDTO.h323_remote_address,senderIP, param);
			// Every result other than 1 is sent as return code 7.
			if(authenticationResult == 1) {
				code[0] = 2;
				logger.debug("User authenticated");
				Attributes = AccountingAuthenticationUtil.appendMVTS(true,7,103,Attributes,"h323-return-code=0");
			} else {
				logger.debug("User denied");
				Attributes = AccountingAuthenticationUtil.appendMVTS(true,7,103,Attributes,"h323-return-code=7");
			}
		} else if(xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("number")){
			try{
				HashMap param = new HashMap() ;
                                long actualDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name,accDTO.Called_Station_Id_In,accDTO.Calling_Station_Id.equals("-1")?accDTO.User_Name:accDTO.Calling_Station_Id,accDTO.Access_Number,accDTO.h323_remote_address,senderIP, param);
				logger.debug("Authorization Result:"+authorizationResult);
				// Results with no matching case add nothing, so the reply is empty.
				switch (authorizationResult) {
				case 1: //success
					code[0] = 2;
					logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
					// ACTUAL_TIME must be a Long. Otherwise the catch below leaves code[0] at 2
					// with an empty reply.
					actualDuration = ((Long)param.get("ACTUAL_TIME")).longValue();
					accDTO.h323_setup_time = accDTO.h323_connect_time = System.currentTimeMillis();
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,102,Attributes,"h323-credit-time="+actualDuration);
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code=0");
					break;
				case -1: //Originating client not found 
					logger.debug("Originating client not found");
					// Failure codes use append, while success uses appendMVTS.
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
			}catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			}
		}
		return Attributes;
	}
}
