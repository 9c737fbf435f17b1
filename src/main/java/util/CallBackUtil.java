/*
 * Keeps a client account's caller IDs and outgoing-DID assigned numbers in the database, taking a
 * pooled connection from DatabaseManager on each call. Registering a caller ID first checks that
 * no one else uses it. It then inserts the ID and may turn on caller-ID authentication or change
 * the client's IVR language. Removing one marks it deleted and turns that authentication off once
 * no active caller ID remains. Each write also stamps vbSequencer's table_LastModificationTime for
 * the changed table with the same millisecond time as the row. Exceptions are logged, not thrown,
 * and the connection always goes back through freeConnection in finally.
 */
package util;

import client.ClientDTO;
import client.ClientRepository;

import databasemanager.DatabaseManager;

import did.DIDOutgoingDTO;
import did.OutgoingDIDRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CallBackUtil
{
	private static Logger logger = Logger.getLogger(CallBackUtil.class);

	/**
	 * Returns true once the vbCallerID row is inserted. Returns false without writing when
	 * callerID is an active caller ID of any account, or is the customer ID or PIN number of a
	 * different account. A match on this same account's customer ID or PIN is allowed.
	 */
	public boolean RegisterCallerIDToCallBackPIN(long clientAccountID, String callerID, byte newLanguageID)
	{
		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		boolean isSuccessful = false;
		try
		{
			cn = DatabaseManager.getInstance().getConnection();
			// stmt runs the concatenated client and sequencer updates further down, while ps is
			// reopened for each parameterized query.
			stmt = cn.createStatement();
			String sql = "select ciAccountID, ciCallerIDCode from vbCallerID where ciIsDeleted=0 and ciCallerIDCode=?";
			ps = cn.prepareStatement(sql);
			ps.setString(1, callerID);
			ResultSet rs = ps.executeQuery();
			// Any active row with this code stops registration, including one already on this
			// account, so registering the same ID twice returns false.
			if (rs.next())
			{
				logger.debug("Caller ID Already Exsits");
				return isSuccessful;
			}
			ps.close();
			sql = "select clAccountID from vbClient where  clCustomerID=?";
			ps = cn.prepareStatement(sql);
			ps.setString(1, callerID);
			rs = ps.executeQuery();
			// When no client has this customer ID, the check passes and the PIN check runs next.
			if (rs.next())
			{
				long clientID = rs.getLong("clAccountID");
				if (clientAccountID != clientID)
				{
					logger.debug("Caller ID Already Exsits");
					return isSuccessful;
				}
			}
			ps.close();
			sql = "select pinAccountID from vbPin where  pinNO =?";
			ps = cn.prepareStatement(sql);
			ps.setString(1, callerID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				long clientID = rs.getLong("pinAccountID");
				if (clientAccountID != clientID)
				{
					logger.debug("Caller ID Already Exsits");
					return isSuccessful;
				}
			}
			ps.close();
			
			long currentTime = System.currentTimeMillis();
			sql = "insert into vbCallerID(ciCallerIDID,ciCallerIDCode,ciAccountID,ciLastModificationTime) values(?,?,?,?)";
			ps = cn.prepareStatement(sql);
			// The key comes from DatabaseManager's sequence for vbCallerID rather than from the
			// insert itself.
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbCallerID"));
			ps.setString(2, callerID);
			ps.setLong(3, clientAccountID);
			ps.setLong(4, currentTime);
			ps.executeUpdate();
			ps.close();
			
			// The insert alone decides the result; the client and sequencer updates below do not
			// change it.
			isSuccessful = true;
			
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(clientAccountID);
			// clAuthenticationType is rewritten only while caller-ID authentication is off. The
			// IP, prefix and PIN bytes keep their cached values and the caller-ID byte becomes 1.
			// For example, IP on, prefix off and PIN on gives 0x01000101 = 16777473.
			if (!clientDTO.getAuthByCallerID())
			{
				// one byte per flag: IP, prefix, caller ID, PIN
				long authType = 0;
				authType |= ((byte) (clientDTO.getAuthByIP() ? 1 : 0));
				authType = authType << 8;
				authType |= ((byte) (clientDTO.getAuthByPrefix() ? 1 : 0));
				authType = authType << 8;
				authType |= 1;
				authType = authType << 8;
				authType |= ((byte) (clientDTO.getAuthByPIN() ? 1 : 0));
				sql = "update vbClient set clAuthenticationType=" + authType 
						+ ",clLastModificationTime=" + currentTime
						+ " where clAccountID=" + clientAccountID;
				stmt.executeUpdate(sql);
				// Records the vbClient change time in vbSequencer, matching the row's
				// clLastModificationTime.
				sql = "update vbSequencer set table_LastModificationTime = "
					+ currentTime + " where table_name ='vbClient'";
				stmt.executeUpdate(sql);
			}
			
			logger.debug("got old language ID:" + clientDTO.getIVRLanguage() + " and new language id is:" + newLanguageID);
			// The language is written only when it differs from the cached value, and the currency
			// is kept from the DTO. For example, currency 2 and language 5 give (2 << 8) | 5 =
			// 517.
			if (newLanguageID != clientDTO.getIVRLanguage())
			{
				// currency in the upper bits, language in the low byte
				int ivrCurLan = clientDTO.getIVRCurrency();
				ivrCurLan = ivrCurLan << 8;
				ivrCurLan |= newLanguageID;
				sql = "update vbClient set clIVRCurrencyAndLanguage=" + ivrCurLan 
						+ ",clLastModificationTime=" + currentTime
						+ " where clAccountID=" + clientAccountID;
				stmt.executeUpdate(sql);
				sql = "update vbSequencer set table_LastModificationTime = "
					+ currentTime + " where table_name ='vbClient'";
				stmt.executeUpdate(sql);
				// Updates the cached DTO so that a later call compares against the new language.
				clientDTO.setIVRLanguage(newLanguageID);
			}
						
			// Runs on every successful registration, whether or not the client row changed.
			sql = "update vbSequencer set table_LastModificationTime = ? where table_name = ?";
			ps = cn.prepareStatement(sql);
			ps.setLong(1, currentTime);
			ps.setString(2, "vbCallerID");
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at Adding at caller ID:", ex);
		}
		finally
		{
			// The finally block also runs after the early returns. Close errors are swallowed so
			// that the connection is still freed.
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch(Throwable e)
			{
			}
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Throwable e)
			{
			}
			try
			{
				if (cn != null)
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
			}
			catch(Exception e)
			{
			}
		}
		return isSuccessful;
	}
	/**
	 * Soft-deletes callerID for this account by setting ciIsDeleted=1, then returns true. Returns
	 * false when none of the account's active caller IDs equals it, ignoring case.
	 */
	public boolean removeCallerIDFromPIN(long clientAccountID, String callerID)
	{
		Connection cn = null;
		Statement stmt = null;
		boolean isSuccessful = false;
		try
		{
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ArrayList<String> existingCallerIDList = new ArrayList<String>();
			
			String sql = "select  ciCallerIDCode from vbCallerID where ciIsDeleted=0 and ciAccountID =" + clientAccountID;
			ResultSet rs = stmt.executeQuery(sql);
			boolean found = false;
			// Gathers the account's other active caller IDs. Only their count is used, to decide
			// whether caller-ID authentication must be turned off.
			while (rs.next())
			{
				String callerIDIdCode = rs.getString("ciCallerIDCode");
				if (callerIDIdCode.equalsIgnoreCase(callerID))
				{
					found = true;
					continue;
				}
				existingCallerIDList.add(callerIDIdCode);
			}
			
			if (!found)
			{
				logger.debug("Caller ID does not exists");
				return isSuccessful;
			}
			long currentTime = System.currentTimeMillis();

			sql = " update  vbCallerID set ciIsDeleted=1,ciLastModificationTime=" + currentTime + "  where  ciAccountID =" + clientAccountID + " and  ciCallerIDCode=?";
			PreparedStatement ps = cn.prepareStatement(sql);
			ps.setString(1, callerID);
			ps.executeUpdate();
			ps.close();
			isSuccessful = true;
			
			// Runs only when the removed ID was the last active one. It sets the caller-ID byte to
			// 0 and rebuilds the IP, prefix and PIN bytes from the cached DTO. For example, IP on,
			// prefix off and PIN on gives 0x01000001 = 16777217.
			if (found && existingCallerIDList.size() == 0)
			{
				ClientDTO clientDTO = ClientRepository.getInstance().getClient(clientAccountID);
				// one byte per flag: IP, prefix, caller ID, PIN
				long authType = 0;
				authType |= ((byte) (clientDTO.getAuthByIP() ? 1 : 0));
				authType = authType << 8;
				authType |= ((byte) (clientDTO.getAuthByPrefix() ? 1 : 0));
				authType = authType << 8;
				authType |= 0;
				authType = authType << 8;
				authType |= ((byte) (clientDTO.getAuthByPIN() ? 1 : 0));
				sql = "update vbClient set clAuthenticationType=" + authType 
						+ ",clLastModificationTime=" + currentTime
						+ " where clAccountID=" + clientAccountID;
				stmt.executeUpdate(sql);
				sql = "update vbSequencer set table_LastModificationTime = "
						+ currentTime + " where table_name ='vbClient'";
				stmt.executeUpdate(sql);
			}
			
			// Written after every successful soft delete, including when the client row was left
			// alone.
			sql = "update vbSequencer set table_LastModificationTime = "
					+ currentTime + " where table_name = 'vbCallerID'";
			stmt.executeUpdate(sql);
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at Adding at caller ID:", ex);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Throwable e)
			{
			}
			try
			{
				if (cn != null)
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
			}
			catch(Exception e)
			{
			}
		}
		return isSuccessful;
	}
		/**
		 * This function removes the assigned number from the client's outgoing DID
		 * @param clientAccountID
		 * @param didNo
		 * @return boolean
		 */
	public boolean removeNumberFromDID(long clientAccountID, String didNo)
	{
		Connection cn = null;
		Statement stmt = null;
		boolean isSuccessful = false;
		try
		{
			long didID = -1;
			// Resolves the DID number to its ID through OutgoingDIDRepository. An unknown number
			// returns false before any connection is taken, so finally has nothing to close.
			DIDOutgoingDTO dto = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(didNo);
			if (dto != null)
			{
				didID = dto.didID;
			}
			else
			{
				return isSuccessful;
			}

			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			long currentTime = System.currentTimeMillis();
			// Clears the assignment by storing an empty string in ogcAssignedNumber. The result is
			// true even when no row matches this DID and account, because the update count is not
			// checked.
			String	sql = " update  vbDIDOutgoingClient set ogcAssignedNumber='',ogcLastModificationTime=" + currentTime + "  where  ogcDIDID =" + didID + " and  ogcAccountID=" + clientAccountID;
			stmt.executeUpdate(sql);
			isSuccessful = true;
			
			// Stamps vbDIDOutgoingClient in vbSequencer with the same time as the row.
			sql = "update vbSequencer set table_LastModificationTime = "
					+ currentTime + " where table_name = 'vbDIDOutgoingClient'";
			stmt.executeUpdate(sql);
		}
		catch(Exception ex)
		{
			logger.fatal("Exception at Adding at caller ID:", ex);
		}
		finally
		{
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch(Throwable e)
			{
			}
			try
			{
				if (cn != null)
				{
					DatabaseManager.getInstance().freeConnection(cn);
				}
			}
			catch(Exception e)
			{
			}
		}
		return isSuccessful;
	}
	/**
	 * This function assigns the dialed number to the client's outgoing DID
	 * @param clientAccountID
	 * @param didNo
	 * @param dialedNumber
	 * @return boolean
	 */
