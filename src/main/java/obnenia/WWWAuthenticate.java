/*
 * A behaviour-free record of public fields: a boolean flag that starts false, then int fields in
 * pairs, each value field followed by its Length partner (m_AuthRealm with m_AuthRealmLength, for
 * example). Every int starts at 0 until other code fills it in.
 */
package obnenia;

public class WWWAuthenticate {
	public boolean m_Header 				        = false;
	public int m_AuthUser 					= 0;
	public int m_AuthUserLength 			= 0;
	
	public int m_AuthRealm 					= 0;
	public int m_AuthRealmLength 			= 0;
	    
	public int m_AuthNonce 					= 0;
	public int m_AuthNonceLength 			= 0;

	public int m_AuthUri 					= 0;
	public int m_AuthUriLength 				= 0;
	
	public int m_AuthAlgo 					= 0;
	public int m_AuthAlgoLength 			= 0;
	
	public int m_AuthResponse 				= 0;
	public int m_AuthResponseLength 		= 0;

    public int m_AuthDomain                 = 0;
    public int m_AuthDomainLength           = 0;
	
	public int m_AuthQop 					= 0;
	public int m_AuthQopLength 				= 0;
	
	public int m_AuthOpaque 				= 0;
	public int m_AuthOpaqueLength 			= 0;
	
	public int m_AuthStale 					= 0;
	public int m_AuthStaleLength 			= 0;
	
	public int m_AuthNc 					= 0;
	public int m_AuthNcLength 				= 0;
}
