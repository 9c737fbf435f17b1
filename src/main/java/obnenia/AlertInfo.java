/*
 * Holds an m_Header flag, set false, and an empty Vector of int arrays in m_AbsoluteUri.
 */
package obnenia;

import java.util.Vector;

public class AlertInfo {

	public boolean m_Header;
	public Vector<int[]> m_AbsoluteUri;

	public AlertInfo() {
		m_AbsoluteUri = new Vector<int[]>();
		m_Header = false;
	}
}
