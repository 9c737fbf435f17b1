/*
 * Holds one vbSlot row: a day, start and end hour and minute, a rate and its intervals.
 */
package rate;

public class SlotDTO
{
	public long m_rateID;
	public int m_slotfirstInterval;
	public int m_slotincrementInterval;
	public int m_slotDay;
	public int m_slotStartHour;
	public int m_slotStartMin;
	public int m_slotEndHour;
	public int m_slotEndMin;
	public double m_slotRate;

}
