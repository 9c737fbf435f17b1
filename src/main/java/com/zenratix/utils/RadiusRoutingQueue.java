/*
 * Passes DatagramPacket objects between threads through one shared 250-slot circular array. It
 * blocks producers while 249 packets are waiting and consumers while none are.
 */
package com.zenratix.utils;

import java.net.DatagramPacket;

public class RadiusRoutingQueue {
	Object data[] = new Object[SIZE];
	int h, t = 0;
	public static final int SIZE = 250;
	protected static RadiusRoutingQueue queue = null;
	boolean m_isFull;

	protected RadiusRoutingQueue() {
		h = 0;
		m_isFull = false;
	}

	/**
	 * The unsynchronized null check is repeated inside the synchronized makeQueue, so concurrent
	 * first calls construct only one queue.
	 */
	public static RadiusRoutingQueue getInstance() {
		if (queue == null) {
			makeQueue();
		}
		return queue;
	}

	private synchronized static void makeQueue() {
		if (queue == null) {
			queue = new RadiusRoutingQueue();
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

	public synchronized void push(DatagramPacket packet) {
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
		// Pre-increment then modulo: from t=249 the next packet lands in slot 0.
		t = (++t % SIZE);
		data[t] = packet;

	}

	public synchronized DatagramPacket pop() {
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
		h = (++h % SIZE);
		Object ob = data[h];
		data[h] = null;
		return (DatagramPacket) ob;
	}

	public int countItems() {
		if (t >= h) {
			return (t - h);
		}
		return (t + SIZE - h);
	}

}
