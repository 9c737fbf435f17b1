package com.zenratix;

/** SharedSecretDTO
  * A data transfered object for sharedSecret.
  *
  * @see  SharedSecret
*/


public class SharedSecretDTO {
    /**
     * One vbSharedSecret row; the same object is shared by all three lookup maps.
     */
    public long sharedSecretID;
    public String switchIP;
    public int nasTypeID;
    public int switchPort;
    public String sharedSecret;
}
