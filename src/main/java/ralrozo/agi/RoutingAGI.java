/*
 * Serves one AGI call-routing request on a switch's socket; the constructor runs service to
 * completion and then closes the streams. service handles calls to a PIN extension first (free or
 * authorized PIN-to-PIN dialing with voicemail fallback), then calls to a DID that rings its
 * target clients. Otherwise it authorizes the caller, strips a calling-ID prefix and collects
 * routes by destination-code match while climbing parent accounts. It then rotates same-priority
 * routes round robin and dials each route with spare capacity until one returns -1. Every command
 * goes out through send, and exec, hangUp and setCallerID poll the same input stream for the
 * reply, so commands must run one at a time.
 */
package ralrozo.agi;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.MessageParser;
import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import did.DIDRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import voicemail.VoiceMailRepository;

public class RoutingAGI{
	static Logger logger = Logger.getLogger(RoutingAGI.class);
	int ACD_KEY = 1;
	int ASR_KEY = 60;
	/**
	 * Last route handed out per client, destination code and priority key; static, so the
	 * round-robin position is shared by every instance for the life of the process.
	 */
	static HashMap lastDestinationGatewayMap = new HashMap();
	
	Socket socket;
	InputStream iStream;
	OutputStream oStream;
	/**
	 * Call time limit taken from the authorization result's ACTUAL_TIME and passed to Dial as
	 * S(...).
	 */
	long actualDuration = 0;
	
	long routingTime = 0;
	
	/**
	 * The whole call is handled inside the constructor: streams are opened, service runs, and the
	 * streams are closed before the constructor returns.
	 */
	public RoutingAGI(Socket p_socket,String p_req)
	{
		socket = p_socket;
		try
		{
			iStream = socket.getInputStream();
			oStream = socket.getOutputStream();
		}
		catch(Exception e){}
	
		service(p_req);
		
		try
		{
			// Closing a socket's stream also closes the socket itself, so no further AGI commands
			// can be sent after this.
			iStream.close();
			oStream.close();
		}
		catch(Exception e){}
	
		iStream = null;
		oStream = null;
	}
	
