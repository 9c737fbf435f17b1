/*
 * Holds shared IVR constants: action codes from 1000 to 1017 with 1003 unassigned, a voicemail
 * service ID, and the string codes for the DTMF star and hash keys.
 */
package util;

public class IVRConstants {
		
	
	public static final int Action_Playfile		= 1001;
	
	public static final int Action_External_Input= 1002;
	
	public static final int Action_Stored_Data	= 1004;
	
	public static final int Action_Error_Input	= 1005;
	
	public static final int Action_Inputs		= 1006;
	public static final int Action_Recordfile	= 1007;
	public static final int Action_Inputstream	= 1008;
	public static final int Action_BrowseList	= 1009;
	public static final int Action_Reset_Counter= 1010;
	public static final int Action_Disconnectcall=1011;
	public static final int Action_Placecall	= 1012;
	public static final int Action_PATCHCALL	= 1013;
	public static final int Action_Repeatlist	= 1014;
	public static final int Action_Charging		= 1015;
	public static final int Action_Pass			= 1016;
	public static final int Action_Rectangle	= 1017;
	
	public static final int Action_Startmenu	= 1000;
	
	/**
	 * IVR Services
	 */
	public static final int SERVICE_VOICEMAIL = 1;
	
	/**
	 * DTMF Key for Star Character
	 */
	public static final String DTMF_STAR_KEY = "10";
	
	/**
	 * DTMF Key for Hash Character
	 */
	public static final String DTMF_HASH_KEY = "11";
	
}
