/*
 * Keeps route entries as int arrays in m_recRoute, plus int pairs for the first route and an LR
 * part. The constructor's all-zero, false state is what SIPDTO's shared NULL_RECORD_ROUTE
 * placeholder relies on.
 */
package obnenia;

import java.util.Vector;

public class RecordRoute {

	public boolean m_Header;
	public Vector<int[]> m_recRoute = new Vector<int[]>();
	public int m_routeStartIndex;
	public int m_routeLength;
	public boolean m_isLRfoundInFirstRoute;
	public int m_startIndexOfLR;
	public int m_LRLength;
	public int m_startIndexOfFirstRoute;
	public int m_firstRouteLength;

	public RecordRoute() {
		m_Header = false;
		m_routeStartIndex = 0;
		m_routeLength = 0;
		m_isLRfoundInFirstRoute = false;
		m_startIndexOfLR = 0;
		m_LRLength = 0;
		m_startIndexOfFirstRoute = 0;
		m_firstRouteLength = 0;
	}

}
