/*
 * Listens on a UDP accounting port and pushes each received datagram onto the shared
 * RadiusAccountingQueue. A RadiusAccountingWorkerThread using the same socket drains the queue and
 * sends replies. stopListening clears the loop flag, stops the worker and closes the socket, which
 * makes a blocked receive throw so run can exit.
 */
package com.zenratix.accounting;

import com.zenratix.utils.RadiusAccountingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class AccountingThread extends Thread {
	static Logger logger = Logger.getLogger(AccountingThread.class);

	private DatagramSocket socket;
	int portToListen;
	volatile boolean waitcontrol = true;
	static RadiusAccountingWorkerThread rwt;
	static RadiusFailedCallProcessorThread fcpt;

	public AccountingThread(int portToListen) throws SocketException {
		this.portToListen = portToListen;
		socket = new java.net.DatagramSocket(portToListen);
		waitcontrol = true;
		rwt = new RadiusAccountingWorkerThread(socket);
	}

	/**
	 * Receives packets on the accounting port and queues them for the worker
	 * thread.
	 */
	public void run() {
		rwt.start();
		while (waitcontrol) {
			try {
				// Uses a fresh buffer for each packet, because the queued packet keeps referring
				// to its buffer after it is handed off.
				byte[] data = new byte[4096];
				java.net.DatagramPacket receivePacket = 
					new java.net.DatagramPacket(data, data.length);

				socket.receive(receivePacket);
				logger.debug("packet received at Accounting Port");
				RadiusAccountingQueue.getInstance().push(receivePacket);

			} catch (Throwable e) {
				logger.fatal("Error in Accounting Thread.", e);
			}
		}

		if (socket != null && !(socket.isClosed())) {
			socket.close();
		}
	}

	public void stopListening() {
		waitcontrol = false;
		rwt.stopService();
		if (socket != null && !(socket.isClosed())) {
			socket.close();
		}
	}
}
