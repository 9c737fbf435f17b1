/*
 * Record of an outgoing DID: its number, ID, forward or multiplex type, buying rate, owner and
 * assignment flag.
 */
package did;

public class DIDOutgoingDTO {
  public final static int DID_OUTGOING_TYPE_FORWARD = 0;
  public final static int DID_OUTGOING_TYPE_MULTIPLEX = 1;
  public String didNo;
  public long didID;
  public int didType;
  public long buyingRateID = -1;
  public long addedBy = -1;
  public int isAssigned = 0;
}
