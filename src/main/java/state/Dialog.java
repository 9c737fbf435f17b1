/*
 * Holds the per-call state of a SIP call as public fields that other code reads and writes
 * directly. These include the current ProxyState, identifiers for the originating and terminating
 * legs, media proxy addresses and ports, routes, forwards, timers and accounting flags. The
 * constructor fills defaults from configuration constants and from the application's shared
 * sockets. clone returns a shallow copy whose accounting flags are cleared.
 */
package state;

import billing.ForwardInfo;
import billing.RouteInfoDTO;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

import messageprocessor.SIPProcessor;

import obnenia.SIPDTO;

import util.ByteArray;

public class Dialog implements Cloneable {

	public SIPDTO m_SipDTO;
	public long m_setupTime;
	public long m_ringingReceivedTime;
	public long m_connectTime;
	public boolean m_accountingStart;
	public boolean m_accountingStop;
	public boolean m_accountingSetUp;
	public boolean m_sendAccountingForFowardedLeg;
	public byte[] m_TerBranch;
	public String m_UserName;
	public byte[] m_TerToUserName;
	public byte[] m_TerFromUserName;
	public byte[] m_TerFromTag;
	public byte[] m_TerToTag;
	public byte[] m_orgToTag;
	public ByteArray m_TerCallID;
	public byte[] m_TerCSeq;
	public byte[] m_OrgCSeqNo;
	public byte[] m_OrgMediaProxyPort;
	public byte[] m_TerMediaProxyPort;
	public byte[] m_OrgVideoPort;
	public byte[] m_TerVideoPort;
	public byte[] m_TerMediaProxyIP;
	public byte[] m_OrgMediaProxyIP;
	public byte[] orginatingMediaIP;
	public byte[] orginatingAudioPort;
	public byte[] orginatingVideoPort;
	public byte[] callOriginatingMediaProxyIP;
	public byte[] callOriginatingMediaProxyAudioPort;
	public byte[] callOriginatingMediaProxyVideoPort;
	public byte[] callTerminatingMediaProxyIP;
	public byte[] callTerminatingMediaProxyAudioPort;
	public byte[] callTerminatingMediaProxyVideoPort;
	public byte[] mediaProxyServerIP;
	public InetAddress mediaAddress;
	public int mediaProxyPort;
	public int mediaIndex;
	public byte m_CurrentRoute;
	public Vector<RouteInfoDTO> m_Routes;
	public Vector<ForwardInfo> m_Forwards;
	public boolean m_GateWayTest;
	public boolean m_GateUpdated;
	public boolean m_GateWayAborted;
	public boolean m_callToRegisterdUser;
	public ByteArray orgTableKey;
	public byte[] m_OrgBranch;
	public long m_ForcedEndTime;
	public long ivrDuration;
	public long actualDuration;
	public long leaseEffectiveTime;
	public long orgClearingTime;
	public long terClearingTime;
	/**
	 * Each clearing state is a snapshot of m_CurState, taken together with its matching clearing
	 * time, which is a deadline 60 seconds after the snapshot.
	 */
	public ProxyState orgClearingState;
	public ProxyState terClearingState;
	public boolean tryNextMedia;
	public long mediaPortReceivedTime;
	public byte CallType;
	public byte[] terminatingSenderIP;
	public byte[] terminatingSenderPort;
	public String terminatingSenderIpStr;
	public int terminatingSenderPortInt;
	public int authResult;
	public String authFailedReason;
	public String m_playIvrFile;
	public byte m_ivrLanguage;
	public boolean isGatewayOrPrefixClient;
	public int m_orgRTPThreadType;
	public ByteArray m_RoutesHeader;
    public ByteArray m_terRequestURI;
    public int transferType;
    public boolean m_playMinuteIVR;
    public ByteArray m_OrgRoutesHeader;
    public ByteArray m_orgRequestURI;
    