public boolean addNumberToDID(long clientAccountID, String didNo, String dialedNumber)
{
	Connection cn = null;
	Statement stmt = null;
	boolean isSuccessful = false;
	try
	{
		long didID = -1;
		// Uses the same lookup as removeNumberFromDID, so an unknown DID number returns false
		// without touching the database.
		DIDOutgoingDTO dto = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidNo(didNo);
		if (dto != null)
		{
			didID = dto.didID;
		}
		else
		{
			return isSuccessful;
		}
		cn = DatabaseManager.getInstance().getConnection();
		stmt = cn.createStatement();
		long currentTime = System.currentTimeMillis();
		// dialedNumber is bound as a parameter, while the time, DID ID and account ID are numbers
		// joined into the SQL text. As with removal, the result is true whether or not a row
		// matched.
		String	sql = " update  vbDIDOutgoingClient set ogcAssignedNumber=?,ogcLastModificationTime=" + currentTime + "  where  ogcDIDID =" + didID + " and  ogcAccountID=" + clientAccountID;
		PreparedStatement ps = cn.prepareStatement(sql);
		ps.setString(1, dialedNumber);
		ps.executeUpdate();
		ps.close();
		isSuccessful = true;

		sql = "update vbSequencer set table_LastModificationTime = "
			+ currentTime + " where table_name = 'vbDIDOutgoingClient'";
		// Written only after the assignment update succeeds, since an exception above skips it.
		stmt.executeUpdate(sql);
	}
	catch(Exception ex)
	{
		logger.fatal("Exception at Adding at caller ID:", ex);
	}
	finally
	{
		try
		{
			if (stmt != null)
			{
				stmt.close();
			}
		}
		catch(Throwable e)
		{
		}
		try
		{
			if (cn != null)
			{
				DatabaseManager.getInstance().freeConnection(cn);
			}
		}
		catch(Exception e)
		{
		}
	}
	return isSuccessful;
}
}
