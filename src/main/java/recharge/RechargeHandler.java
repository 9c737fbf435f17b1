/*
 * Runs a worker thread that takes accepted sockets from RechargeServer.SocketQueue one at a time
 * and carries out a two-step card recharge exchange on each. A type 1000 request that carries a
 * PIN is answered with a 1001 message holding a nonce from MessageFactory. A type 1002 request
 * carrying a PIN, card serial, nonce and response is checked against the card's stored password
 * through RechargeServer, and a 1003 result is sent. Once a complete 1002 request has been
 * answered, the socket is closed and the thread waits for the next one. The data and message
 * buffers are reused for every request, so one handler serves one connection at a time.
 */
package recharge;

import databasemanager.DatabaseManager;

import factory.MessageFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

import util.ByteArray;
import util.MediaUtils;

public class RechargeHandler extends Thread {

    /**
     * Set to the most recently constructed handler.
     */
    static RechargeHandler rechargeHandler;
    Socket socket;
    OutputStream outputStream;
    InputStream inputStream;
    boolean running = false;
    static Logger logger = Logger.getLogger(RechargeHandler.class);
    /**
     * Receive buffer of 512 bytes; each chunk read from the socket lands at its start and is
     * parsed from offset 0.
     */
    byte[] data = new byte[512];
    /**
     * Outgoing buffer filled by MediaUtils.prepareMessage and addAttribute, then overwritten for
     * each reply.
     */
    byte[] message = new byte[512];
    boolean requestCompleted = false;


    /**
     * The constructor starts the thread itself, so constructing a handler is enough for it to
     * begin taking sockets.
     */
    public RechargeHandler() {
        super("Recharge  Handler");
        this.rechargeHandler = this;
        this.start();
    }

    @Override
    public void run() {
        // Both loops test this flag; shutdown clears it from another thread.
        running = true;
        try {
            while (running) {
                // Blocks until RechargeServer queues a socket.
                socket = RechargeServer.SocketQueue.take();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                while (running) {
                    try {
                        // Polls available() every 50 ms instead of blocking in read, so the
                        // running flag is checked between polls.
                        int availableData = inputStream.available();

                        if (availableData > 0) {
                            inputStream.read(data, 0, availableData);

                            // A true result means a complete 1002 request was answered. Otherwise
                            // the connection stays open, for example after a 1001 reply, when the
                            // client is expected to send its 1002 on the same socket.
                            if (processReceivedData(data, availableData)) {
                                socket.close();
                                break;
                            }

                        } else {

                            Thread.sleep(50);
                        }
                    } catch (Exception ex) {
                        // Any error drops this connection and returns to waiting on the queue.
                        logger.fatal("Got Exception :", ex);
                        if (socket != null && socket.isClosed() == false) {
                            try {
                                inputStream.close();
                                outputStream.close();
                                socket.close();
                            } catch (Exception e1) {
                            }
                            socket = null;
                        }
                        break;

                    }

                } // end of while
            }// end of big while
        } catch (Exception ex) {
            // Reached when taking from the queue or opening the streams fails; the thread then
            // ends.
            logger.fatal("Exception in getting input and out put stream");
        }
    }

