/*
 * Holds the fields parsed from a presence document as int values, each paired with a Length, plus
 * a header flag.
 */
package obnenia;

public class PidfInformationHeader {

	public int m_pidfNote;
	public int m_pidfNoteLength;
	
	public int m_pidfStatus;
	public int m_pidfStatusLength;
	
	public int m_pidfStatusIM;
	public int m_pidfStatusIMLength;
	
	public int m_pidfStatusLocation;
	public int m_pidfStatusLocationLength;
	
	public int m_pidfIcon;
	public int m_pidfIconLength;
	
	public boolean header;
}
