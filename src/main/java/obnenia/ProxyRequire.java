/*
 * Flags the header and collects its entries as int arrays.
 */
package obnenia;

import java.util.Vector;

public class ProxyRequire {

	public boolean m_Header = false;
	public Vector<int[]> m_ProxyName = new Vector<int[]>();

}
