/*
 * Carries the routing details chosen for one call leg: terminating address, gateway credentials,
 * protocol, route and rate IDs, prefix, and push URL. decreaseCall releases this leg's slot in the
 * shared per-route call count held in SIPProcessor.totalCallByRouteID, and does so at most once.
 */
package billing;

import core.ConfigurationConstants;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

public class RouteInfoDTO {
	static Logger logger = Logger.getLogger(RouteInfoDTO.class);

	/**
	 * Values stored in protocolID to say which signalling protocol the terminating side uses.
	 */
	public static final int PROTOCOL_TYPE_SIP = 1;

	public static final int PROTOCOL_TYPE_H323 = 2;
	
	public static final int PROTOCOL_TYPE_SIGTRAN = 3;
	
	public static final int PROTOCOL_TYPE_SIP_I = 4;

	public boolean isEncoded = false;

	public boolean isNewKey = false;

	public String TerminatingIP;

	public int TerminatingPort;

	public String dialedNumber;

	public String gatewayUserName;

	public String gatewayUserPassword;

	public long terminatingClientAccountID = -1;

	public int protocolID;

	/**
	 * Starts out pointing at the configured header array itself.
	 */
	public byte lorreNoHeader[] = ConfigurationConstants.lorreNoHeader;

	public boolean isDynamicKey = false;

	public long routeID = -1;

	public String terPrefix = "";
	
	public boolean randomCallerID;
	
	public String terDestCode = null;
	
	public long terRateID = -1;
	
	public String pushURL = null;
	
	public boolean decreased;

	public String imei = null;
	
	public boolean isProxy = true;

	/**
	 * The decreased flag makes only the first call decrement. For example, a count of 3 becomes 2,
	 * and any later call returns true without touching the map. The method lock serializes callers
	 * on this DTO, and the map lock serializes the read-modify-write against other routes'
	 * updates. If the route has no entry, nothing is decremented but the flag is still set.
	 */
	public synchronized boolean decreaseCall(String sessionID) {
		if (!decreased) {
			synchronized (SIPProcessor.totalCallByRouteID) {
			Integer routeCalls = (Integer) SIPProcessor.totalCallByRouteID
					.get(routeID);
			if (routeCalls != null) {

			
				int calls = (routeCalls).intValue() - 1;
				SIPProcessor.totalCallByRouteID.put(routeID, calls);
				logger.debug("decreasing call for route id:" + routeID
						+ " for session id:" + sessionID);

				logger.debug("total call to route id:" + routeID
						+ " after dropping current call is:" + calls);
			}
			}
			decreased = true;
		}
		return decreased;
	}
}
