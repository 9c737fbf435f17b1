/*
 * Pairs a boolean m_Header, starting false, with an empty Vector of int arrays.
 */
package obnenia;

import java.util.Vector;

public class Accept {

	public boolean m_Header;
	public Vector<int[]> m_acceptRange;

	public Accept() 
	{
		m_acceptRange = new Vector<int[]>();
		m_Header = false;
	}
}
