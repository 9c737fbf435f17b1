package util;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/**
 * The limits of a balance transfer (vbBalanceTransferLimit): the row of the sending account,
 * else the default row (btlAccountID = 0). No row means no limit and no fee.
 * btlMinAmount / btlMaxAmount bound one transfer (0 = no bound); btlTransferFee is "N" or "N%".
 */
public class BalanceTransferLimitUtil {

	static Logger logger = Logger.getLogger(BalanceTransferLimitUtil.class);
	public static final long DEFAULT_ACCOUNT_ID = 0;

	public BalanceTransferLimitDTO getBalanceTransferLimitSettings(long accountID, double transferAmount) throws Exception {

		BalanceTransferLimitDTO limitDTO = null;
		if (transferAmount <= 0) {
			limitDTO = new BalanceTransferLimitDTO();
			limitDTO.limitReason = "transfer amount " + transferAmount + " is not positive";
			return limitDTO;
		}
		Connection cn = null;
		PreparedStatement ps = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			ps = cn.prepareStatement("select btlMinAmount, btlMaxAmount, btlTransferFee from vbBalanceTransferLimit"
					+ " where btlAccountID in (?, ?) order by btlAccountID = ? desc limit 1");
			ps.setLong(1, accountID);
			ps.setLong(2, DEFAULT_ACCOUNT_ID);
			ps.setLong(3, accountID);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				double minAmount = rs.getDouble("btlMinAmount");
				double maxAmount = rs.getDouble("btlMaxAmount");
				String transferFee = rs.getString("btlTransferFee");

				limitDTO = new BalanceTransferLimitDTO();
				if (transferFee != null && transferFee.trim().length() > 0) {
					limitDTO.transferFee = transferFee.trim();
				}
				if (minAmount > 0 && transferAmount < minAmount) {
					limitDTO.limitReason = "transfer amount " + transferAmount + " is below the minimum " + minAmount;
				}
				else if (maxAmount > 0 && transferAmount > maxAmount) {
					limitDTO.limitReason = "transfer amount " + transferAmount + " is above the maximum " + maxAmount;
				}
			}
			rs.close();
		}
		finally {
			if (ps != null) {
				try { ps.close(); } catch (Exception e) { }
			}
			if (cn != null) {
				DatabaseManager.getInstance().freeConnection(cn);
			}
		}
		logger.debug("balance transfer limit of " + accountID + " for " + transferAmount + ": "
				+ (limitDTO == null ? "none" : "reason=" + limitDTO.limitReason + " fee=" + limitDTO.transferFee));
		return limitDTO;
	}
}
