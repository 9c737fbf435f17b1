/*
 * Handles one calling-card call over an AGI-style text connection, sending commands such as EXEC,
 * GET DATA and HANGUP and polling the input stream for replies. The constructor runs service,
 * which authenticates the caller by caller ID or by up to three typed card numbers, announces
 * balance, reads the destination, swaps in a random caller ID, authorizes the call and announces
 * the allowed time. routeAGI_service then collects routes by destination prefix, walking up parent
 * accounts when needed, rotates equal-priority routes, and dials each route in turn. service sets
 * actualDuration and orgAccountID, which routeAGI_service reads, and every helper shares the same
 * two streams.
 */
package ralrozo.agi;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.utils.MessageParser;
import com.zenratix.utils.RadiusConfiguration;

import destination.DestinationDTO;
import destination.DestinationRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;

public abstract class BasicCallingCard  {
	Logger logger = Logger.getLogger(BasicCallingCard.class);
	/**
	 * Allowed call length from the ACTUAL_TIME authorization value, passed to Dial inside the S()
	 * option.
	 */
	private long actualDuration;
	/**
	 * Time to announce, from SOUNDED_TIME; the announcement reduces it in place with modulo steps.
	 */
	private long soundedDuration;
	/**
	 * Credit as a "0.00"-formatted string; it stays "0" unless authentication succeeds.
	 */
	private String creditAmount;
	/**
	 * Account from ACCOUNT_ID; routeAGI_service replaces it with parent accounts, and -1 means no
	 * account is left to search.
	 */
	private long orgAccountID;
	/**
	 * Only used to read the switch IP, the remote address of the connection.
	 */
	Socket socket ;
	InputStream iStream;
	OutputStream oStream;

	/**
	 * The whole call runs inside this constructor; once service returns, the streams are closed
	 * and nulled, so later send calls write nothing.
	 */
	public BasicCallingCard(Socket p_socket,InputStream p_inputStream,OutputStream p_outPutStream, 
			String req ,boolean announceBalance,boolean announceMinute,boolean musicUntillConnect)
	{
		socket = p_socket;
		actualDuration = 0;	
		creditAmount= "0";
		orgAccountID = 0;
		iStream = p_inputStream;
		oStream = p_outPutStream;
		service(req,announceBalance,announceMinute,musicUntillConnect);
		try
		{
			iStream.close();
			oStream.close();
		}
		catch(Exception e)
		{
		}
		iStream = null;
		oStream = null; 
	}

	/**
	 * Sets no fields, so send writes nothing until oStream is assigned.
	 */
	public BasicCallingCard()
	{
	}

