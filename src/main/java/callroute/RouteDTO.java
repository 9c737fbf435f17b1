/*
 * Holds one route's settings as public mutable fields that other classes read and write directly;
 * RandomCallerIDRepository, for one, fills the caller ID fields on instances it fetches from
 * RouteRepository. Getter and setter pairs cover only the m_-prefixed core fields, and toString
 * prints a subset of those, one per line.
 */
package callroute;

public class RouteDTO 
{
	/**
	 * Codes for routeGatewayType.
	 */
	public static final int ROUTE_GATEWAY_TYPE_GATEWAY 	= 1;
	public static final int ROUTE_GATEWAY_TYPE_PIN		= 2;
	
	public long    	m_routeID;
	public long     m_accountID;
	public int     	m_switchIPID;
	public long    	m_destinationID;
	public double   m_quality_index;
	public int 		priority;
	public long     m_capacity;
	public long		m_terminatingGWID;
	public int		m_terminatingPort;
	public int     	m_routingProtocolID;
	public String	m_prefix			= null;
	public long    	m_routeStatus;
	public int 		m_stripDigits;
	public int		isTimeBased;
	public int		stopRetry;
	public boolean	setRandomCallerID;
	public double	terRate;
	public int		routeGatewayType;
	
	public int 		callerIdMinLength; //-----> RANDOM CALLER ID RANGE
	public int 		callerIdMaxLength;
	public String	callerIDPrefix;  
	/**
	 * Filled by splitting a '|'-delimited column; stays null until a non-blank value is loaded for
	 * this route.
	 */
	public String[]	incomingCallerIDPrefixes;
	
	public boolean	lcrEnabled;
	public boolean llrEnabled;
	public short routingType; //-----> ROUTE TYPES : [0]=> DEFAULT, [1]=> SHARING ROUTING, [2] => QUALITY ROUTING ...
	public int enabledPortability=0;
	
	/**
	 * Starts at -1, the same starting value RouteTerRateInfoDTO gives its terRateID.
	 */
	public long terRateID=-1;
	public String terDestCodeByRate;
	public int rtpProxyEnabled=1;

	
	public void setRouteID(long p_routeID)
	{
		m_routeID =p_routeID;
	}
	public long getRouteID()
	{
		return( m_routeID);
	}

	public void setStripDigits(int p_stripDigits)
	{
		m_stripDigits =p_stripDigits;
	}

	/**
	 * Returns the int field widened to long.
	 */
	public long getStripDigits()
	{
		return( m_stripDigits);
	}
	
	public void setAccountID(long p_AccountID)
	{
		m_accountID =p_AccountID;
	}
	public long getAccountID()
	{
		return( m_accountID);
	}

	public void setSwitchIPID(int p_switchIpID)
	{
		m_switchIPID =p_switchIpID;
	}
	public int getSwitchIPID()
	{
		return( m_switchIPID);
	}

	public void setDestinationID(long p_DestinationID)
	{
		m_destinationID =p_DestinationID;
	}
	public long getDestinationID()
	{
		return( m_destinationID);
	}

	public void setCapacity(long p_capacity)
	{
		m_capacity =p_capacity;
	}
	public long getCapacity()
	{
		return( m_capacity);
	}

	public void setTerminatingGWID(long p_terminatingGWID)
	{
		m_terminatingGWID =p_terminatingGWID;
	}
	public long getTerminatingGWID()
	{
		return( m_terminatingGWID);
	}
	public void setTerminatingPort(int p_terminatingPort)
	{
		m_terminatingPort =p_terminatingPort;
	}
	public int getTerminatingPort()
	{
		return( m_terminatingPort);
	}

	public void setRoutingProtocolID(int p_routingProtocolID)
	{
		m_routingProtocolID =p_routingProtocolID;
	}
	public int getRoutingProtocolID()
	{
		return( m_routingProtocolID);
	}
	
	public void setPrefix(String p_prefix)
	{
		m_prefix =p_prefix;
	}
	public String getPrefix()
	{
		return( m_prefix);
	}
	
	public void setRouteStatus(long p_routingStatus)
	{
		m_routeStatus =p_routingStatus;
	}
	public long getRouteStatus()
	{
		return( m_routeStatus);
	}
	
	
	/**
	 * Leaves out the caller ID, routing type, rate and flag fields; only the core identity,
	 * gateway and prefix fields appear.
	 */
	public String toString()
	{
		StringBuffer out =new StringBuffer();
		out.append("\nm_routeID: "+m_routeID);
		out.append("\nm_accountID: "+m_accountID);
		out.append("\nm_switchIpID: "+m_switchIPID);
		out.append("\nm_destinationID: "+ m_destinationID);
		out.append("\nm_priority: "+ m_quality_index);
		out.append("\nm_capacity: "+m_capacity);
		out.append("\nm_terminatingGWID: "+m_terminatingGWID );
		out.append("\nm_terminatingPort: "+m_terminatingPort);
		out.append("\nm_routingProtocolID: "+m_routingProtocolID);
		out.append("\nm_prefix: "+m_prefix);
		out.append("\nm_routingStatus: "+m_routeStatus);
		out.append("\n");
		return(out.toString());
	}
}
