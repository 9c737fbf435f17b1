/*
 * Encodes a Diameter Credit-Control-Request (command 272) into a byte array supplied by the caller
 * and returns the number of bytes written. The two public overloads take their session id,
 * numbers, source IP, request number and duration from either a call Dialog or an
 * AccountingRequestDTO, then hand them to one private builder. That builder writes the header with
 * a zero length, then appends AVPs through DiameterPacketUtil. Each grouped AVP is built by
 * reserving an 8-byte header, writing its child AVPs, and then going back to fill in the code, the
 * M flag and a length that spans header plus children. The message length goes into the header
 * last, once the final index is known.
 */
package renvaRex.util;

import com.zenratix.accounting.AccountingRequestDTO;

import org.apache.log4j.Logger;

import state.Dialog;

public class PrepareDiameterPacket {

    public static int sleeptime = 1;
    public static Logger logger = Logger.getLogger(PrepareDiameterPacket.class);

    /**
     * The request number comes from the dialog's m_dtmfTryCount, and the duration is
     * currentLeaseDuration as it stands. dialog.m_SipDTO must be non-null because orgSrcIP is read
     * from it.
     */
    public int prepareRequest(Dialog dialog, int requestType, byte[] message) {

        String sessionId = dialog.acctSessionID;
        String callerNumber = dialog.m_callerID;
        String calledNumber = dialog.m_orgDialedNumber;
        int requestNumber = dialog.m_dtmfTryCount;
        int duration = dialog.currentLeaseDuration;
        String orgSrcIP = dialog.m_SipDTO.orgSrcIP;

        return prepareRequest(sessionId, callerNumber, calledNumber, orgSrcIP, requestNumber, duration, requestType,
                message);

    }

    public int prepareRequest(AccountingRequestDTO accDTO, int requestType, byte[] message) {

        String sessionId = accDTO.Acct_Session_Id;
        String callerNumber = accDTO.callID;
        String calledNumber = accDTO.Called_Station_Id_In;
        // The pre-increment changes the DTO itself, so each call moves its counter on; a counter
        // at 0 sends request number 1 and stores 1.
        int requestNumber = (int) ++accDTO.accessNumberBuyingRateId;
        // The connect and disconnect times are in milliseconds: 95400 ms rounds to 95 seconds.
        int duration = (int) Math
                .round((accDTO.h323_disconnect_time - accDTO.h323_connect_time) / (double) 1000);
        // Only the time not yet reported is sent. With 95 s elapsed and Acct_Session_Time 60, the
        // duration is 35; a negative result is clamped to 0.
        int durationSinceLastLease = (int) (duration - accDTO.Acct_Session_Time);
        if (durationSinceLastLease < 0) {
            durationSinceLastLease = 0;
        }
        return prepareRequest(sessionId, callerNumber, calledNumber, accDTO.h323_remote_address, requestNumber,
                durationSinceLastLease, requestType, message);

    }