	protected void service(String req,boolean announceBalance,boolean announceMinute,boolean musicUntillConnect)
	{
		String callerID=MessageParser.getCallerID(req);
		logger.debug("got caller ID:"+callerID);
		String dialedNumber =MessageParser.getDnid(req);
		logger.debug("called number is:"+dialedNumber);
		String uniqueID= MessageParser.getUniqueid(req);
		logger.debug("unique ID is:"+uniqueID);
		String extension = MessageParser.getExtension(req);
		logger.debug("got Extension :"+extension);
		String originatingIP = MessageParser.getOriginatingIP(req);
		String switchIP = socket.getInetAddress().getHostAddress();
		logger.debug("got switch ip:"+ switchIP);
		MessageParser.getUsername(req);

		Playback("welcome");

		// Out-map filled by the authentication and authorization calls; it is cleared before each
		// reuse so values from an earlier call are not read.
		HashMap param=new HashMap();		
		// The caller ID is passed as both user name and password; a result of 1 means success.
		int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(callerID, callerID, originatingIP, switchIP,param);
		logger.debug("Authentication Result:"+authenticationResult);
		// 1 means the client was authenticated
		if (authenticationResult != 1) {
			logger.debug("Login Caller ID is not authorized.");
			// Each of the three tries prompts for up to 20 digits with a 10000 timeout; getData
			// returns null if no reply arrives.
			int cardDigitLengthInt=20;
			for(int i=0;i<3;i++)
			{
				Playback("please-enter-your");
				callerID = getData("card-number",10000,cardDigitLengthInt);
				logger.debug("Got Card number: "+callerID);
				param.clear();
				authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(callerID, callerID, originatingIP, switchIP, param);
				logger.debug("Authentication Result:"+authenticationResult);
				if (authenticationResult == 1) 
				{
					logger.debug("Client Authenticated. User Name :"+ callerID);
					DecimalFormat df = new DecimalFormat( "0.00" );
					// The cast expects CREDIT_AMOUNT as a Double; for example 12.5 becomes
					// "12.50".
					creditAmount=  df.format( (Double)param.get("CREDIT_AMOUNT") );

					break;
				}
				Playback("card-is-invalid");
			}
		}
		else
		{
			 logger.debug("Client Authorized. User Name :"+callerID);
			 DecimalFormat df = new DecimalFormat( "0.00" );
			 creditAmount=  df.format( (Double)param.get("CREDIT_AMOUNT") );
	  }		

		if (authenticationResult==1) {


			if(announceBalance)
			{
				Playback("vm-youhave");

				// "12.50" is spoken as 12, "dollars", 50, "cents"; a formatted amount without a
				// dot is skipped after the "vm-youhave" prompt.
				if(creditAmount.contains("."))
				{
					int dotIndex = creditAmount.indexOf(".");
					sayNumber(creditAmount.substring(0,dotIndex));
					Playback("dollars");
					sayNumber(creditAmount.substring(dotIndex+1));
					Playback("cents");
				}
			}

			//Get Destination number
			int destinationNumberLengthInt=25;
			dialedNumber = getData("pls-entr-num-uwish2-call",10000,destinationNumberLengthInt);
			
			// The random ID is mapped back to the real caller ID in the shared AGIServer map
			// before it is set on the channel; this happens before the null check below.
			String newCallerID = getRandomCallerID();
			logger.debug("Setting new caller ID:"+newCallerID);
			AGIServer.callerIDMapping.put(newCallerID,callerID);
			setCallerID(newCallerID);
			
			if (dialedNumber == null) {
				Playback("you-dialed-wrong-number");
				hangUp();
				return;
			}

			param.clear();

			// On success the map holds ACTUAL_TIME, SOUNDED_TIME and ACCOUNT_ID as Long values.
			int authorizationResult  = AccountingAuthenticationUtil.authorizeOriginatingClient(callerID,dialedNumber, callerID, null, originatingIP, switchIP, param);
			// 1 means the call was authorized
			if(authorizationResult == 1) 
			{

				actualDuration=  (Long)param.get("ACTUAL_TIME");
				soundedDuration = (Long)param.get("SOUNDED_TIME");
				orgAccountID= (Long)param.get("ACCOUNT_ID");

				// Stores the dialed number in the DNID variable.
				SetVar(dialedNumber);

				
				logger.debug("AnnounceMinute:"+announceMinute);
				logger.debug("SoundedDuration:"+soundedDuration);
				// For 3725 seconds: one hour with 125 left, then two minutes with 5 left, then
				// five seconds. Exactly 3600 fails the first test and is spoken as 60 minutes, and
				// exactly 60 as 60 seconds.
				if(announceMinute && soundedDuration>0)
				{
					Playback("vm-youhave");
					if(soundedDuration > 3600)
					{
						 sayNumber(Integer.toString( (int)(soundedDuration/3600)));
						 Playback("hours");
						 soundedDuration %= 3600;
					} 
					if(soundedDuration > 60)
					{
						sayNumber(Integer.toString( (int)(soundedDuration/60)));
						Playback("minutes");
						soundedDuration %= 60;
					}
					
					if(soundedDuration> 0)
					{
						sayNumber(Integer.toString((int)soundedDuration));
						Playback("seconds");
					}
				}

				routeAGI_service(switchIP, callerID, dialedNumber, originatingIP,musicUntillConnect);

			}
			else
			{
				Playback("you-dialed-wrong-number");
				hangUp();
				return;
			}
		}
		else
		{
			Playback("please-try-again-later");
			Playback("vm-goodbye");
			hangUp();
		}

	}
	/**
	 * Finds routes for the number and dials them in order until one attempt returns -1; hangs up
	 * only when none does.
	 */
	public void routeAGI_service(String p_switchIP, String callerID, String dialedNumber, String originatingIP,boolean musicUntillConnect)
	{
		long start = System.currentTimeMillis();
		logger.debug("BEGIN: service :"+start);
		logger.debug("Get an Agi Request");

		String switchIP = p_switchIP;
		logger.debug("Switch IP: "+switchIP);
		long switchID = SharedSecret.getInstance().getSharedSecretID(switchIP);
		// Without a shared-secret entry the method returns without dialing or hanging up.
		if (switchID==-1)
		{
			logger.debug("NO Shared Secret Entry found for the switch ip :"+switchIP);
			return;
		}


		ArrayList routeList = new ArrayList();
		HashMap routeListMap = new HashMap();
		String dialedNumberWithoutCallingID = dialedNumber;
		//Striping the calling extension from dialed number
		if(orgAccountID!=-1)
		{
			String  callingID = null;
			ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);
			if (allCallingIDList != null)
			{
				for (int i=0; i<allCallingIDList.size() ; i++)
				{
					String temp = (String)allCallingIDList.get(i);
					if (dialedNumber.startsWith(temp)) 
					{
						if (callingID == null || callingID.length() < temp.length())
						{
							callingID  = temp;
						}
					}
				}

			}
			if (callingID != null)
			{
				dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
			}
		}
		logger.debug("dialedNumberWithoutCallingID: "+dialedNumberWithoutCallingID);

