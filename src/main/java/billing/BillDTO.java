/*
 * Per-call billing result holding an originating side and a terminating side, each with a
 * duration, an amount, a destination code and a rate ID. Both sides start out marked missing with
 * zero values and rate ID -1. Calling setOriginatingBill or setTerminatingBill clears that side's
 * missing flag and records its numbers. The SetXxxMissing methods can set either flag back
 * explicitly, and toString dumps every field except the rate IDs for logging.
 */
package billing;

public class BillDTO 
{
	/**
	 * Stays true until that side's bill is set, so a reader can tell "not billed" apart from a
	 * real zero amount.
	 */
	boolean m_isOriginatingMissing = true;
	boolean m_isTerminatingMissing = true;
	int m_originatingBillDuration = 0;
	double m_originatingBillAmount = 0;
	int m_terminatingBillDuration = 0;
	double m_terminatingBillAmount = 0;
	String m_terDestinationCode = null;
	String m_orgDestinationCode = null;
	
	public void setOrgDestinationCode(String p_orgDestinationCode)
	{
		m_orgDestinationCode = p_orgDestinationCode;
	}
	
	public String getOrgDestinationCode()
	{
		return m_orgDestinationCode;
	}
	
	/**
	 * The int argument is stored as the originating billed duration. Any call to this method marks
	 * the originating side as present, even when the amount is 0.
	 */
	public void setOriginatingBill(int p_isOriginatingMissing, double p_originatingBillAmount)
	{
		m_isOriginatingMissing = false;
		m_originatingBillDuration = p_isOriginatingMissing;
		m_originatingBillAmount = p_originatingBillAmount;
	}
	
	/**
	 * Mirrors setOriginatingBill: the int argument is stored as the terminating duration and the
	 * side is marked present.
	 */
	public void setTerminatingBill(int p_isTerminatingMissing, double p_terminatingBillAmount)
	{
		m_isTerminatingMissing = false;
		m_terminatingBillDuration = p_isTerminatingMissing;
		m_terminatingBillAmount = p_terminatingBillAmount;
	}

	public boolean isOriginatingMissing() 
	{
		return m_isOriginatingMissing;
	}

	public boolean isTerminatingMissing() 
	{
		return m_isTerminatingMissing;
	}
	
	/**
	 * Lets a caller mark a side missing again after a bill was set. The stored duration and amount
	 * are left unchanged.
	 */
	public void SetOriginatingMissing(boolean value)
	{
		m_isOriginatingMissing = value;
	}
	
	public void SetTerminatingMissing(boolean value)
	{
		m_isTerminatingMissing = value;
	}

	public int getOriginatingBillDuration() 
	{
		return m_originatingBillDuration;
	}

	public int getTerminatingBillDuration() 
	{
		return m_terminatingBillDuration;
	}

	public double getOriginatingBillAmount() 
	{
		return m_originatingBillAmount;
	}

	public double getTerminatingBillAmount() 
	{
		return m_terminatingBillAmount;
	}

	public String getTerDestinationCode() 
	{
		return m_terDestinationCode;
	}
	
	public void setTerDestinationCode(String p_terDestinationCode)
	{
		m_terDestinationCode = p_terDestinationCode;
	}
	
	public String toString()
	{
		String out="";
		out+="\nm_isOriginatingMissing = " + m_isOriginatingMissing;
		out+="\nm_isTerminatingMissing = " + m_isTerminatingMissing;
		out+="\nm_originatingBillDuration = " + m_originatingBillDuration;
		out+="\nm_originatingBillAmount = " + m_originatingBillAmount;
		out+="\nm_terminatingBillDuration = " + m_terminatingBillDuration;
		out+="\nm_terminatingBillAmount = " + m_terminatingBillAmount;
		out+="\nm_terDestinationCode = " + m_terDestinationCode;
		out+="\nm_orgDestinationCode = " + m_orgDestinationCode;
		
		return out;
	}

	/**
	 * -1 means no originating rate has been recorded.
	 */
	long m_orgRateID = -1;
	public void setOrgRateID(long p_orgRateID)
	{
		m_orgRateID = p_orgRateID;
	}
	
	public long getOrgRateID()
	{
		return m_orgRateID;
	}

	/**
	 * -1 means no terminating rate has been recorded.
	 */
	long m_terRateID = -1;
	public void setTerRateID(long p_terRateID)
	{
		m_terRateID = p_terRateID;
	}
	
	public long getTerRateID()
	{
		return m_terRateID;
	}
	
}
