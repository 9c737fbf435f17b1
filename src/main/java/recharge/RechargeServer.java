/*
 * Accepts recharge connections on a configured TCP address and hands each socket to the shared
 * SocketQueue, while its two helper methods serve callers elsewhere. checkNonceAndDigestValidity
 * checks a client's digest answer against the current or previous nonce, and it reuses two
 * per-instance buffers. rechargeAccount applies a recharge card to the account behind a PIN. It
 * validates the card and its batch, then marks the card used, raises the client's credit limit and
 * records a payment in one transaction. The single instance is obtained through getInstance,
 * started as a thread and stopped with shutdown.
 */
package recharge;

import client.ClientDTO;
import client.ClientRepository;

import core.iTelSwitchApplication;

import databasemanager.DatabaseManager;

import factory.MessageFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import obnenia.DeclareHeaderValue;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MD5;
import util.MessageUtil;

public class RechargeServer extends Thread {

    /**
     * Null if binding in the constructor failed; run sets it to null again when its accept loop
     * ends.
     */
    ServerSocket serverSocket;
    /**
     * Cleared by shutdown before the socket is closed, so run can tell an expected close from a
     * real failure.
     */
    boolean running = false;
    Socket socket;
    /**
     * Scratch buffers of 1024 bytes reused by every digest check; sharing them across calls is why
     * checkNonceAndDigestValidity is synchronized.
     */
    private ByteArrayBuffer secretInInviteDigest;
    private ByteArrayBuffer responseInInviteDigest;
    static Logger logger = Logger.getLogger(RechargeServer.class);
    static RechargeServer rechargeServer;
    static RechargeHandler[] rechargeHander;
    final static int RECHARGE_SIZE = 10;
    /**
     * Holds at most 10 waiting sockets; when it is full, run blocks in put and accepts no new
     * connection until one is taken.
     */
    public static LinkedBlockingQueue<Socket> SocketQueue;

    public RechargeServer() {
        super("Recharge Request Receiver");
        SocketQueue = new LinkedBlockingQueue<Socket>(10);
        rechargeHander = new RechargeHandler[10];
        for (int i = 0; i < 10; i++) {
            rechargeHander[i] = new RechargeHandler();
        }
        secretInInviteDigest = new ByteArrayBuffer(new byte[1024]);
        responseInInviteDigest = new ByteArrayBuffer(new byte[1024]);
        try {
            // Binds to the configured IP and port with a backlog of 50 pending connections; on
            // failure only a fatal log is written, serverSocket stays null and run then ends
            // through its general exception handler.
            serverSocket = new ServerSocket(iTelSwitchApplication.rechargeServerListenPort, 50, InetAddress.getByName(iTelSwitchApplication.rechargeServerListenIP));
        } catch (IOException e) {
            logger.fatal("could not create socket in Recharge Server port:" + iTelSwitchApplication.rechargeServerListenPort);
        }
    }

    /**
     * Lazy singleton access; createInstance rechecks for null under the class lock, so two callers
     * that both see null still build only one server.
     */
    public static RechargeServer getInstance() {
        if (rechargeServer == null) {
            createInstance();
        }
        return rechargeServer;
    }

    private static synchronized void createInstance() {
        if (rechargeServer == null) {
            rechargeServer = new RechargeServer();
        }
    }

