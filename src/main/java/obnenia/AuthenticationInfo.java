/*
 * Public data holder with an m_Header flag and fourteen int pairs, each a value field and its
 * matching Length field. The constructor sets every field to false or zero, and nothing in the
 * class changes them later, so callers fill in and read the fields directly.
 */
package obnenia;

public class AuthenticationInfo 
{
	public boolean m_Header;
	public int m_AuthUser;
	public int m_AuthUserLength;;
	public int m_AuthRealm;
	public int m_AuthRealmLength;
	public int m_AuthNonce;
	public int m_AuthNonceLength;
	public int m_AuthCnonce;;
	public int m_AuthCnonceLength;
	public int m_AuthUri;
	public int m_AuthUriLength;
	public int m_AuthAlgo;
	public int m_AuthAlgoLength;
	public int m_AuthResponse;
	public int m_AuthResponseLength;
	public int m_AuthDomain;
	public int m_AuthDomainLength;
	public int m_AuthQop;
	public int m_AuthQopLength;
	public int m_AuthOpaque;
	public int m_AuthOpaqueLength;
	public int m_AuthStale;
	public int m_AuthStaleLength;
	public int m_AuthNC;
	public int m_AuthNCLength;
	/**
	 * Authorization carries the first twelve pairs; the m_AuthRsPauth and m_AuthNextNonce pairs
	 * exist only here.
	 */
	public int m_AuthRsPauth;
	public int m_AuthRsPauthLength;
	public int m_AuthNextNonce;
	public int m_AuthNextNonceLength;


	/**
	 * These assignments repeat Java's defaults for a new object, so a fresh instance always starts
	 * with every pair at zero; add a line here when adding a pair to keep that visible.
	 */
	public AuthenticationInfo()
	{
		m_Header = false;
		m_AuthUser = 0;
		m_AuthUserLength = 0;
		m_AuthRealm = 0;;
		m_AuthRealmLength = 0;
		m_AuthNonce = 0;
		m_AuthNonceLength = 0;
		m_AuthCnonce = 0;
		m_AuthCnonceLength = 0;
		m_AuthUri = 0;
		m_AuthUriLength = 0;
		m_AuthAlgo = 0;
		m_AuthAlgoLength = 0;
		m_AuthResponse = 0;
		m_AuthResponseLength = 0;
		m_AuthDomain = 0;
		m_AuthDomainLength  = 0;
		m_AuthQop = 0;
		m_AuthQopLength = 0;
		m_AuthOpaque = 0;
		m_AuthOpaqueLength = 0;
		m_AuthStale = 0;
		m_AuthStaleLength = 0;
		m_AuthNC = 0;
		m_AuthNCLength = 0;
		m_AuthRsPauth = 0;
		m_AuthRsPauthLength = 0;
		m_AuthNextNonce = 0;
		m_AuthNextNonceLength = 0;


	}

}
