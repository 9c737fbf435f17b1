/*
 * Holds one captured packet with public fields. PacketLogger and RegistraionLogger read it, and
 * only RegistraionLogger stores packetType.
 */
package util.logger;

public class PacketLoggerDTO {
	public long m_Id;
	public long m_timeStamp;
	public short m_direction;
	public String m_remoteIP;
	public String m_callId;
	public String m_switchIP;
	public byte[] m_content;
	public int m_remotePort;
	public int m_switchPort;
	
	public int packetType;

}