    public long eventsResellerID;
    /**
     * Both package IDs start at -1 until they are assigned.
     */
    public long packageID= -1;
    public long packageHistoryID= -1;
	public long didBuyingRateID;
	public long didSellingRateID;
	public long ringingTimeOut;	
	public boolean recordCall;
	public boolean totalCallIncreased;
	public boolean clientWiseCallIncreased;
	public String srcIMEI= null;
	/**
	 * The default is the string "-1", not a number.
	 */
	public String operatorCode ="-1";
	public int accountingCallType = 0;
	public enum ProxyState {
		INVITE_RECEIVED_WITHOUT_AUTH,
		AUTH_SENT,
		AUTH_ACK_RECEIVED,
		INVITE_RECEIVED,
		TRYING_SENT,
		MEDIA_RECEIVED,
		IVR_PROGRESS_SENT,
		INVITE_SENT,
		INVITE_SENT_WITH_AUTH,
		TRYING_RECEIVED,
		SESSION_PROGRESS_SENT,		
		RINGING_SENT,
		GATEWAY_TRANSITION_STATE,
		INVITE_OK_RECEIVED,
		INVITE_ACK_SENT,
		INVITE_OK_SENT,
		INVITE_ACK_RECEIVED,
		CANCEL_RECEIVED,
		TERMINATED_SENT,
		CANCEL_OK_SENT,
		CANCEL_SENT,
		TERMINATED_ACK_RECEIVED,
		CANCEL_OK_RECEIVED,
		TERMINATED_RECEIVED,
		TERMINATED_ACK_SENT,
		BYE_RECEIVED,
		BYE_OK_SENT,
		BYE_SENT,
		BYE_OK_RECEIVED,
		BUSY_RECEIVED,
		BUSY_ACK_SENT,
		BUSY_SENT,
		BUSY_ACK_RECEIVED,
		CALL_FAILED,
		CALL_REMOVED
	}

	/**
	 * Starts at INVITE_RECEIVED_WITHOUT_AUTH. updateOrgClearingTimeState and
	 * updateTerClearingTimeState copy it into the clearing states.
	 */
	public ProxyState m_CurState;
	public String m_ORGIpAddress;
	public String callGeneratorIP;
	public int callGeneratorPort;
	public long inviteReceiveTime;	
	public long inviteForwardTime;
	public long OKReceivedTime;
	public long inviteTimeout;
	public String acctSessionID;
	public String m_orgDialedNumber;
	public long m_orgClientID;
	public DatagramSocket terSenderSocket;
	public DatagramSocket orgSenderSocket;
	public String m_callerID;
	public boolean m_multipleCallAllowed;
	public int currentLeaseDuration;
	public ByteArray dtmfArray;
	
	public int m_dtmfTryCount;
	
	public boolean callingCardCall;
	public boolean forwardingCall;
	public ByteArray m_referedCallID;
	public boolean m_playBalanceIVR;
	
	public boolean callBackCall;
	public boolean callBackCallFirstLeg;
	
	public boolean inConference;
	public ArrayList<ByteArray> conferenceParticipantsID;
	
	public boolean routeForwarded;
	
	public boolean inConferenceFromSrc;
	public boolean inConferenceAsHost;
	public ByteArray confereceHostCallID;
	
	public long dtmfTimeOut;
	public boolean checkDTMFtimeOut;
	public boolean multiplex;

	public String m_incomingCallingID;
	
	public String authAndRoutingNumber;
	
	public boolean isPortableNumber;
	
	public boolean peerToPeer;
	
	public int ivrCurrentState;	
	
