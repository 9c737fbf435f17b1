package callroute;

/**
 * holds ACD ASR  related data
 */
public class ACDASRDTO {
	/**
	 * One route's counts for one 30-minute slot. Duration, in seconds, is summed over successful
	 * calls only.
	 */
	public long totalSuccessfulCalls=0;
	public long totalFailedCalls=0;
	public long totalCallDuration=0;
}
