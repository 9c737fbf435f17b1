/*
 * Caches rows of vbDIDOutgoing, the outgoing DIDs with their number, type, buying rate, owner and
 * assignment flag, in one map by DID ID and one by DID number. reload reads either all non-deleted
 * rows or the rows changed since RepositoryManager.lastModifyTime, and overwrites cached objects
 * in place. OutgoingDIDClientRepository reads each DID's type from here while it reloads. Reads
 * and reload are synchronized on the single instance.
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

public class OutgoingDIDRepository implements Repository {
	Logger logger = Logger.getLogger(OutgoingDIDRepository.class);
	static OutgoingDIDRepository outgoingDIDRepository = null;
	private String t_Name = "vbDIDOutgoing";
	HashMap<Long, DIDOutgoingDTO> outgoingDTOByDIDID = null;
	/**
	 * Secondary index by DID number, kept in step with the didNo stored on each cached object.
	 */
	HashMap<String, DIDOutgoingDTO> outgoingDTOByDIDNo = null;
	 

	private OutgoingDIDRepository() {
		outgoingDTOByDIDID = new HashMap<Long, DIDOutgoingDTO>();
		outgoingDTOByDIDNo = new HashMap<String, DIDOutgoingDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	public static OutgoingDIDRepository getInstance() {
		if (outgoingDIDRepository == null) {
			createClientBalanceRepository();
		}
		return outgoingDIDRepository;
	}

	private static synchronized void createClientBalanceRepository() {
		if (outgoingDIDRepository == null) {
			outgoingDIDRepository = new OutgoingDIDRepository();
		}
	}

	@Override
	public String getTableName() {
		return t_Name;
	}

	@Override
	public synchronized void reload(boolean realoadAll) {
		// The column order fixes the indexes read below: 1 ID, 2 number, 3 type, 4 rate, 5 deleted
		// flag, 6 added-by, 7 assigned flag.
		String sql = " select ogID, ogNO, ogType,ogBuyingRateID,ogIsDeleted,ogAddedBy,ogIsAssigned from " + t_Name
				+ " ";
		if (!realoadAll) {
			sql += " where ogLastModificationTime >= " + RepositoryManager.lastModifyTime;
		} else {
			sql += " where ogIsDeleted=0";
		}

		Connection cn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				long didID = rs.getLong(1);
				boolean isDeleted = rs.getBoolean(5);
				String didNo = rs.getString(2);
				DIDOutgoingDTO outgoingDTO = outgoingDTOByDIDID.get(didID);
				// A deleted row for a DID that is not cached is skipped, so deleted DIDs never get
				// a new entry.
				if (outgoingDTO == null) {
					if(isDeleted)
						continue;
					outgoingDTO = new DIDOutgoingDTO();
					outgoingDTOByDIDID.put(didID, outgoingDTO);
					outgoingDTOByDIDNo.put(didNo, outgoingDTO);
					
				} else {
					// On deletion, the entry is removed from both maps, with the number key taken
					// from the cached object.
					if(isDeleted)
					{
						outgoingDTOByDIDID.remove(didID);
						outgoingDTOByDIDNo.remove(outgoingDTO.didNo);
					}
					// When a known DID's number changes, its entry moves from the old number key
					// to the new one, so afterwards only the new number finds it.
					if(!didNo.equals(outgoingDTO.didNo))
					{
						outgoingDTOByDIDNo.remove(outgoingDTO.didNo);
						outgoingDTOByDIDNo.put(didNo, outgoingDTO);
					}	
				

				}
				
				// Fields are overwritten on the shared object, so anyone holding it sees the new
				// values.
				outgoingDTO.didID = didID;
				outgoingDTO.didNo = didNo;
				outgoingDTO.didType = rs.getInt(3);
				outgoingDTO.buyingRateID = rs.getLong(4);
				outgoingDTO.addedBy = rs.getLong(6);
				outgoingDTO.isAssigned = rs.getInt(7);
				
				
			}
			rs.close();

		} catch (Exception ee) {
			logger.fatal("Exception at loading DID Rate Repository", ee);
		} finally {
			// The statement and the connection are closed separately, so a failure on one still
			// returns the connection.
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
	 * Requires an exact string match with the number as read from the table.
	 */
	public synchronized DIDOutgoingDTO getDIDOutgoingDTOByDidNo(String didNo)
	{
		return outgoingDTOByDIDNo.get(didNo);
	}
	
	public synchronized DIDOutgoingDTO getDIDOutgoingDTOByDidID(long didID)
	{
		return outgoingDTOByDIDID.get(didID);
	}
	
	
}
