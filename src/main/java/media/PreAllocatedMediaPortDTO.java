/*
 * Describes a pair of RTP endpoints (IP bytes and audio and video ports) set aside before a call,
 * tagged with a generated dummy call ID and linked through next into a chain. Construction calls
 * init, which resets the fields and draws a new ID from a shared counter.
 */
package media;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

public class PreAllocatedMediaPortDTO {
	    	
	public byte[] orgRTPIP, terRTPIP;
	public int orgRTPAudioPort, terRTPAudioPort;
	public int orgRTPVideoPort, terRTPVideoPort;
	public byte[] dummyCallID;
	public byte[] originalCallID;
	public long portReceiveTime;
	public boolean retransmitCreat;
	public boolean retransmitStart;
	public byte[] data;
	
	public PreAllocatedMediaPortDTO next;
	
	public static int DUMMY_CALL_ID_SEQUENCER = 0;
	public static byte[] dummyOrgDialerIP = "10.10.10.10".getBytes();
	public static int dummyOrgDialerPort = 10;
	
	/**
	 * Synchronized so the shared counter goes up once per caller. The IDs come out as
	 * orgBindIPStr:orgPort:n, so the third call ends in ":3".
	 */
	public synchronized static String getNextDummyCallID(){
		DUMMY_CALL_ID_SEQUENCER++;
		return ConfigurationConstants.orgBindIPStr + ":" + iTelSwitchApplication.orgPort + ":" + DUMMY_CALL_ID_SEQUENCER;
	}
	
	public PreAllocatedMediaPortDTO(){
		orgRTPIP = new byte[4];
		terRTPIP = new byte[4];
		this.next = null;
		init();
	}
	
	/**
	 * Ports go to -1 and both IP arrays are zeroed in place rather than reallocated. Each call
	 * takes a fresh dummy call ID, so a reused object gets a new one.
	 */
	void init(){
		this.terRTPAudioPort = -1;
		this.orgRTPAudioPort = -1;
		this.terRTPVideoPort = -1;
		this.orgRTPVideoPort = -1;		
		this.dummyCallID = PreAllocatedMediaPortDTO.getNextDummyCallID().getBytes();
		this.originalCallID = null;
		this.portReceiveTime = 0;
		this.retransmitStart = false;
		this.retransmitCreat = false;
		this.data = null;
		for (int i=0;i<this.orgRTPIP.length;i++){
			this.orgRTPIP[i] = 0;
			this.terRTPIP[i] = 0;		
		}
    }	
}