		// get routes
		while(orgAccountID!=-1 && !RouteRepository.getInstance().isClientHaveRoute(orgAccountID)) {
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
			if (clientDTO != null) {
				orgAccountID = clientDTO.getParentAccountNo();
			} else {
				orgAccountID = -1;
			}
		}

		// Tries destination codes from the longest length, capped at the number length, down to
		// one digit; if nothing is found, it moves to the parent account and repeats.
		for(;;) {
			int codeLength=DestinationRepository.getInstance().getMaxDestinationCodeLength();
			int dialedNumberLength = dialedNumberWithoutCallingID.length();
			if(codeLength>dialedNumberLength) {
				codeLength = dialedNumberLength;
			}
			for(;codeLength>0;codeLength--) {
				DestinationDTO destinationDTO=DestinationRepository.getInstance().getDestination(dialedNumberWithoutCallingID.substring(0,codeLength));
				if(destinationDTO==null) {
					continue;
				}
				// Routes for this account, switch and destination; null means none, so a shorter
				// code is tried.
				ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID,switchID,destinationDTO.m_destinationID);
				if(tempRouteList==null) {
					continue;
				}
				// Equal-priority routes form runs of adjacent entries; each run is rotated so load
				// spreads across calls. The key joins orgAccountID+59 (added as numbers), the
				// destination code, ';' and the priority: account 100, code "44", priority 1 gives
				// "15944;1".
				for(int i=0;i<tempRouteList.size();i++) {
					RouteDTO routeDTO = (RouteDTO)tempRouteList.get(i);
					String key =String.valueOf(orgAccountID+59)+destinationDTO.m_destinationCode+';'+routeDTO.priority;
					RouteDTO lastHit = (RouteDTO)RoutingAGI.lastDestinationGatewayMap.get(key);
					int l1=i;
					int l2 = tempRouteList.size()-1;
					int k=-1;
					// Trace: run [A,B,C] with last hit B gives k=1 and l2=2, so the list becomes
					// [C,A,B] and C is stored as the new last hit; i jumps to l2 so the outer loop
					// moves to the next run. If the last hit is not in the run, k stays -1 and the
					// order is unchanged.
					if(lastHit!=null) {
						// rotate the routes of the same priority so the one after the last hit comes first
						ArrayList roundRobinList = new ArrayList();
						for(int j=l1;j<=l2;j++) {
							RouteDTO tempRoute = (RouteDTO)tempRouteList.get(j);
							if(lastHit.priority!=tempRoute.priority) {
								l2=j-1;
								break;
							}
							if(tempRoute.getRouteID()==lastHit.getRouteID()) {
								k = j;
							}
						}
						for(int j=Math.max(k+1,l1);j<=l2;j++) {
							roundRobinList.add(tempRouteList.get(j));
						}
						for(int j=l1;j<=k;j++) {
							roundRobinList.add(tempRouteList.get(j));
						}
						int l=l1;
						for(int j=0;j<roundRobinList.size() && l<tempRouteList.size();j++,l++) {
							tempRouteList.set(l,roundRobinList.get(j));
						}
						RoutingAGI.lastDestinationGatewayMap.put(key,roundRobinList.get(0));
						i=l2;
					}
					else {
						// With no earlier hit, the first route of the run is recorded and i
						// advances to the run's last entry.
						RoutingAGI.lastDestinationGatewayMap.put(key,tempRouteList.get(i));
						for(;i<tempRouteList.size()-1;i++) {
							RouteDTO tempRoute1 = (RouteDTO)tempRouteList.get(i);
							RouteDTO tempRoute2 = (RouteDTO)tempRouteList.get(i+1);
							if(tempRoute1.priority!=tempRoute2.priority) {
								break;
							}
						}
					}
				}
				// Longer codes add routes first; the map keeps a route from being added twice when
				// shorter codes return it again.
				for(int i=0;i<tempRouteList.size();i++) {
					RouteDTO routeDTO = (RouteDTO)tempRouteList.get(i);
					if(routeListMap.get(routeDTO)==null) {
						routeListMap.put(routeDTO, routeDTO);
						routeList.add(routeDTO);
					}
				}
				// configuration 21: stop at the longest matching destination code
				String useLongestDest = RadiusConfiguration.getInstance().getConfigurationValue(21L);
				// With value 1 the search stops at the first code that returned a route list, even
				// an empty one; otherwise shorter codes add fallback routes.
				if(useLongestDest!=null && Long.parseLong(useLongestDest)==1) {
					break;
				}
			}
			// Only an empty result with an account left climbs to the parent; otherwise the search
			// ends, even with no routes.
			if(routeList.size()==0 && orgAccountID!=-1) {
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);
				if (clientDTO != null) {
					orgAccountID = clientDTO.getParentAccountNo();
				} else {
					orgAccountID = -1;
				}
			} else {
				break;
			}
		}
		logger.debug("RouteList size: "+ routeList.size());
		for(int i=0;i<routeList.size();i++)
		{
			RouteDTO routeDTO = (RouteDTO)routeList.get(i);
			GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
			logger.debug(gatewayDTO.m_gatewayIP);
		}
		long end1 = System.currentTimeMillis();
		logger.debug("End Finding Rout:"+end1);
		logger.debug("Time Required to calculate routes:"+(end1-start)+" ms ");
		int reply =0;
		boolean  successfulCall = false;
		for(int i=0;i<routeList.size();i++)
		{
			RouteDTO dto = (RouteDTO) routeList.get(i);
			GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(dto.getTerminatingGWID());		
			// Routes failing the capacity check are skipped without a dial attempt.
			if (RoutingAGI.checkCapacity(dto,gatewayDTO,switchIP)) 
			{				
				logger.debug("Protocol ID: "+dto.getRoutingProtocolID());
				String dialedNumberAfterPrefixStrip = dialedNumberWithoutCallingID;
				// Drops leading digits per route: m_stripDigits 2 turns "005551" into "5551".
				if(dto.m_stripDigits>0) {
					dialedNumberAfterPrefixStrip= dialedNumberWithoutCallingID.substring(dto.m_stripDigits);
				}
				logger.debug("dialedNumber after digit Strip:"+dialedNumberAfterPrefixStrip);
				
				String timeoutAndMusic = null;
				// Dial waits 60 for an answer, and "m" adds music until connect.
				if(musicUntillConnect)
					timeoutAndMusic = "|60|m";
                else
					timeoutAndMusic = "|60";
				
				if(dto.getPrefix()==null)
				{
					// Protocol 1 dials SIP and 2 dials H323; any other ID sends nothing and leaves
					// reply at its previous value, which is never -1 here, so the next route is
					// tried.
					if(dto.getRoutingProtocolID() ==1 )
					{
						reply = exec("Dial", "SIP/"+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+ dto.getTerminatingPort()+timeoutAndMusic+"|S("+actualDuration+")");
					}
					else if(dto.getRoutingProtocolID() ==2 )
					{
						reply = exec("Dial", "H323/"+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+ dto.getTerminatingPort()+timeoutAndMusic+"|S("+actualDuration+")");	
					}
				}
				else
				{
					if(dto.getRoutingProtocolID() ==1 )
					{
						reply = exec("Dial", "SIP/"+dto.getPrefix()+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+ dto.getTerminatingPort()+timeoutAndMusic+"|S("+actualDuration+")");
					}
					else if(dto.getRoutingProtocolID() ==2 )
					{
						reply = exec("Dial", "H323/"+dto.getPrefix()+dialedNumberAfterPrefixStrip+'@'+gatewayDTO.getGatewayIP()+':'+ dto.getTerminatingPort()+timeoutAndMusic+"|S("+actualDuration+")");
					}
				}

				// Only -1 ends the loop; every other reply moves on to the next route.
				if (reply == -1)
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

		if (successfulCall == false)
		{
			hangUp();
		}
	}
	
	/**
	 * Polls up to 3000 times with 20 ms sleeps and parses the first token after the first "=":
	 * "200 result=0 ..." gives 0. If no "200 result=" reply arrives in time, reply stays -1 and
	 * the caller treats it as a completed call.
	 */
	int exec(String command , String option) 
	{
		int reply=-1;
		String createCommand="EXEC "+command+" "+option ;
		logger.debug("sending:"+createCommand);
		send((createCommand+"\n").getBytes());
		byte response[] = new byte[1024];
		int available=0;
		String resp = null;
		try
		{
			for(int i=0;i<3000;i++)
			{
				if ((available = iStream.available()) > 0)
				{
					iStream.read(response,0,available);
					resp = new String(response);
					logger.debug("got result in Exec:"+resp);

					if(resp.indexOf("200 result=")>-1)
					{
						String resultCode = resp.substring(resp.indexOf("=")+1).trim().split("\\s")[0];
						reply = Integer.parseInt(resultCode);
						return reply;
					}
				}
				else
				{
					Thread.sleep(20);
				}
			}
		}
		catch (Exception ex)
		{
			// a reply that cannot be read is no ended call: the next route is tried
			reply = 0;
		}
		return reply;
	}

	/**
	 * Waits up to 200 polls of 5 ms for a "200 result" reply; timeouts and errors are ignored.
	 */
	void hangUp()
	{
		String hangUP="HANGUP\n";
		send(hangUP.getBytes());
		byte response[] = new byte[50];	
		String resp = null;
		int available=0;
		try
		{
			for(int i=0;i<200;i++)
			{
				if ((available = iStream.available()) > 0)
				{
					iStream.read(response,0,available);
					resp = new String(response);
					if(resp.indexOf("200 result")>-1)
					{
						logger.debug("Got HangUp Result:"+resp);
						return ;
					}
				}
				else
				{
					Thread.sleep(5);
				}
			}
		}
		catch (Exception ex)
		{

		}

	}	
	
	void sayNumber(String number)
	{
		// The empty second argument lists no escape digits.
		String sayNumber="SAY NUMBER "+"\""+number+"\""+"  \"\""+"\n";
		send(sayNumber.getBytes());
		byte response[] = new byte[50];	
		int available=0;
		try
		{
			// Returns on the first bytes read without checking their content; after 1000 polls it
			// returns anyway.
			for(int i=0;i<1000;i++)
			{
				if ((available = iStream.available()) > 0)
				{
					iStream.read(response,0,available);
					return ;
				}
				else
				{
					Thread.sleep(5);
				}
			}
		}
		catch (Exception ex)
		{

		}


	}	
	
	/**
	 * Same polling as Playback: any reply bytes end the wait, and the content is not read.
	 */
	void answer() 
	{
		String answer="ANSWER\n";
		send(answer.getBytes());
		byte response[] = new byte[1024];
		int available=0;
		try
		{
			for(int i=0;i<1000;i++)
			{
				if ((available = iStream.available()) > 0)
				{
					iStream.read(response,0,available);
					return ;
				}
				else
				{
					Thread.sleep(5);
				}
			}
		}
		catch (Exception ex)
		{

		}

	}
	
	/**
	 * Returns on the first reply bytes or after about 1000 polls of 5 ms; the next command is sent
	 * either way.
	 */
	void Playback(String fileName) 
	{
		String createCommand="EXEC Playback "+ fileName+"\n";
		send(createCommand.getBytes());
		byte response[] = new byte[200];	
		int available=0;
		try
		{
			for(int i=0;i<1000;i++)
			{
				if ((available = iStream.available()) > 0)
				{
					iStream.read(response,0,available);
					return ;
				}
				else
				{
					Thread.sleep(5);
				}
			}
		}
		catch (Exception ex)
		{

		}
	}
	void SetVar(String destNumber) 
	{
		String createCommand="EXEC Set DNID="+destNumber+"\n";
		send(createCommand.getBytes());
		byte response[] = new byte[50];	
		int available=0;
		try
		{
			// Waits up to 2000 polls, twice as long as the other setters.
			for(int i=0;i<2000;i++)
			{
				if ((available = iStream.available()) > 0)
				{
					iStream.read(response,0,available);
					return ;
				}
				else
				{
					Thread.sleep(5);
				}
			}
		}
		catch (Exception ex)
		{

		}
	}
	void setCallerID(String callerID) 
	{
		String setCallerID = "SET CALLERID "+"\""+callerID+"\""+"\n";
		send(setCallerID.getBytes());
		byte response[] = new byte[50];
		int available=0;
		try
		{
			for(int i=0;i<1000;i++)
			{
				if ((available = iStream.available()) > 0)
				{
					iStream.read(response,0,available);
					return ;
				}
				else
				{
					Thread.sleep(5);
				}
			}
		}
		catch (Exception ex)
		{

		}
	}
	
	/**
	 * timeout is both the AGI timeout and the poll count of 5 ms sleeps, so the wait can reach
	 * five times timeout in milliseconds. Returns null on timeout or error.
	 */
	String getData(String filename, int timeout, int maxDigits) 
	{
		String data = null;						
		String getData="GET DATA "+"\""+filename+"\""+" "+timeout+" "+maxDigits+"\n";
		send(getData.getBytes());
		byte response[] = new byte[200];
		String resp = null;
		int available=0;
		try
		{
			for(int i=0;i<timeout;i++)
			{
				if ((available = iStream.available()) > 0)
				{					
					iStream.read(response,0,available);
					resp = new String(response);
					logger.debug("respose for get data:"+resp);
					int indexOfequal = resp.indexOf("200 result=");
					if(indexOfequal > -1)
					{
						int lastIndex = resp.indexOf("(",indexOfequal+10);
						if ( lastIndex == -1 || lastIndex < indexOfequal+10 )
						{
							lastIndex = resp.length();
						}
						// Takes the text after the 11-character "200 result=" up to "(": "200
						// result=4155551234 (timeout)" gives "4155551234". Without "(", it runs to
						// the buffer end, and trim drops the zero bytes left there.
						data = resp.substring(indexOfequal+11,lastIndex).trim();
						logger.debug("got data:"+data);
						return data;
					}
				}
				else
				{
					Thread.sleep(5);
				}
			}
		}
		catch (Exception ex)
		{

		}


		return data;
	}

	/**
	 * One generator shared by all instances.
	 */
	private static final Random callerIDRandom = new Random();

	public String getRandomCallerID() 
	{
		Random rnd = callerIDRandom;
		long retValue = 0;
		for (int i = 0; i < 6; i++) 
		{
			// Adds one random digit per power of ten; as a long, leading zeros vanish, so digits
			// 0,0,0,1,2,3 from the top give "123", and the result has one to six digits.
			retValue +=(long) (rnd.nextInt(10) * Math.pow(10, i));
		}
		return "" + retValue;
	}	

	public void send(byte data[])
	{
		try
		{
			// After the constructor closes and nulls the stream, writes are skipped; write
			// failures are logged, not thrown.
			if (oStream != null)
			{
				
					oStream.write(data);
					oStream.flush();
			}

		}
		catch (Exception x)
		{
			logger.fatal("Could not send data from basic calling card agi  ");
		}
	}
}
