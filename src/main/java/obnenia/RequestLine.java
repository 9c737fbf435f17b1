/*
 * Int and Length pairs for the request line's user, host and port.
 */
package obnenia;

public class RequestLine {

	public int m_UserName = 0;
	public int m_UserNameLength = 0;
	public int m_HostName = 0;
	public int m_HostNameLength = 0;
	public int m_Port = 0;
	public int m_PortLength = 0;

}
