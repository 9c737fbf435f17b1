/*
 * Network type, address type and address of an SDP connection, as int and Length pairs.
 */
package obnenia;

public class SdpConnection {

	public int m_NetworkType = 0;
	public int m_NetworkTypeLength = 0;
	public int m_AddressType = 0;
	public int m_AddressTypeLength = 0;
	public int m_Address = 0;
	public int m_AddressLength = 0;

}
