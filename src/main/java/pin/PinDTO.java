/*
 * Holds one cached PIN record with its account, batch, timing and registration fields;
 * PinRepository's reload fills most of them from vbPin rows.
 */
package pin;

public class PinDTO {
	public static final int  PIN_STATUS_ACTIVE=1;
	public static final int PIN_STATUS_DISABLE=2;
	
	public String pinNO, pinSerialNO;
	public long pinBatchID, pinActivationTime,pinFirstUseTime, pinExpirationTime;
	public long pinLastRegistrationTime;
	public long pinAccountID;
	public boolean isDummy;
	public int lastRegSwitchID;
	public String onlineStatus;
	public String note;
	public PinDTO(){
	}
	
	
}
