/*
 * Plain holder for one Diameter route: a host string and a port number.
 */
package renvaRex.util;

public class DiameterRouteDTO
{
    public String ip;
    public int port;
}
