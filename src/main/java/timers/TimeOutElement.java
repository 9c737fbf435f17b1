package timers;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import state.Dialog;

/**
 * A request of a dialog waiting for its answer: retransmitted while the dialog stays in
 * the state it had when the request went out, for 64 * T1 at the most (RFC 3261).
 */
public class TimeOutElement {
	public enum TimeOutType {
		RETRANSMISSION_TIMEOUT,
		PROCESSING_TIMEOUT
	}

	public static final long MAX_RETRANSMISSION_TIME = 64 * 500;
	public TimeOutType m_TimeOutType;
	public Dialog m_Dialog;
	public Dialog.ProxyState m_State;
	public long lastPushSendTime;
	public int pushCount;
	DatagramPacket packet;
	DatagramSocket m_senderSocket;
	short retransmitDirection;
	int routeIndex;
	long creationTime;
	long timeOutTime;

	public TimeOutElement(DatagramPacket p_Packet, DatagramSocket p_SenderSocket, short p_retransmitDirection, Dialog p_Dialog, long p_timeOut, TimeOutType p_type) {
		packet = new DatagramPacket(new byte[p_Packet.getLength()], p_Packet.getLength(), p_Packet.getAddress(), p_Packet.getPort());
		System.arraycopy(p_Packet.getData(), p_Packet.getOffset(), packet.getData(), 0, p_Packet.getLength());
		m_senderSocket = p_SenderSocket;
		retransmitDirection = p_retransmitDirection;
		m_Dialog = p_Dialog;
		m_State = p_Dialog.m_CurState;
		routeIndex = p_Dialog.m_CurrentRoute;
		m_TimeOutType = p_type;
		creationTime = System.currentTimeMillis();
		lastPushSendTime = creationTime;
		timeOutTime = p_timeOut;
	}

	public long getTimeOut() {
		return timeOutTime;
	}

	public void setTimeOut(long newTimeOut) {
		timeOutTime = newTimeOut;
	}

	public boolean requiresRetransmit() {
		return m_TimeOutType == TimeOutType.RETRANSMISSION_TIMEOUT && m_Dialog.m_CurState == m_State && isRouteValid()
				&& System.currentTimeMillis() - creationTime < MAX_RETRANSMISSION_TIME;
	}

	public void retransmit() {
		iTelSwitchApplication.sendSignalMessage(m_senderSocket, packet, m_Dialog.acctSessionID, retransmitDirection);
	}

	// the route this request went to is still the dialog's current route
	public boolean isRouteValid() {
		return m_Dialog.m_Routes == null || (routeIndex == m_Dialog.m_CurrentRoute && routeIndex < m_Dialog.m_Routes.size());
	}

	// the route answered the request (a provisional or final response moved the dialog on)
	public boolean routeResponsed() {
		return m_Dialog.m_CurState.ordinal() >= Dialog.ProxyState.TRYING_RECEIVED.ordinal();
	}
}
