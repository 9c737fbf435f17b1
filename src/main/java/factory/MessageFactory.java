/*
 * Provides a process-wide SIP message builder and a shared, time-rotated nonce. The builder's
 * concrete class, factory.MessageFactoryImplementation, is loaded by name on first use. Callers
 * get the builder from getInstance, which creates it lazily through createInstance, then call the
 * abstract create methods with dialog, SIP DTO, SDP and packet arguments. The nonce pair is static
 * state shared by every caller: getNonce rotates it and getOldNonce exposes the value it replaced.
 */
package factory;

import java.net.DatagramPacket;
import java.net.UnknownHostException;

import org.apache.log4j.Classloader;

import presence.MessageInfoDTO;

import obnenia.SIPDTO;

import state.Dialog;

import util.ByteArray;
import util.MessageUtil;

public abstract class MessageFactory {
    /**
     * Holds the single builder and stays null until createInstance succeeds; it is public, so
     * other code can read or replace it directly.
     */
    public static MessageFactory m_messageFactory;
    public static final int SIP_DEFAULT_PORT = 5060;
    
    public static MessageFactory getInstance() {
        // This check is not synchronized, so createInstance repeats it under the class lock to
        // stop concurrent first callers from creating two builders.
        if (m_messageFactory == null) {
            createInstance();
        }
        return m_messageFactory;
    }
    
    // Keeps retrying until the implementation class has been loaded and instantiated.
    protected static synchronized void createInstance() {
        // A thread that waited for the lock may find that another thread has already created the
        // builder, so this check skips a second creation.
        if (m_messageFactory == null)
            while (true) {
                try {
                    // The implementation is found by name at run time, so this class has no
                    // compile-time dependency on it and any subclass loadable under that name is
                    // used.
                    ClassLoader loader = new Classloader();
                    Class MessageFactoryClass = loader
                                    .loadClass("factory.MessageFactoryImplementation");
                    m_messageFactory = (MessageFactory) MessageFactoryClass
                                    .newInstance();
                    break;
                    
                } catch (Exception e) {
                    break;
                }
            }
    }

    /**
     * Each builder returns void, so its output can only come through side effects, such as changes
     * to the passed packet, dialog or DTO.
     */
    public abstract void createInviteMessage(Dialog dialog, DatagramPacket packet, byte[] sdpStr, ProxyAuthorizationHeader authenticate, boolean pai, byte[] contactDomain);
    public abstract void createORG_Request(byte[] callIdHeder, Dialog activeDialog, DatagramPacket origNextPacket, byte[] sdpStr, boolean pai);
    public abstract void createORG_Request(byte[] callIdHeder, Dialog activeDialog, DatagramPacket origNextPacket, byte[] sdpStr, boolean pai, SIPDTO sipDto);    
    public abstract void createHoldResponse(SIPDTO osipDTO ,Dialog activeDialog, int responseCode, boolean isPaiExists, DatagramPacket stanCallGenResponse, byte[] sdpStr, byte[] contactHeaderValue) throws UnknownHostException ;
    public abstract void createResponseToOrg(SIPDTO osipDTO ,Dialog sessionD, int responseCode, DatagramPacket stanCallGenResponse, byte[] paiValue, byte[] contactValue) throws Exception;
    public abstract void createCANCELMessage(Dialog dialog, DatagramPacket packet, byte[] contactHostPort);
    public abstract void createTERReponseMessage(SIPDTO sipDto, int responseCode, DatagramPacket stanBYEOk);
    public abstract void createReponseMessage(SIPDTO sipDto, int responseCode, DatagramPacket packet, Dialog dialog);
    public abstract void createACKMessage(Dialog dialog, DatagramPacket packet, byte[] paiURIWithPort);
    public abstract void createACK_200OK(Dialog dialog, SIPDTO sipDto, DatagramPacket packet, byte[] paiURIWithPort);
    public abstract void createORG_BYE(byte[] callIdHeder, Dialog activeDialog, DatagramPacket origNextPacket);
    public abstract void createRequest(byte[] callIdHeder, Dialog dialog,DatagramPacket packet, byte[] sdpStr, ProxyAuthorizationHeader authenticate, boolean pai, byte[] contactDomain);
    public abstract void createTerRequestWithoutDialog(SIPDTO sipDto, byte[] callIdHeder, String method, int rSeq, ByteArray requestUri, byte[] paiSIP, byte[] paiURIWithPort, DatagramPacket packet);
    public abstract void createSrcHeader(SIPDTO sipDto, MessageInfoDTO messageInfoDTO);

    /**
     * Holds the current nonce, the nonce it replaced and the time the current one was made. All
     * three are static, so every caller shares one rotation schedule.
     */
    private static byte [] nonce = null;
    private static byte [] oldnonce = null;
    private static long noncecreationTime;
	
    // Regenerates the nonce every five minutes, keeping the previous one available.
    public static byte [] getNonce(){
        // Example: a nonce created at t=0 is returned until t=300000 ms. The first call after that
        // moves it into oldnonce and makes a fresh one. Rotation happens only inside a call, so a
        // stale nonce persists until the next call.
        if(nonce == null || (System.currentTimeMillis()-noncecreationTime) >300000) {
            oldnonce = nonce;
            nonce = MessageUtil.getRandomHexBytes(32);
            noncecreationTime = System.currentTimeMillis();
        }
        return nonce;
    }
    
    /**
     * Null until the first rotation; after that it holds the value getNonce returned before its
     * latest refresh.
     */
    public static byte [] getOldNonce() {
        return oldnonce;
    }
}
