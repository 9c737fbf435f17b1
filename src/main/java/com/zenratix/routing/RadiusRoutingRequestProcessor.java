/*
 * Parses a RADIUS request from a datagram into an AccountingRequestDTO, taking User-Name,
 * NAS-IP-Address, Called-Station-Id and a few Cisco AV-Pair values. It hands them to
 * VendorSpecificRouting, first for rewriting and then for the reply attributes and code, and
 * builds the signed response packet. Any malformed length makes it return null, which tells the
 * caller to send nothing.
 */
package com.zenratix.routing;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusMessageLogger;
import com.zenratix.vendorspecific.VendorSpecificRouting;

import java.net.DatagramPacket;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class RadiusRoutingRequestProcessor {

    static Logger logger = Logger.getLogger(RadiusRoutingRequestProcessor.class);

    public DatagramPacket processRoutingRequest(DatagramPacket requestPacket, String senderIP, String sharedSecret) throws Exception {

        // Raw request logging is on only when configuration key 20 holds exactly "1".
        if (RadiusConfiguration.getInstance().getConfigurationValue(20L).equals("1")) {
            RadiusMessageLogger.log(requestPacket, senderIP, sharedSecret);
        }
        
        int port = requestPacket.getPort();
        
        String quintumAX_h323_ivr_out_ACCESSCODE = null;
        String gnugkEight = null;
        String meraH323_gw_address = null;
        String xpgk_dst_number_in = null;
        String xpgk_dst_number_out = null;
        String xpgk_request_type = null;
        String ser_normal_207_sip = null;
        String nextone_PortaBilling_username = null;

        byte[] data = requestPacket.getData();
        int packetLength = requestPacket.getLength();
        // 20 bytes is the fixed RADIUS header: code, identifier, two length bytes and the 16-byte
        // request authenticator.
        if (packetLength < 20) {
            return null;
        }

        int datai = 0;

        AccountingRequestDTO accDTO = new AccountingRequestDTO();

        byte Code = (data[datai++]);
        accDTO.Identifier = (data[datai++]);
        // The length is big-endian across bytes 2 and 3, so 0x01 0x02 gives 1<<8|2 = 258. It must
        // cover the header and may not exceed what was received, so any trailing bytes in the
        // datagram are ignored.
        int Length = (data[datai++] & 0xFF);

        Length = Length << 8 | (data[datai++] & 0xFF);
        if (Length < 20 || Length > packetLength) {
            return null;
        }

        // Kept because the response authenticator is computed over the request's authenticator.
        byte[] Authenticator = new byte[16];

        for (int i = 0; i < Authenticator.length; i++) {
            Authenticator[i] = (data[datai++]);
        }

        // Each attribute is type, length, value, where the length counts its own two header bytes;
        // every length is checked against Length before reading, so no read runs past the declared
        // packet.
        while (datai < Length) {
            if (Length - datai < 2) {
                return null;
            }
            byte[] vendorID = new byte[4];
            int attributeStart = datai;
            int attributeType = (data[datai++] & 0xFF);
            int attributeLength = (data[datai++] & 0xFF);
            if (attributeLength < 2 || attributeStart + attributeLength > Length) {
                return null;
            }
            int attributeEnd = attributeStart + attributeLength;
            byte[] attributeValue;
            int i;
            // Vendor-Specific needs at least 8 bytes: a 2-byte header, a 4-byte vendor id and a
            // 2-byte vendor sub-attribute header. The vendor id is read but plays no part in the
            // choice below.
            if (attributeType == 26) { // Vendor-Specific
                if (attributeLength < 8) {
                    return null;
                }
                for (i = 0; i < vendorID.length; i++) {
                    vendorID[i] = (data[datai++]);
                }
                int VSAttributeType = (data[datai++] & 0xFF);
                int VSAttributeLength = (data[datai++] & 0xFF);
                // The sub-attribute length also counts its own two header bytes and must end
                // inside the enclosing attribute.
                if (VSAttributeLength < 2 || datai + VSAttributeLength - 2 > attributeEnd) {
                    return null;
                }
                attributeValue = new byte[VSAttributeLength - 2];

                for (i = 0; i < attributeValue.length; i++) {
                    attributeValue[i] = (data[datai++]);
                }
                String attributeStr;
                switch (VSAttributeType) {

                    case 1: // Cisco AV-Pair
                        attributeStr = new String(attributeValue);

                        // Only sub-type 1 values starting with "h323-ivr-out" or "h323-gw-address"
                        // are used, and the text after the first '=' is taken as the value.
                        if (attributeStr.startsWith("h323-ivr-out")) {
                            attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
                            
                            // For "ACCESSCODE:" the part after the first ':' becomes the access
                            // number; for "PortaBilling_UserName:" it is only kept in a local and
                            // logged.
                            if (attributeStr.startsWith("ACCESSCODE:")) {
                                // this is quintumAX
                                accDTO.Access_Number = attributeStr.substring(attributeStr.indexOf(':') + 1);
                                quintumAX_h323_ivr_out_ACCESSCODE = accDTO.Access_Number;
                                logger.debug("accDTO.AccessNumber:" + accDTO.Access_Number);
                            }
                            else if(attributeStr.startsWith("PortaBilling_UserName:"))
                            {
                                nextone_PortaBilling_username=attributeStr.substring(attributeStr.indexOf(':') + 1);
                                logger.debug("Found Portabilling_username:" + nextone_PortaBilling_username);
                            }
                        } 
                        else if (attributeStr.startsWith("h323-gw-address")) {  // cisco and merasoft 
                            attributeStr = attributeStr.substring(attributeStr.indexOf('=') + 1);
                            // The address is cut at the first ':' when that colon follows at least
                            // one character, so "host:port" yields "host"; with no colon, or one
                            // at the very start, the whole value is kept.
                            int colonIndex = attributeStr.indexOf(':');
                            if (colonIndex > 0) {
                                meraH323_gw_address = attributeStr.substring(0, colonIndex);
                            } else {
                                meraH323_gw_address = attributeStr;
                            }
                        }
                        break;
                }

            } // Vendor-Specific
            else {

                attributeValue = new byte[attributeLength - 2];

                for (i = 0; i < attributeValue.length; i++) {
                    attributeValue[i] = (data[datai++]);
                }
                // Other standard attribute types are skipped once their bytes have been consumed.
                switch (attributeType) {
                    case 1: // User-Name
                        accDTO.User_Name = new String(attributeValue);
                        break;
                    case 4: // NAS-IP-Address
                        accDTO.terminating_IP_Address = AccountingAuthenticationUtil.convertToIPAddress(attributeValue);
                        break;
                    case 30: // Called-Station-Id
                        accDTO.Called_Station_Id_In = new String(attributeValue);
                        break;

                }
            }

        }

        // The map is passed to both VendorSpecificRouting calls; the gateway address entry is null
        // when no such AV-Pair was seen.
        HashMap extraAttributes = new HashMap();
        extraAttributes.put("VENDOR_SPECIFIC_H323_GW_ADDRESS", meraH323_gw_address);            
                
        VendorSpecificRouting.doModification(accDTO,senderIP,extraAttributes);

        logger.debug("H323_remote_address:" + accDTO.h323_remote_address);

        // A one-element array lets getRoutingResponse hand back the reply code alongside the
        // attribute bytes it returns.
        byte[] code = new byte[1];
        code[0] = 3;
        // reject is the default code; the routing response may replace it
        byte[] Attributes = VendorSpecificRouting.getRoutingResponse(accDTO,senderIP,extraAttributes, code);

        // The reply length is the 20-byte header plus the attributes, so 30 attribute bytes give
        // 50.
        int responseLength = 20 + Attributes.length;

        byte[] responseAuthenticator = AccountingAuthenticationUtil.getResponseAuthenticator(code[0], (byte) (accDTO.Identifier & 0xFF), responseLength, Authenticator, Attributes, sharedSecret.getBytes());

        // The reply goes to senderIP at the request's source port and echoes the request
        // identifier, which lets the client match it.
        DatagramPacket packet = AccountingAuthenticationUtil.composeRadiusPacket(port, senderIP, code[0], accDTO.Identifier, (short) (responseLength), responseAuthenticator, Attributes);

        return packet;
    }
}
