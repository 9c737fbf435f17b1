/*
 * Adapts RADIUS requests from an SMS server by prefixing called numbers with SMS and building
 * reply attributes. getAuthenticationAuthorizationResponse treats a request with no called number
 * as authentication, returning credit, language and currency on success, and any other request as
 * authorization, returning the allowed duration and recording the request in a static map.
 */
package com.zenratix.vendorspecific;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SmsServerSpecific{
static Logger logger = 
           Logger.getLogger(SmsServerSpecific.class);

/**
 * Shared across instances and only ever added to here; a later authorization for the same key
 * replaces the stored request.
 */
static HashMap authorizedMap = new HashMap();

	public void doAccountingModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes)
	{
		
		// Built before the rewrites below, so it keeps the original terminating address and
		// unprefixed called number.
		accDTO.uniqueCheckingStr = accDTO.Identifier+";"+accDTO.h323_original_setup_time+';'+accDTO.terminating_IP_Address+';'+accDTO.h323_remote_address+';'+accDTO.Called_Station_Id_In+';'+accDTO.Tenor_NAS_Port+';'+accDTO.Acct_Session_Id;
			
		// E.g. a called number of 5551234 becomes SMS5551234; a null number becomes the text
		// SMSnull.
		accDTO.terminating_IP_Address = senderIP;
		accDTO.Called_Station_Id_In = "SMS"+accDTO.Called_Station_Id_In;
			
	}

	public void doAuthenticationModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes)
	{
		accDTO.terminating_IP_Address = accDTO.h323_remote_address;
		// Unlike the accounting path, a null called number stays null here.
		if(accDTO.Called_Station_Id_In!=null) 
		{
			accDTO.Called_Station_Id_In = "SMS"+accDTO.Called_Station_Id_In;
		}		
	}

	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte[] code){
	logger.debug("AuthenticationAuthorization request for SMS Server");
	byte[] Attributes = new byte[0];
		
		if(accDTO.Called_Station_Id_In==null || accDTO.Called_Station_Id_In.length()==0)
		{
			logger.debug("Authentication request for SMS Server");
			try{
				int h323_return_code = 7;
				HashMap param = new HashMap();
				int authenticationResult = 
						AccountingAuthenticationUtil.authenticateOriginatingClient
							(accDTO.User_Name, accDTO.Calling_Station_Id, 
							accDTO.h323_remote_address, senderIP, param);
				// Result 1 accepts; -1 and -4 both give return code 2, -2 gives 4 and every other
				// result gives 7.
				switch(authenticationResult){
					case				1:code[0] = 2; // Access-Accept
													h323_return_code = 0;
													break;
					case -4:h323_return_code=2;
							logger.debug("invalid gateway/gatekeeper received the pin");
							break;

					case -2: h323_return_code=4;
							logger.debug("balance zero or negative");
							break;	

					case -1: h323_return_code=2;
							logger.debug("originating client not found");
							break;						
					default:h323_return_code = 7;
							
				}

				// Chosen by code[0] as it now stands, so a rejected request depends on the
				// caller's starting value: 3 adds only the return code, and values other than 2 or
				// 3 add nothing.
				switch(code[0])
				{
					case 2:{ // Access-Accept
							// CREDIT_AMOUNT must be a Double; otherwise the exception is logged
							// and an empty array is returned with code[0] already 2.
							double creditAmount = ((Double)param.get("CREDIT_AMOUNT")).doubleValue();
							DecimalFormat df = new DecimalFormat("0.00");
							Attributes = AccountingAuthenticationUtil.append(true,101,Attributes,"h323-credit-amount="+df.format(creditAmount));
							Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
							Attributes = AccountingAuthenticationUtil.append(true,107,Attributes,"h323-preferred-lang="+"En");
							Attributes = AccountingAuthenticationUtil.append(true,110,Attributes,"h323-currency="+"USD");

							logger.debug("Client Authenticated");
						}break;
					case 3: // Access-Reject
										Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
										logger.debug("Authentication Failed");
										break;
				}
					}catch(Exception e)
			{
				logger.fatal("Error in Radius Service",e);
			}
		}
		else
		{
			logger.debug("Authorization request for SMS Server");
			try
			{	
					HashMap param = new HashMap();
					int authorizationResult = 0;
					long actualDuration = 0;

					authorizationResult = 
						AccountingAuthenticationUtil.authorizeOriginatingClient
							(accDTO.User_Name,accDTO.Called_Station_Id_In, accDTO.Calling_Station_Id, accDTO.Access_Number, 
							accDTO.h323_remote_address, senderIP, param);


					logger.debug("Authorization Result:"+authorizationResult);
					
					// Grouped cases share one return code each, e.g. -12 and -2 both give 4;
					// results not listed append nothing and leave code[0] unchanged.
					switch(authorizationResult)
					{	
						case -12:
						case -2: 	logger.debug("balance zero or negative");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+4);
									break;
						case -5:
						case -8: 	logger.debug("Autherization Failed");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+99);
									break;
						case -7: 	logger.debug("PIN BUSY");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+3);
									break;
						case -6: 	logger.debug("Account Blocked");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+7);
									break;
						case -4: 	logger.debug("insufficient balance");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+12);
									break;
						case -3: 	logger.debug("invalid number dialed. Rate not assigned");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+21);
									break;
						case -1:	logger.debug("Originating client not found");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+1);
									break;
						case 1: 
								code[0] = 2; // Access-Accept
								logger.debug("Client Authorized. User Name :"+accDTO.User_Name);
								
								actualDuration = (long) param.get("ACTUAL_TIME");
								accDTO.h323_setup_time = accDTO.h323_connect_time  = System.currentTimeMillis();
								// The duration goes out as a plain integer attribute 27; the long
								// is cast to int, so values beyond int range wrap.
								Attributes = AccountingAuthenticationUtil.append(false,27,Attributes,(int)actualDuration);
								
								// E.g. user 100 and called number SMS555 give the key 100SMS555.
								String key = accDTO.User_Name+accDTO.Called_Station_Id_In;
								authorizedMap.put(key,accDTO);
								break;
					}
				}
				catch(Exception ex)
				{
					logger.fatal("Error in SMS Server Authorization",ex);
				}
			}
			return Attributes;
		}
}
