/*
 * A behaviour-free record of public fields: one boolean flag that starts false and int fields that
 * start at 0, most of them paired with a matching Length field, all set and read by other code.
 */
package obnenia;

public class Via {
	public boolean m_Header            = false;
	public int m_ParamSentByAddress    = 0;
	public int m_ParamSentByAddressLength    = 0;
	public int m_ParamSentByPort       = 0;
        public int m_ParamSentByPortLength  = 0;
	public int m_ParamRport            = 0;
	public int m_ParamRportLength            = 0;
	public int m_ParamBranch           = 0;
	public int m_ParamBranchLength            = 0;
	public int m_ParamReceived			= 0;
	public int m_ParamReceivedLength			= 0;
	public int m_ViastartIndex			= 0;
	public int m_ViaLength				= 0;
			
	public int m_OtherViaStartIndex     = 0;
}
