/*
 * One DID rate: its ID, its cost and a rateType holding one of the BUYING_TYPE values.
 */
package did;

public class DidRateDTO {
	public static final int BUYING_TYPE_NONE = -1;
	public static final int BUYING_TYPE_PER_MONTH = 1;
	public static final int BUYING_TYPE_PER_CONNECTION = 2;
	public static final int BUYING_TYPE_PER_MINUTE = 3;
	
	public long id;
	public int rateType;
	public double cost;
}
