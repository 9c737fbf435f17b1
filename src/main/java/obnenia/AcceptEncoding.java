/*
 * Holds an m_Header flag, left at Java's default false, and an empty Vector of int arrays.
 */
package obnenia;

import java.util.Vector;

public class AcceptEncoding {

	public boolean m_Header;
	public Vector<int[]> m_acceptEncodingName;

	public AcceptEncoding() {
		m_acceptEncodingName = new Vector<int[]>();

	}
}
