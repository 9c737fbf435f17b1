/*
 * Groups int value and length pairs named for an endpoint's display name, user, host, port and
 * tag, plus a flag; new instances start with every int 0 and m_Header false.
 */
package obnenia;

public class EndPointHeader 
{
			public boolean m_Header;
		    public int m_UserDisplayName=0;
		    public int m_UserDisplayNameLength=0;
		
		    public int m_UserName=0;
		    public int m_UserNameLength=0;
		
		    public int m_UserHostName=0;
		    public int m_UserHostNameLength=0;
		
		    public int m_Port=0;
		    public int m_PortLength=0;
		    
		    public int m_Tag=0;
		    public int m_TagLength=0;
		    
		    
		
		    public EndPointHeader()
		    {
		        m_Header=false;
		        m_Tag=0;
		        m_TagLength=0;
		    }
}
