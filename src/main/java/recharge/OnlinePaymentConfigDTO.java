package recharge;

// a row of vbPaymentGatewayCredentials: the PayPal NVP credentials of an account and its tax
public class OnlinePaymentConfigDTO {

	public static int ONLINE_PAYMENT_TAX_TYPE_PERCENTAGE = 0;
	public static int ONLINE_PAYMENT_TAX_TYPE_FIXED = 1;

	public int isLiveAccount;
	private String apikey;
	private String transactionkey;
	private String signaturekey;
	private String paypalID;
	private double taxAmount;
	// the table has no tax type column: cpcTax is a percentage
	private int taxType = ONLINE_PAYMENT_TAX_TYPE_PERCENTAGE;
	private long accountid;
	private short paymentgatewaytype;

	public String getApikey() {
		return apikey;
	}
	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
	public String gettransactionkey() {
		return transactionkey;
	}
	public void settransactionkey(String transactionkey) {
		this.transactionkey = transactionkey;
	}
	public String getsignaturekey() {
		return signaturekey;
	}
	public void setsignaturekey(String signaturekey) {
		this.signaturekey = signaturekey;
	}
	public void setpaypalID(String paypalID) {
		this.paypalID = paypalID;
	}
	public double getTaxAmount() {
		return taxAmount;
	}
	public void setTaxAmount(double taxAmount) {
		this.taxAmount = taxAmount;
	}
	public int getTaxType() {
		return taxType;
	}
	public long getaccountid() {
		return accountid;
	}
	public void setaccountid(long accountid) {
		this.accountid = accountid;
	}
	public short getpaymentgatewaytype() {
		return paymentgatewaytype;
	}
	public void setpaymentgatewaytype(short paymentgatewaytype) {
		this.paymentgatewaytype = paymentgatewaytype;
	}
}
