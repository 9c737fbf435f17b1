package messageprocessor;

import billing.AuthorizationProcessor;
import billing.AuthorizationProcessorImplementation;

import core.iTelSwitchApplication;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import media.MediaServerMessageProcessor;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import state.Dialog;

import util.ByteArray;
import util.MediaUtils;

/**
 * Asks the media nodes of mediaNode (server.cfg) for the RTP ports of the proxied calls
 * (QueueManager.m_rtpPortRequest). A node that does not answer within MEDIA_PORT_TIME_OUT ms
 * is passed over for the next one; when every node has been asked in vain the call is refused
 * with cause 817. The first node asked is the one that answered last. The replies are read by
 * MediaServerMessageProcessorImplementation.
 */
public class RTPPortRequestImplementation extends RTPPortRequest {

	static Logger logger = Logger.getLogger(RTPPortRequestImplementation.class);

	/*
	 * The media node protocol: UDP datagrams in the util.MediaUtils TLV format, header type (2)
	 * + total length (2), then attributes type (2) + length of the value (2) + value. Nothing in
	 * the tree names its numbers except attribute 200, so they are chosen here (stubs.MediaNodeStub
	 * plays the node with the same numbers). Types 5-9 are the IVR's (play, record, DTMF).
	 */
	public static final int MEDIA_PORT_REQUEST = 1;		// switch -> node: CALL_ID, ORG_IP, ORG_AUDIO_PORT [, ORG_VIDEO_PORT]
	public static final int MEDIA_PORT_RESPONSE = 2;	// node -> switch: CALL_ID, ORG_AUDIO_PORT, TER_AUDIO_PORT [, ORG_VIDEO_PORT, TER_VIDEO_PORT]
	public static final int MEDIA_PORT_RELEASE = 3;		// switch -> node: CALL_ID (the node frees the call's ports)
	public static final int MEDIA_BYE = 4;				// node -> switch: CALL_ID (the node ends the call)
	// the IVR (DTMFProcessorImplementation) on a call whose ports the node gave; the node faces the caller
	public static final int MEDIA_PLAY = 5;				// switch -> node: CALL_ID, FILE (one per file, played in order), HANGUP (1: BYE (type 4) once played)
	public static final int MEDIA_PLAY_DONE = 6;		// node -> switch: CALL_ID (the files of the last MEDIA_PLAY are played)
	public static final int MEDIA_RECORD = 7;			// switch -> node: CALL_ID, FILE (path of the recording), DURATION (seconds at the most)
	public static final int MEDIA_RECORD_DONE = 8;		// node -> switch: CALL_ID, FILE (the recording is written, in the format org.DataConverterEngine reads)
	public static final int MEDIA_DTMF = 9;				// node -> switch: CALL_ID, DIGIT (a key the caller pressed: 0-9, 10 = *, 11 = #)

	public static final int ATTRIBUTE_CALL_ID = 1;			// the caller's Call-ID (Dialog.orgTableKey), text
	public static final int ATTRIBUTE_ORG_IP = 2;			// the caller's media IP, text
	public static final int ATTRIBUTE_ORG_AUDIO_PORT = 3;	// ports: 4-byte big-endian integers
	public static final int ATTRIBUTE_ORG_VIDEO_PORT = 4;	// request: the caller's ports; response: the node's ports facing the caller
	public static final int ATTRIBUTE_TER_AUDIO_PORT = 5;	// response: the node's ports facing the route
	public static final int ATTRIBUTE_TER_VIDEO_PORT = 6;
	public static final int ATTRIBUTE_FILE = 7;				// text: a file to play (a name, without folder or extension) or the path of a recording
	public static final int ATTRIBUTE_HANGUP = 8;			// 4-byte integer, 1 or 0
	public static final int ATTRIBUTE_DURATION = 9;			// 4-byte integer, seconds
	public static final int ATTRIBUTE_DIGIT = 10;			// 4-byte integer
	public static final int ATTRIBUTE_SOURCE_IP = 200;		// added by MediaServerMessageProcessor when it forwards to the slave

	public static final int MEDIA_PORT_TIME_OUT = 400;

	private boolean running = false;
	private byte[] messageBuffer = new byte[512];
	// dialogs waiting for ports, in the order of their time-outs (the node asked, then when it times out)
	private ConcurrentLinkedQueue<Object[]> waiting = new ConcurrentLinkedQueue<Object[]>();
	// the node each waiting dialog asked first
	private Map<Dialog, Integer> firstMediaIndex = new ConcurrentHashMap<Dialog, Integer>();

