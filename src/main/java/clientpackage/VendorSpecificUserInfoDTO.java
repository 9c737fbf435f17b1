/*
 * Holds one vendor-specific user name and password for a client account.
 */
package clientpackage;

public class VendorSpecificUserInfoDTO {

    public long vendorUserID;
    public long orgClientAccountID;
    public String userName;
    public String userPassword;
    public long vendorID;
}