	/**
	 * Decides how the call is completed and issues the Dial, VoiceMail or HANGUP commands itself;
	 * each early return leaves the channel to whatever the switch does next.
	 */
	public void service(String p_req)
	{
		long start = System.currentTimeMillis();
		logger.debug("BEGIN: service :"+start);
		
		long orgAccountID = -1;

		logger.debug("Get an Agi Request");

		String switchIP = socket.getInetAddress().getHostAddress();
		logger.debug("Switch IP: "+switchIP);
	
		String callerID = MessageParser.getCallerID(p_req);
		logger.debug("Caller ID: "+callerID);
		// The caller ID doubles as the username in each authorization call below.
		String username = callerID;

		logger.debug("User Name: "+username);
		String originatingIP = MessageParser.getOriginatingIP(p_req);

		String dialedNumber = MessageParser.getDnid(p_req);
		logger.debug("Dialed Number: "+dialedNumber);

		String callerPIN = null;
		String callerSerial = null;
		String calledPIN = null;
		String calledSerial = null;

		
		calledSerial = MessageParser.getExtension(p_req);
		logger.debug("Called Extension : "+calledSerial);
		// With no DNID in the request, the called extension is used as the dialed number.
		if(dialedNumber==null)
			dialedNumber = calledSerial;
		
		
		// An extension that is a known PIN makes this a PIN-to-PIN call that never reaches DID or
		// gateway routing.
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(calledSerial);
		if(pinDTO!=null)
		{
			logger.debug("Got called Party PIN:"+pinDTO.pinNO );
			
			calledPIN = pinDTO.pinNO;
			callerPIN = username;
			logger.debug("Got Caller PIN "+callerPIN);
			
			// Configuration value 30 set to 1 makes PIN-to-PIN calls free; a missing or
			// non-numeric value throws NumberFormatException out of service.
			int pintoPinFreeCall = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(30L));
			if(pintoPinFreeCall==1)
			{
				long orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(username,dialedNumber,username,originatingIP);
				if(orgClientAccountID!=-1)
				{
					// Free call: 45-second ring time and no S() duration limit, since no balance
					// was checked.
					int result = exec("Dial","SIP/"+calledPIN+"|45");
					logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :"+ result);
					if(result!=-1)
					hangUp();
				}
				else
				logger.debug("Orignating client not found for PIN call");
				// Returns whether or not the free call was placed; when the originating client is
				// missing, no HANGUP is sent.
				return;
			}
					
			HashMap originatingParams = new HashMap();
			int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(username,dialedNumber,username,null,originatingIP,switchIP,originatingParams);
	
			switch(authorizationResult)
			{
				case 1:
					logger.debug("Client Authorized. User Name :"+username);
					actualDuration = ((Long)originatingParams.get("ACTUAL_TIME")).longValue();
					int result = exec("Dial","SIP/"+calledPIN+"|45|S("+actualDuration+")");
					logger.debug("exec(\"Dial\", \"SIP/\" + calledPIN); returned :"+ result);
					// exec gives -1 both for an AGI result of -1 and when no reply came in time;
					// only other results lead to voicemail or hangup.
					if(result!=-1)
					{
						if(VoiceMailRepository.getInstance().voiceMailExists(pinDTO.pinAccountID))
						{	
							logger.debug("Going for voice mail");
							exec("VoiceMail",calledPIN+"@default");
						}
						else
							hangUp();
					}
					break;
				case -4:
					logger.debug("insufficient balance");
					break;
				case -3:
					logger.debug("invalid number dialed. Rate not assigned");
					break;
				case -2:
					logger.debug("balance zero or negative");
					break;
				case -1:
					logger.debug("Originating client not found");	
					break;	
				case -5:
					logger.debug("Authorization Failed");
					break;
				case -7:
					logger.debug("PIN BUSY");
					break;
				case -6:
					logger.debug("Account Blocked");
					break;	
				case -8:
					logger.debug("Authorization Failed");
					break;
			}
			
			if(authorizationResult != 1)
			{
	
				hangUp();
				return;
			}
		}
		
	
		try
		{
			// Numbers that are DIDs ring every target client in list order, each by PIN if it has
			// one, otherwise by its last caller ID.
			ArrayList  targetClientList = DIDRepository.getInstance().getTargetClientAccountIDListByDIDNO(dialedNumber);
			if(targetClientList!=null)
			{
				String lastDIDPIN=null;
				long lastDIDPINAccountID = -1;
				for(int i=0;i<targetClientList.size();i++)
				{
					Long clientAccountID = (Long)targetClientList.get(i);
					PinDTO pinDTO1 = PinRepository.getInstance().getPinByAccountID(clientAccountID.longValue());
					if(pinDTO1==null)
					{
						String clientCallerID = CallerIDRepository.getInstance().getLastCallerID(clientAccountID.longValue());
						if(clientCallerID!=null)
						{
							lastDIDPIN = clientCallerID;
							lastDIDPINAccountID = clientAccountID.longValue();
							int result = exec("Dial","SIP/"+clientCallerID+"|45");
							logger.debug("exec(\"Dial\", \"SIP/"+clientCallerID+");"+" returned :"+ result);
							// A -1 reply ends the whole request at once, with no voicemail and no
							// further targets.
							if(result==-1)
							return;
							continue; // try the next target client
						}
					}
					else
					{
						lastDIDPIN = pinDTO1.pinNO;
						lastDIDPINAccountID = pinDTO1.pinAccountID;
						int result = exec("Dial","SIP/"+pinDTO1.pinNO+"|45");
						logger.debug("exec(\"Dial\", \"SIP/"+pinDTO1.pinNO+");"+" returned :"+ result);
						if(result==-1)
						return;
						continue;
					}
						
				}
				// A non-empty target list always ends here; if no target had a PIN or caller ID,
				// lastDIDPIN stays null and nothing more is sent. An empty list falls through to
				// normal routing.
				if(targetClientList.size()>0)
				{
					if(lastDIDPIN!=null)
					{
						if(VoiceMailRepository.getInstance().voiceMailExists(lastDIDPINAccountID))
						{
							logger.debug("Going for voice mail");
							exec("VoiceMail",lastDIDPIN+"@default");
		
						}
						else
							hangUp();
					}
					return;
				}
			}
		}
		catch(Exception ex)
		{
			// A failure in the DID lookup is only logged, and the call continues down the normal
			// routing path.
			logger.fatal("Exception while getting the DID clients",ex);
		}

		
		long switchID = SharedSecret.getInstance().getSharedSecretID(switchIP);

