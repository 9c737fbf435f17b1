/*
 * Carries the source IP and user of one request to be logged.
 */
package security;

public class BlackListRequestDTO {

    public static final int ACTIVITY_TYPE_CALL = 0;
    public static final int ACTIVITY_TYPE_LOGIN = 1;
    public String ip;
    public String fromUser;
}
