/*
 * Holds one package definition, including its values, period, activation window, status, type and
 * routing prefix, with constants for status and type codes.
 */
package clientpackage;

public class PackageDTO {
	
	 public static final int PACKAGE_STATUS_ACTIVE=1;
	 public static final int PACKAGE_STATUS_BLOCKED=2;
	 
	 public static final int PACKAGE_TYPE_CREDIT_PACK=1;
	 public static final int PACKAGE_TYPE_MINUTE_PACK=2;
	 public static final int PACKAGE_TYPE_UNLIMITED_MINUTE_PACK=3;
	
	 public boolean m_isDeleted;
	 public long packageID; 
	 public double packageValue;
	 public double packageRegValue;
	 public int packagePeriod;
	 public long packageActivationTime;
	 public long packageDeActivationTime; 
	 public int packageActivationCode;
	 public int packageStatus; 
	 public long packageRatePlanID;
	 /**
	  * The group ID and allowed-number count start at -1, and the type starts as credit pack, when
	  * a loader leaves them unset.
	  */
	 public long packageGroupID=-1;
	 public int noOfAllowedPhoneNumber=-1;
	 public int packageType=PACKAGE_TYPE_CREDIT_PACK;
	 public String packageName=null;
	 public int packageMin=0;
	 public String packageRoutingPrefix=null;

	

}
