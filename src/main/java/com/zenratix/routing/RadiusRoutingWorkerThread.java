/*
 * Pops datagrams queued by the listener, looks up the sender's shared secret by source address,
 * runs the request processor and sends any reply through the listener's socket. Errors are logged
 * per packet, and the loop carries on until stopService clears the flag.
 */
package com.zenratix.routing;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusRoutingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

public class RadiusRoutingWorkerThread extends Thread {

    static Logger logger = Logger.getLogger(RadiusRoutingWorkerThread.class);
    DatagramSocket workerSocket;
    boolean waitControl = true;

    public RadiusRoutingWorkerThread(DatagramSocket p_workerSocket) {
        super("RRoutingWT");
        workerSocket = p_workerSocket;
    }

    @Override
    public void run() {
        while (waitControl) {
            try {
                DatagramPacket packetToSend = null;
                DatagramPacket receivePacket = RadiusRoutingQueue.getInstance().pop();

                String senderIP = receivePacket.getAddress().getHostAddress();
                String sharedSecret = SharedSecret.getInstance().getSharedSecret(senderIP);
                // Packets from an address with no configured secret are dropped without a reply.
                if (sharedSecret == null) {
                    logger.debug("NO SharedSecret Found for " + senderIP);
                    continue;
                }
                // A new processor is made for each packet, so no parse state carries over between
                // requests.
                RadiusRoutingRequestProcessor rarp = new RadiusRoutingRequestProcessor();
                packetToSend = rarp.processRoutingRequest(receivePacket, senderIP, sharedSecret);

                // Null means the request was too short or malformed, and nothing is sent.
                if (packetToSend != null) {
                    logger.debug("Sending reply to :" + packetToSend.getAddress().getHostAddress());
                    workerSocket.send(packetToSend);
                }
            } catch (Exception io) {
                logger.fatal("Error in routing worker thread ", io);
            }
        }
    }

    public void stopService() {
        waitControl = false;
    }
}
