/*
 * Carries the inputs of one routing request: origin account and call rate, destination, switch,
 * caller and dialed numbers, plus a map of terminating rate info keyed by route ID, created empty
 * with each request.
 */
package callroute;

import java.util.HashMap;

public class RouteRequestDTO {

    public long orgAccountID = -1;
    public boolean enableLossLessRouting = true;
    public double orgCallRate;
    public int probability;

    public long destinationID;
    public long switchID;
    public boolean isPortableNumber = false;

    public HashMap<Long, RouteTerRateInfoDTO> terRateInfoByRouteID = new HashMap<Long, RouteTerRateInfoDTO>();

    public int srcType;
    public String callingID;
    public String dialedNumber;
    public int routeType;
}
