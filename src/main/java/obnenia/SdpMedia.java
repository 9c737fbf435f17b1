/*
 * One SDP media entry: type, port and transport pairs, payloads as int arrays, and an attribute
 * object.
 */
package obnenia;

import java.util.Vector;

public class SdpMedia {

	public int m_mediaType = 0;
	public int m_mediaTypeLength = 0;
	public int m_mediaPort = 0;
	public int m_mediaPortLength = 0;
	public int m_transport = 0;
	public int m_transportLength = 0;
	public Vector<int[]> m_payloadList = new Vector<int[]>();
	public boolean m_sdpMediaAttribute = false;
	/**
	 * Created up front, so it is never null, even while m_sdpMediaAttribute is false.
	 */
	public SdpMediaAttribute m_SdpMediaAttribute = new SdpMediaAttribute();

}