    /**
     * *** Received Data Format *******
     * *****************************+ Attribute Type(2 bytes))+ Attribute
     * Length(2 bytes) + Value
     * @param data
     * @param availableData
     */
    private boolean processReceivedData(byte[] data, int availableData) {
        // Becomes true only in the 1002 branch, and only when all four required attributes are
        // present, whatever the check's outcome.
        boolean rechargeCOmpleted = false;
        logger.debug("received data:" + new String(data, 0, availableData));
        int offset = 0;
        int MessageType = MediaUtils.twoByteToInt(data, offset);
        offset += 2;
        // The length field is the end offset of the message counting its 4-byte header, because
        // attributes are read while offset < length starting at 4. A 1000 message with one 4-byte
        // PIN gives 4 + 4 + 4 = 12.
        int length = MediaUtils.twoByteToInt(data, offset);
        offset += 2;
        logger.debug("before while offset is:" + offset);
        // A length of 4 or less means the message has no attributes, so no reply is sent and false
        // is returned.
        if (length > 4) {
            logger.debug("Message length is:" + length);
            int attributeType = 0;
            int attributeLength = 0;
            String pin = null;
            String cardPassword = null;
            byte[] rechargeCard = null;
            byte[] nonce = null;
            ByteArray rechargeReponse = null;


            // Unknown message types fall through without a reply.
            switch (MessageType) {
                // first request: answered with a nonce when a PIN is present
                case 1000:
                    while (offset < length) {
                        attributeType = MediaUtils.twoByteToInt(data, offset);
                        offset += 2;
                        attributeLength = MediaUtils.twoByteToInt(data, offset);
                        offset += 2;
                        switch (attributeType) {

                            case 1005:
                                pin = new String(data, offset, attributeLength);
                                logger.debug("got PIN:" + pin);
                                break;

                            case 1006:
                                rechargeCard = new byte[attributeLength];
                                System.arraycopy(data, offset, rechargeCard, 0, attributeLength);
                                logger.debug("got rechargeCard:" + new String(rechargeCard));
                                break;
                        }//end of attribute switch
                        // Unknown attribute types are skipped by advancing past their value.
                        offset += attributeLength;
                    }
                    // The card attribute is optional here. The nonce is not kept by the handler,
                    // so the client must echo it back as attribute 1007 in the 1002 request.
                    if (pin != null) {
                        MediaUtils.prepareMessage(message, 1001);
                        byte[] noncebyte = MessageFactory.getNonce();
                        // addAttribute returns the total length built so far, which is then used
                        // as the send length.
                        int messageLength = MediaUtils.addAttribute(1007, noncebyte, 0, noncebyte.length, message);
                        send(message, messageLength);
                    }
                    break;

                // second request: digest response is verified and the account recharged
                case 1002:
                    while (offset < length) {
                        attributeType = MediaUtils.twoByteToInt(data, offset);
                        offset += 2;
                        attributeLength = MediaUtils.twoByteToInt(data, offset);
                        offset += 2;

                        switch (attributeType) {

                            case 1005:
                                pin = new String(data, offset, attributeLength);
                                logger.debug("got PIN:" + pin);
                                break;
                            case 1006:
                                rechargeCard = new byte[attributeLength];
                                System.arraycopy(data, offset, rechargeCard, 0, attributeLength);
                                break;
                            case 1007:
                                nonce = new byte[attributeLength];
                                System.arraycopy(data, offset, nonce, 0, attributeLength);
                                logger.debug("got nonce:" + nonce.toString());
                                break;
                            case 1008:
                                rechargeReponse = new ByteArray(data, offset, attributeLength);
                                logger.debug("got rechargeReponse:" + rechargeReponse.toString());
                                break;
                        }//end of attribute switch
                        offset += attributeLength;
                    }
                    // If any of the four attributes is missing, no reply is sent and the
                    // connection stays open.
                    if (pin != null && nonce != null && rechargeReponse != null && rechargeCard != null) {
                        // The card serial from attribute 1006 is looked up; null means no matching
                        // card.
                        cardPassword = getRechargeCardPassword(new String(rechargeCard));
                        if (cardPassword == null) {
                            MediaUtils.prepareMessage(message, 1003);
                            String Reason = "Invalid card No";
                            // Status 2 in attribute 1004 marks failure, and attribute 3 carries
                            // the reason text.
                            MediaUtils.addAttribute(1004, 2, message);
                            int messageLength = MediaUtils.addAttribute(3, Reason.getBytes(), 0, Reason.length(), message);
                            send(message, messageLength);
                        } else if (RechargeServer.getInstance().checkNonceAndDigestValidity(rechargeCard, nonce, rechargeReponse, cardPassword) == false) {
                            logger.debug("Response does not match");
                            MediaUtils.prepareMessage(message, 1003);
                            String Reason = "Invalid card No";
                            MediaUtils.addAttribute(1004, 2, message);
                            int messageLength = MediaUtils.addAttribute(3, Reason.getBytes(), 0, Reason.length(), message);
                            send(message, messageLength);
                        } else {
                            // 1 when the account was recharged, else 2
                            boolean recharged = RechargeServer.rechargeAccount(new String(rechargeCard), cardPassword, pin);
                            MediaUtils.prepareMessage(message, 1003);
                            int messageLength = MediaUtils.addAttribute(1004, recharged ? 1 : 2, message);
                            send(message, messageLength);
                        }
                        // Set for all three outcomes so that run closes the socket after the
                        // reply.
                        rechargeCOmpleted = true;
                    }

                    break;

            }//end of messagetype switch
        }//if message length greater than four
        return rechargeCOmpleted;
    }

    /**
     * Clearing running stops both loops at their next check; closing the streams and socket makes
     * a pending read or poll in run fail and exit.
     */
    public void shutdown() {
        running = false;
        if (this.socket != null && this.socket.isClosed() == false) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e1) {
            }

            try {
                this.socket.close();
            } catch (IOException ex) {
                logger.fatal("Exception at closing socket:", ex);
            }
        }
    }

    /**
     * Write errors are logged, not thrown, so a failed send does not change the result of
     * processReceivedData.
     */
    void send(byte[] data, int length) {
        try {
            if (outputStream != null) {
                outputStream.write(data, 0, length);
            }
        } catch (Exception ex) {
            logger.fatal("Exception at Sending data.", ex);
        }
    }

    /**
     * Returns the rcCardNo value of the row whose rcSerialNo equals the given number, or null when
     * there is no such row or any error occurs.
     */
    public static String getRechargeCardPassword(String rechargeCardNo) {
        String password = null;
        String sql;
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = DatabaseManager.getInstance().getConnection();

            sql = " select rcCardNo from vbRechargeCard where  rcSerialNo=?";
            stmt = con.prepareStatement(sql);
            stmt.setString(1, rechargeCardNo);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                password = rs.getString("rcCardNo");
            }
            rs.close();
        } catch (Exception ex) {
            logger.fatal("Excetion at getting password");
        } finally {
            try {
                // Close errors are swallowed so that the connection is still freed below.
                stmt.close();
            } catch (Exception ex) {
            }

            if (con != null) {
                try {
                    DatabaseManager.getInstance().freeConnection(con);
                } catch (Exception ex) {
                }
            }
        }
        return password;
    }
}
