/*
 * Holds the display name, user, host and port of the referring party as int and Length pairs, all
 * zero by default.
 */
package obnenia;

/**
 * Implementation for REFERRED-BY Header fields. 
 *
 */

public class ReferedByHeader {
	
	public int m_UserDisplayName;
	public int m_UserDisplayNameLength;
	
	public int m_UserName;
	public int m_UserNameLength;
	
	public int m_UserHostName;
	public int m_UserHostNameLength;
	
	public int m_Port;
	public int m_PortLength;

}
