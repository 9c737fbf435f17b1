/*
 * Consumes Asterisk manager event text from a queue on its own thread and turns channel events
 * into call-accounting records. Each message is parsed by simple "Key:" scans that end at the next
 * CRLF, then dispatched by event name. Newchannel (Ring or Down), Newdnid, Link and Unlink events
 * write or update rows in the vbAsteriskOrgChannel and vbAsteriskTerChannel tables, keyed by this
 * server's numeric address and the numeric form of Asterisk's unique ID. Link registers an active
 * call, and Hangup joins a terminating row with its originating row to write a CDR through
 * AccountingDAO and drop the active call. Rows older than a day are purged whenever a hangup
 * deletes a row.
 */
package ralrozo.asterisk;

import client.CallingIDRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingDAO;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.activecall.ActiveCall;
import com.zenratix.utils.IPConvert;

import databasemanager.DatabaseManager;

import ralrozo.agi.AGIServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

/**
 * One instance serves one Asterisk server; the address fields below scope every database read and
 * write to that server.
 */
public class ManagerEventProcessor extends Thread
{
	/**
	 * The thread name carries the server address so log lines and thread dumps show which server
	 * each processor serves.
	 */
	public ManagerEventProcessor(String p_asteriskIPAddr,long p_asteriskAddressInLong,EventQueue p_eQueue,AcctManager p_accountManager)
	{
		super("Manager Event Processor Thread:"+p_asteriskIPAddr);
		m_accountManager = p_accountManager;
		asteriskIPAddr = p_asteriskIPAddr;
		asteriskAddressInLong = p_asteriskAddressInLong;
		eQueue = p_eQueue;
	}
	/**
	 * Only clears the flag; run finishes the event it is handling and exits before taking the next
	 * one.
	 */
	public void halt()
	{
		running = false;
	}
	/**
	 * Loops until halt is called, taking one message at a time from eQueue and handing it to
	 * handleEvent; any exception is logged and the loop keeps going, so one bad message does not
	 * stop the thread.
	 */
	public void run()
	{
		running = true;
		while(running)
		{
			try
			{
				logger.debug("Event queue size is:"+eQueue.countItems());
				String event = eQueue.pop();
				logger.debug("Sending event for processing");
				handleEvent(event);
				logger.debug("Even processed ");
			}
			catch(Exception ex)
			{
				logger.fatal("Got Exception at receiving message from Queue and Processing it",ex);
			}
		}
	}
	
