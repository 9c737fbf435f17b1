/*
 * One list range with inclusive numeric bounds, its text form and its type.
 */
package security;

public class BlackOrWhiteListIPDTO {
    public static final int IP_TYPE_WHITE_LISTED = 1;
    public static final int IP_TYPE_BLACK_LISTED = 2;
    public String ipWihtMask;
    public long startIp;
    public long endTIp;
    public int type;
}
