/*
 * Rewrites RADIUS accounting and access records that arrive from particular NAS types, and builds
 * the attribute bytes sent back for access requests. Accounting records are adjusted by status
 * type and by the NAS type that SharedSecret reports for the sender address. Start records get an
 * empty remote address filled in, and stop records get a uniqueness key, then have their addresses
 * swapped or are marked not to be recorded. The three response builders share one flow: with no
 * called number they authenticate through AccountingAuthenticationUtil and report credit,
 * otherwise they authorize, report durations and register an ActiveCall on success.
 * doAuthenticationModification may put a TERMINATION_AUTHENTICATION flag into the extra-attribute
 * map, which stops getTerAuthenticationAuthorizationResponse from registering an ActiveCall when
 * both get the same map and the flag is set first.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.activecall.ActiveCall;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state, so every method works only on the DTO, map and code array it is
 * given, changing them in place.
 */
public class QuintumSpecific {

	/**
	 * One log4j logger is shared by all instances; traces go out at debug level and caught
	 * exceptions at fatal level.
	 */
	static Logger logger = Logger.getLogger(QuintumSpecific.class);
	
	public QuintumSpecific(){
		
	}
	
    /**
     * Method : doAccountingModification
     * Description : Adjusts the addresses of an accounting record coming from a Quintum gateway (NAS type 2)
     * 			   	 or a CMS (NAS type 12).
     * @param accDTO AccountingRequestDTO AccountingRequestDTO Object containing Accounting Record
     * @param senderIP String Contains the IP Address from which the Accounting request came.
     * @param extraAttributes HashMap extra attributes of the request
     */	
	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
		// Follows the RADIUS Acct-Status-Type values, where 1 is a start record and 2 is a stop
		// record; any other status leaves the record unchanged.
		switch(accDTO.Acct_Status_Type){
			case 1 :
			{
				// NAS types 2 and 12 get the same start handling, and other types are left alone;
				// h323_remote_address must be non-null here, since length() is called on it
				// without a check.
				if(SharedSecret.getInstance().getNASTypeID(senderIP) == 2){
					// Only an empty remote address is filled: with terminating N and remote empty,
					// the result is remote N and terminating "Unknown"; a non-empty remote address
					// keeps both fields as they were.
					if(accDTO.h323_remote_address.length() == 0){
						accDTO.h323_remote_address = accDTO.terminating_IP_Address;
						accDTO.terminating_IP_Address = "Unknown";
					}
				}else{
					if(SharedSecret.getInstance().getNASTypeID(senderIP) == 12){
						if(accDTO.h323_remote_address.length() == 0){
							accDTO.h323_remote_address = accDTO.terminating_IP_Address;
							accDTO.terminating_IP_Address = "Unknown";
						}
					}
				}
				break;
			}
			case 2 :
			{				
				// The key is built for every stop record, before any NAS check and before the swap
				// below, so it holds the addresses as they arrived; fields T, N, R, C, P, S give
				// "T;N;R;C;P;S", since the String ";" and the char ';' append the same text.
				accDTO.uniqueCheckingStr = 
					new StringBuilder().append(accDTO.h323_original_setup_time).
						append(";").append(accDTO.terminating_IP_Address).append(';').
						append(accDTO.h323_remote_address).append(';').append(accDTO.Called_Station_Id_In).append(';').
							append(accDTO.Tenor_NAS_Port).append(';').
								append(accDTO.Acct_Session_Id).toString();

				// getNASTypeID is looked up again for each test, so the type comes from the sender
				// address and not from the record itself.
				if(SharedSecret.getInstance().getNASTypeID(senderIP) == 2){
					// An answered VoIP leg from NAS type 2 is only flagged with
					// doNotRecordThisDTO, and its addresses are kept; any other origin or call
					// type goes on to the swap.
					if(accDTO.h323_call_origin.equals("answer") && accDTO.h323_call_type.equals("VoIP")){
						accDTO.doNotRecordThisDTO = true;
						logger.debug("Found Terminating Record for an originating quintum gateway. Ignoring this packet");
					}else{
						logger.debug("H323RemoteAddr before chainging with NASIP:"+accDTO.h323_remote_address);
						// swap the NAS address and the remote address
						if(accDTO.h323_remote_address != null && accDTO.h323_remote_address.length() != 0){
							logger.debug("Changing h323RemoteAddress with NASIPAddress");
							String tempIPAddress = accDTO.terminating_IP_Address;
							accDTO.terminating_IP_Address = accDTO.h323_remote_address;
							accDTO.h323_remote_address = tempIPAddress;
						}
					}
				}else if(SharedSecret.getInstance().getNASTypeID(senderIP) == 12){
					logger.debug("AccountingModification for CMS");
					logger.debug("accDTO.h323_call_origin:"+accDTO.h323_call_origin);
					logger.debug("accDTO.h323_remote_address:"+accDTO.h323_remote_address);
					logger.debug("accDTO.NAS_IP_Address:"+accDTO.terminating_IP_Address);
					// For NAS type 12 only records with origin "originate" are rewritten, and a
					// null origin is skipped by the check.
					if(accDTO.h323_call_origin != null && accDTO.h323_call_origin.equals("originate")){
						if(accDTO.h323_remote_address.length() == 0){
							accDTO.h323_remote_address = accDTO.terminating_IP_Address;
							accDTO.terminating_IP_Address = "0.0.0.0";
						}else{
							String tempIPAddress = accDTO.terminating_IP_Address;
							accDTO.terminating_IP_Address = accDTO.h323_remote_address;
							accDTO.h323_remote_address = tempIPAddress;
						}
					}
				}
				
				break;
			}
			default : break;
		}
	}
	
    /**
     * Method : doAuthenticationModification
     * Description : Adjusts an authentication record coming from NAS type 1; an IVR access code
     * 			   	  marks the request as a termination authentication.
     * @param accDTO AccountingRequestDTO AccountingRequestDTO Object containing Authentication Record
     * @param senderIP String Contains the IP Address from which the Authentication request came.
     * @param extraAttributes HashMap extra attributes of the request, also used to flag a termination authentication
     */	
	public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes){
		// Only NAS type 1 has a case, so for other senders the record and the map are returned
		// unchanged.
		switch(SharedSecret.getInstance().getNASTypeID(senderIP)){
			case 1 : 
			{
				// A user name that parses as an IP address is copied into the remote address,
				// which the response builders later pass to the authenticate and authorize calls.
				if(AccountingAuthenticationUtil.isIPAddress(accDTO.User_Name)){
					accDTO.h323_remote_address = accDTO.User_Name;
				}
				String accessCode = (String)extraAttributes.get("quintumAX_h323_ivr_out_ACCESSCODE");
				// The access code fills the called number only when that number is null or empty,
				// so an existing called number wins over the access code.
				if(accessCode != null && (accDTO.Called_Station_Id_In == null|| accDTO.Called_Station_Id_In.length() == 0 )){
					accDTO.Called_Station_Id_In = accessCode;
					// The key and the value are the same string; readers such as
					// getTerAuthenticationAuthorizationResponse only test that the key is present.
					extraAttributes.put("TERMINATION_AUTHENTICATION", "TERMINATION_AUTHENTICATION");
				}
				break;
			}
		}
	}
	
    /**
     * Method : getTerAuthenticationAuthorizationResponse
     * Description : Builds the response for a terminating call: authorizes the client when a called number
     * 			   	  is present, otherwise authenticates it.
     * @param accDTO AccountingRequestDTO AccountingRequestDTO Object 
     * @param senderIP String Contains the IP Address from which the Authentication request came.
     * @param extraAttributes HashMap extra attributes of the request
     * @param code byte[] result packet code, set to 2 (accept) on success
     * @return byte[] the radius response attributes which will be sent back to the gateway/gatekeeper
     */	
	public byte[] getTerAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code){
		// Starts empty, and each append returns a new array that replaces it; if an exception
		// comes before the first append, an empty array is returned.
		byte[] Attributes			=	new byte[0];
		// A missing or empty called number selects the authentication path, which returns early;
		// otherwise the method goes on to authorization.
		if(accDTO.Called_Station_Id_In == null || accDTO.Called_Station_Id_In.length() == 0){
			try{
				int h323ReturnCode			=	7;
				HashMap param				=   new HashMap();
				// param is an out-map that the call fills; on result 1 the code below reads
				// CREDIT_AMOUNT from it as a Double.
				int authenticationResult	=   AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, accDTO.Calling_Station_Id, accDTO.h323_remote_address, senderIP, param);
				// Results map to return codes: -4 and -1 give 2, -2 gives 4, 1 gives 0, and any
				// other result gives 7; each branch appends its attribute 103 at once.
				switch(authenticationResult){
					case -4 : 
					{
						h323ReturnCode	=	2;
						Attributes 		=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);
						logger.debug("invalid gateway/gatekeeper received the pin");
						break;
					}case -2 : 
					{
						h323ReturnCode	=	4;
						Attributes 		=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);
						logger.debug("balance zero or negative");
						break;
					}case -1 : 
					{
						h323ReturnCode	=	2;
						Attributes 		=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);
						logger.debug("originating client not found");
						break;
					}case 1 :
					{
						// code[0] is set to 2 (RADIUS Access-Accept) only on success; on every
						// other result it keeps whatever value the caller put there.
						code[0]					=	2;
						h323ReturnCode 			=	0;
						double creditAmount		=	((Double)param.get("CREDIT_AMOUNT")).doubleValue();
						// Two fixed decimals: a credit of 7 becomes "h323-credit-amount=7.00" and
						// 3.456 becomes "3.46".
						DecimalFormat df		=	new DecimalFormat("0.00");
						Attributes 				= 	AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount="+df.format(creditAmount));
						Attributes 				= 	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);
						Attributes 				= 	AccountingAuthenticationUtil.append(true, 107, Attributes, "h323-preferred-lang=En");
						Attributes 				= 	AccountingAuthenticationUtil.append(true, 110, Attributes, "h323-currency=USD");
						logger.debug("Client Authenticated");
						break;
					}
					default :
					{
						h323ReturnCode	=	7;
						Attributes 		=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);							
					}
				}
			}catch(Exception e){
				// The exception is logged, not rethrown; control falls through to return whatever
				// attributes were appended before it.
				logger.fatal("Error in Radius Service",e);
			}
			return Attributes;
		}
		
		try{
			HashMap param				=	new HashMap();
			long actualDuration 		= 	0;
			long soundedDuration		=	0;
			
			// Authorization also gets the called number and access number; on result 1 it must put
			// ACTUAL_TIME and SOUNDED_TIME into param as Long values.
			int authorizationResult	=	AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name, accDTO.Called_Station_Id_In, accDTO.Calling_Station_Id, accDTO.Access_Number, accDTO.h323_remote_address, senderIP, param);
			logger.debug("Authorization Result:"+authorizationResult);
			// Negative results map to return codes: -12 and -2 give 4, -8 and -5 give 99, -7 gives
			// 3, -6 gives 7, -4 gives 12, -3 gives 21, -1 gives 1; a result not listed appends
			// nothing and returns an empty array.
			switch(authorizationResult){
				case -12 : 
				case -2 : 
				{
					logger.debug("balance zero or negative");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
					break;
				}case -8 : 
				case -5 : 
				{
					logger.debug("Autherization Failed");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
					break;
				}case -7 : 
				{
					logger.debug("PIN BUSY");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
					break;
				}case -6 : 
				{
					logger.debug("Account Blocked");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
					break;
				}case -4 : 
				{
					logger.debug("insufficient balance");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
					break;
				}case -3 : 
				{
					logger.debug("invalid number dialed. Rate not assigned");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
					break;
				}case -1 : 
				{
					logger.debug("Originating client not found");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
					break;
				}
				case 1 :
				{
					code[0]					=	2;
					logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
					// The casts need both values in param to be Long; a missing key or another
					// type throws here, and the outer catch then handles it.
					actualDuration			=	((Long)param.get("ACTUAL_TIME")).longValue();
					soundedDuration			=	((Long)param.get("SOUNDED_TIME")).longValue();
					
					// Setup and connect time both get the same instant from one
					// System.currentTimeMillis() read.
					accDTO.h323_setup_time 		= 	accDTO.h323_connect_time = System.currentTimeMillis();
					
					logger.debug("Active Call : Terminating quintum" );
					// An empty remote address is replaced by "Unknown" before the record is
					// registered; length() again needs a non-null value.
					if(accDTO.h323_remote_address.length() == 0)
						accDTO.h323_remote_address = "Unknown";
					// The call is registered only when the map has no TERMINATION_AUTHENTICATION
					// entry, so a request that doAuthenticationModification filled from an IVR
					// access code is accepted without an ActiveCall entry.
					if(extraAttributes.get("TERMINATION_AUTHENTICATION") == null)
						ActiveCall.getInstance().addActiveCall(accDTO,senderIP);
					// Durations are written as given: ACTUAL_TIME 120 and SOUNDED_TIME 180 give
					// "h323-ivr-in=DURATION:120" (attribute 1) and "h323-credit-time=180"
					// (attribute 102), followed by return code 0.
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 1, Attributes, "h323-ivr-in=DURATION:"+actualDuration);									
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 102, Attributes, "h323-credit-time="+soundedDuration);									
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=0");									
					
				
					break;
				}
			}
		}catch(Exception e){
			logger.fatal("Error in Radius Service",e);
		}
		return Attributes;
	}
	
    /**
     * Method : getOrgAuthenticationAuthorizationResponse
     * Description : Builds the response for an originating call: authorizes the client when a called number
     * 			   	  is present, otherwise authenticates it.
     * @param accDTO AccountingRequestDTO AccountingRequestDTO Object 
     * @param senderIP String Contains the IP Address from which the Authentication request came.
     * @param extraAttributes HashMap extra attributes of the request
     * @param code byte[] result packet code, set to 2 (accept) on success
     * @return byte[] the radius response attributes which will be sent back to the gateway/gatekeeper
     */	
	public byte[] getOrgAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code){
		byte[] Attributes			=	new byte[0];
		// Same choice as the terminating builder: no called number means authenticate and return
		// early, otherwise authorize.
		if(accDTO.Called_Station_Id_In == null || accDTO.Called_Station_Id_In.length() == 0){
			try{
				int h323ReturnCode			=	7;
				HashMap param				=   new HashMap();
				int authenticationResult	=   AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, accDTO.Calling_Station_Id, accDTO.h323_remote_address, senderIP, param);
				// Maps results to the same return codes as the terminating builder, but appends
				// nothing in the switch; the attributes are built afterwards from code[0].
				switch(authenticationResult){
					case -4 : 
					{
						h323ReturnCode	=	2;
						logger.debug("invalid gateway/gatekeeper received the pin");
						break;
					}case -2 : 
					{
						h323ReturnCode	=	4;
						logger.debug("balance zero or negative");
						break;
					}case -1 : 
					{
						h323ReturnCode	=	2;
						logger.debug("originating client not found");
						break;
					}case 1 :
					{
						code[0]					=	2;
						h323ReturnCode 			=	0;
						break;
					}
					default :
					{
						h323ReturnCode	=	7;
					}
				}
				// The success block runs whenever code[0] is 2 after the switch; the failure block
				// runs only if the caller passed code[0] as 3, and any other value returns an
				// empty array.
				if(code[0] == 2){
					double creditAmount		=	((Double)param.get("CREDIT_AMOUNT")).doubleValue();
					// On success param must also carry ACCOUNT_ID as a Long, which is used to look
					// up the payment type for the billing-model attribute 109.
					long accountID			=	((Long)param.get("ACCOUNT_ID")).longValue();
					int paymentType			=	AccountingAuthenticationUtil.getPaymentTypeFromAccountID(accountID);
					// payment type 2 uses billing model 0, all others billing model 1
					int quintumPaymentType	=	1;
					if(paymentType == 2)
						quintumPaymentType	=	0;
					// A credit of 3.456 is sent as "h323-credit-amount=3.46", followed by the
					// return code, language, billing model and currency attributes in that order.
					DecimalFormat df		=	new DecimalFormat("0.00");
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount="+df.format(creditAmount));
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 107, Attributes, "h323-preferred-lang=En");
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 109, Attributes, "h323-billing-model="+quintumPaymentType);									
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 110, Attributes, "h323-currency=USD");										
					logger.debug("Client Authenticated");
				}else if(code[0] == 3){
					Attributes 					=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);							
					logger.debug("Authentication Failed");
				}
			}catch(Exception e){
				// Errors such as a missing CREDIT_AMOUNT or ACCOUNT_ID end up here and are logged,
				// and the attributes appended so far are returned.
				logger.fatal("Error in Radius Service",e);
			}
			return Attributes;
		}
		
		try{
			HashMap param				=	new HashMap();
			long actualDuration 		= 	0;
			long soundedDuration		=	0;
			
			int authorizationResult	=	AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name, accDTO.Called_Station_Id_In, accDTO.Calling_Station_Id, accDTO.Access_Number, accDTO.h323_remote_address, senderIP, param);
			logger.debug("Authorization Result:"+authorizationResult);
			// Uses the same result-to-code mapping as the terminating builder; a result not listed
			// leaves the array empty and code[0] unchanged.
			switch(authorizationResult){
				case -12 : 
				case -2 : 
				{
					logger.debug("balance zero or negative");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
					break;
				}case -8 : 
				case -5 : 
				{
					logger.debug("Autherization Failed");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
					break;
				}case -7 : 
				{
					logger.debug("PIN BUSY");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
					break;
				}case -6 : 
				{
					logger.debug("Account Blocked");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
					break;
				}case -4 : 
				{
					logger.debug("insufficient balance");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
					break;
				}case -3 : 
				{
					logger.debug("invalid number dialed. Rate not assigned");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
					break;
				}case -1 : 
				{
					logger.debug("Originating client not found");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
					break;
				}
				case 1 :
				{
					code[0]					=	2;
					logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
					actualDuration			=	((Long)param.get("ACTUAL_TIME")).longValue();
					soundedDuration			=	((Long)param.get("SOUNDED_TIME")).longValue();
					
					// the NAS address becomes the remote address of the active call
					accDTO.h323_setup_time 		= 	accDTO.h323_connect_time = System.currentTimeMillis();
					// With terminating N, this leaves remote N and terminating "Unknown"; unlike
					// the terminating builder, any remote address that was already set is
					// overwritten.
					accDTO.h323_remote_address 	= 	accDTO.terminating_IP_Address;
					accDTO.terminating_IP_Address = 	"Unknown";
					// Registration runs after the rewrite, with no TERMINATION_AUTHENTICATION
					// check, so every authorized originating call passes its rewritten record to
					// ActiveCall.
					ActiveCall.getInstance().addActiveCall(accDTO,senderIP);
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 1, Attributes, "h323-ivr-in=DURATION:"+actualDuration);									
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 102, Attributes, "h323-credit-time="+soundedDuration);									
					// The three attributes are appended in order: duration (1), credit time (102),
					// then return code 0 (103).
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=0");									
					
				
					break;
				}
			}
		}catch(Exception e){
			logger.fatal("Error in Radius Service",e);
		}
		return Attributes;
	}
	
    /**
     * Method : getCMSAuthenticationAuthorizationResponse
     * Description : Builds the response for a call through the CMS: authorizes the client when a called number
     * 			   	  is present, otherwise authenticates it.
     * @param accDTO AccountingRequestDTO AccountingRequestDTO Object 
     * @param senderIP String Contains the IP Address from which the Authentication request came.
     * @param extraAttributes HashMap extra attributes of the request
     * @param code byte[] result packet code, set to 2 (accept) on success
     * @return byte[] the radius response attributes which will be sent back to the gateway/gatekeeper
     */		
	public byte[] getCMSAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code){
		byte[] Attributes			=	new byte[0];
		// Same flow as the originating builder; the authentication success block here sends no
		// billing-model attribute and needs no ACCOUNT_ID in param.
		if(accDTO.Called_Station_Id_In == null || accDTO.Called_Station_Id_In.length() == 0){
			try{
				int h323ReturnCode			=	7;
				HashMap param				=   new HashMap();
				int authenticationResult	=   AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.User_Name, accDTO.Calling_Station_Id, accDTO.h323_remote_address, senderIP, param);
				// Results map to return codes as in the other builders: -4 and -1 give 2, -2 gives
				// 4, 1 gives 0 with accept, any other result gives 7.
				switch(authenticationResult){
					case -4 : 
					{
						h323ReturnCode	=	2;
						logger.debug("invalid gateway/gatekeeper received the pin");
						break;
					}case -2 : 
					{
						h323ReturnCode	=	4;
						logger.debug("balance zero or negative");
						break;
					}case -1 : 
					{
						h323ReturnCode	=	2;
						logger.debug("originating client not found");
						break;
					}case 1 :
					{
						code[0]					=	2;
						h323ReturnCode 			=	0;
						break;
					}
					default :
					{
						h323ReturnCode	=	7;
					}
				}
				// As in the originating builder, failure attributes are appended only if the
				// caller passed code[0] as 3; with another non-accept value the returned array
				// stays empty.
				if(code[0] == 2){
					double creditAmount		=	((Double)param.get("CREDIT_AMOUNT")).doubleValue();
					DecimalFormat df		=	new DecimalFormat("0.00");
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 101, Attributes, "h323-credit-amount="+df.format(creditAmount));
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 107, Attributes, "h323-preferred-lang=En");
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 110, Attributes, "h323-currency=USD");										
					logger.debug("Client Authenticated");
				}else if(code[0] == 3){
					Attributes 					=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code="+h323ReturnCode);							
					logger.debug("Authentication Failed");
				}
			}catch(Exception e){
				logger.fatal("Error in Radius Service",e);
			}
			return Attributes;
		}
		
		try{
			HashMap param				=	new HashMap();
			long actualDuration 		= 	0;
			long soundedDuration		=	0;
			
			int authorizationResult	=	AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.User_Name, accDTO.Called_Station_Id_In, accDTO.Calling_Station_Id, accDTO.Access_Number, accDTO.h323_remote_address, senderIP, param);
			logger.debug("Authorization Result:"+authorizationResult);
			// The result-to-code mapping matches the other two builders exactly, so a change to
			// one mapping has to be repeated in all three methods to keep the responses the same.
			switch(authorizationResult){
				case -12 : 
				case -2 : 
				{
					logger.debug("balance zero or negative");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
					break;
				}case -8 : 
				case -5 : 
				{
					logger.debug("Autherization Failed");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
					break;
				}case -7 : 
				{
					logger.debug("PIN BUSY");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
					break;
				}case -6 : 
				{
					logger.debug("Account Blocked");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
					break;
				}case -4 : 
				{
					logger.debug("insufficient balance");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
					break;
				}case -3 : 
				{
					logger.debug("invalid number dialed. Rate not assigned");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
					break;
				}case -1 : 
				{
					logger.debug("Originating client not found");
					Attributes 				=	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
					break;
				}
				case 1 :
				{
					code[0]					=	2;
					logger.debug("Client Authorized. User Name :" + accDTO.User_Name);
					actualDuration			=	((Long)param.get("ACTUAL_TIME")).longValue();
					soundedDuration			=	((Long)param.get("SOUNDED_TIME")).longValue();
					
					// the NAS address becomes the remote address of the active call
					accDTO.h323_setup_time 		= 	accDTO.h323_connect_time = System.currentTimeMillis();
					// The NAS address becomes the remote address and the terminating address
					// becomes "Unknown" before registration, the same rewrite the originating
					// builder uses.
					accDTO.h323_remote_address 	= 	accDTO.terminating_IP_Address;
					accDTO.terminating_IP_Address = 	"Unknown";
					// Every authorized CMS call is registered as an active call; this path does
					// not read extraAttributes.
					ActiveCall.getInstance().addActiveCall(accDTO,senderIP);
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 1, Attributes, "h323-ivr-in=DURATION:"+actualDuration);									
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 102, Attributes, "h323-credit-time="+soundedDuration);									
					Attributes 				= 	AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=0");									
					
				
					break;
				}
			}
		}catch(Exception e){
			// Any exception from authorization, the casts or registration is logged at fatal
			// level, and the attributes built so far are returned.
			logger.fatal("Error in Radius Service",e);
		}
		return Attributes;
	}
}
