package util;

// the limits of one balance transfer, as read from vbBalanceTransferLimit
public class BalanceTransferLimitDTO {
	// set when the transfer is refused, null otherwise
	public String limitReason;
	// the fee taken from the transferred amount: an amount ("N") or a percentage of it ("N%"), null for none
	public String transferFee;
}
