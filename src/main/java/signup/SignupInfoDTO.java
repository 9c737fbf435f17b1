package signup;

/**
 * Mutable settings record with public fields and defaults. A countryCode of "-1" and ids of -1 act
 * as unset markers, currencyID, lanaguageID and callLimit default to 1, and strings default to
 * empty.
 */
public class SignupInfoDTO {
	public String countryCode = "-1";
	public long pinBatchID = -1;
	public long ratePlanID = -1;
	public double balance = 0;
	public long parentAccountID = -1;
	public long topUpRatePlanID = -1;
	public String ratePlanName = "";
	public String pinBatchName = "";
	public String topUpRatePlanName = "";
	public int currencyID = 1;
	public int lanaguageID = 1;
	public long packageID = -1;
	public int enableVideo = 0;
	public int enableRecording = 0;
	public long moneytrasnferRatePlanID = 0;
	public int enableFileTransfer = 0;
	public int enableIM = 0;
	public String welcomeMessage = "";
	public String operatorcode = "";
	public String brandName = "";
	public String childPrefix ="";
	public String operatorCode = "";
	public int callLimit = 1;
}
