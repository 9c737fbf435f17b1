/*
 * Mutable record of one client gateway category row, filled by
 * ClientGatewayCategoryRepository.reload.
 */
package gateway;

public class ClientGatewayDTO {
	public static final short ICX = 1;
	public static final short OTHER_OPERATOR = 2;
	public static final short BDIX = 5;

	public long m_clientGtwayTypeID;
	public long m_accountID;
	public long m_gatewayID;
	public short m_gatewayType;

}
