package obnenia;

/**
 * Public data holder with an m_Header flag and four int pairs, m_AbsoluteUri, m_Method, m_Event
 * and m_Duration, each with a length field. The constructor sets the flag false and every int to
 * zero, and the class has no logic of its own.
 */
public class CallInfo 
{
	public boolean m_Header;
	public int m_AbsoluteUri;
	public int m_AbsoluteaUriLength;
	public int m_Method;
	public int m_MethodLength;
	public int m_Event;
	public int m_EventLength;
	public int m_Duration;
	public int m_DurationLength;
	
	public CallInfo()
	{	
		m_Header = false;
		m_AbsoluteUri = 0;
		m_AbsoluteaUriLength = 0;
		m_Method = 0;
		m_MethodLength = 0;
		m_Event = 0;
		m_EventLength = 0;
		m_Duration = 0;
		m_DurationLength = 0;
	}
}
