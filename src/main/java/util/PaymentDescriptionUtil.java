/*
 * Holds payment description templates and push-message texts as public static strings, and at
 * class load lets an external properties file replace five of the push texts. The static
 * initializer runs once, before any field is first read, and looks for push.properties in the
 * classes directory the class was loaded from. If the file is absent or unreadable, every field
 * keeps its built-in default. Templates are slash-separated runs of fixed text and uppercase words
 * such as MSISDN, AMOUNT and TIMESTAMP, and nothing in this class fills those words in. The fields
 * are not final, so other code can still reassign them after loading.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PaymentDescriptionUtil {

	// ** payment general categories
	public static String PAYMENT_GENERAL = "Payment: General";
	/**
	 * Plain category label with no slash-separated parts.
	 */
	public static String CHARGE_CALLS = "Charge: Calls";
	public static String CHARGE_SMS = "Charge: SMS";
	public static String CHARGE_PRODUCT = "Charge: Product";

	// **payment initial category

	public static String INITIAL_CREDIT_DESCRIPTION = "Initial Credit/MSISDN/AMOUNT";

	// ** payment recharge by card category

	public static String RECHARGE_BY_RECHARGE_CARD_DESCRIPTION = "Paid with topup: VOUCHER_SERIAL/Credit Purchase/AMOUNT";

	// **payment manual recharge category

	public static String ACCOUNT_RECHARGE_BY_POSITIVE_AMOUNT_DESCRIPTION = "Positive Credit/CUSTOM_TEXT/MSISDN/AMOUNT/TIMESTAMP";

	/**
	 * Same layout as the positive-credit template: both carry CUSTOM_TEXT, MSISDN, AMOUNT and
	 * TIMESTAMP in the same order, and only the leading label differs.
	 */
	public static String ACCOUNT_RECHARGE_BY_NEGATIVE_AMOUNT_DESCRIPTION = "Negative Credit/CUSTOM_TEXT/MSISDN/AMOUNT/TIMESTAMP";

	/**
	 * The sent and received transfer templates share one shape; only the label and the To:/From:
	 * prefix differ.
	 */
	public static String BALANCE_TRANSFERRED_DESCRIPTION = "Sent Credit/To: MSISDN/AMOUNT/TIMESTAMP";

	public static String BALANCE_RECEIVED_DESCRIPTION = "Received Credit/From: MSISDN/AMOUNT/TIMESTAMP";

	/**
	 * GATEWAY is itself an uppercase word here and leads the template in place of fixed text, with
	 * TRANSACTION_ID last.
	 */
	public static String ONLINE_PAYMENT_DESCRIPTION = "GATEWAY/Credit Purchase/AMOUNT/TRANSACTION_ID";

	// for package

	// ** payment package buy by card category

	public static String PACK_BY_RECHARGE_CARD_DESC = "Paid with topup: CARD_SERIAL_NO/Pack Purchase/PACKAGE_NAME/PACKAGE_ID";

	// ** payment package renewal category

	public static String PACKAGE_ACTIVATION_DESC = "Package activation payment: PACKAGE_NAME";

	// ** payment online package buy description

	public static String PACKAGE_BUY_BY_GATEWAY_POSITIVE_ENTRY_DESC = "GATEWAY/Pack Purchase/PACKAGE_NAME/PACKAGE_ID/TRANSACTION_ID";
	public static String PACKAGE_BUY_SINGTEL_DESC = "";
	/**
	 * Package share templates identify the other party by CUSTOMER_ID, whereas the credit transfer
	 * templates above use MSISDN.
	 */
	public static String PACKAGE_SHARE_SENT_TO_DESC = "Sent Pack/To: CUSTOMER_ID/PACKAGE_NAME/PACKAGE_ID/TIMESTAMP";
	public static String PACKAGE_SHARE_RECEIVED_FROM_DESC = "Received Pack/From: CUSTOMER_ID/PACKAGE_NAME/PACKAGE_ID/TIMESTAMP";


	/**
	 * Refund templates have no fixed label; every slash-separated part is an uppercase word.
	 */
	public static String ONLINE_PAYMENT_REFUND_DESCRIPTION = "GATEWAY/AMOUNT/TRANSACTION_ID";
	/**
	 * PACKAGE_ID comes before PACKAGE_NAME here, the reverse of the purchase, share and manual
	 * package templates.
	 */
	public static String ONLINE_PAYMENT_PACKAGE_REFUND_DESCRIPTION = "GATEWAY/PACKAGE_ID/PACKAGE_NAME/TRANSACTION_ID";

	public static String PACKAGE_MANUAL_ACTIVATION_DESC = "Manual Pack/CUSTOM_TEXT/MSISDN/PACKAGE_NAME/PACKAGE_ID/TIMESTAMP";


	/**
	 * From here down the push texts are full sentences, not slash-separated templates. This one
	 * and four of the following can be replaced from push.properties.
	 */
	public static String BALANCE_TRANSFER_PUSH_DESC = "You have received AMOUNT from MSISDN. The credit has been applied to your account.";
	public static String PACKAGE_REFUND_PUSH_DESC ="We have removed PACKAGE_NAME from your Nimbus Voice account and have processed refund of AMOUNT back to your source of payment. You should receive the refund in 10-12 business days.";
	/**
	 * AMOUNT appears twice in this text, so replacing every occurrence fills both places with the
	 * same value.
	 */
	public static String CREDIT_REFUND_PUSH_DESC ="We have deducted AMOUNT from your Nimbus Voice account and have processed refund of AMOUNT back to your source of payment. You should receive the refund in 10-12 business days.";
	/**
	 * No properties key maps to this text, so it keeps this built-in value unless other code
	 * reassigns it.
	 */
	public static String PACKAGE_SHARE_PUSH_CONTENT = "You have received PACKAGE_NAME from MSISDN. The pack has been applied to your account.";
	public static String PACKAGE_BUY_PUSH_CONTENT = "Your purchase of PACKAGE_NAME has been successful. The pack has been applied to your account.";
	public static String CREDIT_BUY_PUSH_CONTENT = "Your purchase of Nimbus Voice Global Credits \ufffd $ AMOUNT has been successful. The credit has been applied to your account.";

	/**
	 * Keys looked up in push.properties; unlike the texts they override, these are final.
	 */
	public static final String BALANCE_TRANSFER_PUSH_DESC_PARAM = "BALANCE_TRANSFER_PUSH";
	public static final String PACKAGE_REFUND_PUSH_DESC_PARAM = "PACKAGE_REFUND_PUSH";
	public static final String CREDIT_REFUND_PUSH_DESC_PARAM = "CREDIT_REFUND_PUSH";
	/**
	 * Despite the _DESC names, this and the next constant are keys; they override
	 * PACKAGE_BUY_PUSH_CONTENT and CREDIT_BUY_PUSH_CONTENT.
	 */
	public static final String PACKAGE_BUY_PUSH_DESC = "PACKAGE_BUY_PUSH";
	public static final String CREDIT_BUY_PUSH_DESC = "CREDIT_BUY_PUSH";



	static {
		Logger logger = Logger.getLogger("PaymentDescriptionUtil");
		// The path is cut just past "classes" plus one more character. For example,
		// /app/WEB-INF/classes/ gives /app/WEB-INF/classes/push.properties.
		URL fileURL = PaymentDescriptionUtil.class.getProtectionDomain().getCodeSource().getLocation();
		String filePath = fileURL.getPath();
		filePath = filePath.substring(0, filePath.indexOf("classes") + 8);
		filePath += "push.properties";
		FileInputStream fin = null;
		try {
			Properties prop = new Properties();
			File posFile = new File(filePath);
			// A missing file is not an error: control goes straight to finally and every text
			// keeps its default.
			if (posFile.exists()) {
				fin = new FileInputStream(filePath);
				prop.load(fin);

				// Each key is applied only when present, so a file holding some of the keys
				// overrides only those texts.
				String value = prop.getProperty(BALANCE_TRANSFER_PUSH_DESC_PARAM);
				if (value != null) {
					BALANCE_TRANSFER_PUSH_DESC = value;
				}

				value = prop.getProperty(PACKAGE_REFUND_PUSH_DESC_PARAM);
				if (value != null) {
					PACKAGE_REFUND_PUSH_DESC = value;
				}

				value = prop.getProperty(CREDIT_REFUND_PUSH_DESC_PARAM);
				if (value != null) {
					CREDIT_REFUND_PUSH_DESC = value;
				}

				value = prop.getProperty(PACKAGE_BUY_PUSH_DESC);
				if (value != null) {
					PACKAGE_BUY_PUSH_CONTENT = value;
				}

				value = prop.getProperty(CREDIT_BUY_PUSH_DESC);
				if (value != null) {
					CREDIT_BUY_PUSH_CONTENT = value;
				}
			} 
		}
		catch (Exception ex) {
			// Opening or loading the file are the steps that can fail here, and both happen before
			// any text is assigned. On failure every text therefore keeps its default. The
			// exception is logged and swallowed so class initialization still completes.
			logger.fatal("Exception in reading configuration file :", ex);
		}

		finally {
			// fin is non-null only if the file was opened, so closing is skipped when
			// push.properties did not exist.
			if (fin != null) {
				try {
					fin.close();
				}
				catch (Exception e) {
					logger.fatal("Error while closing configuration file:" + e.getMessage(), e);
				}
				finally {
					if (fin != null) {
						try {
							fin.close();
						}
						catch (Exception e) {
							logger.fatal("Error while closing configuration file:" + e.getMessage(), e);
						}
					}
				}
			}
		}
	}

}
