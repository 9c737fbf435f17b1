/*
 * Adjusts RADIUS accounting and authentication records from some gateway types, and builds the
 * vendor attribute blocks returned in access replies. doAccountingModification and
 * doAuthenticationModification rewrite fields of the AccountingRequestDTO in place. Each chooses
 * its behaviour from the NAS type that SharedSecret reports for the sender IP. The three response
 * builders treat an empty called number as a request to authenticate the caller and a non-empty
 * one as a request to authorize a call. They map the numeric result from
 * AccountingAuthenticationUtil to h323-return-code and related attributes, and signal success by
 * writing 2 into code[0]. The static stopMap is shared by every instance and holds the first stop
 * record of a call until a second one with the same callID arrives.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.activecall.ActiveCall;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CiscoSpecific {

	static Logger logger = Logger.getLogger(CiscoSpecific.class.getName());
	/**
	 * Maps callID to the stop record still waiting for its partner; being static, it is the same
	 * map for every CiscoSpecific instance.
	 */
	static HashMap stopMap = new HashMap(); 
	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
		// The key is the setup-time term plus 59, followed by the terminating address, remote
		// address, called number, port and session ID, joined by semicolons; there is no separator
		// between the first two parts. It is built before any swap below, so it records the
		// addresses as received.
		accDTO.uniqueCheckingStr = (accDTO.h323_original_setup_time+59)+accDTO.terminating_IP_Address+';'+accDTO.h323_remote_address
			+';'+accDTO.Called_Station_Id_In+';'+accDTO.Tenor_NAS_Port+';'+accDTO.Acct_Session_Id;
		// Only status types 1 and 2 are acted on; any other value leaves the record as it is,
		// apart from the key set above.
		switch(accDTO.Acct_Status_Type){
		case 1 :
			switch(SharedSecret.getInstance().getNASTypeID(senderIP)){
			case 10 :
				// Only NAS type 10 is adjusted here. "-1" marks a missing remote address, and the
				// swap is skipped then so the placeholder never lands in terminating_IP_Address.
				// Example: terminating A and remote B become terminating B and remote A.
				if(!(accDTO.h323_remote_address.equals("-1"))){
					logger.debug("Before exchanging h323_remote_address:"+accDTO.h323_remote_address);
					logger.debug("Before exchanging NAS_IP_ADDRESS:"+accDTO.terminating_IP_Address);
					// swap the remote and terminating addresses
					String originatingIP = accDTO.terminating_IP_Address;
					String terminatingIP = accDTO.h323_remote_address;
					accDTO.h323_remote_address = originatingIP;
					accDTO.terminating_IP_Address = terminatingIP;
				} // if end
				break;
			} // inner switch end
			break;
		case 2 : // Accounting stop case
			switch(SharedSecret.getInstance().getNASTypeID(senderIP)){
			case 10 :
				// The same exchange as for status 1, so stop records of NAS type 10 are rewritten
				// exactly as start records are.
				if(!(accDTO.h323_remote_address.equals("-1"))){
					logger.debug("Before exchanging h323_remote_address:"+accDTO.h323_remote_address);
					logger.debug("Before exchanging NAS_IP_ADDRESS:"+accDTO.terminating_IP_Address);
					// swap the remote and terminating addresses
					String originatingIP = accDTO.terminating_IP_Address;
					String terminatingIP = accDTO.h323_remote_address;
					accDTO.h323_remote_address = originatingIP;
					accDTO.terminating_IP_Address = terminatingIP;
				} // if end
				break;
			case 11 :
				// remember the first stop record of each call
				AccountingRequestDTO temp = (AccountingRequestDTO)stopMap.remove(accDTO.callID);
				if(temp == null){
					stopMap.put(accDTO.callID,accDTO);
				} // if end
				else{
					if(temp.h323_call_origin.equals("answer")){
						
					}
				} // else end
				break;
			} // inner case
			break;
		} // outer case
		
	} // doAccountingModification end

	/**
	 * For NAS type 4 only, when User_Name holds an IP address it is copied into
	 * h323_remote_address, which the response builders pass as the remote address to
	 * authenticateOriginatingClient and authorizeOriginatingClient; other types leave the record
	 * unchanged.
	 */
	public void doAuthenticationModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes){
		switch(SharedSecret.getInstance().getNASTypeID(senderIP)){
		case 4 :
			if(AccountingAuthenticationUtil.isIPAddress(accDTO.User_Name))
					accDTO.h323_remote_address = accDTO.User_Name;
			break;
		} // case end
	} // do authentication - methid end

	/**
	 * code works as an out parameter: only code[0] is written, and only with 2, on success; other
	 * outcomes leave the value the caller set. The result starts empty, and each appendMVTS call
	 * returns a new, longer array that must be reassigned, so attributes appear in the order they
	 * are appended.
	 */
	public byte[] getTerAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes,byte[] code){

		byte[] attributes = new byte[0];
		// A null or empty called number selects authentication of the caller; any other value
		// selects authorization of the call to that number.
		if((accDTO.Called_Station_Id_In==null)||(accDTO.Called_Station_Id_In.length()==0)){
			try{
				int h323_return_code = 7;
				// The util call fills param; on success it must hold CREDIT_AMOUNT as a Double,
				// which is unboxed below.
				HashMap param = new HashMap();

				// Authenticate the originating client
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name,
						accDTO.Calling_Station_Id,accDTO.h323_remote_address,senderIP,param);

				// Results -4 and -1 give return code 2, -2 gives 4, and any other non-success
				// value gives 7; each failure reply carries only the return-code attribute.
				switch(authenticationResult){

				case -4 : // Invalid gateway/Gatekeeper received the pin 
					h323_return_code = 2;
					attributes = AccountingAuthenticationUtil.appendMVTS(true,9, 103,attributes,"h323-return-code="+h323_return_code);
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;

				case -1 : // originating client not found
					h323_return_code = 2;
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, attributes,"h323-return-code="+h323_return_code);
					logger.debug("originating client not found");
					break;

				case -2 : // balance zero or negative
					h323_return_code = 4;
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, attributes, "h323-return-code="+h323_return_code);
					logger.debug("balance zero or negative");
					break;

				case 1  : // Client authenticated
					code[0]  = 2; // Success of course
					h323_return_code = 0;
					double creditAmount = ((Double)param.get("CREDIT_AMOUNT"));
					// The credit is written with two decimals, so 12.5 becomes
					// "h323-credit-amount=12.50".
					DecimalFormat df = new DecimalFormat("0.00");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 101,
							attributes, "h323-credit-amount="+df.format(creditAmount));
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, attributes,
							"h323-return-code="+h323_return_code);
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 107,
							attributes, "h323-preferred-lang=En");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 110,
							attributes, "h323-currency=USD");
					logger.debug("Client Authenticated");
					break;
				default :
					h323_return_code = 7;
					attributes = AccountingAuthenticationUtil.appendMVTS( true,9,103, attributes,"h323-return-code="+h323_return_code);
				} // case end   
			} // try end
			catch(Exception e){
				// The exception is logged and swallowed; the caller still receives the attributes
				// appended before it, and code[0] keeps any value already written.
				logger.fatal("Error in Radius Service",e);
			} // catch end
		} // if end
		else {
			try {
				HashMap param = new HashMap();
				long actualDuration = 0;
				long soundedDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name,
						accDTO.Called_Station_Id_In,accDTO.Calling_Station_Id,accDTO.Access_Number,accDTO.h323_remote_address,senderIP,param);
				logger.debug("Authorization Result:"+authorizationResult);
				// Results map to return codes as follows: -1 to 1, -2 and -12 to 4, -3 to 21, -4
				// to 12, -5 and -8 to 99, -6 to 7, -7 to 3, and 1 to 0. A result outside this list
				// appends nothing, so the reply is empty and code[0] is untouched.
				switch(authorizationResult){
				case -1 : // Originating client not found
					logger.debug("Originating client not found");
					attributes = AccountingAuthenticationUtil.appendMVTS( true, 9, 103, attributes,
							"h323-return-code=1");
					break;
				case -2 : // balance zero or negative
				case -12 :
					logger.debug("balance zero or negative");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103,
							attributes, "h323-return-code=4");
					break;
				case -3 : // Invalid number dialed
					logger.debug("invalid number dialed. Rate not assigned");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9,103,
							attributes,"h323-return-code=21");
					break;
				case -4 : // Insuffiecient Balance
					logger.debug("insufficient balance");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9,103,
							attributes, "h323-return-code=12");
					break;
				case -5 : // Authentication failed
				case -8 :
					logger.debug("Autherization Failed");
					attributes = AccountingAuthenticationUtil.appendMVTS( true,9, 103,
							attributes,"h323-return-code=99");
					break;
				case -6 : // Account blocked
					logger.debug("Account Blocked");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103,
							attributes, "h323-return-code=7");
					break;
				case -7 : // PIN BUSY
					logger.debug("PIN BUSY");
					attributes = AccountingAuthenticationUtil.appendMVTS( true, 9, 103,
							attributes,"h323-return-code=3");
					break;
				case 1  : // Client Authorized 
					code[0] = 2; // Success of course
					logger.debug("Client Authorized. User Name :"+accDTO.User_Name);
					// ACTUAL_TIME and SOUNDED_TIME must be Long values in param. Values of 300 and
					// 240 give "h323-ivr-in=DURATION:300" and "h323-credit-time=240".
					actualDuration = ((Long)param.get("ACTUAL_TIME")).longValue(); 
					soundedDuration = ((Long)param.get("SOUNDED_TIME")).longValue();
					// Setup and connect time are both stamped with the current time, so the call
					// registered below starts now.
					accDTO.h323_setup_time = System.currentTimeMillis();
					accDTO.h323_connect_time = accDTO.h323_setup_time; 
					logger.debug("Active Call : Terminating quintum");
					// Replacing the "-1" placeholder before registration keeps it out of the
					// active-call entry.
					if(accDTO.h323_remote_address.equals("-1"))
						accDTO.h323_remote_address = "Unknown";
					// A request flagged with TERMINATION_AUTHENTICATION in extraAttributes is
					// answered but not registered as an active call.
					if(extraAttributes.get("TERMINATION_AUTHENTICATION")==null)
						ActiveCall.getInstance().addActiveCall(accDTO,senderIP);
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 1, attributes,
							"h323-ivr-in="+"DURATION:"+actualDuration);
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9,102, attributes,
							"h323-credit-time="+soundedDuration);
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, attributes,
							"h323-return-code=0");
					break;
				} // switch end						 
			} // try end
			catch(Exception e){
				// As in the authentication branch, the exception is logged and the attributes
				// built so far are returned.
				logger.fatal("Error in Radius Service",e);
			} // catch end	
		} // else end
		return attributes;
	} // getTerAuthenticationAuthorizationResponse end

	/**
	 * Gives the same reply as getTerAuthenticationAuthorizationResponse step for step: the same
	 * result-to-code mapping, the same attributes in the same order, the same active-call
	 * registration and the same use of code[0]. A change to one must be mirrored in the other if
	 * both are to stay alike.
	 */
	public byte[] getRouterAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes,byte[] code){

		byte[] replyAttributes = new byte[0];
		if((accDTO.Called_Station_Id_In==null)||(accDTO.Called_Station_Id_In.length()==0)){
			try{
				int h323_return_code = 7;
				HashMap param = new HashMap();

				// Authenticate the originating client
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name,
						accDTO.Calling_Station_Id,accDTO.h323_remote_address,senderIP,param);

				switch(authenticationResult){

				case -4 : // Invalid gateway/Gatekeeper received the pin 
					h323_return_code = 2;
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true,9, 103,replyAttributes,"h323-return-code="+h323_return_code);
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;

				case -1 : // originating client not found
					h323_return_code = 2;
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, replyAttributes,"h323-return-code="+h323_return_code);
					logger.debug("originating client not found");
					break;

				case -2 : // balance zero or negative
					h323_return_code = 4;
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, replyAttributes, "h323-return-code="+h323_return_code);
					logger.debug("balance zero or negative");
					break;

				case 1  : // Client authenticated
					code[0]  = 2; // Success of course
					h323_return_code = 0;
					double creditAmount = ((Double)param.get("CREDIT_AMOUNT"));
					DecimalFormat df = new DecimalFormat("0.00");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 101,
							replyAttributes, "h323-credit-amount="+df.format(creditAmount));
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, replyAttributes,
							"h323-return-code="+h323_return_code);
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 107,
							replyAttributes, "h323-preferred-lang=En");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 110,
							replyAttributes, "h323-currency=USD");
					logger.debug("Client Authenticated");
					break;
				default :
					h323_return_code = 7;
					replyAttributes = AccountingAuthenticationUtil.appendMVTS( true,9,103, replyAttributes,"h323-return-code="+h323_return_code);
				} // case end   
			} // try end
			catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			} // catch end
		} // if end
		else {
			try {
				HashMap param = new HashMap();
				long actualDuration = 0;
				long soundedDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name,
						accDTO.Called_Station_Id_In,accDTO.Calling_Station_Id,accDTO.Access_Number,accDTO.h323_remote_address,senderIP,param);
				logger.debug("Authorization Result:"+authorizationResult);
				switch(authorizationResult){
				case -1 : // Originating client not found
					logger.debug("Originating client not found");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS( true, 9, 103, replyAttributes,
							"h323-return-code=1");
					break;
				case -2 : // balance zero or negative
				case -12 :
					logger.debug("balance zero or negative");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103,
							replyAttributes, "h323-return-code=4");
					break;
				case -3 : // Invalid number dialed
					logger.debug("invalid number dialed. Rate not assigned");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9,103,
							replyAttributes,"h323-return-code=21");
					break;
				case -4 : // Insuffiecient Balance
					logger.debug("insufficient balance");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9,103,
							replyAttributes, "h323-return-code=12");
					break;
				case -5 : // Authentication failed
				case -8 :
					logger.debug("Autherization Failed");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS( true,9, 103,
							replyAttributes,"h323-return-code=99");
					break;
				case -6 : // Account blocked
					logger.debug("Account Blocked");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103,
							replyAttributes, "h323-return-code=7");
					break;
				case -7 : // PIN BUSY
					logger.debug("PIN BUSY");
					replyAttributes = AccountingAuthenticationUtil.appendMVTS( true, 9, 103,
							replyAttributes,"h323-return-code=3");
					break;
				case 1  : // Client Authorized 
					code[0] = 2; // Success of course
					logger.debug("Client Authorized. User Name :"+accDTO.User_Name);
					actualDuration = ((Long)param.get("ACTUAL_TIME")).longValue(); 
					soundedDuration = ((Long)param.get("SOUNDED_TIME")).longValue();
					accDTO.h323_setup_time = System.currentTimeMillis();
					accDTO.h323_connect_time = accDTO.h323_setup_time; 
					logger.debug("Active Call : Terminating quintum");
					if(accDTO.h323_remote_address.equals("-1"))
						accDTO.h323_remote_address = "Unknown";
					if(extraAttributes.get("TERMINATION_AUTHENTICATION")==null)
						ActiveCall.getInstance().addActiveCall(accDTO,senderIP);
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 1, replyAttributes,
							"h323-ivr-in="+"DURATION:"+actualDuration);
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9,102, replyAttributes,
							"h323-credit-time="+soundedDuration);
					replyAttributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, replyAttributes,
							"h323-return-code=0");
					break;
				} // switch end						 
			} // try end
			catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			} // catch end	
		} // else end
		return replyAttributes;
	} // getRouterAuthenticationAuthorizationResponse end

	/**
	 * Differs from the other two builders in two places. During authentication, the switch only
	 * picks the return code and the attributes are appended afterwards based on code[0]. On
	 * authorization success, the addresses are moved, the credit amount is added and no active
	 * call is registered.
	 */
	public byte[] getOrgAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes,byte[] code){

		byte[] attributes = new byte[0];
		if((accDTO.Called_Station_Id_In==null)||(accDTO.Called_Station_Id_In.length()==0)){
			try{
				int h323_return_code = 7;
				HashMap param = new HashMap();

				// Authenticate the originating client
				int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name,
						accDTO.Calling_Station_Id,accDTO.h323_remote_address,senderIP,param);

				switch(authenticationResult){

				case -4 : // Invalid gateway/Gatekeeper received the pin 
					h323_return_code = 2;
					logger.debug("invalid gateway/gatekeeper received the pin");
					break;

				case -2 : // balance zero or negative
					h323_return_code = 4;
					logger.debug("balance zero or negative");
					break;

				case -1 : // originating client not found
					h323_return_code = 2;
					logger.debug("originating client not found");
					break;

				case 1  : // Client authenticated
					code[0]  = 2; // Success of course
					h323_return_code = 0;
					break;
				default :
					h323_return_code = 7;
				} // case end   

				// Success is read back from code[0], which only case 1 sets to 2. The failure
				// attribute is sent only if the caller passed code[0] as 3; with any other
				// starting value, a failed authentication returns an empty array.
				if(code[0] == 2){
					double creditAmount = ((Double)param.get("CREDIT_AMOUNT"));
					DecimalFormat df = new DecimalFormat("0.00");
					logger.debug(df.format(creditAmount));
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 101,
							attributes, "h323-credit-amount="+df.format(creditAmount));
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, attributes,
							"h323-return-code="+h323_return_code);
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 107,
							attributes, "h323-preferred-lang=En");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 110,
							attributes, "h323-currency=USD");
					logger.debug("Client Authenticated");
				}
				else if (code[0] == 3) {
					attributes = AccountingAuthenticationUtil.appendMVTS( true,9,103, attributes,"h323-return-code="+h323_return_code);
					logger.debug("Authentication Failed");
				}
			} // try end
			catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			} // catch end
		} // if end
		else {
			try {
				HashMap param = new HashMap();
				long actualDuration = 0;
				long soundedDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name,
						accDTO.Called_Station_Id_In,accDTO.Calling_Station_Id,accDTO.Access_Number,accDTO.h323_remote_address,senderIP,param);
				logger.debug("Authorization Result:"+authorizationResult);
				switch(authorizationResult){
				case -1 : // Originating client not found
					logger.debug("Originating client not found");
					attributes = AccountingAuthenticationUtil.appendMVTS( true, 9, 103, attributes,
							"h323-return-code=1");
					break;
				case -2 : // balance zero or negative
				case -12 :
					logger.debug("balance zero or negative");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103,
							attributes, "h323-return-code=4");
					break;
				case -3 : // Invalid number dialed
					logger.debug("Invalid number dialed. Rate not assigned");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9,103,
							attributes,"h323-return-code=21");
					break;
				case -4 : // Insuffiecient Balance
					logger.debug("Insufficient balance");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9,103,
							attributes, "h323-return-code=12");
					break;
				case -5 : // Authentication failed
				case -8 :
					logger.debug("Autherization Failed");
					attributes = AccountingAuthenticationUtil.appendMVTS( true,9, 103,
							attributes,"h323-return-code=99");
					break;
				case -6 : // Account blocked
					logger.debug("Account Blocked");
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103,
							attributes, "h323-return-code=7");
					break;
				case -7 : // PIN BUSY
					logger.debug("PIN BUSY");
					attributes = AccountingAuthenticationUtil.appendMVTS( true, 9, 103,
							attributes,"h323-return-code=3");
					break;
				case 1  : // Client Authorized 
					code[0] = 2; // Success of course
					logger.debug("Client Authorized. User Name :"+accDTO.User_Name);
					actualDuration = ((Long)param.get("ACTUAL_TIME")).longValue(); 
					soundedDuration = ((Long)param.get("SOUNDED_TIME")).longValue();
					accDTO.h323_setup_time = System.currentTimeMillis();
					accDTO.h323_connect_time = accDTO.h323_setup_time; 
					// The terminating address becomes the remote address and terminating is set to
					// "Unknown"; the "-1" check used by the other builders is not applied here.
					accDTO.h323_remote_address = accDTO.terminating_IP_Address; 
					accDTO.terminating_IP_Address = "Unknown"; 
					// Unlike the other authorization replies, this one carries the credit amount
					// first, ahead of the duration, credit-time and return-code attributes.
					double creditAmount = ((Double)param.get("CREDIT_AMOUNT"));
					DecimalFormat df = new DecimalFormat("0.00");
					attributes = AccountingAuthenticationUtil.appendMVTS( true,9,101, attributes,"h323-credit-amount="+df.format(creditAmount));
					logger.debug(df.format(creditAmount));
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 1,
							attributes, "h323-ivr-in="+"DURATION:"+actualDuration);
					attributes = AccountingAuthenticationUtil.appendMVTS( true, 9,102,
							attributes,"h323-credit-time="+soundedDuration);
					attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103,
							attributes, "h323-return-code=0");
					break;
				} // switch end						 
			} // try end
			catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			} // catch end	
		} // else end
		return attributes;
	} // getOrgAuthenticationAuthorizationResponse

} // class end
