/*
 * ACD and ASR for one destination, scaled down by 100 from stored integers.
 */
package callroute;

public class RouteQualityDTO 
{
	public double rqACD;
	public double rqASR;
}