		// An unknown switch gets no HANGUP; the request just ends.
		if(switchID == -1)
		{
			logger.debug("NO Shared Secret Entry found for the switch ip :"+switchIP);
			return;
		}
		
		HashMap authParams = new HashMap();
		int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(username,dialedNumber,username,null,originatingIP,switchIP,authParams);
		logger.debug("Authorization Result:"+authorizationResult);
		switch(authorizationResult)
		{
			case 1:
				logger.debug("Client Authorized. User Name :"+username);
				actualDuration = ((Long)authParams.get("ACTUAL_TIME")).longValue();
				break;
			case -4:
				logger.debug("insufficient balance");	
				break;	
			case -3:
				logger.debug("invalid number dialed. Rate not assigned");
				break;
			case -2:
				logger.debug("balance zero or negative");
				break;
			case -1:
				logger.debug("Originating client not found");	
				break;	
			case -5:
				logger.debug("Authorization Failed");
				break;
			case -7:
				logger.debug("PIN BUSY");
				break;
			case -6:
				logger.debug("Account Blocked");
				break;	
			case -8:
				logger.debug("Authorization Failed");
				break;
		}
		
		if(authorizationResult != 1)
		{
	
			hangUp();
			return;
		}
		// The caller is presented with a random number, and the mapping back to the real caller ID
		// is stored in the AGIServer map.
		String newCallerID = getRandomCallerID();
		 
		 AGIServer.callerIDMapping.put(newCallerID,callerID);
		 setCallerID(newCallerID);
		 
		  orgAccountID = ((Long)authParams.get("ACCOUNT_ID")).longValue();
		  logger.debug("client account ID: "+orgAccountID);
		  
		  ArrayList routeList = new ArrayList();
		  HashMap routeListMap =new HashMap();
		  
		  String dialedNumberWithoutCallingID = dialedNumber;
		  if(orgAccountID!=-1)
		  {
			  String callingID = null;
			  // The longest calling ID the dialed number starts with is removed; with calling IDs
			  // "88" and "8801", "8801712345" becomes "712345".
			  ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);
			  
