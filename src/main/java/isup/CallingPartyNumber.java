package isup;

/**
 * The Calling Party Number parameter (ITU-T Q.763) carried in obnenia.ISUPInfo.
 */
public class CallingPartyNumber {
}
