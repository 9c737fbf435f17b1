/*
 * Holds an m_Header flag, set false, and an empty Vector of int arrays in m_AllowName.
 */
package obnenia;

import java.util.Vector;

public class Allow {

	public boolean m_Header;
	public Vector<int[]> m_AllowName;

	public Allow() {
		m_Header = false;
		m_AllowName = new Vector<int[]>();
	}
}
