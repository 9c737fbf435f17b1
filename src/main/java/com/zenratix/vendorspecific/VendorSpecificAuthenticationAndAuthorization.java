/*
 * Two dispatchers pick a vendor handler from the NAS type ID that SharedSecret holds for the
 * sender's IP. doModification lets the handler edit the AccountingRequestDTO and extra attributes
 * in place, and getAuthenticationAuthorizationResponse returns the reply bytes the handler builds
 * from the same inputs plus a code array. Handlers are created new on every call, and this class
 * keeps no state between calls. The two switches cover different IDs: doModification skips 12 and
 * 14, the response method skips only 14, and where one vendor serves several IDs the response
 * method picks a per-ID variant.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class VendorSpecificAuthenticationAndAuthorization {

    static Logger logger = Logger.getLogger(VendorSpecificAuthenticationAndAuthorization.class);

    /**
     * Mirrors VendorSpecificAccounting but calls doAuthenticationModification; IDs 12 and 14,
     * which the accounting dispatcher does handle, fall through here without any change.
     */
    public static void doModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        // the NAS type ID configured for the sender selects the vendor handler
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            case 1:
            case 2: {
                QuintumSpecific quintum = new QuintumSpecific();
                quintum.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 3: {
                GnuGKSpecific gnugk = new GnuGKSpecific();
                gnugk.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }

            case 4:
            case 10:
            case 11: {
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                ciscoSpecific.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 5:
            case 6: {
                MVTSSpecific mvts = new MVTSSpecific();
                mvts.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 7: {
                SERSpecific ser = new SERSpecific();
                ser.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 8: {
                AsteriskSpecific asterisk = new AsteriskSpecific();
                asterisk.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 9: {
                SIPSPSpecific sipsp = new SIPSPSpecific();
                sipsp.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 13: {
                NexToneSpecific nextone = new NexToneSpecific();
                nextone.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 15: {
                SmsServerSpecific smsServer = new SmsServerSpecific();
                smsServer.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
        }
    }

    /**
     * Returns exactly what the chosen handler returns, passes code through unchanged, and lets any
     * exception from the handler reach the caller.
     */
    public static byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) throws Exception {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            // For Quintum the ID picks the method: 1 uses the Ter response, 2 the Org response and
            // 12 the CMS response, though all three share one modification handler.
            case 1: {
                QuintumSpecific quintumTer = new QuintumSpecific();
                return quintumTer.getTerAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 2: {
                QuintumSpecific quintumOrg = new QuintumSpecific();
                return quintumOrg.getOrgAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 3: {
                GnuGKSpecific gnugk = new GnuGKSpecific();
                return gnugk.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }

            // Cisco IDs split the same way: 4 gets the Ter response, 10 the Org response and 11
            // the Router response, while doModification sends all three to one method.
            case 4: {
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                return ciscoSpecific.getTerAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }

            // IDs 5 and 6 share both the MVTS modification handler and the MVTS response handler.
            case 5:
            case 6: {
                MVTSSpecific mvts = new MVTSSpecific();
                return mvts.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 7: {
                SERSpecific ser = new SERSpecific();
                return ser.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 8: {
                AsteriskSpecific asterisk = new AsteriskSpecific();
                return asterisk.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 9: {
                SIPSPSpecific sipsp = new SIPSPSpecific();
                return sipsp.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 10: {
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                return ciscoSpecific.getOrgAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes,
                        code);
            }
            case 11: {
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                return ciscoSpecific.getRouterAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes,
                        code);
            }
            case 12: {
                QuintumSpecific quintumCMS = new QuintumSpecific();
                return quintumCMS.getCMSAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 13: {
                NexToneSpecific nextone = new NexToneSpecific();
                return nextone.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
            case 15: {
                SmsServerSpecific smsServer = new SmsServerSpecific();
                return smsServer.getAuthenticationAuthorizationResponse(accDTO, senderIP, extraAttributes, code);
            }
        }

        // Reached for ID 14 and for any ID with no case, so callers get null rather than an
        // exception and must check for it before sending a reply.
        return null;
    }
}
