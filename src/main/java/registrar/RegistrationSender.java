/*
 * Runs a lazily created singleton thread that listens on the configured bind port. For each
 * connection from an address in the receiver list, it writes the Registrar's current registrations
 * as one serialized object and then closes the socket. shutdown clears the flag and closes the
 * server socket, which makes the blocked accept in run fail and lets the loop end.
 */
package registrar;

import core.iTelSwitchApplication;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class RegistrationSender extends Thread {

    boolean running = false;
    static RegistrationSender regSender;
    ServerSocket host;
    static Logger logger = Logger.getLogger(RegistrationSender.class);

    private RegistrationSender() {
        try {
            // If binding fails, host stays null and run returns at once.
            host = new ServerSocket(iTelSwitchApplication.regSenderBindPort);
        } catch (IOException e) {
            logger.fatal("could not create socket in  Registration Sender port:" + iTelSwitchApplication.regSenderBindPort);
        }
    }

    public static RegistrationSender getInstance() {
        if (regSender == null) {
            RegistrationSender.createInstance();
        }
        return regSender;
    }

    protected synchronized static RegistrationSender createInstance() {
        if (regSender == null) {
            regSender = new RegistrationSender();
        }
        return regSender;
    }

    public void run() {
        running = true;
        if (host == null) {
            return;
        }
        while (running) {
            try {
                Socket sock = host.accept();
                // Connections from any other address are closed without sending data.
                if (iTelSwitchApplication.regReceiverIPInetAddress.contains(sock.getInetAddress())) {
                    ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
                    out.writeObject(Registrar.getInstance().getCurrentRegistrations());
                    out.close();
                }
                sock.close();
            } catch (Exception e) {
                // An exception while the server socket is still open is logged and the loop goes
                // on; once shutdown has closed the socket, the loop stops.
                if (host != null && !host.isClosed()) {
                    logger.fatal("Exception at Receving connections and sending Registrations:", e);
                } else {
                    running = false;
                }
            }
        }
    }

    public void shutdown() {
        running = false;
        if (host != null) {
            try {
                host.close();
            } catch (IOException e) {
                logger.fatal("Exception at closing socket");
            }
        }
    }
}
