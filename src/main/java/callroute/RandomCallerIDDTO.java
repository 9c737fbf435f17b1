package callroute;

/***
 * 
 * Random CallerID entry: a prefix and the total length of the generated callerID.
 *
 */

public class RandomCallerIDDTO {
	/**
	 * The random part is callerIDLength minus the prefix length. Length 10 with a 3-digit prefix
	 * leaves 7 generated digits.
	 */
	public int callerIDLength;
	public String callerIDPrefix;
}
