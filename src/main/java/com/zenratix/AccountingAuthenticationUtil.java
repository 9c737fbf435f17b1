/*
 * Decides whether a caller may place a call and for how long, and builds the raw bytes of RADIUS
 * replies. Account lookups map a gateway IP and port, a caller ID, a PIN or a dialed prefix to an
 * account. authorizeOriginatingClient then checks credit, status and concurrency up the parent
 * chain, gets a rate from getOriginatingRateID and turns the balance into allowed seconds. Results
 * go back through the caller's HashMap under the key constants, and the int return code names the
 * check that failed. All members are static; state is read from singleton repositories, numbered
 * configuration values and pooled connections.
 */
package com.zenratix;

import billing.BillGenerator;

import client.CallerIDRepository;
import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.RadiusConfiguration;

import databasemanager.DatabaseManager;

import did.DIDCallingCardDTO;
import did.DIDCallingCardRepository;
import did.DIDOutgoingClientDTO;
import did.DIDOutgoingDTO;
import did.DIDRateRepository;
import did.DidRateDTO;
import did.OutgoingDIDClientRepository;
import did.OutgoingDIDRepository;

import gateway.ClientGatewayCategoryRepository;
import gateway.ClientGatewayDTO;
import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import pin.GatewayPinBatchRepository;
import pin.PinBatchDTO;
import pin.PinBatchRepository;
import pin.PinDTO;
import pin.PinRepository;

import rate.RateDTO;
import rate.RateRepository;

import rateplan.FNFDestinationRatePlanRepository;
import rateplan.RatePlanRepository;

/**
 * A stateless holder: every member is static, so callers never create an instance.
 */
public class AccountingAuthenticationUtil {
	static Logger logger = Logger.getLogger(AccountingAuthenticationUtil.class);
	/**
	 * Keys for the HashMap that callers pass in. Methods here write CREDIT_AMOUNT and TAX as
	 * Double, ACTUAL_TIME, SOUNDED_TIME and ACCOUNT_ID as Long, and DESTINATION_CODE as a String.
	 */
	public static final String CREDIT_AMOUNT = "CREDIT_AMOUNT";
	public static final String ACTUAL_TIME = "ACTUAL_TIME";
	public static final String SOUNDED_TIME = "SOUNDED_TIME";
	public static final String DESTINATION_CODE = "DESTINATION_CODE";
	public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
	public static final String TAX = "TAX";
	public static final String ACCOUNT_ID = "ACCOUNT_ID";
	public static final String STOP_RETRY = "STOP_RETRY";
	
	/**
	 * Picks the date pattern from character positions instead of trying each pattern in turn.
	 * Returns -1 when the fifth character is not '-' and the time-first form did not match. Parse
	 * errors, and strings too short for the position checks, are logged and rethrown.
	 */
	public static long getDateInMS(String DateString)
		throws Exception {
		try
		{
			// Only one leading '*' or '.' marker is dropped, so the position checks below index
			// the timestamp itself.
			if(DateString.startsWith("*") || DateString.startsWith("."))
				DateString = DateString.substring(1);
			// A colon at index 2 means the string starts with HH:mm. That is the time-first layout
			// with milliseconds, a zone name, a weekday and the date.
			if(DateString.charAt(2) == ':')
			{
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS zzz EEE MMM dd yyyy");
				Date d = df.parse(DateString);
				return d.getTime();
			}
			// A dash at index 4 and a dot at index 19 mark the yyyy-MM-dd HH:mm:ss form followed
			// by a fraction. The length test guards the charAt(19) call.
			if(DateString.charAt(4) == '-' && DateString.length() > 19 && DateString.charAt(19) == '.')
			{
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				// Only the first 23 characters are parsed, which keeps exactly three fraction
				// digits. A longer fraction would otherwise be read by SSS as a larger millisecond
				// count.
				Date d = df.parse(DateString.substring(0, Math.min(DateString.length(), 23)));
				return d.getTime();
			}
			// Any other layout without a dash at index 4 yields -1 instead of an exception.
			if(DateString.charAt(4) != '-')
				return -1L;
			else
			{
				// The remaining case is plain yyyy-MM-dd HH:mm:ss, read in the JVM default time
				// zone.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = df.parse(DateString);
				return d.getTime();
			}
		}
		catch(Exception ex)
		{
			// The failure is logged at fatal level and rethrown, so the caller decides what a bad
			// timestamp means.
			logger.fatal((new StringBuilder()).append("Failed to parse Date string <").append(DateString).append(">").toString(), ex);
			throw ex;
		}
	}
	

	
	
	/**
	 * Parses one fixed layout into epoch milliseconds, using the default locale and time zone. The
	 * weekday and month names come first, and a colon rather than a dot sits before the
	 * milliseconds. Any parse failure is logged and rethrown.
	 */
	public static long getDialogicIMGDateInMS(String DateString)
	throws Exception {
	try
	{
		SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss:SSS yyyy");
		Date d = df.parse(DateString);
		return d.getTime();
	}
	catch(Exception ex)
	{
		logger.fatal((new StringBuilder()).append("Failed to parse Date string <").append(DateString).append(">").toString(), ex);
		throw ex;
	}
}
	
	
	
