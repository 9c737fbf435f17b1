/*
 * Holds the parts of a refer target as int and Length pairs, including a call ID and tags.
 * m_hasReferToHeader marks whether the header is present.
 */
package obnenia;

public class ReferToHeader {
	
	public boolean m_hasReferToHeader = false;

	public int m_UserDisplayName;
	public int m_UserDisplayNameLength;
	
	public int m_UserName;
	public int m_UserNameLength;
	
	public int m_UserHostName;
	public int m_UserHostNameLength;
	
	public int m_Port;
	public int m_PortLength;
	
	public int m_ReplaceCallID;
	public int m_ReplaceCallIDLength;
	
	public int m_FromTag;
	public int m_FromTagLength;
	
	public int m_ToTag;
	public int m_ToTagLength;
	
	/**
	 * String forms of the call ID and tags. They are null until assigned.
	 */
	public String referedCallID;
	public String referedFromTag;
	public String referedToTag;
	
}
