package timers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import redundancy.HeartBeatConstant;

import state.Dialog;

public class TimerTest {

	@Test
	public void dueElementIsRetransmittedAndHandedToTheNextInterval() throws Exception {
		HeartBeatConstant.MY_STATUS = HeartBeatConstant.STATUS_IS_MASTER;
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// 3 s covers the 500 ms due time and the timer's own interval.
		peer.setSoTimeout(3000);
		Timer first = new Timer(500);
		Timer second = new Timer(1000);
		// A due element in the 500 ms queue is handed on to the queue of the next timer in this
		// array.
		iTelSwitchApplication.timerArray = new Timer[] { first, second };
		Dialog dialog = new Dialog(null);
		dialog.m_CurState = Dialog.ProxyState.INVITE_SENT;
		byte[] invite = "INVITE sip:1@127.0.0.1 SIP/2.0\r\n\r\n".getBytes();
		TimeOutElement element = new TimeOutElement(new DatagramPacket(invite, invite.length, peer.getLocalSocketAddress()), sender,
				(short) 1, dialog, System.currentTimeMillis() + 500, TimeOutElement.TimeOutType.RETRANSMISSION_TIMEOUT);
		try {
			TimerManager.getPinTimerQueue(500).offer(element);
			first.start();
			DatagramPacket received = new DatagramPacket(new byte[100], 100);
			peer.receive(received);
			assertEquals(new String(invite), new String(received.getData(), 0, received.getLength()));
			TimeOutElement handedOn = TimerManager.getPinTimerQueue(1000).poll(2, TimeUnit.SECONDS);
			assertSame(element, handedOn);
			// The handed-on element gets a new, later timeout.
			assertTrue(handedOn.getTimeOut() > System.currentTimeMillis() + 500);
		} finally {
			// In finally, so the timer thread and sockets close even when an assertion fails.
			first.shutDown();
			peer.close();
			sender.close();
		}
	}

	@Test
	public void durationHeapKeepsDialogsOrderedByForcedEndTime() {
		Dialog late = new Dialog(null);
		late.m_ForcedEndTime = 3000;
		Dialog early = new Dialog(null);
		early.m_ForcedEndTime = 2000;
		TimerManager.heapOperation(late, 2);
		TimerManager.heapOperation(early, 2);
		assertSame(early, TimerManager.heapOperation(null, 0));
		// After early's end time moves to 4000 and operation 2 is applied again, there are still
		// two entries: late (3000) comes out before early (4000).
		early.m_ForcedEndTime = 4000;
		TimerManager.heapOperation(early, 2);
		assertEquals(2, TimerManager.getDurationHeapSize());
		assertSame(late, TimerManager.heapOperation(null, 1));
		assertSame(early, TimerManager.heapOperation(null, 1));
		assertEquals(0, TimerManager.getDurationHeapSize());
	}
}