	/**
	 * Frames a RADIUS packet addressed to hostname and port. It holds a code byte, an identifier
	 * byte, the two-byte length in network order, the 16-byte authenticator and then the attribute
	 * bytes. The length argument is written into the header as given, not computed, so the caller
	 * must pass 20 plus the attribute length. Any failure, such as an unresolvable host, is logged
	 * and returns null.
	 */
	public static DatagramPacket composeRadiusPacket(
			int port,
			String hostname,
			byte code,
			byte identifier,
			short length,
			byte[] requestAuthenticator,
			byte[] requestAttributes
	)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		DatagramPacket packet_out = null;
		try
		{
			output.writeByte(code);
			output.writeByte(identifier);
			output.writeShort(length);					
			// Exactly 16 bytes are copied. A longer array is cut short, and a shorter one throws,
			// which ends in a null return.
			output.write(requestAuthenticator,0,16);	
			if(requestAttributes!=null)
			{	
				output.write(requestAttributes,0,requestAttributes.length);	
			}
			// setData below replaces this buffer with the serialized bytes and resets the packet
			// length to their count. The buffer and setLength here are therefore overwritten.
			packet_out = new DatagramPacket(new byte[length],length);
			packet_out.setPort(port);
			packet_out.setAddress(InetAddress.getByName(hostname));
			packet_out.setLength(length);
			packet_out.setData(baos.toByteArray());
			output.close();
			baos.close();
		}
		catch(Exception e)
		{
			logger.fatal("Error while composeing radius packet",e);
		}	
		return packet_out;
	}
	
	/**
	 * Reports whether the account already has a row in vbRunningCall with a positive terIPAddress.
	 * Callers use it to refuse a second call on a single-call PIN. A query failure is logged at
	 * debug level and returns false.
	 */
	public static boolean isOriginatingPINBusy(long originatingClientAccountID)
	{
		boolean result = false;
		String sql = "select orgClientAccountID from vbRunningCall where orgClientAccountID = "+originatingClientAccountID+" and terIPAddress > 0";
		Connection connection = null;
		Statement stmt = null;
		try 
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
		    ResultSet r = stmt.executeQuery(sql);
			
		    if(r.next())
		    {
		    	result = true;
		    }
		    
		    r.close();
		    
		}
		catch(Exception ex)
		{
			logger.debug("Error while checking OriginatingPINBusy",ex);
		}
		finally
		{
			// Statement and connection are released in finally, so the pooled connection goes back
			// on every path.
			if(stmt != null) {
	   			    try {
	   			    	stmt.close();
	   			    }
	   			    catch(Exception ex) {
	   			    	// ignore
	   			    }
	   		}
			if(connection != null) {
	   			    try {
	   			    	DatabaseManager.getInstance().freeConnection(connection);
	   			    }
	   			    catch(Exception ex) {
	   			    	// ignore
	   			    }
	   		}
		
		}
		return result;
	}
	/**
	 *  this function returns true if total running count exceeds the
	 *  specified limit
	 */
	public static boolean isTotalLimitExceeded()
	{
		String sql = "select count(*) from vbRunningCall";
		Connection connection = null;
		Statement stmt = null;
		// Both counters start at 0. If the count query or the parse of configuration value 19
		// fails, the test below becomes 0 >= 0, and the method reports the limit as exceeded.
		long totalRunningCall =0,totalLimit=0;
		try 
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
		    ResultSet r = stmt.executeQuery(sql);
			
		    if(r.next())
		    {
		    	totalRunningCall = r.getLong(1);
		    	logger.debug("Total Running Calls:"+totalRunningCall);
		    }
		    
		    r.close();
		    
		    totalLimit = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(19));
		    
		}
		catch(Exception ex)
		{
			logger.debug("Error while checking total running calls",ex);
		}
		finally
		{
			if(stmt != null) {
	   			    try {
	   			    	stmt.close();
	   			    }
	   			    catch(Exception ex) {
	   			    	// ignore
	   			    }
	   		}
			if(connection != null) {
	   			    try {
	   			    	DatabaseManager.getInstance().freeConnection(connection);
	   			    }
	   			    catch(Exception ex) {
	   			    	// ignore
	   			    }
	   		}
		
		}
		// Reaching the limit counts as exceeded. With a limit of 100, the 100th running call
		// already returns true.
		if(totalRunningCall>= totalLimit)
			return true;
		return false;
		
	}
	
	/**
	 * Returns clStatus for the account, or 0 when no row exists or the query fails, so 0 cannot be
	 * told apart from an error.
	 */
	public static int getClientStatus(long clientAccountID)
	{
		String sql = "select clStatus from vbClient where clAccountID="+clientAccountID;
		Connection connection = null;
		Statement stmt = null;
		int clientStatus = 0;
		try 
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
		    ResultSet r = stmt.executeQuery(sql);
			
		    if(r.next())
		    {
		    	clientStatus = r.getInt("clStatus");
		    }
		    
		    r.close();
		    
		}
		catch(Exception ex)
		{
			logger.debug("Error while checking client status",ex);
		}
		finally
		{
			if(stmt != null) {
	   			    try {
	   			    	stmt.close();
	   			    }
	   			    catch(Exception ex) {
	   			    	// ignore
	   			    }
	   		}
			if(connection != null) {
	   			    try {
	   			    	DatabaseManager.getInstance().freeConnection(connection);
	   			    }
	   			    catch(Exception ex) {
	   			    	// ignore
	   			    }
	   		}
		
		}
		return clientStatus;
	}
	/**
	 * Authorizes a call for an account ID that is already known, and fills param with
	 * CREDIT_AMOUNT, ACTUAL_TIME and SOUNDED_TIME. Returns 1 on success, otherwise the code of the
	 * first failed check: -3 no number, rate or slot; -8 license count; -1 unknown client or
	 * customer type; -2 or -12 no credit on the account or a parent; -6 status 2; -9 concurrent
	 * limit; -10 gateway not allowed for the PIN batch; -7 PIN busy; -4 too little time; -5
	 * exception.
	 */
	public static int authorizeOriginatingClient(long clientAccountID,String dialedNumber,String requestingGateway,String accessNumber, String callingID,HashMap param)
	{
		// When configuration value 29 is 1, the PIN-batch gateway check is skipped; when it is
		// absent, the value stays -1 and the check applies. The parse sits outside the try, so a
		// non-numeric value throws out of the method.
		int allowAllGateways = -1;
		String allowAllGatewaysStr= RadiusConfiguration.getInstance().getConfigurationValue(29);
		if(allowAllGatewaysStr != null)
			allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
		
		
		if(dialedNumber == null)
			return -3;
		
		// The global running-call count is checked before any account lookup.
		if(isTotalLimitExceeded())
		{
			logger.debug("License Limit Exceeded. Rejecting Overflow Calls");
			return -8;
		}
		
		
		long orgClientAccountID = clientAccountID; 
		
		logger.debug("Found Originating client id:"+orgClientAccountID);
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
		if(clientDTO == null)
			return -1;
		// A total limit of zero or less means no credit. This is tested before customer type and
		// status.
		if(clientDTO.getTotalLimit()<=0.0)
		{
			return -2;
		}
		// Only customer types 1 and 3 may originate calls here.
		if(clientDTO.getCustomerTypeID()!=1 && 
				clientDTO.getCustomerTypeID()!=3)
			return -1;
		
		
		if(clientDTO.getStatusID() == 2)
		{
			return -6;
		}
		
		
		
		// A max concurrent call limit of -1 means no limit. Otherwise the ActiveCall count must
		// stay below it: with a limit of 2, two running calls refuse the third.
		if(clientDTO.getMaxConcurrentCallLimit()!=-1 && ActiveCall.getTotalRunningCalls(clientDTO)>=clientDTO.getMaxConcurrentCallLimit())
		{
			logger.debug("Call Limit for AccountID "+clientDTO.getAccountID()+" exceeded.");
			return -9;
		}
		
		
		// PIN checks run only when a PIN record is tied to this account. The gateway passes when
		// the key "batchID;requestingGateway" is registered with GatewayPinBatchRepository.
		PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(clientDTO.getAccountID());
		if(pinDTO!=null)
		{
			PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
			if(pinBatchDTO!=null && allowAllGateways != 1)
			{
				if(!GatewayPinBatchRepository.getInstance().checkGateway(pinBatchDTO.getpinBatchID()+";"+requestingGateway))
				{
					logger.debug("PIN client trying to call by unauthorized gateway/switch");
					return -10;
				}
			}
			// A batch that forbids multiple calls refuses a new one while isOriginatingPINBusy
			// finds a running call for the account.
			if(pinBatchDTO!=null && !pinBatchDTO.m_multiCallAllow && isOriginatingPINBusy(orgClientAccountID))
			{
				return -7;
			}
		}
		

		// Credit is reported before rating, so the caller sees CREDIT_AMOUNT on -3, -4 and -5
		// results as well.
		param.put(CREDIT_AMOUNT,new Double(clientDTO.getTotalLimit()));
		Connection connection = null;
		Statement stmt = null;

		
		
	
		
		
		
		
		
		// This overload strips no calling-ID prefix, so the number is rated as dialed.
		String dialedNumberWithoutCallingID = dialedNumber;
		
		
		try 
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			
			HashMap rateParam = new HashMap();
			// getOriginatingRateID fills rateParam with DESTINATION_CODE and TAX. Only TAX is read
			// below, in the time formula.
			long callRateID = getOriginatingRateID(orgClientAccountID,callingID,dialedNumberWithoutCallingID,requestingGateway,rateParam);
			if(callRateID == -1)
			{
				return -3;
			}
			RateDTO rateDTO = RateRepository.getInstance().getRate(callRateID);
			if(rateDTO == null)
				return -3;
			
			
			// Walks up the parent chain. Each parent must be under its own concurrent limit and
			// must have a rate for the same number, else -9 or -3. The map records visited IDs and
			// is seeded with the caller's own ID, so a chain that loops back stops. A repeated
			// parent is still rate-checked once more before the break.
			HashMap accountIDMap = new HashMap();
			String orgClientAccoutIDStr = Long.toString(orgClientAccountID);
			accountIDMap.put(orgClientAccoutIDStr,orgClientAccoutIDStr);
			long parentClientAccountID = clientDTO.getParentAccountNo();
			while(parentClientAccountID != -1)
			{
				ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
				
				
				if(parentDTO.getMaxConcurrentCallLimit()!=-1 && ActiveCall.getTotalRunningCalls(parentDTO)>=parentDTO.getMaxConcurrentCallLimit())
				{
					logger.debug("Call Limit for AccountID "+parentDTO.getAccountID()+" exceeded.");
					return -9;
				}
				
				
				HashMap parentRateParam = new HashMap();
				long parentCallRateID = getOriginatingRateID(parentDTO.getAccountID(),callingID,dialedNumberWithoutCallingID,requestingGateway,parentRateParam);
				if(parentCallRateID == -1)
				{
					return -3;
				}
				RateDTO parentRateDTO = RateRepository.getInstance().getRate(parentCallRateID);
				if(parentRateDTO == null)
					return -3;
				
				
				String parentClientAccountIDStr = Long.toString(parentClientAccountID);
				if(accountIDMap.get(parentClientAccountIDStr) != null)
					break;
				accountIDMap.put(parentClientAccountIDStr,parentClientAccountIDStr);
				// A parent account number of -1 ends the walk at the top of the chain.
				parentClientAccountID =(parentDTO!=null)?parentDTO.getParentAccountNo():-1;
			}
			accountIDMap.clear();
			
			
			
			// Times are in seconds. firstInterval and incrementInterval come from the matching
			// slot or from the flat rate below.
			double ratePerMin = 0.0;
			double balance = clientDTO.getTotalLimit();
			long actualTime=0;
			int failedCallDuration = rateDTO.getFailedCallDuration();
			int gracePeriod = rateDTO.getGracePeriod();
			int firstInterval=0;
			int incrementInterval=0;
			double accessNumberConnectionFee=0,accessNumberRatePerMin=0;
			
			
			// An access number adds its own DID selling rate. A calling-card DID is looked up
			// first, then an outgoing DID that is enabled for this client. Rate type 3 adds to the
			// per-minute rate and type 2 to the connection fee; any other type adds nothing.
			if(accessNumber != null)
			{
				
				long sellingRateID = -1;
				DIDCallingCardDTO didDTO = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(accessNumber);
				if(didDTO != null)
				{
					sellingRateID = didDTO.sellingRateID;
				}
				else
				{
					DIDOutgoingDTO outgoinDTO = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(accessNumber);
					if(outgoinDTO != null)
					{
						DIDOutgoingClientDTO outgoingClientDTO = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(outgoinDTO.didID,orgClientAccountID);
						if(outgoingClientDTO != null && outgoingClientDTO.status == DIDOutgoingClientDTO.STATUS_ENABLED)
						{
							sellingRateID = outgoingClientDTO.rateID;
						}
					}
				}
				
				
				
				if(sellingRateID != -1)
				{
					DidRateDTO didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
					if(didRateDTO != null)
					{
						if(didRateDTO.rateType == 3)
						{
							accessNumberRatePerMin = didRateDTO.cost;
						}
						else if(didRateDTO.rateType == 2)
						{
							accessNumberConnectionFee = didRateDTO.cost;
						}
					}
				}
			}
			
			
			BillGenerator billGenerator = new BillGenerator();
			// Any isSlotted value other than 2 prices from time-of-day slots in vbSlot. A value of
			// 2 uses the flat rate on the rate record.
			if(rateDTO.getIsSlotted() != 2)
			{
				boolean matchingIntervalFound = false;
				String query = "select slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from vbSlot where slCallRateID="+rateDTO.m_rateID;
				ResultSet resultSet = stmt.executeQuery(query);
				// The same instant is passed as start and end, so a slot matches only if it
				// contains the current moment. The first matching row wins, in whatever order the
				// database returns rows, since the query has no ORDER BY.
				long currentTime = System.currentTimeMillis();
				while(resultSet.next())
				{
					int dayOfWeek = resultSet.getInt("slDay");
					int slFromHH = resultSet.getInt("slFromHH");
					int slFromMM = resultSet.getInt("slFromMM");
					int slToHH = resultSet.getInt("slToHH");
					int slToMM = resultSet.getInt("slToMM");
					if(!billGenerator.checkForMatchingInterval(dayOfWeek, slFromHH, slFromMM, slToHH, slToMM, currentTime,currentTime))
						continue;
					ratePerMin = resultSet.getDouble("slRate") +accessNumberRatePerMin;
					firstInterval = resultSet.getInt("slFirstInterval");
					incrementInterval = resultSet.getInt("slIncrementInterval");
					matchingIntervalFound = true;
					break;
				}
				resultSet.close();
				// If no slot covers the current moment, the call cannot be priced and is refused
				// with -3.
				if(!matchingIntervalFound)
					return -3;
			}
			else
			{
				firstInterval = rateDTO.getFirstInterval();
				incrementInterval = rateDTO.getIncrementInterval();
				
				ratePerMin = rateDTO.getFlatRate() +accessNumberRatePerMin;
			}
			
			
			
			


			// Configuration value 15 caps the talk time and is also the full allowance when the
			// rate is zero. A missing value throws and ends in -5.
			long maxTalkTime = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(15));
			long soundedTime = 0;
			if(ratePerMin!=0.0)
			{
				
			
				
				
			
				
				
				double tax = 0;
				Double taxObj = (Double)rateParam.get(TAX);
				if(taxObj != null)
					tax = taxObj.doubleValue();
					
					
				// Tax is taken out of the balance first, then both connection fees, and the rest
				// is turned into seconds. Example: balance 10, tax 25, fees 0.5 + 0.5 and rate 2
				// per minute give (10*100/125 - 1)/2*60 = 210 seconds. The cast truncates toward
				// zero, and a balance below the fees gives a negative time.
				actualTime = (long)(((balance*(100.0/(100.0+tax))-(rateDTO.m_connectionFee+accessNumberConnectionFee))/ratePerMin)*60);
				
				// When configuration value 84 is absent or 1, sounded time equals actual time.
				// Otherwise it ignores tax and the access-number fee: for the numbers above,
				// 60*(10-0.5)/2 = 285 seconds.
				int useTax =1;
				String useTaxStr = RadiusConfiguration.getInstance().getConfigurationValue(84);
				if(useTaxStr != null)
					useTax = Integer.parseInt(useTaxStr);
				
				if(useTax == 1)
				{
					soundedTime = actualTime;
				}
				else
				{
					soundedTime = (long)(60*(balance-rateDTO.m_connectionFee)/ratePerMin);
				}
				
			
				
				
				// Only actualTime is capped at maxTalkTime; soundedTime keeps its uncapped value.
				if(actualTime>maxTalkTime)
					actualTime = maxTalkTime;
			}
			else
			{
				actualTime = maxTalkTime;
				soundedTime = maxTalkTime;
			}
			// A call that cannot pay for its first billing interval is refused with -4.
			if(actualTime<firstInterval)
				return -4;
			if(incrementInterval!=0) {
				// Rounds down to whole increments after the first interval. With first 60,
				// increment 30 and 200 seconds: 60+30*((200-60)/30) = 60+30*4 = 180. An increment
				// of zero leaves both times unrounded.
				actualTime = firstInterval+(incrementInterval*((actualTime-firstInterval)/incrementInterval));
				soundedTime = firstInterval+(incrementInterval*((soundedTime-firstInterval)/incrementInterval));
			}
			// The time must be above both the failed-call duration and the grace period; otherwise
			// the call gets -4. When it is, the grace period is added to both values.
			if(actualTime>failedCallDuration && actualTime>gracePeriod) {
				actualTime+=gracePeriod;
				if(actualTime<=0) {
					return -4;
				}
				soundedTime+=gracePeriod;
				
				
				// A second walk up the parent chain runs only after pricing succeeds. It refuses
				// -12 for a parent without credit and -6 for a parent with status 2, and uses the
				// same visited-ID guard as the first walk.
				HashMap accountIDMap1 = new HashMap();
				String orgClientAccoutIDStr1 = Long.toString(orgClientAccountID);
				accountIDMap1.put(orgClientAccoutIDStr1,orgClientAccoutIDStr1);
				long parentClientAccountID1 = clientDTO.getParentAccountNo();
				while(parentClientAccountID1 != -1)
				{
					ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID1);
					if(parentDTO.getTotalLimit()<=0.0)
					{
						return -12;
					}
					if(parentDTO.getStatusID() == 2)
					{
						return -6;
					}
					String parentClientAccountIDStr = Long.toString(parentClientAccountID1);
					if(accountIDMap1.get(parentClientAccountIDStr) != null)
						break;
					accountIDMap1.put(parentClientAccountIDStr,parentClientAccountIDStr);
					parentClientAccountID1 =(parentDTO!=null)?parentDTO.getParentAccountNo():-1;
				}
				accountIDMap1.clear();
			
				// The times are written only on success, as Long seconds.
				param.put(ACTUAL_TIME,new Long(actualTime));
				param.put(SOUNDED_TIME,new Long(soundedTime));
				return 1;
			}
			else {
				return -4;
			}
			
		
		}
		catch(Exception ex)
		{
			// Any exception thrown after the connection is taken, including SQL errors and bad
			// configuration values, is reported as -5.
			logger.fatal("Error while knowing rate",ex);
			return -5;
		}
		finally
		{
			// Each close has its own try, so a failure closing the statement still frees the
			// pooled connection.
			try {
				stmt.close();
			}
			catch(Exception ex) {
				//ignore
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			}
			catch(Exception ex) {
				//ignore
			}
		}
		
	}
	/**
	 * Return 1 if the caller is authorized to use
	 * else return -1 if auth failed
	 * else non authorised with param
	 */
	
	public static int authorizeOriginatingClient(String userName,String dialedNumber,String diallingNumber, String accessNumber, String originatingGateway, String requestingGateway, HashMap param)
	{
		// Uses port 5060 as the originating port, then delegates.
		return authorizeOriginatingClient(userName, dialedNumber, diallingNumber, accessNumber, originatingGateway,5060, requestingGateway, param);
	}
	
	/**
	 * Runs the same checks and time calculation as the account-ID overload. Before that, it
	 * resolves the account from username, caller ID, gateway IP and port, and strips the longest
	 * calling-ID prefix from the dialed number. It also writes ACCOUNT_ID, and it can return -11
	 * when a PIN or caller-ID client dials without one of its prefixes.
	 */
	public static int authorizeOriginatingClient(String userName,String dialedNumber,String diallingNumber, String accessNumber, String originatingGateway,int port, String requestingGateway, HashMap param)
	{
		logger.debug("Checking Authorization for Username:"+userName+" caller ID:"+diallingNumber+" dialed Number:"+dialedNumber+" and from IP:"+originatingGateway);
		boolean pinClient = false;
		boolean callerIDClient = false;
		int allowAllGateways = -1;
		String allowAllGatewaysStr= RadiusConfiguration.getInstance().getConfigurationValue(29);
		
		if(allowAllGatewaysStr != null)
			allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
		
		if(dialedNumber == null)
			return -3;
		
		if(isTotalLimitExceeded())
		{
			logger.debug("License Limit Exceeded. Rejecting Overflow Calls");
			return -8;
		}
		
	
		// Lookup order is gateway IP, caller ID, PIN, then dialed prefix; -1 means no account
		// matched.
		long orgClientAccountID = getOriginatingClientAccountID(userName,dialedNumber,diallingNumber,originatingGateway,port);
		logger.debug("Found Originating client id:"+orgClientAccountID);
		if(orgClientAccountID == -1)
			return -1;
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
		
		if(clientDTO == null)
			return -1;
		// ACCOUNT_ID is set before the credit and status checks, so callers have the account even
		// when the call is refused.
		param.put(ACCOUNT_ID,new Long(orgClientAccountID));
		
		if(clientDTO.getTotalLimit()<=0.0)
		{
			return -2;
		}
		if(clientDTO.getCustomerTypeID()!=1 && 
				clientDTO.getCustomerTypeID()!=3)
			return -1;
		
		if(clientDTO.getStatusID() == 2)
		{
			return -6;
		}
		
		
		
		if(clientDTO.getMaxConcurrentCallLimit()!=-1 && ActiveCall.getTotalRunningCalls(clientDTO)>=clientDTO.getMaxConcurrentCallLimit())
		{
			logger.debug("Call Limit for AccountID "+clientDTO.getAccountID()+" exceeded.");
			return -9;
		}
		
		
		// A caller-ID mapping of the username or the calling number makes this a caller-ID client.
		// Only when neither maps is the username tried as a PIN. These flags later decide whether
		// a missing prefix is fatal.
		if(CallerIDRepository.getInstance().getAccountID(userName) != -1)
		{
			callerIDClient = true;
		}
		else if(CallerIDRepository.getInstance().getAccountID(diallingNumber) != -1)
		{
			callerIDClient = true;
		}
		else
		{
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
			if(pinDTO!=null)
			{
				pinClient = true;
				if(pinDTO.pinBatchID != -1)
				{
					PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
					if(pinBatchDTO!=null && allowAllGateways != 1)
					{
						if(!GatewayPinBatchRepository.getInstance().checkGateway(pinBatchDTO.getpinBatchID()+";"+requestingGateway))
						{
							logger.debug("PIN client trying to call by unauthorized gateway/switch");
							return -10;
						}
					}
				}
				// Unlike the account-ID overload, the busy check here runs when the client's
				// concurrent limit is exactly 1, not when the batch forbids multiple calls.
				if(clientDTO.getMaxConcurrentCallLimit()==1 && isOriginatingPINBusy(orgClientAccountID))
				{
					return -7;
				}
			}
		}
		
		

		
		param.put(CREDIT_AMOUNT,new Double(clientDTO.getTotalLimit()));
		String callingID = null;
		// Keeps the longest calling ID that starts the dialed number. With IDs "9" and "99" and
		// the number "99123", "99" wins.
		ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
		if(allCallingIDList != null) {
			for(int i=0;i<allCallingIDList.size();i++) {
				String temp = (String)allCallingIDList.get(i);
				if(dialedNumber.startsWith(temp)) {
					if(callingID == null || callingID.length()<temp.length())
						callingID = temp;
				}
			}
			// A missing prefix is fatal only for PIN or caller-ID clients, and only when the
			// client has a calling-ID list. Other clients go on with the number unchanged.
			if(callingID == null && (pinClient||callerIDClient))
			{
				logger.debug("PIN/Caller ID client with prefix called without prefix.");
				return -11;
			}
		}
		String dialedNumberWithoutCallingID = dialedNumber;
		if(callingID != null )
		{
			// With calling ID "99" and dialed number "99123", "123" is left for rate lookup. The
			// stripped prefix is passed on as callingID, so the multi-rate choice can key on it.
			dialedNumberWithoutCallingID = dialedNumber.substring(callingID.length());
		}
		
		
		
		Connection connection = null;
		Statement stmt = null;
		try 
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			HashMap rateParam = new HashMap();
			// From here the flow matches the account-ID overload: rate lookup, parent walk,
			// access-number fees, slot or flat pricing, talk time, rounding, grace and the second
			// parent walk.
			long callRateID = getOriginatingRateID(orgClientAccountID,callingID,dialedNumberWithoutCallingID,requestingGateway,rateParam);
			if(callRateID == -1)
			{
				return -3;
			}
			RateDTO rateDTO = RateRepository.getInstance().getRate(callRateID);
			if(rateDTO == null)
				return -3;
			
			HashMap accountIDMap = new HashMap();
			String orgClientAccoutIDStr = Long.toString(orgClientAccountID);
			accountIDMap.put(orgClientAccoutIDStr,orgClientAccoutIDStr);
			long parentClientAccountID = clientDTO.getParentAccountNo();
			while(parentClientAccountID != -1)
			{
				ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
				
				
				if(parentDTO.getMaxConcurrentCallLimit()!=-1 && ActiveCall.getTotalRunningCalls(parentDTO)>=parentDTO.getMaxConcurrentCallLimit())
				{
					logger.debug("Call Limit for AccountID "+parentDTO.getAccountID()+" exceeded.");
					return -9;
				}
				
				
				HashMap parentRateParam = new HashMap();
				long parentCallRateID = getOriginatingRateID(parentDTO.getAccountID(),callingID,dialedNumberWithoutCallingID,requestingGateway,parentRateParam);
				if(parentCallRateID == -1)
				{
					return -3;
				}
				RateDTO parentRateDTO = RateRepository.getInstance().getRate(parentCallRateID);
				if(parentRateDTO == null)
					return -3;
				
				String parentClientAccountIDStr = Long.toString(parentClientAccountID);
				if(accountIDMap.get(parentClientAccountIDStr) != null)
					break;
				accountIDMap.put(parentClientAccountIDStr,parentClientAccountIDStr);
				parentClientAccountID =(parentDTO!=null)?parentDTO.getParentAccountNo():-1;
			}
			accountIDMap.clear();
			
			
			double ratePerMin = 0.0;
			double balance = clientDTO.getTotalLimit();
			long actualTime=0;
			int failedCallDuration = rateDTO.getFailedCallDuration();
			int gracePeriod = rateDTO.getGracePeriod();
			int firstInterval=0;
			int incrementInterval=0;
			double accessNumberConnectionFee=0,accessNumberRatePerMin=0;
			
			
			if(accessNumber != null)
			{
				
				long sellingRateID = -1;
				DIDCallingCardDTO didDTO = DIDCallingCardRepository.getInstance().getDIDCallingCardDTO(accessNumber);
				if(didDTO != null)
				{
					sellingRateID = didDTO.sellingRateID;
				}
				else
				{
					DIDOutgoingDTO outgoinDTO = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(accessNumber);
					if(outgoinDTO != null)
					{
						DIDOutgoingClientDTO outgoingClientDTO = OutgoingDIDClientRepository.getInstance().getDIDOutgoingDTOByDidAndClientID(outgoinDTO.didID,orgClientAccountID);
						if(outgoingClientDTO != null && outgoingClientDTO.status == DIDOutgoingClientDTO.STATUS_ENABLED)
						{
							sellingRateID = outgoingClientDTO.rateID;
						}
					}
				}
				
				
				
				if(sellingRateID != -1)
				{
					DidRateDTO didRateDTO = DIDRateRepository.getInstance().getDIDRateByID(sellingRateID);
					if(didRateDTO != null)
					{
						if(didRateDTO.rateType == 3)
						{
							accessNumberRatePerMin = didRateDTO.cost;
						}
						else if(didRateDTO.rateType == 2)
						{
							accessNumberConnectionFee = didRateDTO.cost;
						}
					}
				}
			}
			
			
			BillGenerator billGenerator = new BillGenerator();
			if(rateDTO.getIsSlotted() != 2)
			{
				boolean matchingIntervalFound = false;
				String query = "select slDay, slFromHH,slFromMM,slToHH,slToMM,slRate,slFirstInterval,slIncrementInterval from vbSlot where slCallRateID="+rateDTO.m_rateID;
				ResultSet resultSet = stmt.executeQuery(query);
				long currentTime = System.currentTimeMillis();
				while(resultSet.next())
				{
					int dayOfWeek = resultSet.getInt("slDay");
					int slFromHH = resultSet.getInt("slFromHH");
					int slFromMM = resultSet.getInt("slFromMM");
					int slToHH = resultSet.getInt("slToHH");
					int slToMM = resultSet.getInt("slToMM");
					if(!billGenerator.checkForMatchingInterval(dayOfWeek, slFromHH, slFromMM, slToHH, slToMM, currentTime,currentTime))
						continue;
					ratePerMin = resultSet.getDouble("slRate") +accessNumberRatePerMin;
					firstInterval = resultSet.getInt("slFirstInterval");
					incrementInterval = resultSet.getInt("slIncrementInterval");
					matchingIntervalFound = true;
					break;
				}
				resultSet.close();
				if(!matchingIntervalFound)
					return -3;
			}
			else
			{
				firstInterval = rateDTO.getFirstInterval();
				incrementInterval = rateDTO.getIncrementInterval();
				
				ratePerMin = rateDTO.getFlatRate() +accessNumberRatePerMin;
			}
			
			
			
			


			long maxTalkTime = Long.parseLong(RadiusConfiguration.getInstance().getConfigurationValue(15));
			long soundedTime = 0;
			if(ratePerMin!=0.0) 
			{
				
			
				
				
			
				
				
				double tax = 0;
				Double taxObj = (Double)rateParam.get(TAX);
				if(taxObj != null)
					tax = taxObj.doubleValue();
					
					
				// The account-ID overload computes the same allowance. A change to only one copy
				// would make the two entry points grant different times for the same balance.
				actualTime = (long)(((balance*(100.0/(100.0+tax))-(rateDTO.m_connectionFee+accessNumberConnectionFee))/ratePerMin)*60);
				
				int useTax =1;
				String useTaxStr = RadiusConfiguration.getInstance().getConfigurationValue(84);
				if(useTaxStr != null)
					useTax = Integer.parseInt(useTaxStr);
				
				if(useTax == 1)
				{
					soundedTime = actualTime;
				}
				else
				{
					soundedTime = (long)(60*(balance-rateDTO.m_connectionFee)/ratePerMin);
				}
				
			
				
				
				if(actualTime>maxTalkTime)
					actualTime = maxTalkTime;
			}
			else
			{
				actualTime = maxTalkTime;
				soundedTime = maxTalkTime;
			}
			if(actualTime<firstInterval)
				return -4;
			if(incrementInterval!=0) {
				actualTime = firstInterval+(incrementInterval*((actualTime-firstInterval)/incrementInterval));
				soundedTime = firstInterval+(incrementInterval*((soundedTime-firstInterval)/incrementInterval));
			}
			if(actualTime>failedCallDuration && actualTime>gracePeriod) {
				actualTime+=gracePeriod;
				if(actualTime<=0) {
					return -4;
				}
				soundedTime+=gracePeriod;
				
				
				HashMap accountIDMap1 = new HashMap();
				String orgClientAccoutIDStr1 = Long.toString(orgClientAccountID);
				accountIDMap1.put(orgClientAccoutIDStr1,orgClientAccoutIDStr1);
				long parentClientAccountID1 = clientDTO.getParentAccountNo();
				while(parentClientAccountID1 != -1)
				{
					ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID1);
					if(parentDTO.getTotalLimit()<=0.0)
					{
						return -12;
					}
					if(parentDTO.getStatusID() == 2)
					{
						return -6;
					}
					String parentClientAccountIDStr = Long.toString(parentClientAccountID1);
					if(accountIDMap1.get(parentClientAccountIDStr) != null)
						break;
					accountIDMap1.put(parentClientAccountIDStr,parentClientAccountIDStr);
					parentClientAccountID1 =(parentDTO!=null)?parentDTO.getParentAccountNo():-1;
				}
				accountIDMap1.clear();
			
				param.put(ACTUAL_TIME,new Long(actualTime));
				param.put(SOUNDED_TIME,new Long(soundedTime));
				return 1;
			}
			else {
				return -4;
			}
			
		
		}
		catch(Exception ex)
		{
			// -5 covers any exception raised after the prefix is stripped.
			logger.fatal("Error while knowing rate",ex);
			return -5;
		}
		finally
		{
			try {
				stmt.close();
			}
			catch(Exception ex) {
				//ignore
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			}
			catch(Exception ex) {
				//ignore
			}
		}
		
	}
	

	/**
	 * This method returns the terminating client account id 
	 * @param terGatewayIP gateway ip of the request
	 * @param calledStationIDOut Terminating dialed number
	 */
	public static long getTerminatingClientAccountID(String terGatewayIP,int port, String calledStationIDOut,boolean byRouteCall)
	{
		// Tries sources in order. First, unless byRouteCall is set, a PIN equal to the called
		// number wins outright. Next comes the gateway at this IP and port (lookup type 2), then a
		// unique calling-ID match on the number. Returns -1 when nothing matches.
		long terClientAccountID = -1;
		if(!byRouteCall)
		{
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(calledStationIDOut);
			if(pinDTO!=null)
			{
				return pinDTO.pinAccountID;
			}
		
		}
		GatewayDTO terGatewayDTO = GatewayRepository.getInstance().getGateway(terGatewayIP, port, 2);
		
		if(terGatewayDTO != null)
		{
			int enableIPTSPModule = 0;
			try {
				// When configuration value 32 is 1, caller-ID lookup is enabled for some client
				// gateways. A missing or non-numeric value leaves it off.
				enableIPTSPModule = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(32));
			}
			catch(Exception ex)
			{
				//ignore
			}
			if(enableIPTSPModule == 1)
			{
				ClientGatewayDTO clientgatewayDTO = ClientGatewayCategoryRepository.getInstance().getClientGtwayTypeDTOByGatewayIP(terGatewayIP);
				if(clientgatewayDTO != null)
				{
					// Only client gateways of type 1 or 5 map the called number through its
					// longest caller-ID prefix. If no prefix maps, the result stays -1 and the
					// gateway's own account is used.
					if(clientgatewayDTO.m_gatewayType == 1 || clientgatewayDTO.m_gatewayType == 5)
					{
						String callerID = getPrefixFromCallerID(calledStationIDOut);
						logger.debug("got Caller ID:"+callerID);
						terClientAccountID = CallerIDRepository.getInstance().getAccountID(callerID);
					}
				}
			}	
			if(terClientAccountID==-1)
				terClientAccountID = terGatewayDTO.getAccountID();
			logger.debug("Found terminating client :"+terClientAccountID+" from termination gw :"+terGatewayIP);
		}
		
		
		// Reached only when neither the PIN nor the gateway gave an account. A CALLING_ID_COUNT
		// other than 1 means the calling ID is shared, and the result stays -1.
		if(terClientAccountID == -1 && calledStationIDOut != null) {
			logger.debug("Going to find terminating client from CAlledStation ID out:"+calledStationIDOut);
			HashMap param =new HashMap();
			if(CallingIDRepository.getInstance().getAccountID(calledStationIDOut,param)) {
				Long accountID = (Long)param.get("ACCOUNT_ID_TER");
				logger.debug("Found terminating client :"+accountID);
				if(accountID!=null) {
					long callingIDCount = ((Long)param.get("CALLING_ID_COUNT")).longValue();
					if(callingIDCount == 1) {
						terClientAccountID = accountID.longValue();
						logger.debug("Found Unique terminating client :"+terClientAccountID);
					}
				}
			}
		}
		return terClientAccountID;
	}
	
	
	
	
	/**
	 * This method returns the original client account id
	 * of the request
	 * @param dialedNumber 
	 * @param p_diallingNumber  Can be Caller ID.
	 * @param originatingGateway 
	 */
	public static long getOrgClientAccountIDFromIPAndPrefix(String dialedNumber,String p_diallingNumber,String originatingGateway, int port)
	{
		// Tries the gateway IP first: a gateway of type 1 or 3 gives a candidate, and that
		// client's auth flags decide the rest. If the client is not IP-authenticated, lookup falls
		// through to the dialed-number prefix.
		long orgClientAccountID = -1;
		ClientDTO clientDTO = null;
		
		if(originatingGateway != null)
		{
			GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
			if(orgGatewayDTO!=null && (orgGatewayDTO.getGatewayTypeID() == 1 || orgGatewayDTO.getGatewayTypeID() == 3))
			{
				orgClientAccountID = orgGatewayDTO.getAccountID();
				
			}
		}
		
		if(orgClientAccountID!=-1)
		{
			clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
			// For an IP-authenticated client with caller-ID auth, the calling number must map to
			// this same account. Otherwise the account it maps to, or -1, is returned at once.
			if(clientDTO.getAuthByIP())
			{
				if(clientDTO.getAuthByCallerID())
				{
					orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
					if(orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1)
						return orgClientAccountID;
				}
				// Prefix auth then needs one of the client's calling IDs to start the dialed
				// number. A null list skips the check; an empty list fails it and gives -1.
				if(clientDTO.getAuthByPrefix())
				{
					ArrayList<String> callinIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
					if(callinIDList != null)
					{
						boolean prefixMatched = false;
						for(int i=0;i<callinIDList.size();i++)
						{
							if(dialedNumber.startsWith(callinIDList.get(i)))
							{
								prefixMatched = true;
							}
						}
						if(!prefixMatched)
						{
							orgClientAccountID = -1;
						}
					}
				}
				return orgClientAccountID;
			}
		}
			
		// A null, blank or "-1" dialed number ends the lookup with whatever the gateway step left:
		// the candidate of a client without IP auth, or -1.
		if(dialedNumber == null || dialedNumber.equals("-1") || dialedNumber.trim().length() == 0)
			return orgClientAccountID;
		
			
	
			String callingID = null;
			logger.debug("DialedNumber:"+dialedNumber);
			HashMap callingIDAccountIDMap = new HashMap();
			// The repository fills the map with CALLING_ID_CODE, ACCOUNT_ID_ORG and
			// CALLING_ID_COUNT. A count above 1 means the prefix is shared, so no account is taken
			// from it.
			if(CallingIDRepository.getInstance().getAccountID(dialedNumber,callingIDAccountIDMap))
			{
				callingID = (String)callingIDAccountIDMap.get("CALLING_ID_CODE");
				logger.debug("Calling ID : "+callingID);
				Long accountID = (Long)callingIDAccountIDMap.get("ACCOUNT_ID_ORG");
				if(accountID != null)
				{
					orgClientAccountID = accountID.longValue();	
					Long callingIDCount = (Long)callingIDAccountIDMap.get("CALLING_ID_COUNT");
					if(callingIDCount.longValue()>1) {
						orgClientAccountID = -1;
						logger.debug("Total Calling ID found:"+callingIDCount.longValue());
					}
					if(orgClientAccountID != -1)
					{	
						clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
						// A client found by prefix must have prefix auth, or the result is -1. If
						// it also has IP auth and a gateway address is given, the gateway must
						// exist, be type 1 or 3 and belong to the same account. If it has
						// caller-ID auth, the calling number must map to it too.
						if(clientDTO.getAuthByPrefix()) 
						{	
							if(clientDTO.getAuthByIP() && originatingGateway != null)
							{
								GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
								if(orgGatewayDTO==null) 
								{
									return -1; 
								}
								if(orgGatewayDTO.getGatewayTypeID() != 1 && orgGatewayDTO.getGatewayTypeID() != 3)
									return -1;
								if(orgClientAccountID != orgGatewayDTO.getAccountID())
								{
									return -1;
								}
							}
							if(clientDTO.getAuthByCallerID())
							{
								orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
								if(orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1)
									return orgClientAccountID;
							}
						}
						else
						{
							orgClientAccountID = -1;
						}
					}
				}
			}
		
		
		return orgClientAccountID;
	}
	
	/**
	 * Maps a PIN number to its account only when that client has customer type 1. Any other type,
	 * or an unknown PIN, gives -1.
	 */
	public static long getOrginatingClientIdFromPIN(String userName) {
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
		if(pinDTO!=null)
		{
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(pinDTO.pinAccountID);
			if(clientDTO.getCustomerTypeID()== 1)
				return pinDTO.pinAccountID;
		}
		return -1;
	}
	
	/**
	 * This method returns the original client account id
	 * of the request
	 * @param userName
	 * @param dialedNumber
	 * @param p_diallingNumber
	 * @param originatingGateway
	 */
	public static long getOriginatingClientAccountID(String userName,String dialedNumber,String p_diallingNumber,String originatingGateway)
	{
		// Uses port 5060 as the originating port, then delegates.
		return getOriginatingClientAccountID(userName, dialedNumber, p_diallingNumber, originatingGateway,5060);
	}
	
	/**
	 * Tries, in order, gateway IP and port, the caller ID, the username as a PIN and the
	 * calling-ID prefix of the dialed number. Each client's auth flags decide whether a match is
	 * kept; -1 means no account. A null dialedNumber, as authenticateOriginatingClient passes,
	 * skips the prefix checks and the final step.
	 */
	public static long getOriginatingClientAccountID(String userName,String dialedNumber,String p_diallingNumber,String originatingGateway, int port)
	{
		logger.debug("checking client for IP and Port:"+originatingGateway+":"+port+" username:"+userName+" dialed Number:"+dialedNumber+" caller ID:"+p_diallingNumber);
		long orgClientAccountID = -1;
		ClientDTO clientDTO = null;
		
		if(originatingGateway != null)
		{
			GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
			
			if(orgGatewayDTO!=null)
			{
				logger.debug(" found  originating gateway for IP");
			
				if(orgGatewayDTO.getGatewayTypeID() == 1 || orgGatewayDTO.getGatewayTypeID() == 3)
				{
					orgClientAccountID = orgGatewayDTO.getAccountID();
				
				}
			}
		}
		
		logger.debug("after ip check client id is:"+orgClientAccountID);
		
		if(orgClientAccountID!=-1)
		{
			clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
			// Follows the same IP-branch rules as getOrgClientAccountIDFromIPAndPrefix, except
			// that the prefix check needs a non-null dialed number. An IP match whose client lacks
			// IP auth is replaced by the caller-ID lookup below.
			if(clientDTO.getAuthByIP())
			{
				if(clientDTO.getAuthByCallerID())
				{
					orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
					if(orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1)
						return orgClientAccountID;
				}
				if(clientDTO.getAuthByPrefix() && dialedNumber != null)
				{
					ArrayList<String> callinIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
					if(callinIDList != null)
					{
						boolean prefixMatched = false;
						for(int i=0;i<callinIDList.size();i++)
						{
							if(dialedNumber.startsWith(callinIDList.get(i)))
							{
								prefixMatched = true;
							}
						}
						if(!prefixMatched)
						{
							orgClientAccountID = -1;
						}
					}
				}
				return orgClientAccountID;
			}
		}
		// The caller ID is looked up afresh, replacing any IP candidate.
		orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
		if(orgClientAccountID != -1)
		{
			clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
			// A caller-ID client must also pass IP auth when it has that flag and a gateway
			// address is given: the gateway must be present, of type 1 or 3, and the same account.
			// It must pass prefix auth when it has that flag and a dialed number is given.
			if(clientDTO.getAuthByCallerID())
			{
				if(clientDTO.getAuthByIP() && originatingGateway != null)
				{
					GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
					if(orgGatewayDTO==null) 
					{
						return -1; 
					}
					if(orgGatewayDTO.getGatewayTypeID() != 1 && orgGatewayDTO.getGatewayTypeID() != 3)
						return -1;
					if(orgClientAccountID != orgGatewayDTO.getAccountID())
					{
						return -1;
					}
				}
				if(clientDTO.getAuthByPrefix() && dialedNumber != null)
				{
					ArrayList<String> callinIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(clientDTO.getAccountID());
					if(callinIDList != null)
					{
						boolean prefixMatched = false;
						for(int i=0;i<callinIDList.size();i++)
						{
							if(dialedNumber.startsWith(callinIDList.get(i)))
							{
								prefixMatched = true;
							}
						}
						if(!prefixMatched)
						{
							orgClientAccountID = -1;
						}
					}
				}
				return orgClientAccountID;
			}
		}	
		
		logger.debug("after caller id check client id is:"+orgClientAccountID);
		
		// If the caller-ID account does not require caller-ID auth, it is kept here. It is
		// returned below unless the username is a PIN, whose account then replaces it.
		PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
		if(pinDTO!=null)
		{
			orgClientAccountID = pinDTO.pinAccountID;
			
		}
		logger.debug("after pin check client id is:"+orgClientAccountID);
		// Any account found so far is returned before the dialed-prefix step.
		if(orgClientAccountID != -1)
			return orgClientAccountID;

		
		
		
		
		
		if(dialedNumber == null || dialedNumber.equals("-1") || dialedNumber.trim().length() == 0)
			return orgClientAccountID;
		
			
	
			String callingID = null;
			logger.debug("DialedNumber:"+dialedNumber);
			HashMap callingIDAccountIDMap = new HashMap();
			if(CallingIDRepository.getInstance().getAccountID(dialedNumber,callingIDAccountIDMap))
			{
				callingID = (String)callingIDAccountIDMap.get("CALLING_ID_CODE");
				logger.debug("Calling ID : "+callingID);
				Long accountID = (Long)callingIDAccountIDMap.get("ACCOUNT_ID_ORG");
				if(accountID != null)
				{
					orgClientAccountID = accountID.longValue();	
					Long callingIDCount = (Long)callingIDAccountIDMap.get("CALLING_ID_COUNT");
					if(callingIDCount.longValue()>1) {
						orgClientAccountID = -1;
						logger.debug("Total Calling ID found:"+callingIDCount.longValue());
					}
					if(orgClientAccountID != -1)
					{	
						clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
						// Unlike getOrgClientAccountIDFromIPAndPrefix, a client without prefix
						// auth keeps its account here instead of becoming -1.
						if(clientDTO.getAuthByPrefix()) 
						{	
							if(clientDTO.getAuthByIP() && originatingGateway != null)
							{
								GatewayDTO orgGatewayDTO = GatewayRepository.getInstance().getGateway(originatingGateway, port, 1);
								if(orgGatewayDTO==null) 
								{
									return -1; 
								}
								if(orgGatewayDTO.getGatewayTypeID() != 1 && orgGatewayDTO.getGatewayTypeID() != 3)
									return -1;
								if(orgClientAccountID != orgGatewayDTO.getAccountID())
								{
									return -1;
								}
							}
							if(clientDTO.getAuthByCallerID())
							{
								orgClientAccountID = CallerIDRepository.getInstance().getAccountID(p_diallingNumber);
								if(orgClientAccountID != clientDTO.getAccountID() || orgClientAccountID == -1)
									return orgClientAccountID;
							}
						}
					}
				}
			}
		
		
		
		return orgClientAccountID;
	}
	
	/**
	 * Return 1 if the caller is authorized to use
	 * else return -1 if auth failed
	 * else non authorised with param
	 */
	
	public static int authenticateOriginatingClient(String userName,String diallingNumber,String originatingGateway, String requestingGateway,HashMap param)
	{
		// Uses port 5060 as the originating port, then delegates.
		return authenticateOriginatingClient(userName, diallingNumber, originatingGateway,5060, requestingGateway,param);
	}
	/**
	 * A lighter check than authorizeOriginatingClient. It resolves the account without a dialed
	 * number, then checks customer type, credit and status for the client and each parent, plus
	 * the PIN-batch gateway. Returns 1, -1 for an unknown client or wrong type, -2 for no credit,
	 * -3 for status 2 and -4 for a gateway that is not allowed. These codes differ from
	 * authorizeOriginatingClient's.
	 */
	public static int authenticateOriginatingClient(String userName,String diallingNumber,String originatingGateway,int port, String requestingGateway,HashMap param)
	{
		int allowAllGateways = -1;
		String allowAllGatewaysStr= RadiusConfiguration.getInstance().getConfigurationValue(29);
		if(allowAllGatewaysStr != null)
			allowAllGateways = Integer.parseInt(allowAllGatewaysStr);
		
		// Passing null as the dialed number means only IP, caller ID and PIN can identify the
		// account.
		long orgClientAccountID = getOriginatingClientAccountID(userName,null,diallingNumber,originatingGateway,port);
		logger.debug("Found Originating client id:"+orgClientAccountID);
		if(orgClientAccountID == -1)
			return -1;
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
		if(clientDTO == null)
			return -1;
		
		
		if(clientDTO.getCustomerTypeID()!=1 && 
				clientDTO.getCustomerTypeID()!=3)
			return -1;
		
		// Credit and account ID go into param before the credit check, so they are present on -2,
		// -3 and -4 results too.
		param.put(CREDIT_AMOUNT,new Double(clientDTO.getTotalLimit()));
		param.put(ACCOUNT_ID,new Long(clientDTO.getAccountID()));
		
		
		
		if(clientDTO.getTotalLimit()<=0.0)
		{
			return -2;
		}
		
		
		
			if(clientDTO.getStatusID() == 2)
			{
				return -3;
			}
			
			
			
			PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName);
			if(pinDTO!=null)
			{
				PinBatchDTO pinBatchDTO = PinBatchRepository.getInstance().getPinBatch(pinDTO.pinBatchID);
				if(pinBatchDTO!=null && allowAllGateways != 1)
				{
					if(!GatewayPinBatchRepository.getInstance().checkGateway(pinBatchDTO.getpinBatchID()+";"+requestingGateway))
					{	
						return -4;
					}
				}
			}
			
			

			// Every ancestor needs positive credit and a status other than 2. The visited map
			// stops a chain that loops.
			HashMap accountIDMap = new HashMap();
			String orgClientAccoutIDStr = Long.toString(orgClientAccountID);
			accountIDMap.put(orgClientAccoutIDStr,orgClientAccoutIDStr);
			long parentClientAccountID = clientDTO.getParentAccountNo();
			while(parentClientAccountID != -1)
			{
				ClientDTO parentDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
				if(parentDTO.getTotalLimit()<=0.0)
				{
					return -2;
				}
				if(parentDTO.getStatusID() == 2)
				{
					return -3;
				}
				String parentClientAccountIDStr = Long.toString(parentClientAccountID);
				if(accountIDMap.get(parentClientAccountIDStr) != null)
					break;
				accountIDMap.put(parentClientAccountIDStr,parentClientAccountIDStr);
				parentClientAccountID =(parentDTO!=null)?parentDTO.getParentAccountNo():-1;
			}
			accountIDMap.clear();
			
			
		return 1;
		
	}
	
	/**
	 * This function converts a integer value to 4 bytes.
	 * So that can be added to radius packet
	 */
	
	public static byte[] convertToByte(int n)
	{
		// Writes n big-endian: each pass stores the low byte, then the unsigned shift brings the
		// next byte down. 258 gives 0, 0, 1, 2, and -1 gives four 0xff bytes.
		byte b[] = new byte[4];
		for (int i=3; i>=0; i--) {
			b[i] = (byte)(n & 0xff);
			n >>>= 8;
		}
		return b;
	}
	
	/**
	 * Returns a new array: source followed by one attribute holding the bytes of add in the
	 * platform default charset. The vendor form is byte 26, total length, four fixed vendor-id
	 * bytes, sub-type, sub-length, value. The plain form is type, length, value. Type 1 with "ab"
	 * gives 1, 4, 'a', 'b'. Lengths are single bytes, so values must stay within 253 bytes plain
	 * or 247 vendor.
	 */
	public static byte[] append(boolean vendorSpecific,int type,byte[] source, String add)
	{
		if(vendorSpecific)
		{
			//radius total attribute length can be 255 byte
			
				byte[] addByte = add.getBytes();
				byte[] result = new byte[source.length+addByte.length+8];
				int r=0;
				for(int i=0;i<source.length;i++)
					result[r++] = source[i];
			
				
				result[r++] = 26;
				// The length position is reserved now and filled after the value is copied, once
				// its size is known.
				int length = r++;
				result[r++] = 0;
				result[r++] = 0;
				result[r++] = 25;
				result[r++] = -38;
				result[r++] = (byte)type;
				int vlength = r++;
				for(int i=0;i<addByte.length;i++)
					result[r++] = addByte[i];
				// The outer length counts type, length, vendor id, sub-type and sub-length, 8
				// bytes, plus the value. The inner length counts only sub-type, sub-length and
				// value. For "ab" that gives 10 and 4.
				result[length] = (byte)(addByte.length+8);
				result[vlength] = (byte)(addByte.length+2);
				return result;
			
		}
		else
		{
			//radius total attribute length can be 255 byte
			
				byte[] addByte = add.getBytes();
				byte[] result = new byte[source.length+addByte.length+2];
				int r=0;
				for(int i=0;i<source.length;i++)
					result[r++] = source[i];
				
				result[r++] = (byte)type;
				int length = r++;
				for(int i=0;i<addByte.length;i++)
					result[r++] = addByte[i];
				result[length] = (byte)(addByte.length+2);
				return result;
			
		}
	}
	
	/**
	 * Same layout as the String form, but the value is always the four big-endian bytes of add
	 * from convertToByte. The plain attribute is therefore 6 bytes and the vendor one 12.
	 */
	public static byte[] append(boolean vendorSpecific, int type,byte[] source, int add)
	{
		if(vendorSpecific)
		{
			//radius total attribute length can be 255 byte
			
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length+addByte.length+8];
			int r=0;
			for(int i=0;i<source.length;i++)
				result[r++] = source[i];		
			
			result[r++] = 26;
			int length = r++;
			result[r++] = 0;
			result[r++] = 0;
			result[r++] = 25;
			result[r++] = -38;
			result[r++] = (byte)type;
			int vlength = r++;
			for(int i=0;i<addByte.length;i++)
				result[r++] = addByte[i];
			result[length] = (byte)(addByte.length+8);
			result[vlength] = (byte)(addByte.length+2);
			return result;
			
	}
	else
	{
		//radius total attribute length can be 255 byte
		
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length+addByte.length+2];
			int r=0;
			for(int i=0;i<source.length;i++)
				result[r++] = source[i];
			
			result[r++] = (byte)type;
			int length = r++;
			for(int i=0;i<addByte.length;i++)
				result[r++] = addByte[i];
			result[length] = (byte)(addByte.length+2);
			return result;
		
	}
	}
	
	/**
	 * Works like append, but the four vendor-id bytes come from vendorID, most significant byte
	 * first. The plain form ignores vendorID.
	 */
	public static byte[] appendMVTS(boolean vendorSpecific, int vendorID,int type,byte[] source, String add)
	{
		if(vendorSpecific)
		{
			//radius total attribute length can be 255 byte
			
				byte[] addByte = add.getBytes();
				byte[] result = new byte[source.length+addByte.length+8];
				int r=0;
				for(int i=0;i<source.length;i++)
					result[r++] = source[i];
			
				
				result[r++] = 26;
				int length = r++;
				// For example, vendorID 258 writes 0, 0, 1, 2.
				result[r++] = (byte)((vendorID >> 24) & 0xFF);
				result[r++] = (byte)((vendorID >> 16) & 0xFF);
				result[r++] = (byte)((vendorID >> 8) & 0xFF);
				result[r++] = (byte)((vendorID >> 0) & 0xFF);
				

				result[r++] = (byte)type;
				int vlength = r++;
				for(int i=0;i<addByte.length;i++)
					result[r++] = addByte[i];
				result[length] = (byte)(addByte.length+8);
				result[vlength] = (byte)(addByte.length+2);
				return result;
			
		}
		else
		{
			//radius total attribute length can be 255 byte
			
				byte[] addByte = add.getBytes();
				byte[] result = new byte[source.length+addByte.length+2];
				int r=0;
				for(int i=0;i<source.length;i++)
					result[r++] = source[i];
				
				result[r++] = (byte)type;
				int length = r++;
				for(int i=0;i<addByte.length;i++)
					result[r++] = addByte[i];
				result[length] = (byte)(addByte.length+2);
				return result;
			
		}
	}
	
	/**
	 * Integer-value form: after the vendor id taken from vendorID, the value is the four
	 * big-endian bytes of add.
	 */
	public static byte[] appendMVTS(boolean vendorSpecific, int vendorID, int type, byte[] source, int add)
	{
		if(vendorSpecific)
		{
			//radius total attribute length can be 255 byte
			
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length+addByte.length+8];
			int r=0;
			for(int i=0;i<source.length;i++)
				result[r++] = source[i];		
			
			result[r++] = 26;
			int length = r++;

			result[r++] = (byte)((vendorID >> 24) & 0xFF);
			result[r++] = (byte)((vendorID >> 16) & 0xFF);
			result[r++] = (byte)((vendorID >> 8) & 0xFF);
			result[r++] = (byte)((vendorID >> 0) & 0xFF);
			
			result[r++] = (byte)type;
			int vlength = r++;
			for(int i=0;i<addByte.length;i++)
				result[r++] = addByte[i];
			result[length] = (byte)(addByte.length+8);
			result[vlength] = (byte)(addByte.length+2);
			return result;
			
	}
	else
	{
		//radius total attribute length can be 255 byte
		
			byte[] addByte = convertToByte(add);
			byte[] result = new byte[source.length+addByte.length+2];
			int r=0;
			for(int i=0;i<source.length;i++)
				result[r++] = source[i];
			
			result[r++] = (byte)type;
			int length = r++;
			for(int i=0;i<addByte.length;i++)
				result[r++] = addByte[i];
			result[length] = (byte)(addByte.length+2);
			return result;
		
	}
	}
	
	/**
	 * Writes each byte as an unsigned value followed by a space. Bytes -1 and 5 give "255 5 "; an
	 * empty array gives "".
	 */
	public static String getByteDisplay(byte[] data) {
		String str="";
		for(int i=0;i<data.length;i++) {
			str+=(data[i]&0xff)+" ";
		}
		return str;
	}
	/**
	 * This function converts a byte array to ip address strig
	 */
	public static String convertToIPAddress(byte[] x)
	{
		// Joins the unsigned value of each byte with dots, in array order. The length is not
		// checked, so 16 bytes give 16 fields; an empty array returns null.
		String IPAddress=null;
		 for(int i=0;i<x.length;i++)
		 {
			int temp = x[i]&0xff; 
			if(IPAddress == null)
				IPAddress = Integer.toString(temp);
			else
				IPAddress = IPAddress+'.'+temp;
		 }
		 
		 return IPAddress;
	}
	/**
	 * conver a byte array to integer
	 */
	public static long convertToInt(byte[] b)
	{
		// Reads b as an unsigned big-endian number: bytes 1, 2 give 258. The shift is skipped
		// after the last byte. With more than 8 bytes, the leading ones are shifted out.
		long result = 0;
		int temp=0;
		for(int i=0;i<b.length;i++)
		{
			temp = (b[i])&0xff;
			result = result|temp;
			if(i<b.length-1)
				result = result<<8;
		}
		
		return result;
	}
	
	/**
	 * Same lookup with checkFNFRate false.
	 */
	public static long getOriginatingRateID(long orgClientAccountID,String callingID, String dialedNumber,String switchIP,HashMap param) throws Exception {
		return getOriginatingRateID(orgClientAccountID, callingID, dialedNumber, switchIP, param,false);
	}
	
	/**
	 * Finds the rate ID for the dialed number in the client's rate plan and records
	 * DESTINATION_CODE and TAX in param. It tries an FNF plan first when asked, then a multi-rate
	 * plan when enabled, then the plan's normal lookup. A null or blank number, or a client
	 * without a plan, gives -1. Repository exceptions propagate.
	 */
	public static long getOriginatingRateID(long orgClientAccountID,String callingID, String dialedNumber,String switchIP,HashMap param,boolean checkFNFRate) throws Exception {
		if(dialedNumber != null && dialedNumber.trim().length() != 0) 
		{
			long originatingRateID = -1;
			
				if(originatingRateID == -1)
				{
					ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);
					long clientRatePlan = clientDTO.getRatePlanID();
					// An FNF match returns at once, taking tax from the client's own plan and
					// skipping multi-rate selection.
					if(checkFNFRate && clientRatePlan != -1)
					{
						HashMap<String,String> destCodeMap = new HashMap<String,String>();
						originatingRateID = FNFDestinationRatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber,destCodeMap);
						if(originatingRateID != -1)
						{
							logger.debug("Found FNF Rate for Dialed number:"+dialedNumber);
							param.put(DESTINATION_CODE, destCodeMap.get("DESTINATION_CODE"));
							double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientDTO.getRatePlanID());
							param.put(TAX,new Double(originatingTax));
							return originatingRateID;
						}
					}
					int useMultiRate = 0;
					try
					{
						// When configuration value 27 is 1, a plan chosen by calling-ID prefix or
						// switch IP may replace the client's plan. A missing or invalid value
						// counts as 0.
						useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27));
					}
					catch(Exception ex)
					{
						//ignore
					}
					
					
					if(useMultiRate == 1)
					{
						long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, callingID, switchIP);
						if(multiRatePlan != -1)
						{
							clientRatePlan = multiRatePlan;
						}
					}
					
					
					// TAX is written only when a rate is found, so callers treat a missing TAX as
					// 0.
					if(clientRatePlan!=-1)
					{
						HashMap<String,String> destCodeMap = new HashMap<String,String>();
						originatingRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber,destCodeMap);
						if(originatingRateID != -1)
						{
							
							param.put(DESTINATION_CODE, destCodeMap.get("DESTINATION_CODE"));
							double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
							param.put(TAX,new Double(originatingTax));
						}
					}
				}
			return originatingRateID;
		}
		else
			return -1;
			
			
	}
	
	
	
