/*
 * Shared base for SIP signalling: a thread whose single instance is loaded on first getInstance
 * from a concrete subclass by name, plus the process-wide constants and counters that surrounding
 * code reads. The constants fall into code sets: accounting request types, call types, transfer
 * and recharge types, disconnect causes, call states and failure reason text. Exceptions from
 * loading are swallowed, so getInstance returns null until a later call succeeds. The process
 * methods that take no arguments receive no message, so they must work on state kept inside the
 * implementation.
 */
package messageprocessor;

import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Classloader;

import obnenia.SIPDTO;

import state.Dialog;

import util.ByteArray;

public abstract class SIPProcessor extends Thread {

    /**
     * Process-wide counters and timing totals that this class only declares; as plain non-final
     * statics, any thread may read or reset them.
     */
    public static long requestsReceived = 0;
    public static long inviteReceived = 0;
    public static long OKreceived = 0;
    public static long OKTime = 0;
    public static long INVITETIME = 0;

    /**
     * Start is 1, stop is 2 and setup is 3, while the FORWARD_ forms use a different order: setup
     * is 4, start is 5 and stop is 6.
     */
    public static final int ACCOUNTING_START = 1;
    public static final int ACCOUNTING_STOP = 2;
    public static final int ACCOUNTING_SETUP = 3;
    public static final int FORWARD_ACCOUNTING_SETUP = 4;
    public static final int FORWARD_ACCOUNTING_START = 5;
    public static final int FORWARD_ACCOUNTING_STOP = 6;
    public static final int UPDATE_TER_ROUTE_INFO = 7;

    /**
     * Call types are byte codes 0 to 8; 0 is a regular call, and the others mark calls such as
     * IVR, callback registration or voice mail.
     */
    public static final byte CALLTYPE_DEFAULT = 0; 															// normal call (regular)
    public static final byte CALLTYPE_IVR_BALANCE_ENQUERY = 1; 												// balance query call
    public static final byte CALLTYPE_IVR_RECHARGE_ACCOUNT = 2; 											// recharge call
    public static final byte CALLTYPE_IVR_PLAY_ERROR = 3; 													// call for playing error messages
	public static final byte CALLTYPE_CALLBACK_REGISTRATION = 4;
	public static final byte CALLTYPE_CALL_FORWARD = 5;
	public static final byte CALLTYPE_PACKAGE_SUBSCRIPTION_CALL = 6;
	public static final byte CALLTYPE_RECHARGE_BY_SHORT_CODE = 7;
	public static final byte CALLTYPE_VOICE_MAIL = 8;

    public static final int TRANSFER_TYPE_BLIND = 1;
    public static final int TRANSFER_TYPE_ATTENDED = 2;

    /**
     * Disconnect causes are the consecutive codes 700 to 710, well outside the small ranges
     * starting at 1 used by the other int code sets here.
     */
    public static final int DISCONNECT_CAUSE_BYE_FROM_ORIGINATOR = 700;
    public static final int DISCONNECT_CAUSE_BYE_FROM_TERMINATOR = 701;
    public static final int DISCONNECT_CAUSE_BYE_FROM_MEDIA_PROXY = 702;
    public static final int DISCONNECT_CAUSE_BYE_FROM_BALANCE_EXHAUSTED = 703;
    public static final int DISCONNECT_CAUSE_INVITE_TIMEOUT = 704;
    public static final int DISCONNECT_CAUSE_TERMINATION_BUSY = 705;
    public static final int DISCONNECT_CAUSE_ORIGINATOR_CANCEL = 706;
    public static final int DISCONNECT_CAUSE_SWITCH_SHUTDOWN = 707;
    public static final int DISCONNECT_CAUSE_ACK_TIMEOUT = 708;
    public static final int DISCONNECT_CAUSE_MOVED_TEMPORARILY = 709;
    public static final int DISCONNECT_CAUSE_HANG_UP_FROM_ACTIVE_CALL = 710;

	/**
	 * Call states 1 to 5 share numeric values with the accounting codes, so a bare int needs its
	 * context to be read.
	 */
	public static final int CALL_IN_PROGRESS = 1;
	public static final int CALL_CONNECTED = 2;
	public static final int CALL_FAILED = 3;
	public static final int CALL_AUTH_FAILED = 4;
	public static final int CALL_COMPLETED_SUCCESSFULLY = 5;

	/**
	 * These two are not final, unlike CALL_FAILED_REASON, so any code can replace the text at run
	 * time.
	 */
	public static String defaultAuthFailedReason = "Calling to IVR";
	public static String CALL_FAILED_TIMEOUT =  "Call Failed,Reason: TimeOut";
	/**
	 * Ends with "Reason: " and no cause; CALL_FAILED_TIMEOUT is this same prefix followed by
	 * TimeOut.
	 */
	public static final String CALL_FAILED_REASON = "Call Failed,Reason: ";

