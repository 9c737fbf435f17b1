/*
 * Holds one call rate row as public fields that RateRepository fills directly, with getters and
 * setters for most of them; taxPercentage and the connection fee have none.
 */
package rate;

public class RateDTO 
{
	/**
	 * Values for m_isSlotted; a new RateDTO starts as slotted until a load copies crIsSlotted over
	 * it.
	 */
	public static final int RATE_TYPE_SLOTTED	= 1;
	public static final int RATE_TYPE_FLAT		= 2;
	public long m_rateID;
	public int m_firstInterval;
	public int m_incrementInterval;
	public int m_gracePeriod;
	public double m_connectionFee;
	public int m_failedCallDuration;
	
	public int m_isSlotted 		= RATE_TYPE_SLOTTED;
	public double m_flatRate;
	/**
	 * Filled from crTaxPercentage by the repository and read or written only as a field.
	 */
	public double taxPercentage;
	public RateDTO()
	{
		// Doubles already default to 0, so this assignment leaves the value unchanged.
		m_connectionFee = 0;
	}
	public void setFailedCallDuration (int p_failedCallDuration)
	{
		m_failedCallDuration = p_failedCallDuration;
	}
	public int getFailedCallDuration ()
	{
		return m_failedCallDuration;
	}	
	public long getRateID() 
	{
		return m_rateID;
	}
	public void setRateID(long p_rateID) 
	{
		this.m_rateID = p_rateID;
	}
	public int getFirstInterval() 
	{
		return m_firstInterval;
	}
	public void setFirstInterval(int p_firstInterval) 
	{
		this.m_firstInterval = p_firstInterval;
	}
	public int getIncrementInterval() 
	{
		return m_incrementInterval;
	}
	public void setIncrementInterval(int p_incrementInterval) 
	{
		this.m_incrementInterval = p_incrementInterval;
	}
	public int getGracePeriod() 
	{
		return m_gracePeriod;
	}
	public void setGracePeriod(int p_gracePeriod) 
	{
		this.m_gracePeriod = p_gracePeriod;
	}
	public int getIsSlotted() 
	{
		return m_isSlotted;
	}
	public void setIsSlotted(int p_isSlotted) 
	{
		this.m_isSlotted = p_isSlotted;
	}
	
	public double getFlatRate() 
	{
		return m_flatRate;
	}
	public void setFlatRate(double p_flatRate) 
	{
		this.m_flatRate = p_flatRate;
	}
	
}
