/*
 * Pairs a package group ID with a vendor ID.
 */
package clientpackage;

public class PackageGroupDTO {
	public long packageGroupID; 
	public long	packageVendorID;

}
