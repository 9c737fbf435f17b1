/*
 * Record linking a client to a DID, with the assigned number, a rate and one of the STATUS values.
 */
package did;

public class DIDOutgoingClientDTO {
  public long clientID;
  public long didID;
  public String assignedNumber;
  public long rateID;
  public int status;
  public long outgoingclienttableID;
  public static int STATUS_ENABLED = 1;
  public static int STATUS_DISABLED = 0;
  public static int STATUS_PENDING = 2;
}
