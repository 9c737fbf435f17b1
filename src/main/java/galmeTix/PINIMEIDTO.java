/*
 * Carries one vbGALMETIX row between GALMETIXRepository and IMEIDAO: its pinID, PIN, IMEI, status
 * and last registration time.
 */
package galmeTix;

public class PINIMEIDTO
{
	/**
	 * Stays unassignedStatus (0) until setStatus is called; rows loaded by GALMETIXRepository
	 * always receive their stored pinStatus.
	 */
	public int m_status = IMEIDAO.unassignedStatus;
	public long m_pinID;
	/**
	 * Read as the same long value that IMEIDAO writes from System.currentTimeMillis().
	 */
	public long m_lastRegistrationTime;
	public String m_pinNO;
	public String m_imeiNO;

	public long getPinID()
	{			
		return m_pinID;
	}		
	public void setPinID(long p_pinID)
	{			
		this.m_pinID=p_pinID;
	}
	public String getPinNO()
	{
		return m_pinNO;
	}		
	public void setPinNO(String p_pinNO)
	{			
		this.m_pinNO=p_pinNO;
	}
	public String getImeiNO()
	{
		return m_imeiNO;
	}		
	public void setImeiNO(String p_imeiNO)
	{			
		this.m_imeiNO=p_imeiNO;
	}
	
	public int getStatus()
	{
		return m_status;
	}		
	public void setStatus(int p_status)
	{			
		this.m_status=p_status;
	}
	
	public long getLastRegistrationTime()
	{
		return m_lastRegistrationTime;
	}		
	public void setLastRegistrationTime(long p_lastRegistrationTime)
	{			
		this.m_lastRegistrationTime=p_lastRegistrationTime;
	}
	
		
}
