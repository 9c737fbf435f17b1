/*
 * Terminating rate data for one route; the constructor starts it at ID -1, an empty code and a
 * zero rate.
 */
package callroute;

public class RouteTerRateInfoDTO {
    public long terRateID;
    public String terCodeByRate;
    public double terRate;

    public RouteTerRateInfoDTO() {
        terRateID = -1;
        terCodeByRate = "";
        terRate = 0;
    }
}
