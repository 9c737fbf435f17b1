/*
 * Mutable record of one module's value and licence status, kept per transaction together with
 * retry bookkeeping and the switch or module address, plus fixed IDs for the known modules.
 */
package modulevalue;

public class ModuleValueDTO {

	/**
	 * Module IDs 1 to 14, each distinct, declared out of numeric order.
	 */
	public final static int MODULE_ID_AUTO_SIGNUP = 9;
	public final static int MODULE_ID_SMS_SERVER = 13;
	public final static int MODULE_ID_MOBILE_TOPUP = 7;
	public final static int MODULE_ID_MONEY_TRANSFER = 11;
	public final static int MODULE_ID_DID_CARD = 5;
	public final static int MODULE_ID_RESELLER_PARTITION = 1;
	public final static int MODULE_ID_SWITCH_PARTITION = 2;
	public final static int MODULE_ID_ALTERNATE_INTERFACE = 3;
	public final static int MODULE_ID_CALL_SHOP = 4;
	public final static int MODULE_ID_ADVANCED_ROUTING = 6;
	public final static int MODULE_ID_MOBILE_APPS = 8;
	public final static int MODULE_ID_NUMBER_PORTABILITY = 10;
	public final static int MODULE_ID_IM = 12;
	public final static int MODULE_ID_SWITCH_CAPACITY = 14;
	

	public int tnxID;
	public int moduleID;
	public int moduleValue;   
	public int totalRetryCount=0;
	public long nextTryTime = -1;	
	public String switchOrModuleIP;
	public int switchOrModulePort;
	
	public int licenseStatus;
	public boolean isGracePeriod;


	/**
	 * Tab-separated summary that leaves out moduleValue, nextTryTime and both address fields.
	 */
	@Override
	public String toString() {
		String toReturn ="";
		toReturn+="tnxID = " + tnxID;
		toReturn+="\tmoduleID = " + moduleID;
		toReturn+="\ttotalRetryCount = " + totalRetryCount;
		toReturn+="\tlicenseStatus = " + licenseStatus;
		toReturn+="\tisGracePeriod = " + isGracePeriod;

		return toReturn;
	}
	
	

	
}
