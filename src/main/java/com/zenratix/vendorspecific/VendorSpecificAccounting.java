/*
 * Forwards an accounting request to a vendor handler chosen by the NAS type ID that SharedSecret
 * returns for the sender's IP address. Each handler is created new on every call. Its
 * doAccountingModification edits the AccountingRequestDTO and the extra attribute map in place,
 * and nothing is returned. IDs 1 to 15 each reach a handler, and any other ID leaves the request
 * untouched.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

public class VendorSpecificAccounting {

    /**
     * senderIP is the lookup key for the NAS type; a sender whose ID matches no case drops out of
     * the switch with no change and no error.
     */
    public static void doModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        // the NAS type ID configured for the sender selects the vendor handler
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            // IDs 1 and 2 share one accounting handler, while the response builder in
            // VendorSpecificAuthenticationAndAuthorization gives them separate Ter and Org
            // methods.
            case 1:
            case 2: {
                QuintumSpecific quintum = new QuintumSpecific();
                quintum.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 3: {
                GnuGKSpecific gnugk = new GnuGKSpecific();
                gnugk.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }

            // IDs 4, 10 and 11 all use the same Cisco handler for accounting.
            case 4:
            case 10:
            case 11: {
                CiscoSpecific ciscoSpecific = new CiscoSpecific();
                ciscoSpecific.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 5:
            case 6: {
                MVTSSpecific mvts = new MVTSSpecific();
                mvts.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 7: {
                SERSpecific ser = new SERSpecific();
                ser.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 8: {
                AsteriskSpecific asterisk = new AsteriskSpecific();
                asterisk.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 9: {
                SIPSPSpecific sipsp = new SIPSPSpecific();
                sipsp.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            // ID 12 also goes to QuintumSpecific, the same handler as IDs 1 and 2.
            case 12: {
                QuintumSpecific quintum = new QuintumSpecific();
                quintum.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 13: {
                NexToneSpecific nextone = new NexToneSpecific();
                nextone.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            // ID 14 has a case only in this dispatcher; neither switch in the authentication
            // dispatcher has a case for it.
            case 14: {
                DialogicIMGSpecific dms = new DialogicIMGSpecific();
                dms.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;
            }
            case 15: {
                SmsServerSpecific smsServer = new SmsServerSpecific();
                smsServer.doAccountingModification(accDTO, senderIP, extraAttributes);
                break;     
            }
        }
    }
}
