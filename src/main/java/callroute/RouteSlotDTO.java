/*
 * One time slot for a route: a day, plus start and end hour and minute.
 */
package callroute;

public class RouteSlotDTO 
{
	public long 	m_routeID;
	public int  	m_slotDay;
	public int  	m_slotStartHour;
	public int  	m_slotStartMin;
	public int  	m_slotEndHour;
	public int  	m_slotEndMin;
}
