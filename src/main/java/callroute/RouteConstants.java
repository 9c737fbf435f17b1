/*
 * Shared short codes for routing: five routing types (0 to 4), two action codes (1 and 2), and
 * thirty minutes in milliseconds, 30 × 60 × 1000 = 1,800,000.
 */
package callroute;

public class RouteConstants 
{
	public static final short DEFAULT_ROUTING = 0;
	public static final short TRAFFIC_SHARING_ROUTING = 1;
	public static final short QUALITY_BASED_ROUTING = 2;
	public static final short QUALITY_BASED_LCR = 3;
	public static final short LCR_ROUTING_WITH_TRAFFIC_SHARING = 4;

	public static final short ASSIGN_LOWEST_PRIORITY = 1;
	public static final short REMOVE_FROM_ROUTING = 2;
	
	public static final long THIRTY_MINUTES_IN_MILIS = 1800000;
}
