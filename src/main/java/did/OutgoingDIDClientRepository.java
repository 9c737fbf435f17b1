/*
 * Keeps an in-memory cache of rows from vbDIDOutgoingClient, each linking a DID to a client
 * account, an assigned number, a status and a rate. reload reads either every non-deleted row or
 * only the rows changed since RepositoryManager.lastModifyTime, and updates cached objects in
 * place. Each entry is indexed by row ID, and also by DID ID or by a "didID;clientID" key,
 * depending on the DID type held by OutgoingDIDRepository. That repository must already hold the
 * DID for the second index to be filled. Lookups and reload share one lock on the single instance.
 */
package did;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

import repository.Repository;
import repository.RepositoryManager;

public class OutgoingDIDClientRepository implements Repository{
	 Logger logger = Logger.getLogger(OutgoingDIDClientRepository.class);
	 /**
	  * Lazily created singleton; the constructor registers it with RepositoryManager.
	  */
	 static OutgoingDIDClientRepository outgoingDIDClientRepository = null;
	 private String t_Name = "vbDIDOutgoingClient";
	 /**
	  * Primary index by row ID; it also holds entries whose DID was not found, which are absent
	  * from the other two maps.
	  */
	 HashMap<Long,DIDOutgoingClientDTO> outgoingDIDClientDTOByID = null;
	 /**
	  * Entries for DIDs of type 0, keyed by DID ID alone; a later row for the same DID replaces
	  * the earlier one here.
	  */
	 HashMap<Long,DIDOutgoingClientDTO> forwardNumbeMapbyDidID = null;
	 /**
	  * Entries for other DID types, keyed by "didID;accountID", e.g. DID 7 with account 42 gives
	  * "7;42".
	  */
	 HashMap<String,DIDOutgoingClientDTO> multiplexMapByDidAndClientID = null;
	 
	private OutgoingDIDClientRepository()
	{
		outgoingDIDClientDTOByID = new HashMap<Long,DIDOutgoingClientDTO>();
		forwardNumbeMapbyDidID = new HashMap<Long,DIDOutgoingClientDTO>();
		multiplexMapByDidAndClientID = new HashMap<String,DIDOutgoingClientDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	/**
	 * The unsynchronized null check comes first, then a synchronized creation that checks again,
	 * so only the first callers take the lock.
	 */
	public static OutgoingDIDClientRepository getInstance() {
		if (outgoingDIDClientRepository == null) {
			createClientBalanceRepository();
		}
		return outgoingDIDClientRepository;
	}

	private static synchronized void createClientBalanceRepository() {
		if (outgoingDIDClientRepository == null) {
			outgoingDIDClientRepository = new OutgoingDIDClientRepository();
		}
	}

	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean realoadAll) {
		String sql = " select ogcID, ogcDIDID, ogcAccountID,ogcAssignedNumber,ogcStatus,ogcRateID,ogcIsDeleted from " + t_Name + " ";
		if (!realoadAll) {
			sql += " where ogcLastModificationTime >= " + RepositoryManager.lastModifyTime;
		} else {
			sql += " where ogcIsDeleted=0";
		}

		Connection cn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				long outgoingClientDIDID = rs.getLong(1);
				long didID = rs.getLong(2);
				long accountID = rs.getLong(3);
				boolean isDeleted = rs.getBoolean(7);
				DIDOutgoingClientDTO outgoingClientDTO = outgoingDIDClientDTOByID.get(outgoingClientDIDID);
				// For a deleted row, the entry is dropped from all three maps using the DID and
				// client stored on the cached object, the values it was indexed under.
				if (isDeleted) 
				{
					if (outgoingClientDTO != null) 
					{
						outgoingDIDClientDTOByID.remove(outgoingClientDIDID);
						forwardNumbeMapbyDidID.remove(outgoingClientDTO.didID);
						multiplexMapByDidAndClientID.remove(outgoingClientDTO.didID+";"+outgoingClientDTO.clientID);
					}
					continue;
				}
				// A new row ID gets a fresh DTO registered before its fields are filled; a known
				// one is updated in place.
				if (outgoingClientDTO == null) 
				{
					outgoingClientDTO = new DIDOutgoingClientDTO();
					outgoingDIDClientDTOByID.put(outgoingClientDIDID, outgoingClientDTO);
				} 
				// DID type 0 forwards a single number; other types are shared per client
				DIDOutgoingDTO dto = OutgoingDIDRepository.getInstance().getDIDOutgoingDTOByDidID(didID);
				// If OutgoingDIDRepository does not know the DID, the entry stays only in the ID
				// map.
				if(dto != null)
				{
					if(dto.didType == 0)
					{
						forwardNumbeMapbyDidID.put(didID, outgoingClientDTO);
					}else
					{
						multiplexMapByDidAndClientID.put(didID+";"+accountID, outgoingClientDTO);
					}
				}
			
				// Fields are set after indexing; the keys above come from the values just read,
				// not from the DTO.
				outgoingClientDTO.outgoingclienttableID = outgoingClientDIDID;
				outgoingClientDTO.didID = didID;
				outgoingClientDTO.clientID = accountID;
				outgoingClientDTO.assignedNumber = rs.getString(4);
				outgoingClientDTO.status  = rs.getInt(5);
				outgoingClientDTO.rateID = rs.getLong(6);
				
			}
			rs.close();

		} catch (Exception ee) {
			// Any failure ends the loop, but rows already processed stay applied.
			logger.fatal("Exception at loading DID Rate Repository",ee);
		} finally {
			// The statement and the connection are closed separately, so a failure closing one
			// still returns the connection to DatabaseManager.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
			try {
				if (cn != null) {
					DatabaseManager.getInstance().freeConnection(cn);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Finds only DIDs of type 0.
	 */
	public synchronized DIDOutgoingClientDTO getDIDOutgoingDTOByDidID(long didID)
	{
		return forwardNumbeMapbyDidID.get(didID);
	}
	/**
	 * Builds the same "didID;clientID" key that reload uses, so it finds only DIDs of other types.
	 */
	public synchronized DIDOutgoingClientDTO getDIDOutgoingDTOByDidAndClientID(long didId,long clientID)
	{
		String key = didId+";"+clientID;
		return multiplexMapByDidAndClientID.get(key);
	}
}
