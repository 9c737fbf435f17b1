/*
 * Holds one registration request as a serializable record: the user, source address and port, and
 * expiry time, plus flags and extra client details that callers set directly through the public
 * fields.
 */
package registrar;

import core.ConfigurationConstants;

import java.io.Serializable;
import java.net.InetAddress;

import util.ByteArray;

/**
 * RegistrationDTO Holds the values of a single Registration Request
 */
public class RegistrationDTO implements Serializable {

    private static final long serialVersionUID = -8927114847274373292L;
    public ByteArray m_reqUser;  /* Username */
    public InetAddress m_reqIP;    /* IP Address */
    public int m_reqPort;  /* Port No. */
    public long m_reqExpireTimeInMS;  /* re-registration time */
    public boolean isEncoded;
    public long m_reqTime;
    public int m_notifySeq = 1; /*Notify sequence*/
    public boolean newKey;
    /**
     * Starts as the array held in ConfigurationConstants; only the reference is assigned, so every
     * new instance shares that same array.
     */
    public byte[] lorreNoHeader = ConfigurationConstants.lorreNoHeader;
    public boolean dynamickey = false;
    public long latitude;
    public long longitude;
    public String originalSrcIP;
    public int orginalSrcPort;
    public String pushURL;
    public String imei;

    /**
     * Creates a registration entry for the given user, address and expiry time
     */
    public RegistrationDTO(ByteArray r_User, InetAddress r_IP, int r_Port, long EXPIRE_TIME_MS_) {
        /** Update Registration Data */
        m_reqUser = r_User;
        m_reqIP = r_IP;
        m_reqPort = r_Port;
        isEncoded = false;
        newKey = false;
        m_reqExpireTimeInMS = EXPIRE_TIME_MS_;
    }

    /**
     * Reports only the user, address, port and expiry; all other fields are left out.
     */
    public String toString() {

        String out = "";
        out += "\nm_reqUser = " + m_reqUser;
        out += "\nm_reqIP = " + m_reqIP;
        out += "\nm_reqPort = " + m_reqPort;
        out += "\nm_reqExpireTimeInMS = " + m_reqExpireTimeInMS;
        return out;
    }

    /**
     * Two entries match when the user, IP address and port are equal; expiry, flags and location
     * are ignored, so a re-registration from the same endpoint compares equal to the earlier
     * entry.
     */
    public boolean equals(Object RegistrationObj) {
        RegistrationDTO newReg = (RegistrationDTO) RegistrationObj;
        if (m_reqUser.equals(newReg.m_reqUser)
                && m_reqIP.equals(newReg.m_reqIP)
                && m_reqPort == newReg.m_reqPort) {
            return true;
        } else {
            return false;
        }
    }
}
