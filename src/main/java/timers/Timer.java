package timers;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.util.concurrent.LinkedBlockingQueue;

import messageprocessor.SIPProcessor;

import org.apache.log4j.Logger;

/**
 * Serves the time-out queue of one interval: a due element is retransmitted while it
 * requires it and handed to the timer of the next interval (T1 doubling up to the last
 * timer); an element whose dialog is still waiting when it no longer may be retransmitted
 * raises the time-out of its dialog.
 */
public class Timer extends Thread {
	static Logger logger = Logger.getLogger(Timer.class);
	int timeOutInterval;
	private boolean running;
	private DatagramPacket packet;

	public Timer(int p_TimeOutInterval) {
		super("Timer:" + p_TimeOutInterval);
		timeOutInterval = p_TimeOutInterval;
		// One buffer is allocated per timer thread and passed to every time-out event it raises.
		packet = new DatagramPacket(new byte[SIPProcessor.DATAGRAM_PACKET_SIZE], SIPProcessor.DATAGRAM_PACKET_SIZE);
	}

	public void run() {
		running = true;
		LinkedBlockingQueue<TimeOutElement> queue = TimerManager.getPinTimerQueue(timeOutInterval);
		while (running) {
			try {
				TimeOutElement element = queue.take();
				long curTime = System.currentTimeMillis();
				// The thread sleeps only if the element is not yet due. The clock is read again
				// after waking, so the next deadline counts from the retransmission, not from the
				// take.
				if (element.getTimeOut() > curTime) {
					sleep(element.getTimeOut() - curTime);
					curTime = System.currentTimeMillis();
				}
				if (element.requiresRetransmit()) {
					element.retransmit();
					int next = nextInterval();
					// For example, from the 500 ms timer with a 1000 ms timer next, the element is
					// due again 1000 ms after this retransmission.
					element.setTimeOut(curTime + next);
					TimerManager.getPinTimerQueue(next).offer(element);
				} else if (element.m_Dialog.m_CurState == element.m_State) {
					SIPProcessor.getInstance().processingTimeOutEvent(element.m_Dialog, packet);
				}
			} catch (InterruptedException ex) {
				logger.debug("Timer " + timeOutInterval + " interrupted");
			} catch (Exception ex) {
				logger.fatal("Exception:", ex);
			}
		}
	}

	// the interval of the next timer of iTelSwitchApplication.timerArray, or this one after the last
	private int nextInterval() {
		int next = timeOutInterval;
		Timer[] timers = iTelSwitchApplication.timerArray;
		for (int i = 0; timers != null && i < timers.length; i++) {
			// Picks the smallest interval above this one; next equal to timeOutInterval means none
			// is found yet. With 500, 1000 and 2000, the 500 timer gets 1000, and the 2000 timer
			// keeps 2000.
			if (timers[i] != null && timers[i].timeOutInterval > timeOutInterval && (next == timeOutInterval || timers[i].timeOutInterval < next)) {
				next = timers[i].timeOutInterval;
			}
		}
		return next;
	}

	public void shutDown() {
		// Cleared before the interrupt, so the loop stops once the wake-up is caught.
		running = false;
		interrupt();
	}
}
