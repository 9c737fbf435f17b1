/*
 * Holds one client account's settings: identity, customer, payment and status codes, rate plan
 * IDs, limits, balance, IVR and authentication flags, and key material. ClientRepository.reload
 * fills most fields from one database row, and ClientKeyRepository.reload later writes the key
 * fields into the same object. Both work on the one instance kept in ClientRepository, so a change
 * is visible to every holder of that reference. The constants give the codes stored in the int
 * type fields.
 */
package client;

import clientpackage.ClientPackageDTO;

import java.math.BigInteger;
import java.util.ArrayList;

public class ClientDTO {
	/**
	 * Customer type codes stored in m_customerTypeID; getCustomerType turns each one into a
	 * display label.
	 */
	public static final int CUSTOMER_TYPE_ORIGINATING = 1;
	public static final int CUSTOMER_TYPE_TERMINATING = 2;
	public static final int CUSTOMER_TYPE_BOTH = 3;
	public static final int CUSTOMER_TYPE_RESELLER = 4;

	/**
	 * Named codes for m_paymentType and m_statusID; the setters store any int without checking it
	 * against them.
	 */
	public static final int PAYMENT_TYPE_PREPAID = 1;
	public static final int PAYMENT_TYPE_POSTPAID = 2;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_BLOCKED = 2;
	
	/**
	 * Codes for m_resellerType, which ClientRepository copies straight from the clResellerType
	 * column.
	 */
	public static final int RESELLER_TYPE_RATE_BASED = 1;
	public static final int RESELLER_TYPE_COMMISION_BASED = 2;
	public static final int RESELLER_TYPE_DISTRIBUTOR = 3;

	public static final int PREFIX_TYPE_ORIGINATING = 1;
	public static final int PREFIX_TYPE_TERMINATING = 2;

	private int m_customerTypeID;
	private int m_statusID;
	private int m_paymentType;
	private long m_accountID;
	private long m_parentAccountNo;

	private long m_ratePlanID;
	public String m_billingPassword;
	
	private double m_totalLimit;
	private double m_balance;
	private double m_creditLimit;
	private int m_maxConcurrentCallLimit;
	
	private long m_terRatePlanID;

	/**
	 * Filled from single bytes of a packed column, so the cast makes stored values 128 to 255
	 * negative, e.g. 200 reads back as -56.
	 */
	private byte m_ivrCurrency;
	private byte m_ivrLanguage;

	private boolean m_videoStatus;
	/**
	 * Each flag comes from one byte of the packed authentication column, and any nonzero byte
	 * counts as true.
	 */
	private boolean m_authByIP;
	private boolean m_authByCallerID;
	private boolean m_authByPrefix;
	private boolean m_authByPIN;

	private String m_customerID;
	private boolean m_disableChildIVR;
	private int m_topUpRatePlan;
	
	/**
	 * Starts at 1 from the constructor until a reload overwrites it.
	 */
	private int m_proxymedia;
	public int m_ANIAsCallBackCallerID;
	public long m_ResPartitionID;

	private String clientEmail;

	public double packageBalance;
	public long moneyTransferRatePlanID;
	public boolean callRecord;
	
	/**
	 * privateKey, publicKey, randomSeed, p and q are set by ClientKeyRepository from text columns,
	 * with the text kept in the Str fields below.
	 */
	public BigInteger privateKey;
	public BigInteger publicKey;
	public BigInteger randomSeed;
	public BigInteger p;
	public BigInteger q;
	public BigInteger dp;
	public BigInteger dq;
	public BigInteger qInv;
	public ArrayList<ClientPackageDTO> packageList;
	public long packageID;
	
	public int m_resellerType;
	public String privateKeyStr;
	public String seedStr;
	public String publicKeyStr;
	
	public int durationAfterLastRecharge = 0;
	public double threshHoldAmount;
	
	/**
	 * Defaults until ClientRepository reads the packed IVR column for this client.
	 */
	public boolean playMinIvr = true;
	public boolean playBalanceIVR = false;

	/**
	 * Sets the defaults that differ from Java's zero values: proxy media 1, ANI callback flag 1
	 * and partition -1; ClientRepository overwrites all three for every row it loads.
	 */
	public ClientDTO() {
		m_proxymedia = 1;
		m_ANIAsCallBackCallerID = 1;

		m_ResPartitionID = -1;

		packageBalance = 0;

	}

	public void setTopUpRatePlan(int p_topUpRatePlan) {
		m_topUpRatePlan = p_topUpRatePlan;
	}

	public int getTopUpRatePlan() {
		return m_topUpRatePlan;
	}

	public boolean getDisableChildIVR() {
		return m_disableChildIVR;
	}