    /**
     * Package-private, so classes in messageprocessor can read or set it without going through
     * getInstance.
     */
    static SIPProcessor sipProcessor;
    
    public static final int RECHARGE_TYPE_RECHARGE_BY_CARD=1;
    public static final int RECHARGE_TYPE_BALANCE_TRANSFER=2;
    
    /**
     * Running call counts keyed by client ID and by route ID; HashMap does no locking of its own,
     * and nothing here guards these maps.
     */
    public static HashMap<Long, Integer> totalCallByClientID = new HashMap<Long, Integer>();
    public static HashMap<Long, Integer> totalCallByRouteID = new HashMap<Long, Integer>();
    public static int totalRunningCalls = 0;

	/**
	 * The packet size is double the message buffer size.
	 */
	public static final int MESSAGE_BUFFER_SIZE = 1024;
	public static final int DATAGRAM_PACKET_SIZE = 2048;

    public static SIPProcessor getInstance() {

        // Unlocked fast path; createInstance repeats the check under the class lock.
        if (sipProcessor == null) {
            createInstance();
        }

        return sipProcessor;
    }

    private static synchronized void createInstance() {
        if (sipProcessor == null) {
            while (true) {
                try {
                    ClassLoader loader = new Classloader();
                    Class sipProcessClass = loader.loadClass("messageprocessor.SIPProcessorImplementation");
                    sipProcessor = (SIPProcessor) sipProcessClass.newInstance();
                    // Returns straight away on success, and the catch's break also leaves the loop
                    // after the first attempt, so each call tries only once.
                    return;
                } catch (Exception ex) {
                    break;
                }
            }
        }
    }

    @Override
    public abstract void run();

    public abstract void processACKMessage();

    public abstract void processBYEMessage();

    public abstract void process200OKMessage();

    public abstract void processProvisionalMesssage();

    public abstract void processTERMINATEDMessage();

    public abstract void processMOVEDTEMPORARILY();

    public abstract void processOtherMessages();

    public abstract void sendInvite(Dialog dialog, DatagramPacket receivedPacket, byte[] compressedPayload);

    public abstract void sendErrorMessage(Dialog dialog, int statusCode, DatagramPacket receivedPacket);

    public abstract void sendBYEtoBothEnd(Dialog dialog, int disconnectType, DatagramPacket receivedPacket, byte[] compressedPayload);

    public abstract void inviteTimeOutEvent(Dialog dialog, DatagramPacket receivedPacket, byte[] compressedPayload, byte[] temp, boolean isARBTCall);

    public abstract void sendBYEtoORG(Dialog dialog, DatagramPacket receivedPacket);

    public abstract void processingTimeOutEvent(Dialog dialog, DatagramPacket dpkt);

    public abstract void shutdown();

    public abstract ByteArray getTerRequestURI(SIPDTO sipdto);

    public abstract void sendAccounting(Dialog dialog, int accountingType, int cause, boolean orgAlive);

    public abstract void stopRtpTrasmission(Dialog dialog, byte[] compressedPayload);

    public abstract void revertBackLeaseAmount(Dialog dialog);

    public abstract void sendInviteToNextRoute(Dialog dialog, DatagramPacket p, byte[] compressedPayload);
	
	public abstract void sendBYEtoTER(Dialog dialog, DatagramPacket dpkt);

	public abstract void sendCANCEL(Dialog dialog, DatagramPacket dpkt);

	public abstract void handleTransferCallAfterAuthAndRouteCheck(Dialog dialog, byte[] compressedPayload,DatagramPacket receivedPacket, byte[] dataPayload);

	public abstract void sendDelayedInviteToNextRoute(Dialog dialog, DatagramPacket p, byte[] compressedPayload);
	
	public abstract void increaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDetailList);

	public abstract void decreaseTotalCallsForClient(ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDetailList);

	public abstract void sendOnCallVideoInvite(Dialog dialog, DatagramPacket p, byte[] compressedPayload);

	public abstract void processRingingTimeOut(Dialog dialog, DatagramPacket dpkt, byte[] compressedPayload, byte[] temp, ArrayList<String> infoList);
	
	public abstract void sendReInvite(Dialog dialog, DatagramPacket receivedPacket, byte[] compressedPayload,byte[] temp);
	
	public abstract Dialog getOriginatingDialog(SIPDTO a_sipDTO, boolean a_inCaseOfHealthCheck);
	
	public abstract void sendPushCall(Dialog dialog,DatagramPacket receivedPacket);

	public abstract void sendRequestToMediaToStartRecording(int wayofRecording,Dialog dialog,byte[] compressedPayload, boolean isOrg);

}
