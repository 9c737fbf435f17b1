/*
 * Holds ISUP message fields as plain values, and the number objects start null. Java bytes and
 * shorts are signed, so mask with 0xFF or 0xFFFF to read them unsigned.
 */
package obnenia;

import isup.CalledPartyNumber;
import isup.CallingPartyNumber;

public class ISUPInfo 
{
	public byte msgType;
	public byte  natureOfConnection;
	public short forwardCallIndicatior;
	
	public byte releaseCauseIndicator;
	
	public CallingPartyNumber callingPartyNumber;
	public CalledPartyNumber calledPartyNumber;
	
	public byte callingPartyCategory;
	
	public byte transMediumReq;
	
	public short backwardCallIndicator;
	
}