	/**
	 * This method will return the event name after parsing the message from asterisk server
	 */
	String getEventFromPacket(String msg)
	{
		//Event:<eventname>
		int indexOfEvent = msg.indexOf("Event:");
		// A message without an event name yields null, which handleEvent only calls on after
		// checking for "Event:" itself.
		if(indexOfEvent < 0)
			return null;

		// The scan for CRLF starts just past "Event:" so the name ends at the first line break
		// after the key.
		int indexofNewLine = msg.indexOf("\r\n",indexOfEvent+6);
		if(indexofNewLine < 0)
			return null;
		
		// The name starts one character past the colon, skipping the separator: "Event:
		// Hangup\r\n" gives "Hangup". No trim is applied, so the result is compared as is.
		return msg.substring(indexOfEvent+7,indexofNewLine);
	}
	/**
	 * Returns the channel state text, such as "Ring" or "Down", the same way as
	 * getEventFromPacket, skipping one character after the colon and not trimming.
	 */
	String getStateFromMessage(String msg)
	{
		//State:<ring/down>
		int indexOfState = msg.indexOf("State:");
		if(indexOfState < 0 || indexOfState > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfState+6);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfState+7,indexofNewLine);
	}
	/**
	 * Unlike the other getters this one starts right at the colon, relying on trim to drop any
	 * leading space: "CallerIDNum: 5551234\r\n" gives " 5551234", trimmed to "5551234".
	 */
	String getCallerIDNum(String msg)
	{
		//CallerIDNum:NUM1
		int indexOfCallerIDNum = msg.indexOf("CallerIDNum:");
		// indexOf never returns a value past the string length, so only the negative check matters
		// here; the same holds for the getters below.
		if(indexOfCallerIDNum < 0 || indexOfCallerIDNum > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfCallerIDNum+12);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfCallerIDNum+12,indexofNewLine).trim();
	}
	/**
	 * Matches only the exact key "CallerID:", so a "CallerIDNum:" line is not picked up because
	 * its next character after "CallerID" is "N".
	 */
	String getCallerID(String msg)
	{
		//CallerID:NUM1
		int indexOfCallerID = msg.indexOf("CallerID:");
		if(indexOfCallerID < 0 || indexOfCallerID > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfCallerID+9);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfCallerID+10,indexofNewLine).trim();
	}
	/**
	 * Returns the text after "Username:" up to the line break, skipping one character after the
	 * colon and trimming.
	 */
	String getUsername(String msg)
	{
		//Username:<name>
		int indexOfUsername = msg.indexOf("Username:");
		if(indexOfUsername < 0 || indexOfUsername > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfUsername+9);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfUsername+10,indexofNewLine).trim();
	}
	/**
	 * Returns the dialled number; handleEvent passes it to the channel-saving methods, where a
	 * null result means no prefix resolution is done.
	 */
	String getDNID(String msg)
	{
		//DNID:NUM1
		int indexOfDNID = msg.indexOf("DNID:");
		if(indexOfDNID < 0 || indexOfDNID > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfDNID+5);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfDNID+6,indexofNewLine).trim();
	}
	/**
	 * Returns the peer address as text; callers convert it with IPConvert.stringToLong before
	 * storing it.
	 */
	String getRemoteIP(String msg)
	{
		//RemoteIP:192.168.1.1
		int indexOfRemoteIP = msg.indexOf("RemoteIP:");
		if(indexOfRemoteIP < 0 || indexOfRemoteIP > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfRemoteIP+9);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfRemoteIP+10,indexofNewLine).trim();
	}
	/**
	 * Reads the channel's own unique ID, the key under which both channel tables store and find
	 * rows once converted by getUniqueIDInLong.
	 */
	String getUniqueID(String msg)
	{
		//Uniqueid:123457688798.00
		int indexOfUniqueid = msg.indexOf("Uniqueid:");
		if(indexOfUniqueid < 0 || indexOfUniqueid > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfUniqueid+9);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfUniqueid+10,indexofNewLine).trim();
	}
	/**
	 * Reads the first of the two IDs in Link and Unlink events, which the dispatch treats as the
	 * originating channel.
	 */
	String getUniqueID1(String msg)
	{
		//Uniqueid1:123457688798.00
		int indexOfUniqueid1 = msg.indexOf("Uniqueid1:");
		if(indexOfUniqueid1 < 0 || indexOfUniqueid1 > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfUniqueid1+10);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfUniqueid1+11,indexofNewLine).trim();
	}
	/**
	 * Reads the second ID in Link and Unlink events, treated as the terminating channel.
	 */
	String getUniqueID2(String msg)
	{
		//Uniqueid2:123457688798.00
		int indexOfUniqueid2 = msg.indexOf("Uniqueid2:");
		if(indexOfUniqueid2 < 0 || indexOfUniqueid2 > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfUniqueid2+10);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfUniqueid2+11,indexofNewLine).trim();
	}
	/**
	 * Returns the channel name text, skipping one character after the colon and trimming.
	 */
	String getChannelValue(String msg)
	{
		//Channel:<value>
		int indexOfChannel = msg.indexOf("Channel:");
		if(indexOfChannel < 0 || indexOfChannel > msg.length())
			return null;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfChannel+8);
		if(indexofNewLine < 0)
			return null;
		
		return msg.substring(indexOfChannel+9,indexofNewLine).trim();
	}
	/**
	 * Returns 0 when the key or its line break is missing; non-numeric text makes Integer.parseInt
	 * throw, which handleEvent catches, so that Hangup is then not processed.
	 */
	int getDisconnectCauseCode(String msg)
	{
		//Cause:<NUMBER>
		int indexOfCause = msg.indexOf("Cause:");
		if(indexOfCause < 0 || indexOfCause > msg.length())
			return 0;
		
		int indexofNewLine = msg.indexOf("\r\n",indexOfCause+6);
		if(indexofNewLine < 0)
			return 0;
		
		return Integer.parseInt(msg.substring(indexOfCause+7,indexofNewLine).trim());
	}
	/**
	 * Dispatches one message by event name; event names not tested below fall through with no
	 * effect. Any exception is printed to standard error, not the logger.
	 */
	void handleEvent(String message)
	{
			long startTime = System.currentTimeMillis();
		// Early returns inside this try skip the timing log at the end, so only dispatched events
		// are timed.
		try{
			if(message.indexOf("Event:") < 0)
				return;
			String event = getEventFromPacket(message);
			// If "Event:" is present but not followed by a CRLF, event is null and this call
			// throws into the catch below.
			if(event.equals("Shutdown"))
			{
				logger.debug("Got Event Shutdown");
				try{
					// The pause gives the server time before logging in again; an interrupt is
					// ignored and login goes ahead.
					Thread.sleep(2000);
				}catch (Exception ex) {
				}
				//restart connection to asterisk server
				m_accountManager.login();
				return;
			}
			if(event.equals("PeerStatus"))
			{
				return;
			}
			// A Ring state is treated as a new originating channel and a Down state as a new
			// terminating channel; other states are ignored.
			if(event.equals("Newchannel"))
			{
				String state = getStateFromMessage(message);
				// A Newchannel message without a State line leaves state null, which throws here
				// and is caught below.
				if(state.equals("Ring"))
				{
					String callerID = getCallerIDNum(message);
					logger.debug("in ring state got caller id:"+callerID);
					String dnid = getDNID(message);
					logger.debug("in ring state got dnid id:"+dnid);
					String remoteIP = getRemoteIP(message);
					logger.debug("in ring state got remote id:"+remoteIP);
					String uniqueID = getUniqueID(message);
					logger.debug("in ring state got unique id:"+uniqueID);
					saveOrgChannel(callerID,dnid,remoteIP,uniqueID);
				}
				else if(state.equals("Down"))
				{
					String dnid = getDNID(message);
					logger.debug("in down state got dnid id:"+dnid);
					String remoteIP = getRemoteIP(message);
					logger.debug("in down state got remoteIP:"+remoteIP);
					String uniqueID = getUniqueID(message);
					logger.debug("in down state got uniqueID:"+uniqueID);
					logger.debug("Got Terminting channel");
					// No caller ID is passed for terminating channels, so their callingStationID
					// column is stored as null.
					saveTerChannel(null, dnid, remoteIP, uniqueID);
				}
			}
			else if(event.equals("Link"))
			{
				String orgUniqueID = getUniqueID1(message);
				String terUniqueID = getUniqueID2(message);
				saveLinkEvent(orgUniqueID,terUniqueID);
			}
			else if(event.equals("Unlink"))
			{
				String orgUniqueID = getUniqueID1(message);
				String terUniqueID = getUniqueID2(message);
				saveUnlinkEvent(orgUniqueID,terUniqueID);
			}
			else if(event.equals("Hangup"))
			{
				logger.debug("Got Hangup Event");
				String uniqueIDFromHangup = getUniqueID(message);
				int disconnectCauseCode = getDisconnectCauseCode(message);
				processHangupEvent(uniqueIDFromHangup, disconnectCauseCode);
			}
			else if(event.equals("Newdnid"))
			{
				String dnid = getDNID(message);
				String uniqueID = getUniqueID(message);
				String callerID = getCallerIDNum(message);
				updateOrgDnid(dnid,uniqueID,callerID);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		logger.debug("Time required to handle the event:"+(System.currentTimeMillis()-startTime));
	}
	/**
	 * Makes a numeric key from the Asterisk unique ID by turning the dot into a zero:
	 * "1234567890.12" becomes "1234567890012". A null or non-numeric ID throws, which the callers
	 * catch and log.
	 */
	private long getUniqueIDInLong(String uniqueID)
	{
		//replace '.' with 0
		uniqueID = uniqueID.replace('.', '0');
		return Long.parseLong(uniqueID);
	}
	/**
	 * Inserts one originating row; callerID, dnid and remoteIP may be null, in which case no
	 * prefix is resolved.
	 */
	private void saveOrgChannel(String callerID,String dnid,String remoteIP,String uniqueID)
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			String incomingCallingID = null;
			//resolve caller ID and dnid relation
			if(dnid != null)
			{
				// A result of -1 means no originating account was found, and the dialled number is
				// then stored unchanged with a null incomingCallingID.
				long orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(callerID,dnid,callerID,remoteIP);
				if(orgClientAccountID != -1)
				{
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
					if(allCallingIDList != null)
					{
						// Picks the longest calling-ID prefix of the dialled number: with list
						// entries "9" and "91" and dnid "9155501", "91" wins over "9".
						for(int i=0;i<allCallingIDList.size();i++)
						{
							String temp = (String)allCallingIDList.get(i);
							if( dnid.startsWith(temp) )
							{
								if(incomingCallingID == null || incomingCallingID.length() < temp.length())
								{
									incomingCallingID = temp;
								}
							}
						}
						if(incomingCallingID != null)
						{
							// The chosen prefix is stored apart from the rest, so in the example
							// calledStationID becomes "55501" and incomingCallingID "91";
							// saveLinkEvent and processHangupEvent join them back.
							dnid = dnid.substring(incomingCallingID.length());
							logger.debug("Found callingID="+incomingCallingID);
						}
					}
				}
			}
			
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("insert into vbAsteriskOrgChannel (aocID, asteriskIP, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID, creationTime) values (?,?,?,?,?,?,?,?)");
			
			// The row key comes from the DatabaseManager sequence for this table rather than the
			// database.
			long id = DatabaseManager.getInstance().getNextSequenceId("vbAsteriskOrgChannel");
			ps.setLong(1, id);
			ps.setLong(2, asteriskAddressInLong);
			ps.setString(3, callerID);
			ps.setString(4, incomingCallingID);
			ps.setString(5, dnid);
			ps.setLong(6, IPConvert.stringToLong(remoteIP));
			ps.setLong(7, getUniqueIDInLong(uniqueID));
			// creationTime in milliseconds is what processHangupEvent uses both to order candidate
			// rows and to purge rows older than a day.
			ps.setLong(8, System.currentTimeMillis());
			
			ps.execute();
		}
		catch(Exception ex)
		{
			logger.fatal("Error while saving Org Channel",ex);
		}
		finally
		{
			if(ps != null)
			{
				try{ps.close();}catch (Exception e) {}
				ps = null;
			}
			if(connection != null)
			{
				// The connection goes back to the DatabaseManager pool rather than being closed.
				try{DatabaseManager.getInstance().freeConnection(connection);}catch (Exception e) {}
			}
		}
	}
	/**
	 * Inserts one terminating row, resolving an outgoing calling-ID prefix of the dialled number
	 * against the terminating account the same way saveOrgChannel does for originating ones.
	 */
	private void saveTerChannel(String callerID,String dnid,String remoteIP,String uniqueID)
	{
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			String outgoingCallingID = null;
			//resolve caller ID and dnid relation
			if(dnid != null)
			{
				// The account is looked up by peer address with port 5060 fixed; -1 means no
				// account, leaving the number unchanged.
				long terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(remoteIP,5060,dnid,false);
				if(terClientAccountID != -1)
				{
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
					if(allCallingIDList != null)
					{
						for(int i=0;i<allCallingIDList.size();i++)
						{
							String temp = (String)allCallingIDList.get(i);
							if( dnid.startsWith(temp) )
							{
								if(outgoingCallingID == null || outgoingCallingID.length() < temp.length())
								{
									outgoingCallingID = temp;
								}
							}
						}
						if(outgoingCallingID != null)
						{
							// The longest matching prefix goes to outgoingCallingID and the
							// remainder to calledStationID, so "0044123" with prefix "00" is
							// stored as "00" and "44123".
							dnid = dnid.substring(outgoingCallingID.length());
						}
					}
				}
			}
			
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("insert into vbAsteriskTerChannel (atcID, asteriskIP, callingStationID, outgoingCallingID, calledStationID, terIPAddress, uniqueID, linkedOrgChannelID, setupTime, connectTime, disconnectTime) values(?,?,?,?,?,?,?,?,?,?,?)");
			
			long id = DatabaseManager.getInstance().getNextSequenceId("vbAsteriskTerChannel");
			ps.setLong(1, id);
			ps.setLong(2, asteriskAddressInLong);
			ps.setString(3, callerID);
			ps.setString(4, outgoingCallingID);
			ps.setString(5, dnid);
			ps.setLong(6, IPConvert.stringToLong(remoteIP));
			ps.setLong(7, getUniqueIDInLong(uniqueID));
			// A linkedOrgChannelID of 0 marks the row as not yet linked; processHangupEvent relies
			// on this to choose how it finds the originating row.
			ps.setLong(8, 0);
			// All three times start equal; only Link moves connect and disconnect times, and
			// Unlink moves the disconnect time, so a channel never linked or unlinked reaches
			// hangup with disconnect equal to connect.
			long currentTime = System.currentTimeMillis();
			ps.setLong(9, currentTime);
			ps.setLong(10, currentTime);
			ps.setLong(11, currentTime);
			
			ps.execute();
		}
		catch(Exception ex)
		{
			logger.fatal("Error while saving Ter Channel",ex);
		}
		finally
		{
			if(ps != null)
			{
				try{ps.close();}catch (Exception e) {}
			}
			if(connection != null)
			{
				try{DatabaseManager.getInstance().freeConnection(connection);}catch (Exception e) {}
			}
		}
	}
	/**
	 * Both the originating and the terminating row must exist for this server; if either is
	 * missing it logs and returns without updating anything or registering a call.
	 */
	private void saveLinkEvent(String orgUniqueID,String terUniqueID)
	{
		//link the terminating channel to the matching originating channel
		//and register the call as active
		long connectTime = System.currentTimeMillis();
		Connection connection = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet resultSet;
			//get data from org channel
			long orgID = 0,orgIPAddress =0;
			long terID = 0,terIPAddress =0;
			long setupTime = 0;
			String orgCallingStationID = null,orgCalledStationID = null,
				   incomingCallingID= null,
				   outgoingCallingID= null,
				   terCallingStationID = null,terCalledStationID = null;
			//vbAsteriskOrgChannel	
			resultSet = stmt.executeQuery("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress from vbAsteriskOrgChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+getUniqueIDInLong(orgUniqueID));
			if(resultSet.next())
			{
				orgID = resultSet.getLong("aocID");
				orgCallingStationID = resultSet.getString("callingStationID");
				// AGIServer.callerIDMapping can map the stored caller ID to another one, which is
				// then used for accounting; the entry is removed later in processHangupEvent.
				if(AGIServer.callerIDMapping.containsKey(orgCallingStationID))
				{
					orgCallingStationID = (String)AGIServer.callerIDMapping.get(orgCallingStationID);
					logger.debug("Got Orginanal Caller ID:"+orgCallingStationID);
				}
				incomingCallingID = resultSet.getString("incomingCallingID");
				orgCalledStationID = resultSet.getString("calledStationID");
				orgIPAddress = resultSet.getLong("orgIPAddress");
				logger.debug("Originating Channel Found with ID="+orgID+" and IP="+orgIPAddress);
			}
			else
			{
				logger.debug("Originating Channel not found in link Event");
				resultSet.close();
				return;
			}
			resultSet.close();
			//vbAsteriskTerChannel
			resultSet = stmt.executeQuery("select atcID, callingStationID, outgoingCallingID, calledStationID, terIPAddress, setupTime from vbAsteriskTerChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+getUniqueIDInLong(terUniqueID));
			if(resultSet.next())
			{
				terID = resultSet.getLong("atcID");
				terCallingStationID = resultSet.getString("callingStationID");
				outgoingCallingID = resultSet.getString("outgoingCallingID");
				terCalledStationID = resultSet.getString("calledStationID");
				terIPAddress = resultSet.getLong("terIPAddress");
				setupTime = resultSet.getLong("setupTime");
				logger.debug("Terminating Channel found with ID="+terID+" and IP:"+terIPAddress);
			}
			else
			{
				logger.debug("Terminating Channel not found in link Event");
				resultSet.close();
				return;
			}
			resultSet.close();
			
			//update link data in vbAsteriskTerChannel
			ps = connection.prepareStatement("update vbAsteriskTerChannel set linkedOrgChannelID = ? , connectTime = ?, disconnectTime = ? where asteriskIP = ? and uniqueID = ?");
			ps.setLong(1, orgID);
			ps.setLong(2, connectTime);
			ps.setLong(3, connectTime);
			ps.setLong(4, asteriskAddressInLong);
			ps.setLong(5, getUniqueIDInLong(terUniqueID));
			
			ps.execute();
			//register the active call
			PinDTO pDTO = PinRepository.getInstance().getPinByPinNO(orgCallingStationID);
			if(pDTO != null)
				orgCallingStationID = pDTO.pinNO;
			AccountingRequestDTO accDTO = new AccountingRequestDTO();
			accDTO.Calling_Station_Id = orgCallingStationID;
			accDTO.User_Name = orgCallingStationID;
			accDTO.terminating_IP_Address = IPConvert.longToString(terIPAddress);
			// Joins the stored prefix back onto the dialled number, so "91" and "55501" give
			// "9155501"; with no prefix the bare number is used.
			accDTO.Called_Station_Id_In = incomingCallingID;
			if(accDTO.Called_Station_Id_In == null)
				accDTO.Called_Station_Id_In = orgCalledStationID;
			else
				accDTO.Called_Station_Id_In += orgCalledStationID;
			accDTO.Called_Station_Id_Out = outgoingCallingID;
			if(accDTO.Called_Station_Id_Out == null)
				accDTO.Called_Station_Id_Out = terCalledStationID;
			else
				accDTO.Called_Station_Id_Out += terCalledStationID;
			
			accDTO.h323_remote_address = IPConvert.longToString(orgIPAddress);
			// The chained assignment puts the same session text in both fields, built from the
			// numeric originating and terminating IDs, this server's address text and the
			// originating called number; processHangupEvent builds the session text from the same
			// four parts when it removes the active call.
			accDTO.uniqueCheckingStr = 
			accDTO.Acct_Session_Id = getUniqueIDInLong(orgUniqueID)+";"+getUniqueIDInLong(terUniqueID)+";"+asteriskIPAddr+";"+orgCalledStationID;
			accDTO.h323_setup_time = setupTime;
			accDTO.h323_disconnect_time = connectTime;
			accDTO.h323_connect_time = connectTime;
			logger.debug("Adding Active Call with session ID:"+accDTO.Acct_Session_Id);
			// The call is only registered as active; its record is written at hangup.
			ActiveCall.getInstance().addActiveCall(accDTO,asteriskIPAddr);
		}
		catch(Exception ex)
		{
			logger.fatal("Error while saving Link Event",ex);
		}
		finally
		{
			if(stmt != null)
			{
				try{stmt.close();}catch (Exception e) {}
			}
			if(ps != null)
			{
				try{ps.close();}catch (Exception e) {}
			}
			if(connection != null)
			{
				try{DatabaseManager.getInstance().freeConnection(connection);}catch (Exception e) {}
			}
		}
	}
	/**
	 * Reapplies prefix resolution to a number arriving in a Newdnid event and stores it on the
	 * existing originating row; a null dnid or a missing row leaves the table unchanged.
	 */
	private void updateOrgDnid(String dnid,String uniqueID,String callerID)
	{
		if(dnid == null)
			return;
		//update the orgNumber in vbAsteriskOrgChannel
		Connection connection = null;
		PreparedStatement ps = null;
		Statement stmt = null;
		String incomingCallingID = null;
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			//get the origin ip
			//vbAsteriskOrgChannel	
			long orgID = 0,orgIPAddress =0;
			// CallerID holds the stored caller ID used for account lookup, while the callerID
			// parameter is what gets written back to the row.
			String CallerID = null;
			ResultSet resultSet = stmt.executeQuery("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress from vbAsteriskOrgChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+getUniqueIDInLong(uniqueID));
			if(resultSet.next())
			{
				orgID = resultSet.getLong("aocID");
				CallerID = resultSet.getString("callingStationID");
				orgIPAddress = resultSet.getLong("orgIPAddress");
			}
			else
			{
				logger.debug("Originating Channel not found in link Event");
				resultSet.close();
				return ;
			}
			resultSet.close();
			if(orgID != 0)
			{
				// The account is found from the stored caller ID and the originating address read
				// from the row, converted back to text.
				long orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(CallerID,dnid,CallerID,IPConvert.longToString(orgIPAddress));
				if(orgClientAccountID != -1)
				{
					ArrayList allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);
					if(allCallingIDList != null)
					{
						for(int i=0;i<allCallingIDList.size();i++)
						{
							String temp = (String)allCallingIDList.get(i);
							if( dnid.startsWith(temp) )
							{
								if(incomingCallingID == null || incomingCallingID.length() < temp.length())
								{
									incomingCallingID = temp;
								}
							}
						}
						// If no account or prefix is found, incomingCallingID stays null and the
						// update below writes null over any prefix stored earlier.
						if(incomingCallingID != null)
						{
							dnid = dnid.substring(incomingCallingID.length());
						}
					}
				}
				// The row is matched by server address and unique ID, not by aocID, the same key
				// used for the select above.
				ps = connection.prepareStatement("update vbAsteriskOrgChannel set callingStationID=?,incomingCallingID=?, calledStationID= ? where asteriskIP = ? and uniqueID = ?");
				ps.setString(1, callerID);
				ps.setString(2, incomingCallingID);
				ps.setString(3, dnid);
				ps.setLong(4, asteriskAddressInLong);
				ps.setLong(5, getUniqueIDInLong(uniqueID));
				ps.execute();
			}
		}
		catch(Exception ex)
		{
			logger.fatal("Error while updateing callerID in Org Channel",ex);
		}
		finally
		{
			if(stmt != null)
			{
				try{stmt.close();}catch (Exception e) {}
			}
			if(ps != null)
			{
				try{ps.close();}catch (Exception e) {}
			}
			if(connection != null)
			{
				try{DatabaseManager.getInstance().freeConnection(connection);}catch (Exception e) {}
			}
		}
	}
	/**
	 * Marks the end of the bridged period on the terminating row only; the originating ID is not
	 * used.
	 */
	private void saveUnlinkEvent(String orgUniqueID,String terUniqueID)
	{
		//update the disconnect time in vbAsteriskTerChannel
		long disconnectTime = System.currentTimeMillis();
		Connection connection = null;
		PreparedStatement ps = null;
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("update vbAsteriskTerChannel set disconnectTime = ? where asteriskIP = ? and uniqueID = ?");
			ps.setLong(1, disconnectTime);
			ps.setLong(2, asteriskAddressInLong);
			ps.setLong(3, getUniqueIDInLong(terUniqueID));
			ps.execute();
		}
		catch(Exception ex)
		{
			logger.fatal("Error while saving Unlink Event",ex);
		}
		finally
		{
			if(ps != null)
			{
				try{ps.close();}catch (Exception e) {}
			}
			if(connection != null)
			{
				try{DatabaseManager.getInstance().freeConnection(connection);}catch (Exception e) {}
			}
		}
	}
	/**
	 * Handles a Hangup for either leg. An originating channel's row is simply deleted; a
	 * terminating channel's row is joined with an originating row to write a CDR, then deleted.
	 * Errors are logged, and a CDR insert failure is logged separately so the caller-ID mapping
	 * cleanup still runs.
	 */
	public void processHangupEvent(String uniqueIDFromHangup,int disconnectCauseCode)
	{
		String uniqueID = uniqueIDFromHangup;
		Connection connection = null;
		Statement stmt = null;
		PreparedStatement orgPs = null;
		long aocID = 0,orgUniqueID=0,terUniqueID=0;
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			//check it is originating or terminating uniqueid
			
			ResultSet resultSet;
			// The same numeric key is used first against originating rows and, if none matches,
			// against terminating rows.
			long uniqueIDLong = getUniqueIDInLong(uniqueID);

				resultSet = stmt.executeQuery("select aocID from vbAsteriskOrgChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+uniqueIDLong);
				if(resultSet.next())
				{
					aocID = resultSet.getLong("aocID");
					logger.debug("Originating channel ID="+aocID);
				}
				resultSet.close();
				// A matching originating row means this was the originating leg; no CDR is written
				// for it, since the terminating leg's hangup writes the record.
				if(aocID != 0)
				{	
					//delete entry in vbAsteriskOrgChannel for aoc-id, and entries older than a day
					stmt.executeUpdate("delete from vbAsteriskOrgChannel where aocID = "+aocID+" or creationTime < "+(System.currentTimeMillis()-(24*60*60*1000)));
				}
				else //not a originating channel
				{
			
					//find the terminating channel for unique id
					
					terUniqueID = uniqueIDLong;
					
					resultSet = stmt.executeQuery("select atcID, callingStationID, outgoingCallingID, calledStationID, terIPAddress, linkedOrgChannelID, setupTime, connectTime, disconnectTime from vbAsteriskTerChannel where asteriskIP = "+asteriskAddressInLong+" and uniqueID ="+terUniqueID);
					long atcID = 0;
					String terCallingStationID = null,orgCallingStationID = null,
						   incomingCallingID = null,outgoingCallingID = null,
						   terCalledStationID = null,orgCalledStationID = null;
					
					String changedCallerID = null;
					long orgIPAddress =0,terIPAddress =0,linkedOrgChannelID= 0;
					long setupTime = 0, connectTime = 0, disconnectTime = 0;
					// If no terminating row matches either, the fields keep their 0 and null
					// defaults and the unlinked branch below runs with them.
					if(resultSet.next())
					{
						atcID = resultSet.getLong("atcID");
						terCallingStationID = resultSet.getString("callingStationID");
						outgoingCallingID = resultSet.getString("outgoingCallingID");
						terCalledStationID = resultSet.getString("calledStationID");
						terIPAddress = resultSet.getLong("terIPAddress");
						linkedOrgChannelID = resultSet.getLong("linkedOrgChannelID");
						setupTime = resultSet.getLong("setupTime");
						connectTime = resultSet.getLong("connectTime");
						disconnectTime = resultSet.getLong("disconnectTime");
						logger.debug("terminating channel ID="+atcID+" and linkedOrgChannelID="+linkedOrgChannelID);
					}
					resultSet.close();
					// Unlinked terminating channels have no stored originating ID, so the
					// originating row is guessed by matching caller and called numbers.
					if(linkedOrgChannelID == 0)//it is not linked
					{
						//get the pin serial no
						PinDTO pdto = PinRepository.getInstance().getPinByPinNO(terCalledStationID);
						if(pdto!=null)
							terCalledStationID = pdto.pinSerialNO;
						
						logger.debug("TerCallingStationID:"+terCallingStationID);
						// With no terminating caller ID the match uses the called number alone;
						// the order by creationTime makes the oldest matching originating row the
						// one chosen.
						if(terCallingStationID != null)
						{
							orgPs = connection.prepareStatement("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID from vbAsteriskOrgChannel where callingStationID  = ? and calledStationID = ? and asteriskIP = ? order by creationTime");
							orgPs.setString(1, terCallingStationID);
							orgPs.setString(2, terCalledStationID);
							orgPs.setLong(3, asteriskAddressInLong);
						}
						else
						{
							orgPs = connection.prepareStatement("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID from vbAsteriskOrgChannel where calledStationID = ? and asteriskIP = ? order by creationTime");
							orgPs.setString(1, terCalledStationID);
							orgPs.setLong(2, asteriskAddressInLong);
						}
						resultSet = orgPs.executeQuery();
						if(resultSet.next())
						{
							//get calling stationID, dialed number, originating ip
							aocID = resultSet.getLong("aocID");
							orgCallingStationID = resultSet.getString("callingStationID");
							// When a mapped caller ID is used, the original key is remembered in
							// changedCallerID so the mapping entry can be removed at the end.
							if(AGIServer.callerIDMapping.containsKey(orgCallingStationID))
							{
								changedCallerID = orgCallingStationID;
								orgCallingStationID = (String)AGIServer.callerIDMapping.get(orgCallingStationID);
								logger.debug("Got Orginanal Caller ID at hangup:"+orgCallingStationID);
							}
							incomingCallingID = resultSet.getString("incomingCallingID");
							orgCalledStationID = resultSet.getString("calledStationID");
							orgIPAddress = resultSet.getLong("orgIPAddress");
							orgUniqueID = resultSet.getLong("uniqueID");
						}
						resultSet.close();
						PinDTO pDTO = PinRepository.getInstance().getPinByPinNO(orgCallingStationID);
						if(pDTO != null)
						{
							logger.debug("orgCallingStationID:"+orgCallingStationID+" changed to "+pDTO.pinNO);
							orgCallingStationID = pDTO.pinNO;
						}
						
						// Removes this terminating row along with any terminating rows whose setup
						// time is more than a day old.
						stmt.executeUpdate("delete from vbAsteriskTerChannel where atcID ="+atcID+" or setupTime < "+(System.currentTimeMillis()-(24*60*60*1000)));
						AccountingRequestDTO accDTO = new AccountingRequestDTO();
						accDTO.Calling_Station_Id = orgCallingStationID;
						accDTO.User_Name = orgCallingStationID;
						accDTO.terminating_IP_Address = IPConvert.longToString(terIPAddress);
						accDTO.Called_Station_Id_In = incomingCallingID;
						if(accDTO.Called_Station_Id_In == null)
							accDTO.Called_Station_Id_In = orgCalledStationID;
						else
							accDTO.Called_Station_Id_In += orgCalledStationID;
						accDTO.Called_Station_Id_Out = outgoingCallingID;
						if(accDTO.Called_Station_Id_Out == null)
							accDTO.Called_Station_Id_Out = terCalledStationID;
						else
							accDTO.Called_Station_Id_Out += terCalledStationID;
						accDTO.h323_remote_address = IPConvert.longToString(orgIPAddress);
						accDTO.uniqueCheckingStr =
						accDTO.Acct_Session_Id = orgUniqueID+";"+terUniqueID+";"+asteriskIPAddr+";"+orgCalledStationID;
						accDTO.h323_setup_time = setupTime;
						accDTO.h323_connect_time = connectTime;
						accDTO.h323_disconnect_time = disconnectTime;
						//check for h323_connect_time and h323_disconnect_time is set if -1 then set it
						if(accDTO.h323_disconnect_time == -1)
							accDTO.h323_disconnect_time = System.currentTimeMillis();
						if(accDTO.h323_connect_time == -1)
							accDTO.h323_connect_time = accDTO.h323_disconnect_time;
						if(accDTO.h323_setup_time == -1)
							accDTO.h323_setup_time = accDTO.h323_connect_time;
						// Session length is in whole seconds, truncated: connect 1,000,000 ms and
						// disconnect 1,065,500 ms give 65.
						accDTO.Acct_Session_Time = (accDTO.h323_disconnect_time - accDTO.h323_connect_time) / 1000;
						// The Asterisk cause code is stored in hexadecimal, so cause 16 is
						// recorded as "10" and a missing cause as "0".
						accDTO.h323_disconnect_cause = Integer.toHexString(disconnectCauseCode);
						AccountingDAO dao = AccountingDAO.getInstance();
						try
						{
							// A terminating address that is null, empty or "-1" goes to the
							// port-based CDR table and the active-call list is not touched.
							if(accDTO.terminating_IP_Address == null || accDTO.terminating_IP_Address.equals("-1") || accDTO.terminating_IP_Address.length() == 0)//no routing plan
							{
								logger.debug("Terminating IP not found. Adding to port based CDR");
								dao.insertPortBasedCDR(accDTO);
							}
							else
							{
								// Only a disconnect strictly after connect counts as successful;
								// an unlinked channel keeps the equal times set at creation unless
								// Link or Unlink changed them, so it is recorded as failed.
								if(accDTO.h323_disconnect_time > accDTO.h323_connect_time)
								{
									logger.debug("Adding to successfulCDR");
									dao.insertSuccessfulStopAccountingRequest(accDTO,asteriskIPAddr);
								}
								else
								{
									logger.debug("Adding to failed CDR");
									dao.insertFailedStopAccountingRequest(accDTO,asteriskIPAddr);
								}
								ActiveCall.getInstance().removeActiveCall(accDTO,asteriskIPAddr);
							}
						}
						catch(Exception ex)
						{
							logger.fatal("Error while inserting CDR",ex);
						}
						
					}
					else//originating channel is linked with this channel
					{
						// The linked originating row is found by its stored ID; if that row is
						// already gone, the originating fields stay null and 0 in the CDR.
						resultSet = stmt.executeQuery("select aocID, callingStationID, incomingCallingID, calledStationID, orgIPAddress, uniqueID from vbAsteriskOrgChannel where aocID ="+linkedOrgChannelID);
						if(resultSet.next())
						{
							//get calling stationID, dialed number, originating ip
							aocID = resultSet.getLong("aocID");
							orgCallingStationID = resultSet.getString("callingStationID");
							if(AGIServer.callerIDMapping.containsKey(orgCallingStationID))
							{
								changedCallerID = orgCallingStationID;
								orgCallingStationID = (String)AGIServer.callerIDMapping.get(orgCallingStationID);
								logger.debug("Got Orginanal Caller ID at hangup:"+orgCallingStationID);
							}
							incomingCallingID = resultSet.getString("incomingCallingID");
							orgCalledStationID = resultSet.getString("calledStationID");
							orgIPAddress = resultSet.getLong("orgIPAddress");
							orgUniqueID = resultSet.getLong("uniqueID");
							logger.debug("Found linked originating channel with uniqueID:"+orgUniqueID);
						}
						resultSet.close();
						// Removes this terminating row along with any terminating rows whose setup
						// time is more than a day old, as in the unlinked branch.
						stmt.executeUpdate("delete from vbAsteriskTerChannel where atcID ="+atcID+" or setupTime< "+(System.currentTimeMillis()-(24*60*60*1000)));
						PinDTO pDTO = PinRepository.getInstance().getPinByPinNO(orgCallingStationID);
						if(pDTO != null)
						{
							logger.debug("orgCallingStationID:"+orgCallingStationID+" changed to "+pDTO.pinNO);
							orgCallingStationID = pDTO.pinNO;
						}
						AccountingRequestDTO accDTO = new AccountingRequestDTO();
						accDTO.Calling_Station_Id = orgCallingStationID;
						accDTO.User_Name = orgCallingStationID;
						accDTO.terminating_IP_Address = IPConvert.longToString(terIPAddress);
						accDTO.Called_Station_Id_In = incomingCallingID;
						if(accDTO.Called_Station_Id_In == null)
							accDTO.Called_Station_Id_In = orgCalledStationID;
						else
							accDTO.Called_Station_Id_In += orgCalledStationID;
						accDTO.Called_Station_Id_Out = outgoingCallingID;
						if(accDTO.Called_Station_Id_Out == null)
							accDTO.Called_Station_Id_Out = terCalledStationID;
						else
							accDTO.Called_Station_Id_Out += terCalledStationID;
						accDTO.h323_remote_address = IPConvert.longToString(orgIPAddress);
						// Built from the same four parts as in saveLinkEvent, so removeActiveCall
						// below can match the active call registered at link time.
						accDTO.uniqueCheckingStr = 
						accDTO.Acct_Session_Id = orgUniqueID+";"+terUniqueID+";"+asteriskIPAddr+";"+orgCalledStationID;
						accDTO.h323_setup_time = setupTime;
						accDTO.h323_connect_time = connectTime;
						accDTO.h323_disconnect_time = disconnectTime;
						//check for h323_connect_time and h323_disconnect_time is set if -1 then set it
						if(accDTO.h323_disconnect_time == -1)
							accDTO.h323_disconnect_time = System.currentTimeMillis();
						if(accDTO.h323_connect_time == -1)
							accDTO.h323_connect_time = accDTO.h323_disconnect_time;
						if(accDTO.h323_setup_time == -1)
							accDTO.h323_setup_time = accDTO.h323_connect_time;
						// Same whole-second truncation as the unlinked branch, after the same -1
						// fallbacks.
						accDTO.Acct_Session_Time = (accDTO.h323_disconnect_time - accDTO.h323_connect_time) / 1000;
						accDTO.h323_disconnect_cause = Integer.toHexString(disconnectCauseCode);
						AccountingDAO dao = AccountingDAO.getInstance();
						try
						{
							if(accDTO.terminating_IP_Address == null || accDTO.terminating_IP_Address.equals("-1") || accDTO.terminating_IP_Address.length() == 0)//no routing plans
							{
								logger.debug("Terminating IP not found. Adding to port based CDR");
								dao.insertPortBasedCDR(accDTO);
							}
							else
							{
								if(accDTO.h323_disconnect_time > accDTO.h323_connect_time)
								{
									logger.debug("Adding to successfulCDR");
									dao.insertSuccessfulStopAccountingRequest(accDTO,asteriskIPAddr);
								}
								else
								{
									logger.debug("Adding to failed CDR");
									dao.insertFailedStopAccountingRequest(accDTO,asteriskIPAddr);
								}
								logger.debug("Removing Active Call with session ID:"+accDTO.Acct_Session_Id);
								ActiveCall.getInstance().removeActiveCall(accDTO,asteriskIPAddr);
							}
						}
						catch(Exception ex)
						{
							logger.fatal("Error while inserting CDR",ex);
						}
					}
					// Drops the caller-ID mapping entry used for this call so later calls from the
					// same number start without it.
					if(changedCallerID != null)
						AGIServer.callerIDMapping.remove(changedCallerID);
				}
		}
		catch(Exception ex)
		{
			logger.fatal("Error while Processing Hangup Event",ex);
		}
		finally
		{
			if(orgPs != null)
			{
				try{orgPs.close();}catch (Exception e) {}
			}
			if(stmt != null)
			{
				try{stmt.close();}catch (Exception e) {}
			}
			if(connection != null)
			{
				try{DatabaseManager.getInstance().freeConnection(connection);}catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Dotted address text of the Asterisk server, used in session IDs and passed to the accounting
	 * calls.
	 */
	String asteriskIPAddr;
	/**
	 * Numeric form of the server address, stored in the asteriskIP column so each processor reads
	 * and writes only its own server's rows.
	 */
	long asteriskAddressInLong;
	/**
	 * Source of raw manager messages consumed by run.
	 */
	EventQueue eQueue;
	/**
	 * Used only to log in again after a Shutdown event.
	 */
	AcctManager  m_accountManager;
	/**
	 * Set true when run starts and cleared by halt; checked once per loop pass.
	 */
	public 	boolean running = false; 
	static Logger logger = Logger.getLogger(ManagerEventProcessor.class);
}
