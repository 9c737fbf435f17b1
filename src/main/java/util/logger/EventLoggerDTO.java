/*
 * Holds one live event with public fields, which EventLogger reads column by column. m_switchIP
 * defaults to the configured bind IP and m_callStatus defaults to 1.
 */
package util.logger;

import core.ConfigurationConstants;

public class EventLoggerDTO {
	public long m_Id;
	public String m_SessionID;
	public String m_Message;
	public long m_OriginatingClientID;
	public long m_TerClientID;
	public String m_dialedNumber;
	public long m_eventTime;
	public String m_switchIP = ConfigurationConstants.orgBindIPStr;

	public int m_callStatus = 1;
	public long m_eventResellerID;
	public int m_eventCause;

}