    /**
     * message must be large enough for every AVP, since nothing is bounds-checked here. sessionId,
     * callerNumber and calledNumber must be non-null because getBytes is called on them; orgSrcIP
     * may be null.
     */
    private int prepareRequest(String sessionId, String callerNumber, String calledNumber, String orgSrcIP,
            int requestNumber, int duration, int requestType, byte[] message) {

        // The R and P flags are set, and the length is written as zero until the message is
        // complete.
        int index = 0;
        // Credit-Control-Request header (command code 272)
        index = DiameterPacketUtil.createHeader(1, 0,
                1, 1, 0,
                0, 0, 272, DiameterConstant.headerApplicationId,
                DiameterConstant.getHopByHopIndentifier(), DiameterConstant.getEndToEndIdentifier(), message, index);

        // AVP Session-Id
        index = DiameterPacketUtil.creatAVP(263, 0,
                1, 0, null, sessionId.getBytes(), message, index);

        // AVP Origin-Host
        index = DiameterPacketUtil.creatAVP(264, 0,
                1, 0, null, DiameterPacketUtil.diameterOriginHost.getBytes(), message, index);

        // AVP Destination-Realm
        index = DiameterPacketUtil.creatAVP(283,
                0, 1, 0, null, DiameterPacketUtil.diamterDestinationRealm.getBytes(), message,
                index);

        // AVP Origin-Realm
        index = DiameterPacketUtil.creatAVP(296, 0,
                1, 0, null, DiameterPacketUtil.diamterOriginRealm.getBytes(), message, index);

        // AVP Auth-Application-Id
        index = DiameterPacketUtil.creatAVP(258,
                0, 1, 0, null, DiameterPacketUtil.diameterAuthApplicationId,
                DiameterConstant.Unsigned32, message, index);

        // AVP Service-Context-Id
        index = DiameterPacketUtil.creatAVP(461,
                0, 1, 0, null, DiameterPacketUtil.diameterServiceContextId.getBytes(), message,
                index);

        // AVP CC-Request-Type
        index = DiameterPacketUtil.creatAVP(416, 0,
                1, 0, null, requestType, DiameterConstant.Unsigned32, message, index);

        // AVP CC-Request-Number
        index = DiameterPacketUtil.creatAVP(415,
                0, 1, 0, null, requestNumber, DiameterConstant.Unsigned32, message, index);

        // Diameter Time counts seconds from 1900-01-01 (NTP era), not from the Unix epoch
        long currentTime = System.currentTimeMillis() / 1000 + 2208988800L;

        // AVP Event-Timestamp
        index = DiameterPacketUtil.creatAVP(55, 0,
                1, 0, null, currentTime, DiameterConstant.Unsigned32, message, index);

        // AVP Subscription-Id
        int avpLength = index;
        // Eight bytes are reserved for the Subscription-Id header, which is written only once its
        // child AVPs have fixed the total size.
        index = index + 8;

        // AVP Subscription Id Type
        index = DiameterPacketUtil.creatAVP(450,
                0, 1, 0, null, DiameterConstant.Subscription_Id_Type_END_USER_E164, 4, message,
                index);

        // AVP Subscription Id Data
        index = DiameterPacketUtil.creatAVP(444,
                0, 1, 0, null, callerNumber.getBytes(), message, index);

        // When no source IP is known, AVP 1249 is left out; the grouped length below is measured
        // afterwards, so it stays correct either way.
        if (orgSrcIP != null) {
            index = DiameterPacketUtil.creatAVP(1249, 0, 1, 0,
                    null, orgSrcIP.getBytes(), message, index);
        }
        // Fill in the grouped AVP header: code, M flag and length
        int temp = DiameterPacketUtil.toBytes(443,
                DiameterConstant.Unsigned32, message, avpLength);
        // 0x40 sets only the M bit, matching the m << 6 position that creatAVP uses.
        message[temp++] = (byte) 0x40;

        // The length includes the 8-byte header and the padded children. With a 4-byte type value
        // (8 + 4 = 12 bytes) and caller "12345" (8 + 5 = 13, padded to 16), it comes to 8 + 12 +
        // 16 = 36.
        avpLength = DiameterPacketUtil.toBytes(index - avpLength,
                DiameterConstant.AVPLengthSize, message, avpLength + 5);

        // AVP Multiple-Services-Indicator
        index = DiameterPacketUtil.creatAVP(455,
                0, 1, 0, null, DiameterConstant.Multiple_Services_Indicator_Value,
                DiameterConstant.Unsigned32, message, index);

        // avpLength is reused to mark the start of Multiple-Services-Credit-Control; that header
        // is filled in only after every nested AVP, including Reporting-Reason, has been written.
        avpLength = index;

        // AVP Multiple-Services-CC
        index = index + 8;

        // AVP Service Identifier
        index = DiameterPacketUtil.creatAVP(439,
                0, 1, 0, null, DiameterConstant.getServiceIdentifier(),
                DiameterConstant.Unsigned32, message, index);

        // Request types 1 and 2 ask for units: a Requested-Service-Unit (437) holding CC-Time 60
        // and one CC-Service-Specific-Unit.
        if (requestType == 1
                || requestType == 2) {
            // AVP Requested-Service-Unit
            int doubleAvpLen = index;
            index = index + 8;
            // AVP CC-Time
            index = DiameterPacketUtil.creatAVP(420, 0,
                    1, 0, null, 60L,
                    DiameterConstant.Unsigned32, message, index);

            // AVP CC-Service-Specific-Units
            index = DiameterPacketUtil.creatAVP(417, 0,
                    1, 0, null, 1L,
                    DiameterConstant.Unsigned64, message, index);

            temp = DiameterPacketUtil.toBytes(437,
                    DiameterConstant.Unsigned32, message, doubleAvpLen);
            message[temp++] = (byte) 0x40;

            doubleAvpLen = DiameterPacketUtil.toBytes(index - doubleAvpLen,
                    DiameterConstant.AVPLengthSize, message, doubleAvpLen + 5);
        }

        // Request types 2 and 3 report usage: a Used-Service-Unit (446) holding one unit and the
        // duration passed in. For the accounting overload, that duration is only the seconds since
        // the last reported session time.
        if (requestType == 2
                || requestType == 3) {
            // AVP Used-Service-Unit
            int doubleAvpLen = index;
            index = index + 8;
            index = DiameterPacketUtil.creatAVP(417, 0,
                    1, 0, null, 1L,
                    DiameterConstant.Unsigned64, message, index);
            index = DiameterPacketUtil.creatAVP(420, 0,
                    1, 0, null, duration,
                    DiameterConstant.Unsigned32, message, index);

            temp = DiameterPacketUtil.toBytes(446,
                    DiameterConstant.Unsigned32, message, doubleAvpLen);
            message[temp++] = (byte) 0x40;

            doubleAvpLen = DiameterPacketUtil.toBytes(index - doubleAvpLen,
                    DiameterConstant.AVPLengthSize, message, doubleAvpLen + 5);
        }

        // AVP Reporting-Reason (3GPP vendor specific)
        if (requestType == 2) {
            // With the vendor flag set, creatAVP writes the vendor id bytes after the length,
            // making a 12-byte header. Type 2 reports quota exhausted, type 3 reports final, and
            // any other type adds no Reporting-Reason.
            index = DiameterPacketUtil.creatAVP(872,
                    1,1, 0,
                    DiameterPacketUtil.toBytes(10415, DiameterConstant.Unsigned32),
                    DiameterConstant.Reporting_Reason_Quota_Exhausted,
                    DiameterConstant.Unsigned32,message, index);
        } else if (requestType == 3) {
            index = DiameterPacketUtil.creatAVP(872,
                    1, 1,
                    0,DiameterPacketUtil.toBytes(10415, DiameterConstant.Unsigned32),
                    DiameterConstant.Reporting_Reason_Final,
                    DiameterConstant.Unsigned32,message, index);
        }

        // Filled in last, so the Multiple-Services-Credit-Control length covers the service
        // identifier, both optional unit groups and Reporting-Reason.
        temp = DiameterPacketUtil.toBytes(456,
                DiameterConstant.Unsigned32, message, avpLength);
        message[temp++] = (byte) 0x40;

        avpLength = DiameterPacketUtil.toBytes(index - avpLength,
                DiameterConstant.AVPLengthSize, message, avpLength + 5);

        // AVP Service-Parameter-Info
        int doubleAvpLen = index;

        // Service-Parameter-Info is appended at the top level, after
        // Multiple-Services-Credit-Control has been closed; it carries the parameter type and the
        // called number.
        index = index + 8;
        index = DiameterPacketUtil.creatAVP(441,
                0, 1, 0, null, DiameterConstant.Service_Parameter_Type_Value,
                DiameterConstant.Unsigned32, message, index);

        index = DiameterPacketUtil.creatAVP(442,
                0, 1, 0, null, calledNumber.getBytes(), message, index);

        temp = DiameterPacketUtil.toBytes(440,
                DiameterConstant.Unsigned32, message, doubleAvpLen);
        message[temp++] = (byte) 0x40;

        doubleAvpLen = DiameterPacketUtil.toBytes(index - doubleAvpLen,
                DiameterConstant.AVPLengthSize, message, doubleAvpLen + 5);

        // Write the total message length into the header
        DiameterPacketUtil.toBytes(index, DiameterConstant.AVPLengthSize, message, 1);
        // index started at 0, so it is the total message size, which has just been written into
        // the header right after the version byte.
        int length = index;
        return length;
    }
};
