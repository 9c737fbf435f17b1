/*
 * Holds one client package history record in memory: package and client IDs, leftover balance and
 * seconds, activation window, status and allowed numbers.
 */
package clientpackage;

import java.util.HashMap;

public class ClientPackageDTO {
	public long pkgHistoryID;
	public long packageID;
	public long pkgclientAccountID;
    public double pkgUnusedBalance;
    public long pkgActivationTime;
    public long pkgDeActivationTime;
    public long pkgLastModificationTime;
    public int pkgAutoRenewable;
    public int pkgCurrentStatus;
    /**
     * Stays null until the number repository loads a live number; each key maps to the same number
     * as its value.
     */
    public HashMap<String, String> allowedPhoneNumberMap=null;
    public int pkgUnusedSeconds;
    
    public static final int CLIENT_PACKAGE_ACTIVE=0;
    public static final int CLIENT_PACKAGE_DISABLE=1;

}
