/*
 * Queues AccountingRequestDTO objects in a typed circular array of 25000 slots shared by every
 * caller of getInstance, so at most 24999 requests wait at once. push and pop synchronize on the
 * queue. A producer that finds it full sets m_isFull and waits, and the next pop clears the flag
 * and wakes it.
 */
package com.zenratix.utils;

import com.zenratix.accounting.AccountingRequestDTO;

public class RadiusFailedCallsQueue {
	AccountingRequestDTO data[] = new AccountingRequestDTO[SIZE];
	int h, t = 0;
	public static final int SIZE = 25000;
	protected static RadiusFailedCallsQueue queue = null;
	boolean m_isFull;

	protected RadiusFailedCallsQueue() {
		h = 0;
		m_isFull = false;
	}

	public static RadiusFailedCallsQueue getInstance() {
		if (queue == null) {
			makeQueue();
		}
		return queue;
	}

	private synchronized static void makeQueue() {
		if (queue == null) {
			queue = new RadiusFailedCallsQueue();
		}
	}
	
	public boolean isEmpty() {
		if (h == t)
			return true;
		return false;
	}

	public boolean isFull() {
		if ((t + 1) % SIZE == h)
			return true;
		return false;
	}

	public synchronized void push(AccountingRequestDTO acctDTO) {
		while (isFull()) {
			m_isFull = true;
			try {
				wait();
			} catch (InterruptedException ie) {
			}
		}
		if (isEmpty()) {
			notifyAll();
		}
		t = (++t % SIZE);
		data[t] = acctDTO;

	}

	public synchronized AccountingRequestDTO pop() {
		while (isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ie) {
			}
		}
		if (m_isFull) {
			m_isFull = false;
			notifyAll();
		}
		// The index moves forward first and the slot is then read and cleared, so the array keeps
		// no reference to a request once it has been handed out.
		h = (++h % SIZE);
		AccountingRequestDTO ob = data[h];
		data[h] = null;
		return ob;
	}

	public int countItems() {
		if (t >= h) {
			return (t - h);
		}
		return (t + SIZE - h);
	}

}
