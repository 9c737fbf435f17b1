/*
 * Public data holder with an m_Header flag and twelve int pairs, each a value field followed by
 * its length field, from m_UserDisplayName through m_ContactHeader. Callers write and read the
 * fields directly; the class has no methods besides the constructor.
 */
package obnenia;

public class Contact 
{
	public boolean m_Header;
	public int m_UserDisplayName;
	public int m_UserDisplayNameLength;
	public int m_UserName;
	public int m_UserNameLength;
	public int m_UserHostName;
	public int m_UserHostNameLength;
	public int m_Port;
	public int m_PortLength;
	public int m_Transport;
	public int m_TransportLength;
	public int m_User;
	public int m_UserLength;
	public int m_Priority;
	public int m_PriorityLength;
	public int m_Expires;
	public int m_ExpiresLength;
	public int m_ParamUser;
	public int m_ParamUserLength;
	public int m_rinstance;
	public int m_rinstancelength;
	public int m_starPosition;
	public int m_starLength;
	
	public int m_ContactHeader;
	public int m_ContactHeaderLength;

	/**
	 * Every field up to m_starPosition is assigned zero here; m_starLength, m_ContactHeader and
	 * m_ContactHeaderLength are not assigned and start at zero only through Java's field defaults.
	 */
	public Contact()
	{
		m_Header =  false;
		m_UserDisplayName = 0;
		m_UserDisplayNameLength = 0;
		m_UserName = 0;
		m_UserNameLength = 0;
		m_UserHostName = 0;
		m_UserHostNameLength = 0;
		m_Port = 0;
		m_PortLength = 0;
		m_Transport = 0;
		m_TransportLength = 0;
		m_User = 0;
		m_UserLength = 0;
		m_Priority = 0;
		m_PriorityLength = 0;
		m_Expires = 0;
		m_ExpiresLength = 0;
		m_ParamUser = 0;
		m_ParamUserLength = 0;
		m_rinstance = 0;
		m_rinstancelength = 0;
		m_starPosition = 0;
		
	}
}
