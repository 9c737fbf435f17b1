package timers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import presence.IMTimeOutElement;

import state.Dialog;

public class TimerManager {
	public static LinkedBlockingQueue<IMTimeOutElement> m_NotifyTimeOutQueue = new LinkedBlockingQueue<IMTimeOutElement>();
	public static Map<Integer, LinkedBlockingQueue<TimeOutElement>> pinTimerQueueByTimeOut = new ConcurrentHashMap<Integer, LinkedBlockingQueue<TimeOutElement>>();
	private static MinHeap durationHeap = new MinHeap();

	// the queue of the timer that serves this interval
	public static LinkedBlockingQueue<TimeOutElement> getPinTimerQueue(int timeOut) {
		return pinTimerQueueByTimeOut.computeIfAbsent(timeOut, k -> new LinkedBlockingQueue<TimeOutElement>());
	}

	/**
	 * The connected calls ordered by m_ForcedEndTime: operation 0 peeks at the first,
	 * 1 removes it, 2 puts the dialog in place after its m_ForcedEndTime changed (or adds it).
	 */
	public static synchronized Dialog heapOperation(Dialog dialog, int operation) {
		switch (operation) {
		case 0:
			return durationHeap.peek();
		case 1:
			return durationHeap.remove();
		case 2:
			if (MinHeap.m_map.containsKey(dialog)) {
				durationHeap.fixHeap(dialog);
			} else {
				durationHeap.add(dialog);
			}
			return dialog;
		}
		return null;
	}

	public static int getDurationHeapSize() {
		return durationHeap.size();
	}
}
