package callroute;

/**
 * holds LIVE ACD ASR  related data
 */
public class LiveACDASRDTO {
	public int acd=0;
	public int asr=0;
	/**
	 * Starts true, so a new entry counts as passing until this is set false.
	 */
	public boolean isAboveCutOff = true; // acd & asr are above cut off value.
	public short actionType;
}
