/*
 * Shares EndPointHeader's int name, host and port pairs, without the tag, and adds a pair for the
 * whole header. Ints default to 0 and m_Header to false.
 */
package obnenia;

public class PAssertedIdentityHeader 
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
	 
	 public int m_PAssertedIdentityHeader;
	 public int m_PAssertedIdentityHeaderLength;
}