	public RTPPortRequestImplementation() {
		super();
		setName("RTPPortRequest");
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				long wait = 1000;
				if (!waiting.isEmpty()) {
					wait = Math.max(1, (Long) waiting.peek()[1] - System.currentTimeMillis());
				}
				Dialog dialog = QueueManager.m_rtpPortRequest.poll(wait, TimeUnit.MILLISECONDS);
				if (dialog != null) {
					requestPorts(dialog);
				}
				long now = System.currentTimeMillis();
				while (!waiting.isEmpty() && (Long) waiting.peek()[1] <= now) {
					Object[] entry = waiting.poll();
					Dialog timedOut = (Dialog) entry[0];
					if (timedOut.tryNextMedia && timedOut.mediaIndex == (Integer) entry[2]) {
						tryNextMedia(timedOut, null, null);
					}
				}
			} catch (InterruptedException ex) {
				logger.debug("RTP port request interrupted");
			} catch (Exception ex) {
				logger.fatal("Exception at requesting media ports", ex);
			}
		}
	}

	private void requestPorts(Dialog dialog) {
		if (iTelSwitchApplication.mediaLength == 0) {
			logger.fatal("No media node to ask for ports, call id:" + dialog.acctSessionID);
			mediaProcessingTimeOut(dialog);
			return;
		}
		synchronized (dialog) {
			dialog.tryNextMedia = true;
			dialog.mediaIndex = iTelSwitchApplication.mediaIndex % iTelSwitchApplication.mediaLength;
			firstMediaIndex.put(dialog, dialog.mediaIndex);
			sendPortRequest(dialog);
		}
	}

	// asks the node dialog.mediaIndex for the ports of this call
	private synchronized void sendPortRequest(Dialog dialog) {
		int i = dialog.mediaIndex;
		dialog.mediaProxyServerIP = iTelSwitchApplication.mediaIPByte[i];
		dialog.mediaAddress = iTelSwitchApplication.mediaIPInet[i];
		dialog.mediaProxyPort = iTelSwitchApplication.mediaPort[i];
		int length = MediaUtils.prepareMessage(messageBuffer, MEDIA_PORT_REQUEST);
		length = MediaUtils.addAttribute(ATTRIBUTE_CALL_ID, dialog.orgTableKey.arr, dialog.orgTableKey.offset, dialog.orgTableKey.length, messageBuffer);
		if (dialog.orginatingMediaIP != null) {
			length = MediaUtils.addAttribute(ATTRIBUTE_ORG_IP, dialog.orginatingMediaIP, 0, dialog.orginatingMediaIP.length, messageBuffer);
		}
		if (dialog.orginatingAudioPort != null) {
			length = MediaUtils.addAttribute(ATTRIBUTE_ORG_AUDIO_PORT, Integer.parseInt(new String(dialog.orginatingAudioPort).trim()), messageBuffer);
		}
		if (dialog.orginatingVideoPort != null) {
			length = MediaUtils.addAttribute(ATTRIBUTE_ORG_VIDEO_PORT, Integer.parseInt(new String(dialog.orginatingVideoPort).trim()), messageBuffer);
		}
		waiting.offer(new Object[] { dialog, System.currentTimeMillis() + MEDIA_PORT_TIME_OUT, i });
		logger.debug("Requesting media ports from " + new String(dialog.mediaProxyServerIP) + ":" + dialog.mediaProxyPort + " for call id:" + dialog.acctSessionID);
		MediaServerMessageProcessor.getInstance().send(messageBuffer, length, dialog.mediaAddress, dialog.mediaProxyPort);
	}

	/**
	 * The node asked gave no ports in time: asks the next node, or refuses the call (817) when
	 * every node has been asked. Nothing is done for a dialog that got its ports meanwhile or
	 * whose call is gone.
	 */
	@Override
	public void tryNextMedia(Dialog dialog, byte[] compressedPayload, ArrayList<String> rtpInfoHolder) {
		synchronized (dialog) {
			if (!dialog.tryNextMedia) {
				return;
			}
			Integer first = firstMediaIndex.get(dialog);
			int next = (dialog.mediaIndex + 1) % iTelSwitchApplication.mediaLength;
			logger.debug("No ports from media node " + dialog.mediaIndex + " for call id:" + dialog.acctSessionID);
			if (QueueManager.m_OrgTable.get(dialog.orgTableKey) != dialog) {
				logger.debug("call is gone, no more media port requests, call id:" + dialog.acctSessionID);
				dialog.tryNextMedia = false;
				firstMediaIndex.remove(dialog);
				return;
			}
			if (first != null && next != first) {
				dialog.mediaIndex = next;
				sendPortRequest(dialog);
				return;
			}
			dialog.tryNextMedia = false;
			firstMediaIndex.remove(dialog);
		}
		mediaProcessingTimeOut(dialog);
	}

	// the media node answered (MediaServerMessageProcessorImplementation): the dialog is no longer waiting
	public void portsReceived(Dialog dialog) {
		firstMediaIndex.remove(dialog);
	}

	// no node gave ports: the call is refused like an authorization refusal, cause 817
	private void mediaProcessingTimeOut(Dialog dialog) {
		logger.debug("No media node answered, refusing call id:" + dialog.acctSessionID);
		AuthorizationProcessorImplementation.refuse(dialog, AuthorizationProcessor.DISCONNECT_CAUSE_MEDIA_PROCESSING_TIMEOUT,
				SIPProcessor.CALL_FAILED_REASON + "media processing timeout");
	}

	/**
	 * Tells a media node to free the ports of a call (at the end of a proxied call, or for ports
	 * nobody waits for any more).
	 */
	public static void sendPortRelease(ByteArray callID, InetAddress mediaNode, int mediaNodePort) {
		byte[] buffer = new byte[512];
		int length = MediaUtils.prepareMessage(buffer, MEDIA_PORT_RELEASE);
		length = MediaUtils.addAttribute(ATTRIBUTE_CALL_ID, callID.arr, callID.offset, callID.length, buffer);
		logger.debug("Releasing media ports at " + mediaNode + ":" + mediaNodePort + " of call id:" + callID);
		MediaServerMessageProcessor.getInstance().send(buffer, length, mediaNode, mediaNodePort);
	}

	@Override
	public void shutdown() {
		running = false;
		interrupt();
	}
}
