/*
 * Holds one DID calling-card row as loaded by DIDCallingCardRepository: the number, its IVR and
 * registration flags, rate and rate-plan IDs, welcome file, language, owner fields and the list of
 * IPs allowed for it. Some fields are reached through getters and setters, while others are public
 * and written directly by the repository.
 */
package did;

import java.util.ArrayList;

public class DIDCallingCardDTO
{
	/**
	 * These are the values stored in didType through setDidType.
	 */
	public static final int DID_TYPE_CALLING_CARD = 1;
	public static final int DID_TYPE_REGISTRATION = 2;
	public static final int DID_TYPE_CALLBACK = 3;
	private long m_DIDCallingCardID;
	private String m_DIDCallingCardNumber;
	/**
	 * Created empty in the constructor and returned live by getDIDAllowedIPs, so the repository
	 * appends IPs to it in place.
	 */
	private ArrayList<String> m_DIDAllowedIPs;
	private boolean m_MinutesIVR;
	private boolean m_BalanceIVR;
	public long buyingRateID;
	public long sellingRateID;
	public String welcomeFileName;
	public long callbackFirstlegRatePlanID;
	private boolean m_ANIAutoRegistration;
	private boolean m_pinAndDestinationIVR;
	private int didType;
	public byte m_language ;
	/**
	 * Both default to -1 until set. Reload overwrites them through getLong, which yields 0 for a
	 * SQL NULL.
	 */
	public long addedBy = -1;
	public long resellerAccountID = -1;
	
	
	public int getDidType() {
		return didType;
	}

	public void setDidType(int p_didType) {
		this.didType = p_didType;
	}

	
	public boolean getPinAndDestinationIVR() {
		return m_pinAndDestinationIVR;
	}

	public void setPinAndDestinationIVR(boolean p_pinAndDestinationIVR) {
		this.m_pinAndDestinationIVR = p_pinAndDestinationIVR;
	}
	
	public boolean getANIAutoRegistration()
	{
		return m_ANIAutoRegistration;
	}
	
	public void setANIAutoRegistration(boolean p_ANIAuthoRegistration)
	{
		m_ANIAutoRegistration = p_ANIAuthoRegistration;
	}

	public long getDIDCallingCardID()
	{
		return m_DIDCallingCardID;
	}

	public void setDIDCallingCardID(long p_DIDCallingCardID)
	{
		m_DIDCallingCardID = p_DIDCallingCardID;
	}

	public String getDIDCallingCardNumber()
	{
		return m_DIDCallingCardNumber;
	}

	public void setDIDCallingCardNumber(String p_DIDCallingCardNumber)
	{
		m_DIDCallingCardNumber = p_DIDCallingCardNumber;
	}

	public ArrayList<String> getDIDAllowedIPs()
	{
		return m_DIDAllowedIPs;
	}

	public void setDIDAllowedIPs(ArrayList<String> p_DIDAllowedIPs)
	{
		m_DIDAllowedIPs = p_DIDAllowedIPs;
	}

	public boolean getMinutesIVR()
	{
		return m_MinutesIVR;
	}

	public void setMinutesIVR(boolean p_MinutesIVR)
	{
		m_MinutesIVR = p_MinutesIVR;
	}

	public boolean getBalanceIVR()
	{
		return m_BalanceIVR;
	}

	public void setBalanceIVR(boolean p_BalanceIVR)
	{
		m_BalanceIVR = p_BalanceIVR;
	}
	
	public DIDCallingCardDTO()
	{
		m_DIDAllowedIPs = new ArrayList<String>();
	}
}
