/*
 * Plain holder for one destination row, with its numeric ID, code and name, filled in and cached
 * by DestinationRepository during reload.
 */
package destination;

public class DestinationDTO {
	public long m_destinationID;
	public String m_destinationCode;
	public String m_destinationName;

	
	public long getDestinationID() {
		return m_destinationID;
	}

	public void setDestinationID(long p_destinationID) {
		m_destinationID = p_destinationID;
	}

	public String getDestinationCode() {
		return m_destinationCode;
	}

	public void setDestinationCode(String p_destinationCode) {
		m_destinationCode = p_destinationCode;
	}

	
	

}