	public void setDisableChildIVR(boolean p_disableChildIVR) {
		m_disableChildIVR = p_disableChildIVR;
	}

	public boolean isVideoEnabled() {
		return m_videoStatus;
	}

	public void setVideoStatus(boolean p_videoStatus) {
		m_videoStatus = p_videoStatus;
	}

	public boolean getAuthByIP() {
		return m_authByIP;
	}

	public void setAuthByIP(boolean p_authByIP) {
		m_authByIP = p_authByIP;
	}

	public boolean getAuthByCallerID() {
		return m_authByCallerID;
	}

	public void setAuthByCallerID(boolean p_authByCallerID) {
		m_authByCallerID = p_authByCallerID;
	}

	public boolean getAuthByPrefix() {
		return m_authByPrefix;
	}

	public void setAuthByPrefix(boolean p_authByPrefix) {
		m_authByPrefix = p_authByPrefix;
	}

	public boolean getAuthByPIN() {
		return m_authByPIN;
	}

	public void setAuthByPIN(boolean p_authByPIN) {
		m_authByPIN = p_authByPIN;
	}

	public void setMaxConcurrentCallLimit(int limit) {
		m_maxConcurrentCallLimit = limit;
	}

	public int getMaxConcurrentCallLimit() {
		return m_maxConcurrentCallLimit;
	}

	public void setRatePlanID(long p_ratePlanID) {
		m_ratePlanID = p_ratePlanID;
	}

	public long getRatePlanID() {
		return m_ratePlanID;
	}

	public long getAccountID() {
		return m_accountID;
	}

	public void setAccountID(long p_accountID) {
		m_accountID = p_accountID;
	}

	/**
	 * Returns null for any code outside 1 to 4, including the 0 of a DTO whose type was never set.
	 */
	public String getCustomerType() {
		String custType = null;
		switch (m_customerTypeID) {
		case CUSTOMER_TYPE_ORIGINATING:
			custType = "Originating";
			break;
		case CUSTOMER_TYPE_TERMINATING:
			custType = "Terminating";
			break;
		case CUSTOMER_TYPE_BOTH:
			custType = "Both";
			break;
		case CUSTOMER_TYPE_RESELLER:
			custType = "Reseller";
			break;
		default:
			custType = null;
			break;
		}
		return custType;
	}

	public void setBillingPassword(String p_billingPassword) {
		m_billingPassword = p_billingPassword;
	}

	public String getBillingPassword() {
		return m_billingPassword;
	}

	public void setCustomerID(String p_customerID) {
		m_customerID = p_customerID;
	}

	public String getCustomerID() {
		return m_customerID;
	}

	public int getCustomerTypeID() {
		return m_customerTypeID;
	}

	public void setCustomerTypeID(int p_customerTypeID) {
		m_customerTypeID = p_customerTypeID;
	}

	public int getPaymentType() {
		return m_paymentType;
	}

	public void setPaymentType(int p_paymentType) {
		m_paymentType = p_paymentType;
	}

	public long getParentAccountNo() {
		return m_parentAccountNo;
	}

	public void setParentAccountNo(long p_parentAccountNo) {
		m_parentAccountNo = p_parentAccountNo;
	}

	public double getTotalLimit() {
		return m_totalLimit;
	}

	public void setTotalLimit(double p_totalLimit) {
		m_totalLimit = p_totalLimit;
	}

	public double getBalance() {
		return m_balance;
	}

	public void setBalance(double p_balance) {
		m_balance = p_balance;
	}

	public double getCreditLimit() {
		return m_creditLimit;
	}

	/**
	 * Stores the credit limit that getCreditLimit returns.
	 */
	public void setCreditLimt(double p_creditLimit) {
		m_creditLimit = p_creditLimit;
	}

	public int getStatusID() {
		return m_statusID;
	}

	public void setStatusID(int p_statusID) {
		m_statusID = p_statusID;
	}

	public void setTerRatePlanID(long p_terRatePlanID) {
		m_terRatePlanID = p_terRatePlanID;
	}

	public long getTerRatePlanID() {
		return m_terRatePlanID;
	}

	public byte getIVRCurrency() {
		return m_ivrCurrency;
	}

	public void setIVRCurrency(byte p_ivrCurrency) {
		m_ivrCurrency = p_ivrCurrency;
	}

	public byte getIVRLanguage() {
		return m_ivrLanguage;
	}

	public void setIVRLanguage(byte p_ivrLanguage) {
		m_ivrLanguage = p_ivrLanguage;
	}

	public void setProxymedia(int p_proxymedia) {
		m_proxymedia = p_proxymedia;
	}

	public int getProxymedia() {
		return m_proxymedia;
	}

	public String getEmail() {
		return clientEmail;
	}

	public void setEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}

}
