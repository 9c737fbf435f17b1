/*
 * Holds one cached destination rate entry and the status codes its table rows use.
 */
package rateplan;

public class DestinationRatePlanDTO {
    public static final int RATE_STATUS_ACTIVE=1;
    public static final int RATE_STATUS_BLOCKED=2;
    public static final int RATE_STATUS_EXPIRED=3;
    public long rateID;
    public long effectiveDate;
    public long drpID;

}