			  if(allCallingIDList!=null)
			  {
				  for(int i=0;i<allCallingIDList.size();i++)
				  {
					  String temp = (String)allCallingIDList.get(i);
					  if(dialedNumber.startsWith(temp))
					  {
						  if(callingID==null || callingID.length()<temp.length())
						  {
							  callingID = temp;
						  }
					  }
				  }
			  }
			  if(callingID!=null)
			  dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
		  }
		  logger.debug("dialedNumberWithoutCallingID: "+dialedNumberWithoutCallingID);
		 
		  // Walks up parent accounts until one has routes; a missing client or parent ends the
		  // walk at -1.
		  while(orgAccountID!=-1 && !RouteRepository.getInstance().isClientHaveRoute(orgAccountID))
		  {
			  ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
			  if(clientDTO!=null)
			  {
				  orgAccountID = clientDTO.getParentAccountNo();
			  }
			  else
			  {
				  orgAccountID = -1;
			  }
		  }
		  // Each pass searches destinations for the current account; with no routes found it
		  // retries with the parent, and a pass with account -1 still runs once before the loop
		  // stops.
		  while(true)
		  {
			   
			  // The search starts at the longer of the longest destination code and the number, so
			  // a 3-digit number with 5-digit codes tries prefixes of 3, 2 and 1 digits.
			  int codeLength = DestinationRepository.getInstance().getMaxDestinationCodeLength();
			  int dialedNumberLength = dialedNumberWithoutCallingID.length();
			  if(codeLength>dialedNumberLength)
				  codeLength = dialedNumberLength;
			  do
			  {
				  if(codeLength<=0)
				  break;
				  DestinationDTO destinationDTO = DestinationRepository.getInstance().getDestination(dialedNumberWithoutCallingID.substring(0,codeLength));
				  if(destinationDTO == null)
				  {
					  codeLength--;
					  continue;
				  }
    	      
				  // Routes are looked up for this account, switch and destination; a null list
				  // moves on to the next shorter prefix.
				  ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID,switchID,destinationDTO.m_destinationID);
		   
				  if(tempRouteList==null)
				  {
					  	codeLength--;
					  	continue;
					  
				  }
				  
				  // Round robin among the routes of the same priority.
				  
				  /* the route key is built from the client account ID and the destination code;
				   * the last route used for that key decides the new order of the routes
				   */
			       
				  for(  int i=0;i<tempRouteList.size();i++)
				  {
					 
					  RouteDTO routeDTO = (RouteDTO)tempRouteList.get(i);
					  // The account ID plus 59 is added numerically before string concatenation;
					  // account 100, code "880", priority 2 gives "159880;2".
					  String key = (orgAccountID+59)+destinationDTO.m_destinationCode +';' + routeDTO.priority;
					  RouteDTO lastHit = (RouteDTO)lastDestinationGatewayMap.get(key);
		
					   // Routes of equal priority are expected to sit next to each other, starting
					   // at i.
					   int mlsRouteStartIndex = i;
					   int mlsRouteEndIndex = tempRouteList.size()-1;
					   int lastHitIndex=-1;
					 
					  if(lastHit!=null)
					  {
						 
						  ArrayList roundRobinList = new ArrayList();
						  /*find the end of the routes with the same priority and the position of the last hit*/
						  for(int j=mlsRouteStartIndex;j<=mlsRouteEndIndex;j++)
						  {
						      RouteDTO temp = (RouteDTO)tempRouteList.get(j);
						      if(lastHit.priority==temp.priority)
						      { 
							     lastHitIndex = (temp.getRouteID()==lastHit.getRouteID())?j:lastHitIndex;
					    	   }
						       else
						       {
						    	   /*a different priority marks the end of the same priority routes*/
						       	   mlsRouteEndIndex = j-1;
						       	   break;  			    	   
						       }
						       
						   }

						   // Rotation: for a group A,B,C with last hit B, routes after B come
						   // first, then A,B, giving C,A,B, and C is stored as the new last hit.
						   // If the last hit is not in the group, lastHitIndex stays -1 and the
						   // order is unchanged.
						   for( int j=Math.max(lastHitIndex+1,mlsRouteStartIndex);j<=mlsRouteEndIndex;j++)
						   {// routes after the last hit come first
							  	roundRobinList.add(tempRouteList.get(j));  
						   }
						   
						   for( int j=mlsRouteStartIndex;j<=lastHitIndex;j++)
						   {// then the routes up to and including the last hit
							    roundRobinList.add(tempRouteList.get(j));  
						   }
						   /*write the rotated order back into the route list*/
						   for(int j=mlsRouteStartIndex,k=0;k<roundRobinList.size()&& j<tempRouteList.size();j++,k++)
						   {
							    tempRouteList.set(j, (RouteDTO)roundRobinList.get(k));
					       }
						   lastDestinationGatewayMap.put(key, roundRobinList.get(0));
						   /*jump to the end of the same priority routes*/
						   i=mlsRouteEndIndex;
							   
					   }
					  else
					  { 
					   /*first time for this key: remember the first route of the same priority routes*/
					   lastDestinationGatewayMap.put(key, (RouteDTO)tempRouteList.get(i));
							 
					   // First use of this key keeps the original order and only advances i to the
					   // group's last route, so the outer i++ starts the next priority group.
					   for( ;i<(tempRouteList.size()-1);i++)
					   {
                         RouteDTO ob0 = (RouteDTO)tempRouteList.get(i);
						 RouteDTO ob1 = (RouteDTO)tempRouteList.get(i+1);
						 if(ob0.priority!=ob1.priority)
						  {
							 /*a different priority marks the end of the same priority routes*/
							  break;
						  }
					     
					 	}
				    }
				}
				  
			    for(int i=0;i<tempRouteList.size();i++)
			   	  {// Adding to route list
			   	  	  RouteDTO routeDTO = (RouteDTO)tempRouteList.get(i);
			   	  	// Routes already collected from a longer destination code or a child account
			   	  	// are not added twice.
			   	  	if(routeListMap.get(routeDTO)==null)// maintaining an unique route list
			   	  	{
			   	  		 routeListMap.put(routeDTO,routeDTO);
			   	  		 routeList.add(routeDTO);
			   	  	}
			   	  }
			    
			    // Unless configuration value 21 is 1, shorter destination codes are searched too
			    // and their routes are appended after the longer match's routes.
			    String useLongestDest = RadiusConfiguration.getInstance().getConfigurationValue(21L);
			    
			    if(useLongestDest==null ||Long.parseLong(useLongestDest)!=1)
			    {
				    codeLength--;
				    continue;	
			    }
			   
				break;
		   }while(true);
		  	// Only when the current account yielded no routes at all does the search move up to
		  	// its parent.
		  	if(routeList.size()!=0 || orgAccountID==-1)
			  break;
		  	ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
		  	if(clientDTO !=null)
		  	{
		  		orgAccountID = clientDTO.getParentAccountNo();
		  	}
		  	else
		  	{
		  		orgAccountID = -1;
		  	}
		}//end of main while
		logger.debug("RouteList size: "+routeList.size());

		for(int i=0;i<routeList.size();i++)
		{
			RouteDTO routeDTO = (RouteDTO)routeList.get(i);
			GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
			logger.debug(gatewayDTO.m_gatewayIP);
		}
		
		long end1 = System.currentTimeMillis();
		logger.debug("End Finding Rout:"+end1);
		 logger.debug("Time Required to calculate routes:"+(end1-start)+" ms ");
		  int reply = 0;
		  boolean successfulCall = false;
		  /**
		   * trying up each route
		   */
			for(int i=0;i<routeList.size();i++)
			{
				RouteDTO dto = (RouteDTO)routeList.get(i);
				GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(dto.getTerminatingGWID());
				// Routes whose gateway already carries its capacity of running calls are skipped.
				if(checkCapacity(dto,gatewayDTO,switchIP)==true) //true if has capacity
				{	
					logger.debug("Protocol ID: "+dto.getRoutingProtocolID());

					String dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID;
					// m_stripDigits leading digits are removed before the route's prefix is added;
					// stripping 2 from "712345" with prefix "9" dials "92345".
					if(dto.m_stripDigits>0)
					dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID.substring(dto.m_stripDigits);
					logger.debug("dialedNumber after digit Strip:"+dialedNumberAfterPrefixStrip);
					// A number holding '|', '&', ',', CR or LF would be read as separators in the
					// Dial argument string, so route trying stops and the call is hung up.
					if(!dialedNumberAfterPrefixStrip.matches("[^|&,\\r\\n]*"))
						break;

					if(dto.getPrefix() == null)
					{							 

						if(dto.getRoutingProtocolID()==1)
						{ 
							// Protocol 1 dials over SIP and protocol 2 over H323, with a 60-second
							// ring time and the authorized duration limit.
							reply = exec("Dial","SIP/"+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+dto.getTerminatingPort()+"|60|S("+actualDuration+")");
						}
						else if(dto.getRoutingProtocolID()==2)
						{
							reply = exec("Dial","H323/"+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+dto.getTerminatingPort()+"|60|S("+actualDuration+")");
						}
					}
					else
					{
						if(dto.getRoutingProtocolID()==1)
						{
							reply = exec("Dial","SIP/"+dto.getPrefix()+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+dto.getTerminatingPort()+"|60|S("+actualDuration+")");							 
						}
						else if(dto.getRoutingProtocolID()==2)
						{
							reply = exec("Dial","H323/"+dto.getPrefix()+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+dto.getTerminatingPort()+"|60|S("+actualDuration+")");							 
						}
					}
					// A -1 reply stops route trying and suppresses the final HANGUP; any other
					// reply tries the next route.
					if(reply==-1)
					{
						successfulCall = true;
						break;
					}
					else
					{
						successfulCall = false;
					}
				}
			}
				
			// Reached with no routes, with none having capacity, or when every attempt returned
			// something other than -1.
			if(successfulCall==false)
			hangUp();	
	  
	}
	
	/**
	 * Counts running calls between this gateway and switch and compares the count with the route's
	 * capacity; any failure while counting is only logged and the route is treated as having
	 * capacity.
	 */
	public static boolean checkCapacity(RouteDTO dto,GatewayDTO gatewayDTO,String switchIP)
	{
		int totalCall = 0;
		Connection cn = null;
		Statement stmt = null;
		String sql = null;
		try
		{
	
			cn = DatabaseManager.getInstance().getConnection();
	 		
			stmt = cn.createStatement();
	
			// Both IP addresses are stored as numbers, so they are converted to long before being
			// compared.
			sql = "select count(*) from vbRunningCall where terIPAddress = "+IPConvert.stringToLong(gatewayDTO.getGatewayIP())+" and nasIPAddress = "+IPConvert.stringToLong(switchIP);
			ResultSet resultSet = stmt.executeQuery(sql);
			
			if(resultSet.next())
			totalCall = resultSet.getInt(1);
			resultSet.close();
			

			// Capacity 30 with 30 running calls already returns false.
			if(totalCall>=dto.getCapacity())
			return false;
		}
		catch(Exception x)
		{
			logger.fatal("Couldn't get activeCall"+x,x);
		}
		finally
		{
			try
			{	if(stmt!=null)
					stmt.close();
				
			}
			catch(Throwable e){
				//ignore
			}
 	       // The connection goes back to the DatabaseManager pool rather than being closed.
 	       try
 	       {
 				if(cn!=null)
 					DatabaseManager.getInstance().freeConnection(cn);
 				
 		   }catch (Exception e){}  
		}
		return true;
	}
	
	/**
	 * Sends one EXEC command and returns the number after "result=", -1 when no such reply
	 * arrives, or 0 when reading or parsing fails.
	 */
	int exec(String command,String option)
	{
		int reply = -1;
		
		String createCommand = "EXEC "+command+" "+option;
		logger.debug("sending:"+createCommand);
		send((createCommand+"\n").getBytes());

		byte[] response = new byte[1024];
		String resp = null;
		int available = 0;
		try
		{

			// Up to 6000 polls with 20 ms sleeps between empty ones, roughly two minutes, long
			// enough to cover a full Dial.
			for(int i=0;i<6000;i++)
			{
				if((available=iStream.available())>0)
				{
					iStream.read(response, 0,available);
					// Each read overwrites the buffer from the start, and the string is built from
					// all 1024 bytes.
					resp = new String((response));
					if(resp.indexOf("200 result=")>-1)
					{
						// For "200 result=0 endpos=1234" the text after the first '=' is trimmed
						// and cut at whitespace, giving 0.
						String resultCode = resp.substring(resp.indexOf("=")+1).trim().split("\\s")[0];
						reply = Integer.parseInt(resultCode);
						logger.debug("got reply from socket:"+reply);
						break;
								
					}
				
				}
				else
				Thread.sleep(20);
			}
	
		}
		catch(Exception ex)
		{
			reply = 0;
		}
		return reply;
	}
	
	
	
	/**
	 * Sends HANGUP and waits up to about one second (200 polls of 5 ms) for a "200 result" reply;
	 * errors are ignored.
	 */
	void hangUp()
	{
		String hangUP = "HANGUP\n";
		send(hangUP.getBytes());
		byte[] response = new byte[50];
		String resp = null;
		int available = 0;
		try
		{
	
	
			for(int i=0;i<200;i++)
			{
			if((available=iStream.available())>0)
			{
		    iStream.read(response, 0,available);
		    resp = new String((response));
		    if(resp.indexOf("200 result")>-1)
			{
		   	 logger.debug("Got HangUp Result:" + resp);
			 break;
			}
			
			}
		else
		 Thread.sleep(5);
			}
	
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * Sends ANSWER without reading the reply.
	 */
	void answer()
	{
	String answer = "ANSWER\n";
		send(answer.getBytes());

	}
		private static final Random callerIDRandom = new Random();

		/**
		 * Builds six random decimal digits into a long, so leading zeros vanish: digits
		 * 0,0,7,1,3,9 give "7139".
		 */
		public String getRandomCallerID()
		{
			Random rnd = callerIDRandom;
			long retValue = 0;
			
			for(int i=0;i<6;i++)
			{
				retValue = retValue*10 + rnd.nextInt(10);
				
			}
	
			return retValue+"";
		}

	/**
	 * Sends SET CALLERID and waits up to about five seconds for any reply bytes, whose content is
	 * not checked.
	 */
	void setCallerID(String callerID)
	{
		String setCallerID = "SET CALLERID \""+callerID+"\""+"\n";
		send(setCallerID.getBytes());
		byte[] response = new byte[50];
		int available = 0;
		try
		{

			for(int i=0;i<1000;i++)
			{
			if((available=iStream.available())>0)
			{
	            // Reading the reply here keeps its "200 result=" from being taken as the answer to
	            // the next exec.
	            iStream.read(response, 0,available);
				return;
			}
			Thread.sleep(5);
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Writes and flushes the raw command bytes; a null stream, left when the constructor could not
	 * open it, sends nothing, and write errors are only logged.
	 */
	public void send(byte[] data)
	{
		try
		{

			if(oStream!=null)
			{	
			 oStream.write(data);
			 oStream.flush();
			}
		}
		catch(Exception x)
		{
			logger.fatal("Could not send data to  ",x);
		}
	}
	
	
}
