package media;

import core.iTelSwitchApplication;

import java.net.InetAddress;

import messageprocessor.DTMFProcessor;
import messageprocessor.DTMFProcessorImplementation;
import messageprocessor.RTPPortRequest;
import messageprocessor.RTPPortRequestImplementation;
import messageprocessor.SIPProcessor;

import queuemanager.QueueManager;

import state.Dialog;

import util.ByteArray;
import util.MediaUtils;

/**
 * Reads the media nodes' messages (the protocol of RTPPortRequestImplementation): the port
 * reply lets the INVITE of a proxied call go out with the node's public IP and ports in its
 * SDP; a BYE from the node ends the call (cause 702). The end of a prompt or of a recording and
 * the caller's keys go to the IVR (DTMFProcessorImplementation).
 */
public class MediaServerMessageProcessorImplementation extends MediaServerMessageProcessor {

	public MediaServerMessageProcessorImplementation() {
		super();
	}

	@Override
	public void processReceivedPacketFromMediaServer(byte[] data, int length, InetAddress destAddress, int destPort) {
		if (length < 4) {
			return;
		}
		int type = MediaUtils.twoByteToInt(data, 0);
		int total = Math.min(MediaUtils.twoByteToInt(data, 2), length);
		ByteArray callID = null;
		int orgAudioPort = -1, orgVideoPort = -1, terAudioPort = -1, terVideoPort = -1, digit = -1;
		int i = 4;
		while (i + 4 <= total) {
			int attribute = MediaUtils.twoByteToInt(data, i);
			int attributeLength = MediaUtils.twoByteToInt(data, i + 2);
			i += 4;
			if (i + attributeLength > total) {
				break;
			}
			switch (attribute) {
			case RTPPortRequestImplementation.ATTRIBUTE_CALL_ID:
				callID = new ByteArray(data, i, attributeLength);
				break;
			case RTPPortRequestImplementation.ATTRIBUTE_ORG_AUDIO_PORT:
				orgAudioPort = MediaUtils.fourByteToInt(data, i);
				break;
			case RTPPortRequestImplementation.ATTRIBUTE_ORG_VIDEO_PORT:
				orgVideoPort = MediaUtils.fourByteToInt(data, i);
				break;
			case RTPPortRequestImplementation.ATTRIBUTE_TER_AUDIO_PORT:
				terAudioPort = MediaUtils.fourByteToInt(data, i);
				break;
			case RTPPortRequestImplementation.ATTRIBUTE_TER_VIDEO_PORT:
				terVideoPort = MediaUtils.fourByteToInt(data, i);
				break;
			case RTPPortRequestImplementation.ATTRIBUTE_DIGIT:
				digit = MediaUtils.fourByteToInt(data, i);
				break;
			}
			i += attributeLength;
		}
		if (callID == null) {
			logger.debug("Media message type " + type + " without call id from " + destAddress + ":" + destPort);
			return;
		}
		Dialog dialog = QueueManager.m_OrgTable.get(callID);
		switch (type) {
		case RTPPortRequestImplementation.MEDIA_PORT_RESPONSE:
			portsReceived(dialog, callID, orgAudioPort, orgVideoPort, terAudioPort, terVideoPort, destAddress, destPort);
			break;
		case RTPPortRequestImplementation.MEDIA_BYE:
			logger.debug("BYE from media node " + destAddress + ":" + destPort + " for call id:" + callID);
			if (dialog != null) {
				SIPProcessor.getInstance().sendBYEtoBothEnd(dialog, SIPProcessor.DISCONNECT_CAUSE_BYE_FROM_MEDIA_PROXY, null, null);
			}
			break;
		case RTPPortRequestImplementation.MEDIA_PLAY_DONE:
			if (dialog != null) {
				((DTMFProcessorImplementation) DTMFProcessor.getInstance()).playFinished(dialog);
			}
			break;
		case RTPPortRequestImplementation.MEDIA_RECORD_DONE:
			if (dialog == null) {
				dialog = ((DTMFProcessorImplementation) DTMFProcessor.getInstance()).recordingDialog(callID);
			}
			if (dialog != null) {
				((DTMFProcessorImplementation) DTMFProcessor.getInstance()).recordFinished(dialog);
			}
			break;
		case RTPPortRequestImplementation.MEDIA_DTMF:
			logger.debug("DTMF " + digit + " for call id:" + callID);
			if (dialog != null) {
				((DTMFProcessorImplementation) DTMFProcessor.getInstance()).dtmfReceived(dialog, digit);
			}
			break;
		default:
			logger.debug("Media message type " + type + " for call id:" + callID + " not handled");
		}
	}

