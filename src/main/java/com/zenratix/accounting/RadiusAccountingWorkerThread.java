/*
 * Drains RadiusAccountingQueue in a loop, looking up the shared secret for each sender's address.
 * It drops the packet if no secret exists, otherwise hands it to a new
 * RadiusAccountingRequestProcessor and sends back any reply. Errors are logged and the loop
 * continues until stopService clears the flag.
 */
package com.zenratix.accounting;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusAccountingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

/**
 * 
 * This is the worker thread that is responsible for processing the requests.
 * 
 */
public class RadiusAccountingWorkerThread extends Thread {
	static Logger logger = Logger.getLogger(RadiusAccountingWorkerThread.class);

	DatagramSocket workerSocket;
	boolean waitControl = true;
	int portToListen;

	public RadiusAccountingWorkerThread(DatagramSocket p_workerSocket) {
		super("RAcWT");
		this.workerSocket = p_workerSocket;
	}

	public void run() {
		while (waitControl) {
			try {

				DatagramPacket packetToSend = null;
				logger.debug("Accounting Queue Size:"
						+ RadiusAccountingQueue.getInstance().countItems());

				DatagramPacket receivePacket = RadiusAccountingQueue
						.getInstance().pop();

				String senderIP = receivePacket.getAddress().getHostAddress();

				String sharedSecret = SharedSecret.getInstance()
						.getSharedSecret(senderIP);
				
				// Packets from addresses with no shared secret are skipped without any reply or
				// processing.
				if (sharedSecret == null) {
					logger.debug("NO SharedSecret Found for " + senderIP);
					continue;
				}

				RadiusAccountingRequestProcessor rarp = new RadiusAccountingRequestProcessor();

				/* Process it and prepare/retrieve the response buffer. */
				packetToSend = rarp.processAccountingRequest(receivePacket,
						senderIP, sharedSecret);
				/* Send the reply, if any. */
				if (packetToSend != null) {
					logger.debug("Sending reply to :"
							+ packetToSend.getAddress().getHostAddress());
					// The reply goes out on the socket shared with the listening thread, so it
					// leaves from the accounting port.
					workerSocket.send(packetToSend);
				}

			} catch (Throwable io) {
				logger.fatal("Error in worker thread ", io);
			}
		}
	}

	public void stopService() {
		waitControl = false;
	}
}