	/**
	 * Fields not set here keep their initializers or Java defaults (null, 0, false). callOnHold is
	 * declared at the end of the class but is also set here.
	 */
	public Dialog(SIPDTO p_SipDTO) {
		m_SipDTO = p_SipDTO;
		m_multipleCallAllowed = false;
		callOnHold = false;
		m_GateWayTest = false;
		m_GateUpdated = false;
		m_GateWayAborted = false;
		m_callToRegisterdUser = false;
		m_CurState = ProxyState.INVITE_RECEIVED_WITHOUT_AUTH;
		authResult = 0;
		authFailedReason = SIPProcessor.defaultAuthFailedReason;
		m_CurrentRoute = 0;
		m_dtmfTryCount =0;
		m_setupTime = 0;
		m_ringingReceivedTime = 0;
		m_connectTime = 0;
		m_sendAccountingForFowardedLeg = false;
		isGatewayOrPrefixClient = false;

		// Starts with all three accounting flags false, the same reset that clone applies to its
		// copy.
		resetAccounting();

		// Both legs get the same deadline, one minute after construction: a dialog created at T ms
		// gets T+60000 for both, and both clearing states start at INVITE_RECEIVED_WITHOUT_AUTH.
		orgClearingTime = System.currentTimeMillis() + 60000;
		terClearingTime = orgClearingTime;
		orgClearingState = m_CurState;
		terClearingState = orgClearingState;
		inviteTimeout = 0;
		acctSessionID = null;
		mediaPortReceivedTime = 0;
		// -1 marks the originating client as not yet known.
		m_orgClientID = -1;
		mediaIndex = 0;
		tryNextMedia = true;
		CallType = 0;
		m_orgRTPThreadType = 1;
		// ivrDuration and actualDuration both start at the configured maximum talk time.
		ivrDuration = ConfigurationConstants.maxTalkTime;
		// The terminating sender address, port and both sockets refer to application-wide objects,
		// so every dialog built here shares the same sockets.
		terminatingSenderIP = ConfigurationConstants.terBindIP;
		terminatingSenderPort = ConfigurationConstants.terBindPort;
		terminatingSenderIpStr = ConfigurationConstants.terBindIPStr;
		terminatingSenderPortInt = iTelSwitchApplication.terPort;
		terSenderSocket = iTelSwitchApplication.terSocket;
		orgSenderSocket = iTelSwitchApplication.orgSocket;
		// Default prompt played when the call cannot be completed, in IVR language 1.
		m_playIvrFile = "the-number-you-dialed-is-currently-unavailable";
		m_ivrLanguage = 1;
		actualDuration = ConfigurationConstants.maxTalkTime;
		currentLeaseDuration = ConfigurationConstants.leaseTimeAtonce;
		dtmfArray = new ByteArray(); 
		callingCardCall = false;
		m_playMinuteIVR = false;
		// -1 marks the DID buying and selling rates as not yet assigned.
		didBuyingRateID =-1;
		didSellingRateID =-1;		
		recordCall = ConfigurationConstants.recordMedia;
	}
	
	/**
	 * Each call stores the current state and moves the originating deadline to one minute after
	 * the call.
	 */
	public void updateOrgClearingTimeState()
	{
		orgClearingState = m_CurState;
		orgClearingTime = System.currentTimeMillis() + 60000;
	}
	/**
	 * Same as updateOrgClearingTimeState, but for the terminating leg.
	 */
	public void updateTerClearingTimeState()
	{
		terClearingState = m_CurState;
		terClearingTime = System.currentTimeMillis() + 60000;
	}
	
	public void resetAccounting()
	{
		m_accountingStart = false;
		m_accountingStop = false;
		m_accountingSetUp = false;
	}
	
	/**
	 * Object.clone copies primitive fields, while arrays, ByteArray, Vector, sockets and the
	 * SIPDTO stay shared with the original. Only the accounting flags are cleared on the copy.
	 * Returns null if cloning throws, which cannot happen because Dialog implements Cloneable.
	 */
	public Dialog clone() {
		Dialog copy = null;
        try {
        	copy = (Dialog)super.clone();
        	copy.resetAccounting();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }
	public boolean callOnHold;
}
