package obnenia;

/**
 * Holds an m_Header flag and two int pairs, m_CseqNo and m_Method, each with a length field;
 * construction zeroes them all.
 */
public class CSEQ {

	public boolean m_Header;
	public int m_CseqNo;
	public int m_CseqNoLength;
	public int m_Method;
	public int m_MethodLength;

	public CSEQ() {

		m_Header = false;
		m_CseqNo = 0;
		m_CseqNoLength = 0;
		m_Method = 0;
		m_MethodLength = 0;
	}

}
