/*
 * Mutable record of one vbGtway row as cached by GatewayRepository. That repository looks the
 * record up by gateway ID or by a key built from IP, port and type ID, so those three fields must
 * match the key it was indexed under.
 */
package gateway;

public class GatewayDTO  {
	public long m_gatewayID;
    public String m_gatewayIP;
    /**
     * Defaults to 1, which getGatewayType reports as "Originating".
     */
    public int m_gatewayTypeID = 1;
    public long m_accountID;
    private String m_gatewayUserName;
    private String m_gatewayUserPassword;
    /**
     * Defaults to 5060; GatewayRepository.reload overwrites it with the gtPort column.
     */
    public int m_gatewayPort=5060;

    public long getGatewayID(){
        return m_gatewayID;
    }
    public void setGatewayID(long p_gatewayID){
        m_gatewayID = p_gatewayID;
    }
    public String getGatewayIP(){
        return m_gatewayIP;
    }
    public void setGatewayIP(String p_gatewayIP){
        m_gatewayIP = p_gatewayIP;
    }
    public int getGatewayTypeID(){
        return m_gatewayTypeID;
    }
    public void setGatewayTypeID(int p_gatewayTypeID){
        m_gatewayTypeID = p_gatewayTypeID;
    }
	/**
	 * Maps type IDs 1 to 3 to labels, and any other value to null; for example, 3 gives "Both",
	 * the type GatewayRepository.getGateway falls back to.
	 */
	public String getGatewayType() {		
		switch (m_gatewayTypeID) {
		case 1:
			return "Originating";
		case 2:
			return "Terminating";
		case 3:
			return "Both";
		default:
			return null;
		}
	}
    public long getAccountID(){
        return m_accountID;
    }
    public void setAccountID(long p_accountID){
        m_accountID = p_accountID;
    }
    public String getGatewayUserName(){
        return m_gatewayUserName;
    }
    public void setGatewayUserName(String p_gatewayUserName){
        m_gatewayUserName = p_gatewayUserName;
    }
    public String getGatewayUserPassword(){
        return m_gatewayUserPassword;
    }
    public void setGatewayUserPassword(String p_gatewayUserPassword){
        m_gatewayUserPassword = p_gatewayUserPassword;
    }
}
