/*
 * Top-level holder for a parsed SDP body. It keeps presence flags, int and Length pairs for
 * version, session name and information, and lists of owner, time, connection and media entries.
 * SdpMedia objects added to its media list carry their own attributes.
 */
package obnenia;

import java.util.Vector;

public class SdpMessage {

	public boolean m_sdpOwner  = false;
	public boolean m_sdpVersion = false;
	public boolean m_sdpSession = false;
	public boolean m_sdpSessionTime = false;
	public boolean m_sdpConnection ;
	public boolean m_sdpMedia  = false;
	public boolean m_sdpInformation ;
	public int m_headerSdpVesrion ;
	public int m_headerSdpVesrionLength ;
	public int m_headerSdpSessionName ;
	public int m_headerSdpSessionNameLength ;
	public int m_headerSessionInformation ;
	public int m_headerSessionInformationLength ;
	/**
	 * The constructor does not create this object, so it stays null until set, whereas the
	 * connection list below always exists.
	 */
	public SdpConnection m_SdpConnection;
	public Vector<SdpConnection> m_headerSdpConnectionList;
	public Vector<int[]> m_headerSdpOwner;
	public Vector<int[]> m_headerSdpTime;
	public Vector<SdpMedia> m_headerSdpMediaList;

	/**
	 * Creates all four vectors empty, so callers can add to them without null checks. The flags
	 * and int pairs are set to false and zero, the same values Java would give them anyway.
	 */
	public SdpMessage() {
		m_sdpConnection = false;
		m_sdpInformation = false;
		m_headerSdpVesrion = 0;
		m_headerSdpVesrionLength = 0;
		m_headerSdpSessionName = 0;
		m_headerSdpSessionNameLength = 0;
		m_headerSessionInformation = 0;
		m_headerSessionInformationLength = 0;
		m_headerSdpOwner = new Vector<int[]>();
		m_headerSdpConnectionList = new Vector<SdpConnection>();
		m_headerSdpMediaList = new Vector<SdpMedia>();
		m_headerSdpTime = new Vector<int[]>();
	}

}
