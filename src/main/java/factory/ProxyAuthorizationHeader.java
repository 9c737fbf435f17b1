/*
 * Holds the credentials and challenge values for one shared digest-authentication header and
 * computes its response hash. Callers fetch the lazily created singleton, set its public fields
 * and then call getAuthResponse, which hashes through two reusable buffers owned by the instance.
 */
package factory;

import obnenia.DeclareHeaderValue;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.MD5;
import util.MessageUtil;

public class ProxyAuthorizationHeader {
    public byte [] username;
    public byte [] password;
    public byte [] nonce;
    public byte [] realm;
    public byte [] qop;
    public byte [] nc;
    public byte [] cnonce;
    public ByteArray uri;
    /**
     * Scratch buffers reused by every getAuthResponse call; responseInDigest also carries the
     * returned result.
     */
    ByteArrayBuffer secretInDigest = new ByteArrayBuffer(new byte [1024]);
    ByteArrayBuffer responseInDigest = new ByteArrayBuffer(new byte [1024]);
    public static ProxyAuthorizationHeader authenticateHeader;
    public static final int MESSAGE_BUFFER_SIZE = 1024;
    
    public static ProxyAuthorizationHeader getInstance() {
        if (authenticateHeader == null) {
            createInstance();
        }
        return authenticateHeader;
    }

    private static synchronized void createInstance() {
        if (authenticateHeader == null) {
            authenticateHeader = new ProxyAuthorizationHeader();
        }
    }

    private ProxyAuthorizationHeader() {
    }

    // Computes the digest response for an INVITE request.
    public ByteArrayBuffer getAuthResponse() {
        // Hashes username:realm:password and leaves out the realm and its colon when realm is
        // null. The hex form of that hash then replaces the input in secretInDigest.
        secretInDigest.copy(username).append(':');
        if (realm != null) {
            secretInDigest.append(realm).append(':');
        }
        if (password != null) {
            secretInDigest.append(password);
        }
        byte [] secretDigest = MD5.digest(secretInDigest);
        secretInDigest.reset();
        MessageUtil.toHex(secretDigest, secretInDigest);
        ByteArray data = new ByteArray();
        // Builds the middle of the final hash input: with qop it is nonce:nc:cnonce:qop:, and
        // without qop it is just nonce:. The hex hash of the method and URI is appended after it.
        data.append(nonce).append(':');
        if (qop != null) {
            if (nc != null) {
                data.append(nc).append(':');
            }
            if (cnonce != null) {
                data.append(cnonce).append(':');
            }
            data.append(qop).append(':');
        }
        responseInDigest.copy(DeclareHeaderValue.m_methodInvite);
        if (uri != null) {
            responseInDigest.append(':').append(uri);
        }
        MessageUtil.toHex(MD5.digest(responseInDigest), data);
        ByteArrayBuffer response = responseInDigest;
        response.reset();
        // Example with qop: the hashed string is HA1hex:nonce:nc:cnonce:qop:HA2hex. The result
        // lives in the instance's own buffer, so the next call overwrites it, and callers must
        // copy it first if they need to keep it.
        MessageUtil.toHex(MD5.digest(secretInDigest.append(':').append(data)), response);
        return response;
    }
    
    public int headerType = 1;

}
