package obnenia;

/**
 * Seven public boolean flags whose names start with m_sdp, all false after construction. Nothing
 * in this class sets any of them true, so callers read and set them directly.
 */
public class DeclareExistVariable
{
	public boolean m_sdpOwner;    		
	public boolean m_sdpVersion;    			
	public boolean m_sdpSession;     	
	public boolean m_sdpConnection;				
	public boolean m_sdpSessionTime;		
	public boolean m_sdpMedia;			
	public boolean m_sdpMediaAttribute;		
	
	public DeclareExistVariable()
	{		
		m_sdpOwner = false;    		
		m_sdpVersion = false;    			
		m_sdpSession = false;     	
		m_sdpConnection = false;				
		m_sdpSessionTime = false;		
		m_sdpMedia = false;			
		m_sdpMediaAttribute = false;	
	}
}
