/*
 * Public mutable fields holding one account's rate and lease values, read and written directly by
 * callers. The fields given initializers start at -1, 0, an empty string or 60, and the rest take
 * Java defaults of 0, 0.0 or null.
 */
package com.zenratix.accounting;

/*
 * Stores rate and lease details
 */

public class RateAndLeaseDetailsDTO {

	public  int m_firstInterval;
	public  int m_incrementalInterval;
	public int m_gracePeriod ;
	public double m_orignatingFlatRate ;
	public double m_connectionFee ;
	public int m_failedCallDuration;
	public int m_rateType;
	public long m_rateID;
	public long m_accountID;
	public double m_originatingTax;
	public String m_DestCode;
	public double m_AggregateBilledAmount;
	
	public double m_LastLeaseAmount;
	public int m_billedDuration;
	public int m_lastBilledDuration;
	public int m_forwardedDuration;
	public long m_childAccountID = -1;
	public long resellerCDRID = -1;
	public double seltaRaAmount = 0;
	public int overheadDuration = 0;
	public String seltaRaDesc = "";
	public long seltaRaPlanID = -1;
	public int seltaRaForwardDuration = 0;
	public int minInSecond = 60;

}
