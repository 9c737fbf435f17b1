/*
 * Loads every DID calling-card row from vbDIDCallingCard together with its allowed IPs, and serves
 * lookups by DID number. The singleton registers itself with RepositoryManager when it is
 * constructed. Each reload builds fresh ID and number maps and attaches IPs from
 * vbDIDCallingCardAllowedIP through the new ID map. It swaps both maps in only after both queries
 * succeed, so a lookup never sees a half-built set.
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

public class DIDCallingCardRepository implements Repository
{
	Logger logger = org.apache.log4j.Logger.getLogger(DIDCallingCardRepository.class );
	private String t_Name = "vbDIDCallingCard";
	static DIDCallingCardRepository dIDCallingCardRepository = null;
	/**
	 * Replaced wholesale on each successful reload and never modified in place.
	 */
	HashMap<Long, DIDCallingCardDTO> dIDCallingCardByID = null;
	HashMap<String, DIDCallingCardDTO> dIDCallingCardByNumber = null;
	public DIDCallingCardRepository()
	{
		dIDCallingCardByID = new HashMap<Long, DIDCallingCardDTO>();
		dIDCallingCardByNumber = new HashMap<String, DIDCallingCardDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}

	@Override
	public String getTableName()
	{
		return t_Name;
	}

	public static DIDCallingCardRepository getInstance()
	{
		if(dIDCallingCardRepository == null)
			createDIDCallingCardRepository();
		return dIDCallingCardRepository;
	}
	
	private static synchronized void createDIDCallingCardRepository()
	{
		if(dIDCallingCardRepository == null)
			dIDCallingCardRepository = new DIDCallingCardRepository();
	}
	
	@Override
	public synchronized void reload(boolean reloadAll)
	{
		Statement st = null;
		Connection con = null;
		ResultSet rs = null;
		DIDCallingCardDTO dto = null;
		HashMap<Long, DIDCallingCardDTO> newByID = new HashMap<Long, DIDCallingCardDTO>();
		HashMap<String, DIDCallingCardDTO> newByNumber = new HashMap<String, DIDCallingCardDTO>();
		try
		{
			con = DatabaseManager.getInstance().getConnection();
			st = con.createStatement();
			String sql = "select dccID, dccNumber, dccMinutesIVR, dccBalanceIVR,dccDIDBuyingID,dccANIAutoRegister,dccPINAndDestIVR,dccDIDType,dccDIDSellingID,dccDIDWelcomeFileName,dccCallBackFirstLegRatePlan,dccDIDLanguage,dccAddedBy,dccResellerAccountID  from vbDIDCallingCard";
			 rs = st.executeQuery(sql);
			while(rs.next())
			{
				dto = new DIDCallingCardDTO();
				dto.setDIDCallingCardID(rs.getLong(1));
				dto.setDIDCallingCardNumber(rs.getString(2));
				dto.setMinutesIVR(rs.getBoolean(3));
				dto.setBalanceIVR(rs.getBoolean(4));
				dto.buyingRateID = rs.getLong(5);
				dto.setANIAutoRegistration(rs.getBoolean(6));
				dto.setPinAndDestinationIVR(rs.getBoolean(7));
				dto.setDidType(rs.getInt(8));
				dto.sellingRateID = rs.getLong(9);
				dto.welcomeFileName = rs.getString(10);//maybe null
				dto.callbackFirstlegRatePlanID = rs.getLong(11);
				dto.m_language = rs.getByte(12);
				dto.addedBy  = rs.getLong(13);
				dto.resellerAccountID  = rs.getLong(14);
				
				// If two rows share a number, the later row wins in the number map while both stay
				// in the ID map.
				newByNumber.put(dto.getDIDCallingCardNumber(), dto);
				newByID.put(dto.getDIDCallingCardID(), dto);
			}
			rs.close();
			sql = "select dccaNumberID, dccaIP from vbDIDCallingCardAllowedIP";
			rs = st.executeQuery(sql);
			long didCallingCardID;
			while(rs.next())
			{
				didCallingCardID = rs.getLong(1);
				// IP rows whose card ID did not appear in the first query are dropped.
				dto = newByID.get(didCallingCardID);
				if (dto != null)
					dto.getDIDAllowedIPs().add(rs.getString(2));
			}
			dIDCallingCardByID = newByID;
			dIDCallingCardByNumber = newByNumber;
			
		}
		catch(Exception ex)
		{
			// On failure the previous maps stay in place, because the swap above is never reached.
			logger.error( "Exception in DID Calling Card Repository while getting values from database",ex );
		}
		finally
		{
			// If the connection failed, st is null and close throws. Catching Throwable absorbs
			// that so the connection release still runs.
			try{st.close();}catch(Throwable t){};
			try{DatabaseManager.getInstance().freeConnection(con);}catch(Throwable t){};
		}
		
		
	}
	
	public synchronized DIDCallingCardDTO getDIDCallingCardDTO(String didNumber)
	{
		// Exact, case-sensitive match on the number, returning null when absent.
		return dIDCallingCardByNumber.get(didNumber);
	}
}
