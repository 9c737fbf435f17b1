/*
 * Cached destination code for one phone number, with a timestamp used for eviction.
 */
package portability;

public class SubscriptionDTO {
    public String phoneNumber;
    public String destCode;
    public long lastAccessTime;
}
