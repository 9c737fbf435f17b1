/*
 * Receives UDP datagrams on one port and pushes each onto the shared routing queue, while a worker
 * thread started at the top of run pops them, answers them and sends replies through the same
 * socket. stopListening clears the loop flag, stops the worker and closes the socket; a blocked
 * receive then throws, the error is logged, and the loop exits on the cleared flag.
 */
package com.zenratix.routing;

import com.zenratix.utils.RadiusRoutingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class ExternalRoutingThread extends Thread {

    static Logger logger = Logger.getLogger(ExternalRoutingThread.class);
    private DatagramSocket socket;
    int portToListen;
    volatile boolean waitcontrol = true;
    static RadiusRoutingWorkerThread rrwt;

    public ExternalRoutingThread(int portToListen) throws SocketException {

        this.portToListen = portToListen;
        socket = new DatagramSocket(portToListen);

        waitcontrol = true;

        rrwt = new RadiusRoutingWorkerThread(socket);

    }

    @Override
    public void run() {
        rrwt.start();
        while (waitcontrol) {
            try {
                // Each datagram needs its own buffer because the packet object itself is queued,
                // and a shared buffer would be overwritten by the next receive before the worker
                // reads it.
                byte[] data = new byte[4096];
                DatagramPacket receivePacket = new DatagramPacket(data, data.length);
                socket.receive(receivePacket);
                RadiusRoutingQueue.getInstance().push(receivePacket);
            } catch (Throwable e) {
                logger.fatal("Error in Routing Thread.", e);
            }
        }
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

    public void stopListening() {
        waitcontrol = false;
        rrwt.stopService();
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }
}
