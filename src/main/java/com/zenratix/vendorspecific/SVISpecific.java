/*
 * Adapts RADIUS accounting, authentication and routing requests from one gateway type and builds
 * the reply attribute bytes. The two modification methods rewrite fields of the passed
 * AccountingRequestDTO in place, using values from extraAttributes, which must not be null. The
 * two response methods return the attributes they appended and signal acceptance by writing 2 into
 * code[0], so callers pass a mutable array of at least one element. Route selection keeps a static
 * map of last-used routes, shared by every instance, to rotate routes of equal priority between
 * calls.
 */
package com.zenratix.vendorspecific;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SVISpecific{
static Logger logger = 
           Logger.getLogger(SVISpecific.class);

public void doAccountingModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes)
	{
		// The key is built before any field below is rewritten, so it holds the request's original
		// terminating address, remote address and called number.
		accDTO.uniqueCheckingStr = accDTO.Identifier+";"+accDTO.h323_original_setup_time+';'+accDTO.terminating_IP_Address+';'+accDTO.h323_remote_address+';'+accDTO.Called_Station_Id_In+';'+accDTO.Tenor_NAS_Port+';'+accDTO.Acct_Session_Id;
		
		String meraH323_gw_address = null;
		String xpgk_dst_number_in = null;
		String xpgk_dst_number_out = null;
		
			// A missing key yields null, and a value that is not a String throws
			// ClassCastException.
			meraH323_gw_address = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
			xpgk_dst_number_in = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
			xpgk_dst_number_out = (String) extraAttributes.get("XPGK_DST_NUMBER_OUT");			

			// Order matters: the remote address is saved as the terminating address before being
			// overwritten, and it is overwritten even when the gateway attribute is absent,
			// leaving it null.
			accDTO.terminating_IP_Address = accDTO.h323_remote_address;
			accDTO.h323_remote_address = meraH323_gw_address;
			if(xpgk_dst_number_in!=null)
			{
				accDTO.Called_Station_Id_In = xpgk_dst_number_in;
				accDTO.Called_Station_Id_Out = xpgk_dst_number_in;
			}
			// When both numbers are present, the in-number fills both fields first and the
			// out-number then replaces Called_Station_Id_Out; e.g. in=100 and out=200 give In=100,
			// Out=200.
			if(xpgk_dst_number_out!=null)
			{
				accDTO.Called_Station_Id_Out = xpgk_dst_number_out;
			}
		

	}
	/**
	 * Unlike the accounting path, the remote address is replaced only when the gateway attribute
	 * is present, and Called_Station_Id_Out is left as it was.
	 */
	public void doAuthenticationModification(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes)
	{
		accDTO.terminating_IP_Address = accDTO.h323_remote_address;
		
		String remoteAddress = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
		
		if(remoteAddress!=null)
		{
			accDTO.h323_remote_address = remoteAddress;
		}
		
		if(extraAttributes.get("XPGK_DST_NUMBER_IN")!=null)
		{
			accDTO.Called_Station_Id_In = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
		}
				
	}

	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte[] code){
		byte[] Attributes = new byte[0];
		// Default kept for request types other than user or number; those return an empty array
		// and leave code[0] as the caller set it.
		int h323_return_code = 7;
		String xpgk_request_type = (String) extraAttributes.get("XPGK_REQUEST_TYPE");
		
		
		if(xpgk_request_type!=null && xpgk_request_type.equalsIgnoreCase("user"))
		{
				HashMap param = new HashMap();
				// When Calling_Station_Id is the string -1, the user name stands in as the calling
				// number; Calling_Station_Id must not be null here.
				int authenticationResult = 
						AccountingAuthenticationUtil.authenticateOriginatingClient
							(accDTO.User_Name, (accDTO.Calling_Station_Id.equals("-1")?(accDTO.User_Name):accDTO.Calling_Station_Id), 
							accDTO.h323_remote_address, senderIP, param);
				// Only result 1 accepts; every other result leaves code[0] untouched and still
				// sends return code 7.
				if(authenticationResult == 1)
				{
					code[0] = 2; // Access-Accept
					h323_return_code = 0;
					logger.debug("User authenticated");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,7,103,Attributes,"h323-return-code="+h323_return_code);
				}
				else
				{
					h323_return_code = 7;
					logger.debug("User denied");
					Attributes = AccountingAuthenticationUtil.appendMVTS(true,7,103,Attributes,"h323-return-code="+h323_return_code);
				}

		}
		else if(xpgk_request_type!=null && xpgk_request_type.equalsIgnoreCase("number"))
		{
			
		
				try
				{
					HashMap param = new HashMap();
					int authorizationResult = 0;
					long actualDuration = 0;
					authorizationResult = 
						AccountingAuthenticationUtil.authorizeOriginatingClient
							(accDTO.User_Name,accDTO.Called_Station_Id_In, (accDTO.Calling_Station_Id.equals("-1")?(accDTO.User_Name):accDTO.Calling_Station_Id), accDTO.Access_Number, 
							accDTO.h323_remote_address, senderIP, param);


					logger.debug("Authorization Result:"+authorizationResult);
					// Each listed failure result becomes one h323-return-code attribute, e.g. -4
					// gives 12 and -3 gives 21; results not listed append nothing and leave
					// code[0] unchanged.
					switch(authorizationResult)
					{	
						case -8: h323_return_code = 99;
									logger.debug("Autherization Failed");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
									break;
						case -2: h323_return_code = 4;
								logger.debug("balance zero or negative");
								Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
								break;
						case -3: h323_return_code = 21;
								logger.debug("invalid number dialed. Rate not assigned");
								Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
								break;
						case -6: h323_return_code = 7;
							logger.debug("Account Blocked");
							Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
							break;
									
						case -5: h323_return_code = 99;
									logger.debug("Autherization Failed");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
									
									break;
									
						case -1:	h323_return_code = 1;
									logger.debug("Originating client not found");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
									break;
						
						case -4: h323_return_code = 12;
									logger.debug("insufficient balance");
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
									break;

					
						case -7: h323_return_code = 3;
								logger.debug("PIN BUSY");
								Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
								break;
					
						case -12: logger.debug("balance zero or negative");
									h323_return_code = 4;
									Attributes = AccountingAuthenticationUtil.append(true,103,Attributes,"h323-return-code="+h323_return_code);
								break;
		
											
						case 1:
								code[0] = 2; // Access-Accept
								logger.debug("Client Authorized. User Name :"+accDTO.User_Name);
								
								// ACTUAL_TIME must be present as a Long; otherwise unboxing
								// throws, the catch below logs it and the empty array is returned
								// with code[0] already set to 2.
								actualDuration = (long) param.get("ACTUAL_TIME");
								
								h323_return_code = 0;
							
									
								// Setup and connect times both get the same current time in
								// milliseconds.
								accDTO.h323_setup_time = accDTO.h323_connect_time  = System.currentTimeMillis();
								Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,102,Attributes,"h323-credit-time="+actualDuration);
								Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,103,Attributes,"h323-return-code="+h323_return_code);
									
							break;
					}
				}catch (Exception e) {
						logger.fatal("Error in Radius Service",e);
					}

			
		}
		return Attributes;	
	}
	/**
	 * Strips the caller's longest matching calling-ID prefix from the dialed number, climbs to the
	 * nearest account that has routes, then matches destination codes from longest to shortest and
	 * collects routes for this switch, retrying with parent accounts when nothing matches. At most
	 * five routes become attributes.
	 */
	public byte[] getExternalRoutingResponse(AccountingRequestDTO accDTO,String senderIP,HashMap extraAttributes,byte[] code)
	{
		byte[] Attributes = new byte[0];
		// -1 means no originating account; routing then runs with account -1 and never falls back
		// to a parent.
		long orgAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(accDTO.User_Name, accDTO.Called_Station_Id_In, accDTO.Calling_Station_Id, accDTO.h323_remote_address);
		logger.debug("client account ID: "+orgAccountID);
		ClientDTO clientDTO = null;
		ArrayList routeList = new ArrayList();
		HashMap routeListMap = new HashMap();
		DestinationDTO destinationDTO = null;
		RouteDTO routeDTO = null;
		GatewayDTO gatewayDTO = null;
		String dialedNumberWithoutCallingID = accDTO.Called_Station_Id_In;
		
		
		if(orgAccountID!=-1)
		{
			String callingID = null;
			
			ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);
			if(allCallingIDList!=null) 
			{
				// Keeps the longest calling-ID that prefixes the dialed number; e.g. with IDs 12
				// and 1234 and dialed 12345678, 1234 wins and 5678 remains.
				for(int i=0;i<allCallingIDList.size();i++)
				{
					String temp = (String)allCallingIDList.get(i);
					if(accDTO.Called_Station_Id_In.startsWith(temp))
					{
						if(callingID==null || callingID.length()<temp.length())
						{
							callingID = temp;
						}
					}
				}
			}
			if(callingID!=null)
			{
				dialedNumberWithoutCallingID = accDTO.Called_Station_Id_In.substring(callingID.length());
			}
			
		}
		logger.debug("dialedNumberWithoutCallingID: "+dialedNumberWithoutCallingID);
			
		// Walks up the parent chain until an account with routes is found; a client that cannot be
		// loaded ends the walk at -1.
		while(orgAccountID!=-1 && !RouteRepository.getInstance().isClientHaveRoute(orgAccountID))
		{
			clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
			if(clientDTO!=null)
			{
				orgAccountID = clientDTO.getParentAccountNo();
			}else
			{
				orgAccountID = -1;
			}
		}
		long switchID = SharedSecret.getInstance().getSharedSecretID(senderIP);
		
		int codeLength,dialedNumberLength;
		
		// Each pass tries one account; a pass that collects no routes moves to the parent and
		// repeats, and every other outcome emits attributes and leaves the loop.
		while(true)
		{
				// codeLength is capped at the number's length so substring stays in range; an
				// empty number skips matching entirely.
				codeLength = DestinationRepository.getInstance().getMaxDestinationCodeLength();
				dialedNumberLength = dialedNumberWithoutCallingID.length();
				if(codeLength>dialedNumberLength)
					codeLength = dialedNumberLength;
				while(codeLength>0)
				{
					destinationDTO =  DestinationRepository.getInstance().getDestination(dialedNumberWithoutCallingID.substring(0, codeLength));
					if(destinationDTO==null)
					{
						codeLength--;
						continue;
					}
				
					// A null list means this destination has no routes for the account and switch,
					// so the next shorter code is tried.
					ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID, switchID, destinationDTO.m_destinationID);
					if(tempRouteList==null)
					{
						codeLength--;
						continue;
					}
					
					// rotate routes of equal priority so the one after the last used route comes first
					int i = 0;
					while(i<tempRouteList.size())
					{
					RouteDTO lastHit = null;
					
					routeDTO = (RouteDTO)tempRouteList.get(i);
					// orgAccountID+59 is numeric addition done before string concatenation, e.g.
					// account 100, code 880 and priority 1 give the key 159880;1.
					String key = (orgAccountID+59)+destinationDTO.m_destinationCode+';'+routeDTO.priority;
					lastHit = (RouteDTO)lastDestinationGatewayMap.get(key);
	
					int firstSamePriorityIndex = i;
					int lastSamePriorityIndex = tempRouteList.size()-1;
	
					int lastHitIndex = -1;
	
					// With a recorded last hit, the run of routes sharing its priority from i
					// onward is reordered to start just after it; e.g. A,B,C with last hit B
					// become C,A,B and C is stored. If the last hit is not in the run,
					// lastHitIndex becomes first-1 and the order stays as it was.
					if(lastHit!=null)
					{
						ArrayList roundRobinList = new ArrayList();
	
							for(int j=firstSamePriorityIndex;j<=lastSamePriorityIndex;j++)
							{
								RouteDTO tempRoute = (RouteDTO)tempRouteList.get(j);
	
								if(lastHit.priority!=tempRoute.priority)
								{
									lastSamePriorityIndex = j-1;
									break;
								}
								if(tempRoute.getRouteID()==lastHit.getRouteID())
								{
									lastHitIndex = j;
									
								}
							}
							if(lastHitIndex==-1)
								lastHitIndex = firstSamePriorityIndex-1;
							
							
							for(int k=lastHitIndex+1;k<=lastSamePriorityIndex;k++)
							{
								roundRobinList.add(tempRouteList.get(k));
							}
							for(int k=firstSamePriorityIndex;k<=lastHitIndex;k++)
							{
								roundRobinList.add(tempRouteList.get(k));
							}
						int l = firstSamePriorityIndex;
						for(int k=0;k<roundRobinList.size() && l<tempRouteList.size();k++,l++)
							{
								// The rotated run is written back in place over the same index
								// range of tempRouteList.
								tempRouteList.set(l,roundRobinList.get(k));
								
							}
	
							lastDestinationGatewayMap.put(key,roundRobinList.get(0));
	
							// i lands on the run's last index; the i++ below moves to the next
							// priority run.
							i = lastSamePriorityIndex;
					}
					else
					{
					// First time for this key: the run's first route is recorded, i advances to
					// the run's last index and the order is kept.
					lastDestinationGatewayMap.put(key,tempRouteList.get(i));
					
					while(i<(tempRouteList.size()-1))
					{
					RouteDTO routeDTO1 = (RouteDTO)tempRouteList.get(i);
					RouteDTO routeDTO2 = (RouteDTO)tempRouteList.get(i+1);
	
					if(routeDTO1.priority!=routeDTO2.priority)
						break;
	
					else
						i++;
					}
					
					}
					i++;
					}
					
					// Routes from every matched code are merged in order, with routeListMap
					// dropping duplicates as judged by RouteDTO's equals and hashCode.
					for(i=0;i<tempRouteList.size();i++)
					{	
						routeDTO = (RouteDTO) tempRouteList.get(i);
						
						
						if(routeListMap.get(routeDTO)==null)
						{
							routeListMap.put(routeDTO,routeDTO);
							routeList.add(routeDTO);
						}						
					}
						
					
					// a value of 1 stops at the longest matching destination code
					String useLongestDest = RadiusConfiguration.getInstance().getConfigurationValue(21L);
					// A missing entry or any value other than 1 keeps trying shorter codes, so
					// routes for broader destinations follow the more specific ones; a non-numeric
					// value throws NumberFormatException.
					if(useLongestDest==null || (Integer.parseInt(useLongestDest)!=1))
					{
						codeLength--;
						continue;
					}
					break;

				}

				// no route found: retry with the parent account
				if(routeList.size()==0 && orgAccountID!=-1)
				{
					// routeList is empty on this path, so the next pass starts with nothing
					// collected.
					clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
					if(clientDTO!=null)
						orgAccountID = clientDTO.getParentAccountNo();
					else
						orgAccountID = -1;
				}
				else
				{

				logger.debug("RouteList size: "+routeList.size());
				if(routeList.size()>0)
				code[0] = 2; // Access-Accept
			
				// Only the first five collected routes are emitted; a route whose protocol ID is
				// neither 1 nor 2 adds nothing, and a gateway that cannot be found throws at the
				// debug line.
				for(int i=0;i<routeList.size() && i<5;i++)
				{
					routeDTO = (RouteDTO)routeList.get(i);
					gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
					logger.debug(gatewayDTO.m_gatewayIP);
					if(routeDTO.getPrefix()==null)
					{
						if(routeDTO.getRoutingProtocolID()==1)
						{
							Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,1,Attributes,"h323-ivr-in="+"SquireBilling:"+dialedNumberWithoutCallingID+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort());
						}
						else if(routeDTO.getRoutingProtocolID()==2)
						{
							Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,1,Attributes,"h323-ivr-in="+"SquireBilling:"+dialedNumberWithoutCallingID+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort());
						}
					}
					else
					{
						// A set prefix goes in front of the stripped number, e.g. prefix 00 and
						// number 5678 give 005678 before the gateway address and port.
						if(routeDTO.getRoutingProtocolID()==1)
						{
							Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,1,Attributes,"h323-ivr-in="+"SquireBilling:"+routeDTO.getPrefix()+dialedNumberWithoutCallingID+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort());
						}
					 	else if(routeDTO.getRoutingProtocolID()==2)
						{
							Attributes = AccountingAuthenticationUtil.appendMVTS(true,9,1,Attributes,"h323-ivr-in="+"SquireBilling:"+routeDTO.getPrefix()+dialedNumberWithoutCallingID+"@"+gatewayDTO.getGatewayIP()+":"+routeDTO.getTerminatingPort());
						}
					}	
				}
				// Ends the outer loop once a pass has produced attributes or has no parent to try.
				break;
			}
			
					
			
		}
		return Attributes;
	}
	
	/**
	 * Counts running calls in vbRunningCall between the gateway and the switch, both IPs turned
	 * into numbers by IPConvert, and returns false only when that count reaches the route's
	 * capacity; any exception is logged and gives true.
	 */
	public boolean checkCapacity(RouteDTO dto,GatewayDTO gatewayDTO,String switchIP)
	{
		
		int totalCall = 0;
		Connection cn = null;
		Statement stmt = null;
		String sql = null;
		try
		{

			cn = DatabaseManager.getInstance().getConnection();
			
			stmt = cn.createStatement();

			sql = "select count(*) from vbRunningCall where terIPAddress = "+IPConvert.stringToLong(gatewayDTO.getGatewayIP())+" and nasIPAddress = "+IPConvert.stringToLong(switchIP);
			ResultSet resultSet = stmt.executeQuery(sql);

			if(resultSet.next())
			{
				totalCall = resultSet.getInt(1);
			}

			resultSet.close();

			if(totalCall>=dto.getCapacity())
				return false;

		}
		catch(Exception x)
		{	
			logger.fatal("Couldn't get activeCall"+x,x);
				
		}
		finally
		{
			try{
				if(stmt!=null)
					stmt.close();
				}catch(Throwable e){}
			// The connection goes back through DatabaseManager.freeConnection rather than being
			// closed directly.
			try{
				if(cn!=null)
					DatabaseManager.getInstance().freeConnection(cn);
				}catch(Exception e){}
			
		}
		return true;
	}
	/**
	 * Shared by all instances: maps an account, destination code and priority key to the route
	 * placed first in the last reply for that key.
	 */
	static HashMap lastDestinationGatewayMap = new HashMap();
}