    /**
     * Loops on accept, which blocks until a client connects, and queues each returned socket, so
     * the connection belongs to whoever takes it from SocketQueue. The loop ends only by an
     * exception: shutdown closing serverSocket makes accept throw IOException, which is logged
     * only while running is still true.
     */
    public void run() {
        running = true;
        try {
            while (running == true) {
                while ((socket = serverSocket.accept()) != null) {
                    SocketQueue.put(socket);
                }
            }
        } catch (IOException e) {
            if (running) {
                logger.fatal("IOE Exception occured at  Socket:", e);
            }
        } catch (Exception ex) {
            logger.fatal("Exception at Server Socket :", ex);
        } finally {
            // Closes the socket if it is still open, for example after an unexpected failure, then
            // nulls it so shutdown's null check skips it.
            if (serverSocket != null && serverSocket.isClosed() == false) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
            }
            serverSocket = null;
            logger.debug("Recharge  server sutting down");
        }
    }

    /**
     * Clears running first, so the IOException that the close below causes inside run is treated
     * as expected and not logged; the server socket is still closed if a handler's shutdown
     * throws.
     */
    public void shutdown() {
        running = false;
        try {
            for (int i = 0; i < 10; i++) {
                rechargeHander[i].shutdown();
            }
        } catch (Exception e) {
        }
        try {
            if (serverSocket != null && serverSocket.isClosed() == false) {
                serverSocket.close();
            }
        } catch (Exception ex) {
            logger.fatal("Exception duirng shutting down Recharge server ", ex);
        }
    }

    /**
     * Returns true only when nonceInMessage equals the current or previous MessageFactory nonce
     * and the response equals hex(MD5(secret ':' nonce ':'
     * hex(MD5(DeclareHeaderValue.m_methodInvite)))), where secret is hex(MD5(authUser ':'
     * cardPassword)); any exception counts as a failed check.
     */
    public synchronized boolean checkNonceAndDigestValidity(byte[] authUser, byte[] nonceInMessage, ByteArray responseInMessage, String cardPassword) {
        try {

            byte[] nonce = MessageFactory.getNonce();
            if (Arrays.equals(nonce, nonceInMessage) == false) {
                // A response built from the previous nonce is still accepted; anything matching
                // neither nonce fails before any hashing.
                nonce = MessageFactory.getOldNonce();
                if (Arrays.equals(nonce, nonceInMessage) == false) {
                    return false;
                }
            }

            // NOW start check for response digest
            secretInInviteDigest.copy(authUser).append(':');
            ByteArray password = new ByteArray(cardPassword.getBytes());
            if (password != null) {
                secretInInviteDigest.append(password);
            }
            // The buffer is reset and refilled with the hex form of this digest, which becomes the
            // left part of the final digest input.
            byte secretDigest[] = MD5.digest(secretInInviteDigest);
            secretInInviteDigest.reset();
            MessageUtil.toHex(secretDigest, secretInInviteDigest);
            ByteArray data = new ByteArray();
            data.append(nonceInMessage).append(':');
            // Only the method token is hashed here; its hex is appended to data after the nonce
            // and ':'.
            responseInInviteDigest.copy(DeclareHeaderValue.m_methodInvite);
            MessageUtil.toHex(MD5.digest(responseInInviteDigest), data);
            // response is the same buffer as responseInInviteDigest: it is reset only after its
            // MD5 was taken above, and then receives the hex of the final digest.
            ByteArrayBuffer response = responseInInviteDigest;
            response.reset();
            // The final input is secret-hex ':' nonce ':' method-hash-hex, built by appending onto
            // secretInInviteDigest.
            MessageUtil.toHex(MD5.digest(secretInInviteDigest.append(':').append(data)), response);

            // The computed hex must equal the received response for the check to pass.
            boolean n2 = response.equals(responseInMessage);
            if (n2 == false) {
                return false;
            }
        } catch (Exception ex) {
            logger.debug("Got Exception at checking nonce validity:", ex);
            return false;
        }

        return true;
    }

    /**
     * Being static synchronized, this serializes every recharge in this process on the class lock,
     * so two requests for the same card cannot both pass the unused-card check here before one
     * commits. Returns true only after the card update, balance increase and payment insert have
     * committed; every rejection happens before any write, and exceptions after the writes begin
     * trigger a rollback.
     */
    public static synchronized boolean rechargeAccount(String serialNo, String cardNo, String pinNo) {
        Connection cn = null;
        Statement stmt = null;
        PreparedStatement cardQuery = null;
        try {

            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            //get account id from pin no
            PinDTO pindto = PinRepository.getInstance().getPinByPinNO(pinNo);

            if (pindto == null) {
                return false;
            }
            // The PIN's account decides which client the card credits; this clientDTO's cached
            // total limit is raised after the commit.
            ClientDTO clientDTO = ClientRepository.getInstance().getClient(pindto.pinAccountID);
            if (clientDTO == null) {
                logger.debug("Client not found with Account ID:" + pindto.pinAccountID);
                return false;
            }

            String sql;
            long cardBatchID = -1;
            long cardID = -1;
            sql = "select rcID,rcStatus, rcBatchID, rcAccountID   from  vbRechargeCard where rcSerialNo=?"
                    + " and rcCardNo=?";
            cardQuery = cn.prepareStatement(sql);
            cardQuery.setString(1, serialNo);
            cardQuery.setString(2, cardNo);
            ResultSet rs = cardQuery.executeQuery();
            if (rs.next()) {
                int cardStatus = rs.getInt("rcStatus");
                // status 2: card disabled
                if (cardStatus == 2) {
                    logger.debug("Recharge Card No:" + cardNo + " is Disabled");
                    return false;
                }
                int cardAccountID = rs.getInt("rcAccountID");
                // rcAccountID -1 marks an unused card; any other value is the account it was
                // already applied to, as set by the update below.
                if (cardAccountID != -1) {
                    logger.debug("Card Already Used");
                    return false;
                }
                cardBatchID = rs.getLong("rcBatchID");
                cardID = rs.getLong("rcID");
            } else {
                logger.debug(" NO card Exists with  serial "+serialNo+" and cardNo "+cardNo);
                return false;//no record found
            }
            rs.close();

            // Reads the batch's owner account, its validity window in epoch milliseconds (compared
            // with System.currentTimeMillis) and the amount each card adds.
            sql = "select rcbActivationTime, rcbCardBalance, rbcParent, rcbExpirationTime  from vbRechargeCardBatch where rcbID=" + cardBatchID;
            rs = stmt.executeQuery(sql);
            double cardBalance = 0;
            if (rs.next()) {
                long cardparentAccountID = rs.getLong("rbcParent");
                // A card only works for clients whose parent account owns the batch; for example,
                // batch parent 7 with client parent 9 is rejected.
                if (cardparentAccountID != clientDTO.getParentAccountNo()) {
                    logger.debug("Parent didn't matched. Client's Parent:" + clientDTO.getParentAccountNo()
                            + " and card parent:" + cardparentAccountID);
                    return false;//cards un authorized parent
                }
                long activationTime = rs.getLong("rcbActivationTime");
                long expirationTime = rs.getLong("rcbExpirationTime");
                // The valid window is activation <= now <= expiration; with activation 1000 and
                // expiration 5000, now = 3000 passes while 500 or 6000 is rejected.
                if (activationTime > System.currentTimeMillis()) {
                    logger.debug("Recharge Card's Activation Time is less than current time");
                    return false;// card is not valid yet
                }
                if (expirationTime < System.currentTimeMillis()) {
                    logger.debug("Recharge Card Expired");
                    return false;//card is expired
                }

                cardBalance = rs.getDouble("rcbCardBalance");
            }
            rs.close();

            // Turning off auto-commit starts the transaction; the catch block uses getAutoCommit()
            // being false to know a rollback is needed, and finally restores auto-commit.
            cn.setAutoCommit(false);
            // Setting rcAccountID marks the card used, which is what the -1 check above rejects on
            // later requests.
            String cardUpdateSQL = "update vbRechargeCard set rcAccountID = " + clientDTO.getAccountID()
                    + ", rcRefillTime = " + System.currentTimeMillis() + " where rcID = " + cardID;
            stmt.addBatch(cardUpdateSQL);

            // Adds to the limit inside SQL, so a limit of 50 and a card amount of 20 becomes 70
            // without the old limit being read first.
            String rechargeClientSQL = "update vbClientBalance set cbCreditLimit = cbCreditLimit + " + cardBalance + ", cbLastModificationTime = " + System.currentTimeMillis() + " where cbAccountID = " + clientDTO.getAccountID();
            stmt.addBatch(rechargeClientSQL);

            // Both updates run in the same uncommitted transaction as the payment insert below.
            stmt.executeBatch();

            // once we come here, then payment is successfull // so we add the payment 
            sql = "insert into vbPayment (pyPaymentID, pyAccountID, pyDescription, pyAmount,pyRechargeDescription, pyDate, pyUserName) values (?,?,?,?,?,?,?)";
            PreparedStatement ps = cn.prepareStatement(sql);

            // The payment ID comes from DatabaseManager's sequence for vbPayment; pyUserName is
            // filled with the client's customer ID.
            ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbPayment"));
            ps.setLong(2, clientDTO.getAccountID());
            ps.setString(3, "Account Recharge by Recharge Card");
            ps.setDouble(4, cardBalance);
            ps.setString(5, "Recharge Card Serial :" + serialNo);
            ps.setLong(6, System.currentTimeMillis());
            ps.setString(7, clientDTO.getCustomerID());
            ps.executeUpdate();
            ps.close();
            // Card, balance and payment become visible together; only after this does the cached
            // client's total limit rise by the same amount, so an earlier exception leaves the
            // cache untouched.
            cn.commit();
            clientDTO.setTotalLimit(clientDTO.getTotalLimit() + cardBalance);
        } catch (Exception e) {
            logger.fatal("DAO ", e);
            try {
                // A rollback is attempted only once the transaction was started above; earlier
                // failures have written nothing.
                if (cn != null && !cn.getAutoCommit()) {
                    cn.rollback();
                }
            } catch (Exception ex) {
            }
            return false;

        } finally {
            try {
                if (cardQuery != null) {
                    cardQuery.close();
                }
            } catch (Throwable t) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Throwable t) {
            }
            try {
                if (cn != null) {
                    try {
                        // Auto-commit is restored, so the next user of the connection handed back
                        // through freeConnection does not inherit manual-commit mode.
                        cn.setAutoCommit(true);
                    } catch (Exception ex) {
                    }
                    DatabaseManager.getInstance().freeConnection(cn);
                }
            } catch (Exception e) {
                logger.fatal("DAO finally :" + e.toString());
            }
        }

        return true;
    }
}
