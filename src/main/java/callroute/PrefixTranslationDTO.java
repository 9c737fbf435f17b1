/*
 * Holds one prefix translation row: the account it applies to, the incoming prefix to match and
 * the prefix that replaces it. PrefixTranslationRepository sets the account and both prefixes but
 * not the translation ID, which stays 0.
 */
package callroute;

/**
 * holds a routing prefix translation for an account
 */
public class PrefixTranslationDTO {
	
	private long m_TranslationID;
	private long m_AccountID;
	private String m_IncomingPrefix;
	private String m_ReplacementPrefix;
	
	

	public long getTranslationID() {
		return m_TranslationID;
	}
	public void setTranslationID(long p_TranslationID) {
		this.m_TranslationID = p_TranslationID;
	}
	public long getAccountID() {
		return m_AccountID;
	}
	public void setAccountID(long p_AccountID) {
		this.m_AccountID = p_AccountID;
	}
	public String getIncomingPrefix() {
		return m_IncomingPrefix;
	}
	public void setIncomingPrefix(String p_IncomingPrefix) {
		this.m_IncomingPrefix = p_IncomingPrefix;
	}
	public String getReplacementPrefix() {
		return m_ReplacementPrefix;
	}
	public void setReplacementPrefix(String p_ReplacementPrefix) {
		this.m_ReplacementPrefix = p_ReplacementPrefix;
	}
	
	
	

}