/**
 * Works like the overload above, but the plan comes in as p_clientRatePlan. No client lookup
 * happens, and orgClientAccountID is used only for the multi-rate choice.
 */
public static long getOriginatingRateID(long orgClientAccountID,String callingID, String dialedNumber,String switchIP,HashMap param,boolean checkFNFRate,long p_clientRatePlan) throws Exception {
		
		if(dialedNumber != null && dialedNumber.trim().length() != 0) 
		{
			long originatingRateID = -1;
			
				if(originatingRateID == -1)
				{
					long clientRatePlan = p_clientRatePlan;
					if(checkFNFRate && clientRatePlan != -1)
					{
						HashMap<String,String> destCodeMap = new HashMap<String,String>();
						originatingRateID = FNFDestinationRatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber,destCodeMap);
						if(originatingRateID != -1)
						{
							logger.debug("Found FNF Rate for Dialed number:"+dialedNumber);
							param.put(DESTINATION_CODE, destCodeMap.get("DESTINATION_CODE"));
							double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
							param.put(TAX,new Double(originatingTax));
							return originatingRateID;
						}
					}
					int useMultiRate = 0;
					try
					{
						useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(27));
					}
					catch(Exception ex)
					{
						//ignore
					}
					
					
					if(useMultiRate == 1)
					{
						long multiRatePlan = ClientMultiRatePlanRepository.getInstance().getPrefixOrSwitchIPBasedRatePlanID(orgClientAccountID, callingID, switchIP);
						if(multiRatePlan != -1)
						{
							clientRatePlan = multiRatePlan;
						}
					}
					
					
					if(clientRatePlan!=-1)
					{
						HashMap<String,String> destCodeMap = new HashMap<String,String>();
						originatingRateID = RatePlanRepository.getInstance().getRateID(clientRatePlan, dialedNumber,destCodeMap);
						if(originatingRateID != -1)
						{
							
							param.put(DESTINATION_CODE, destCodeMap.get("DESTINATION_CODE"));
							double originatingTax = RatePlanRepository.getInstance().getTaxPercengate(clientRatePlan);
							param.put(TAX,new Double(originatingTax));
						}
					}
				}
			return originatingRateID;
		}
		else
			return -1;
			
			
	}

	
	
	
	/**
	 * Accepts exactly four dot-separated tokens that each parse to 0 through 255; null gives
	 * false. StringTokenizer skips empty tokens, so repeated dots do not add fields.
	 */
	public static boolean isIPAddress(String ip)
	{
		if(ip==null)
			return false;
		StringTokenizer stk = new StringTokenizer(ip,".");
		if(stk.countTokens() != 4)
			return false;
		while(stk.hasMoreTokens())
		{
			try {
				int n = Integer.parseInt(stk.nextToken());
				if(n<0 || n>255)
					return false;
			}
			catch(NumberFormatException nfe)
			{
				//ignore
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Computes the RADIUS response authenticator as an MD5 digest of reply code, identifier,
	 * length (high byte first), request authenticator, response attributes and shared secret, in
	 * that order. The order is part of the protocol, so any change produces a digest the peer will
	 * not accept. Returns 16 bytes.
	 */
	public static byte[] getResponseAuthenticator(
			byte p_replyCode,
			byte p_identifier,
			int p_length,
			byte[] p_authenticator,
			byte[] p_responseAttributes,
			byte[] p_sharedSecret) throws NoSuchAlgorithmException
	{   	
			MessageDigest md5MessageDigest = MessageDigest.getInstance("MD5");
			md5MessageDigest.reset();
			md5MessageDigest.update(p_replyCode);								
			md5MessageDigest.update(p_identifier);
			// Only the low 16 bits of p_length go into the digest.
			md5MessageDigest.update((byte)(p_length >> 8));				 				 			
			md5MessageDigest.update((byte)(p_length & 0xff)); 	
			
			md5MessageDigest.update(p_authenticator,0,p_authenticator.length);
			md5MessageDigest.update(p_responseAttributes,0,p_responseAttributes.length);
			md5MessageDigest.update(p_sharedSecret);	

			return md5MessageDigest.digest();
	}
	
	/**
	 * Finds the longest stored caller-ID prefix that starts p_callerID. With "88" and "880"
	 * stored, "8801" gives "880". A null or empty input, or no match, gives null.
	 */
	public static String getPrefixFromCallerID(String p_callerID)
	{
		String callerID = null;
		if(p_callerID != null && p_callerID.length() !=0)
		{
			int callerIDLength = 0;
			
			// Candidates are fetched by first character only, so the loop compares just the
			// prefixes that share it.
			ArrayList<String> callerIDbyPrefixList = CallerIDRepository.getInstance().getCallerIDByPrefix(p_callerID.substring(0,1));
			if(callerIDbyPrefixList == null)
			{
				return callerID;
			}
			
			Iterator<String> it = callerIDbyPrefixList.iterator();
			while(it.hasNext())
			{
				String callerIDPrefix = it.next();
				if(p_callerID.startsWith(callerIDPrefix))
				{
					int length = callerIDPrefix.length();
					if(length>callerIDLength)
					{
						callerID = callerIDPrefix;
						callerIDLength = length;
					}
				}
			}
		}
		return callerID;
	}
	
	/**
	 * Returns cdPaymentType for the account, or 0 when no row exists or the query fails; errors
	 * are not logged.
	 */
	public static int getPaymentTypeFromAccountID(long accountID)
	{
		int paymentType = 0;
		Connection cn = null;
		Statement stmt = null;
		
		
		try
		{
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			String sql = "select cdPaymentType from vbClientDetails where cdClientAccountID="+accountID;
			ResultSet rs = stmt.executeQuery(sql);
			if(rs.next())
				paymentType = rs.getInt("cdPaymentType");
			rs.close();
		}
		catch(Exception ex)
		{
			//ignore
		}
		finally
		{
			
			if(stmt != null) {
				try {
					stmt.close();
				}
				catch(SQLException ex) {
					//ignore
				}
		   	}
		   	if(cn != null) {
			    try {
			    	DatabaseManager.getInstance().freeConnection(cn);
			    }
			    catch(Exception ex) {
			    	// ignore
			    }
		    }
		}
		
		
	return paymentType;
	}
}
