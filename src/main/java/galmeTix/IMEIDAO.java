/*
 * Records PIN/IMEI registrations in vbGALMETIX and decides whether a PIN may be used from a given
 * IMEI. Both methods read the cached data in GALMETIXRepository and MasterIMEIRepository rather
 * than querying the rows directly. A registration written here is not added to the cache, so
 * checkIMEIValidity sees it only after the next reload of GALMETIXRepository. Any database error
 * during registration is swallowed.
 */
package galmeTix;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerPinProtector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;

public class IMEIDAO
{
	/**
	 * Values stored in the pinStatus column; unassignedStatus is only the DTO default and is never
	 * written here.
	 */
	public static final int unassignedStatus = 0;
	public static final int allowedStatus = 1;
	public static final int blockedStatus = 2;
	public static final int blockedIMEIStatus = 3;

	/**
	 * A known pair only gets its lastRegistrationTime updated, keyed by pinID. A new pair is
	 * inserted as allowed or blocked. A master IMEI is always allowed. Any other IMEI is blocked
	 * if the PIN already has an IMEI outside the master list, or if any row for this IMEI has
	 * blockedIMEIStatus. Example: PIN P already has non-master IMEI X; registering non-master Y
	 * inserts P/Y as blocked, but if X were master, Y would be allowed unless Y is flagged
	 * elsewhere.
	 */
	public void updateIMEIRegistration(String pin, String imeiNumber)
	{
		Connection cn = null;
		Statement stmt = null;
		try
		{
			cn = DatabaseManagerPinProtector.getInstance().getConnection();
			stmt = cn.createStatement();
			String sql = null;
			// the insert statements take pin and IMEI as bound parameters
			boolean bindPinAndIMEI = false;
			PINIMEIDTO pinIMEIDTO = GALMETIXRepository.getInstance().getPINIMEIDTOByGALMETIX(pin, imeiNumber);
			if(pinIMEIDTO != null)
			{
				sql = new StringBuilder()
					.append("update vbGALMETIX set lastRegistrationTime = ")
					.append(System.currentTimeMillis())
					.append(" where pinID = ")
					.append(pinIMEIDTO.getPinID())
					.toString();
			}
			else
			{
				boolean insertAsAllowed = true;
				// The master check is skipped after this line, so master IMEIs keep
				// insertAsAllowed true.
				if(MasterIMEIRepository.getInstance().getMasterIMEIDTOByIMEI(imeiNumber) == null)
				{
					ArrayList<String> imeiList = GALMETIXRepository.getInstance().getIMEIListByPIN(pin);
					if(imeiList != null)
					{
						for(int i = 0;i<imeiList.size();i++)
						{
							String imei = imeiList.get(i);
							if(MasterIMEIRepository.getInstance().getMasterIMEIDTOByIMEI(imei) == null)
							{
								insertAsAllowed = false;
								break;
							}
						}
					}
					ArrayList<PINIMEIDTO> pinIMEIDTOList = GALMETIXRepository.getInstance().getPINIMEIDTOListByIMEI(imeiNumber);
					if(pinIMEIDTOList != null)
					{
						for(int i = 0;i<pinIMEIDTOList.size();i++)
						{
							PINIMEIDTO tempDto = pinIMEIDTOList.get(i);
							if(tempDto.getStatus() == IMEIDAO.blockedIMEIStatus)
							{
								insertAsAllowed = false;
								break;
							}
						}
					}
				}
				if(insertAsAllowed)
				{
					// The new pinID comes from DatabaseManager's sequence, although the row is
					// written through the PinProtector connection.
					long pinID = DatabaseManager.getInstance().getNextSequenceId("vbGALMETIX");
					long curTime = System.currentTimeMillis();
					sql = new StringBuilder()
						.append("insert into vbGALMETIX (pinID, pinNo, galmeTix, pinStatus, firstRegistrationTime, lastRegistrationTime) values(")
						.append(pinID)
						.append(", ?, ? ,")
						.append(IMEIDAO.allowedStatus)
						.append(",")
						.append(curTime)
						.append(",")
						.append(curTime)
						.append(");")
						.toString();
					bindPinAndIMEI = true;
				}
				else
				{
					long pinID = DatabaseManager.getInstance().getNextSequenceId("vbGALMETIX");
					long curTime = System.currentTimeMillis();
					sql = new StringBuilder()
						.append("insert into vbGALMETIX (pinID, pinNo, galmeTix, pinStatus, firstRegistrationTime, lastRegistrationTime) values(")
						.append(pinID)
						.append(", ?, ? ,")
						.append(IMEIDAO.blockedStatus)
						.append(",")
						.append(curTime)
						.append(",")
						.append(curTime)
						.append(");")
						.toString();
					bindPinAndIMEI = true;
				}
			}
			if(bindPinAndIMEI)
			{
				// The plain Statement is closed before it is replaced; assigning the prepared
				// statement to stmt lets the finally block close it.
				stmt.close();
				PreparedStatement pstmt = cn.prepareStatement(sql);
				stmt = pstmt;
				// The parameter order follows the column list: pinNo first, then galmeTix.
				pstmt.setString(1, pin);
				pstmt.setString(2, imeiNumber);
				pstmt.execute();
			}
			else
			{
				stmt.execute(sql);
			}
		}
		catch (Exception e) 
		{
			//leave it. no need to disturb main buissness logic.		
		}
		finally
		{
			try
			{
				if(stmt != null)
				{
					stmt.close();
				}
			}
			catch(Throwable t)
			{}
			try
			{
				if(cn != null)
				{
					DatabaseManagerPinProtector.getInstance().freeConnection(cn);
				}
			}
			catch(Exception e)
			{}
		}
	}
	
	// master IMEIs are always valid; otherwise the PIN/IMEI registration must be allowed
	public boolean checkIMEIValidity(String pin, String imeiNumber)
	{
		if(MasterIMEIRepository.getInstance().getMasterIMEIDTOByIMEI(imeiNumber) != null)
		{
			return true;
		}
		else
		{
			ArrayList<PINIMEIDTO> pinIMEIDTOList = GALMETIXRepository.getInstance().getPINIMEIDTOListByIMEI(imeiNumber);
			if(pinIMEIDTOList != null)
			{
				for(int i = 0;i<pinIMEIDTOList.size();i++)
				{
					PINIMEIDTO tempDto = pinIMEIDTOList.get(i);
					if(tempDto.getStatus() == IMEIDAO.blockedIMEIStatus)
					{
						return false;
					}
				}
			}
		}
		boolean validIMEI = false;
		PINIMEIDTO pinIMEIDTO = null;
		if( (pinIMEIDTO = GALMETIXRepository.getInstance().getPINIMEIDTOByGALMETIX(pin, imeiNumber)) != null )
		{
			if(pinIMEIDTO.getStatus() == IMEIDAO.allowedStatus)
			{
				validIMEI = true;//means allowed
			}
		}
		return validIMEI;
	}
}
