/*
 * Holds an authentication request as public string fields: user name and password, NAS address and
 * port type, station ids and H.323 values.
 */
package com.zenratix.authentication;

public class AuthenticationRequestDTO 
{ 
/*--- Attribute 1---*/
 	public   String m_userName			;    
	public   String m_userPassword		;    
	public   String mNASIPAddress		;
	public   String mNASPortType		;
	public   String mCallingStationId	;
	public   String mCalledStationId	;
	public   String mH323GWId			;
	public   String mH323RemoteAddress	;
	public   String mH323RemoteId		;
}