	private void portsReceived(Dialog dialog, ByteArray callID, int orgAudioPort, int orgVideoPort, int terAudioPort, int terVideoPort,
			InetAddress nodeAddress, int nodePort) {
		int node = nodeIndex(nodeAddress, nodePort);
		if (dialog == null) {
			logger.debug("Media ports for a call that is gone, call id:" + callID);
			RTPPortRequestImplementation.sendPortRelease(callID, nodeAddress, nodePort);
			return;
		}
		synchronized (dialog) {
			if (!dialog.tryNextMedia) {
				// a repeated reply, or a late one from a node the call no longer uses
				if (node >= 0 && node != dialog.mediaIndex) {
					RTPPortRequestImplementation.sendPortRelease(callID, nodeAddress, nodePort);
				}
				return;
			}
			dialog.tryNextMedia = false;
			if (node < 0) {
				node = dialog.mediaIndex;
			}
			dialog.mediaIndex = node;
			dialog.mediaProxyServerIP = iTelSwitchApplication.mediaIPByte[node];
			dialog.mediaAddress = iTelSwitchApplication.mediaIPInet[node];
			dialog.mediaProxyPort = iTelSwitchApplication.mediaPort[node];
			iTelSwitchApplication.mediaIndex = node;
		}
		((RTPPortRequestImplementation) RTPPortRequest.getInstance()).portsReceived(dialog);
		byte[] publicIP = iTelSwitchApplication.mediaPublicIPByte[node];
		boolean video = dialog.orginatingVideoPort != null && orgVideoPort > 0 && terVideoPort > 0;
		dialog.callOriginatingMediaProxyIP = publicIP;
		dialog.callOriginatingMediaProxyAudioPort = Integer.toString(orgAudioPort).getBytes();
		dialog.callOriginatingMediaProxyVideoPort = video ? Integer.toString(orgVideoPort).getBytes() : null;
		dialog.callTerminatingMediaProxyIP = publicIP;
		dialog.callTerminatingMediaProxyAudioPort = Integer.toString(terAudioPort).getBytes();
		dialog.callTerminatingMediaProxyVideoPort = video ? Integer.toString(terVideoPort).getBytes() : null;
		dialog.m_TerMediaProxyIP = dialog.callTerminatingMediaProxyIP;
		dialog.m_TerMediaProxyPort = dialog.callTerminatingMediaProxyAudioPort;
		dialog.m_TerVideoPort = dialog.callTerminatingMediaProxyVideoPort;
		dialog.mediaPortReceivedTime = System.currentTimeMillis();
		dialog.m_CurState = Dialog.ProxyState.MEDIA_RECEIVED;
		logger.debug("Media ports " + orgAudioPort + "/" + terAudioPort + " at " + new String(publicIP) + " for call id:" + callID);
		try {
			SIPProcessor.getInstance().sendInvite(dialog, null, null);
		} catch (Exception e) {
			logger.fatal("Exception at sending proxy invite", e);
		}
	}

	// the media node of mediaNode the message came from, or -1
	private int nodeIndex(InetAddress address, int port) {
		for (int i = 0; i < iTelSwitchApplication.mediaLength; i++) {
			if (iTelSwitchApplication.mediaPort[i] == port && address.equals(iTelSwitchApplication.mediaIPInet[i])) {
				return i;
			}
		}
		return -1;
	}

	// the port request thread and this thread both send through the one packet of the base
	@Override
	public synchronized void send(byte[] data, int length, InetAddress mediaNodeIP, int port) {
		super.send(data, length, mediaNodeIP, port);
	}
}
