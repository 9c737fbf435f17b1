/*
 * Integer codes for audio formats and OS types. The switch on a chunk's codec byte in ProcessFile
 * uses these same format values, and CodecInitializationIndex keys its counters by them.
 */
package org;

public class GlobalConstant {
	
	/*Audio format supported by media server*/
	public static final int AUDIO_FORMAT_PCM	 = 1;
	public static final int AUDIO_FORMAT_ULAW	 = 0;
	public static final int AUDIO_FORMAT_ALAW	 = 8;
	public static final int AUDIO_FORMAT_GSM 	 = 3;
	public static final int AUDIO_FORMAT_AMR 	 = 96;
	public static final int AUDIO_FORMAT_G729	 = 18;
	public static final int AUDIO_FORMAT_G723_1	 = 4;
	public static final int AUDIO_FORMAT_DTMF	 = 101;
	
	/*OS Type*/
	public static final int OS_TYPE_WINDOWS = 0;	
	public static final int OS_TYPE_LINUX	= 1;	
	
}
