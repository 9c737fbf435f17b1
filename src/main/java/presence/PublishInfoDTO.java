/*
 * Mutable per-user presence record: publisher name, address and port, expiry, entity tag, basic
 * and IM status, note, location, tags, Call-ID, a running notify sequence and the receiving
 * socket.
 */
package presence;

import core.ConfigurationConstants;

import java.net.DatagramSocket;
import java.net.InetAddress;

import util.ByteArray;

public class PublishInfoDTO {
    public static final byte STATUS_OPEN = 1;
    public static final byte STATUS_CLOSED = 2;
    
    public static final byte SUBSCRIPTION_STATUS_ACTIVE = 0;
    public static final byte SUBSCRIPTION_STATUS_PENDING = 1;
    public static final byte SUBSCRIPTION_STATUS_TIMEOUT = 2;
    
    public ByteArray m_PublishUserName;
    public long publishExpirationTime;
    public byte[] sipEntityTag;
    public InetAddress m_publishIP;
    public int m_publishPort;
    public byte[] m_note;
    public byte m_BasicStatus;
    public byte[] m_IMStatus;
    public byte[] m_Location;
    public int m_notifySeq;
    public byte[] m_toTag;
    public byte[] m_fromTag;
    public byte[] m_callID;
    public boolean isLorreNo;
    public boolean isDynamicKey;
    public DatagramSocket receiverSocket;
    /**
     * Initially refers to the ConfigurationConstants.lorreNoHeader array itself, not to a copy.
     */
    public byte[] lorreNoSenderHeader = ConfigurationConstants.lorreNoHeader;
    public String imei;
    public boolean sendNonDeliveredMessage = true;
    /**
     * Starts the notify sequence at 1 and the basic status at STATUS_OPEN.
     */
    public PublishInfoDTO()
    {
        m_notifySeq = 1;
        m_BasicStatus = STATUS_OPEN;
    }
    
    
}
