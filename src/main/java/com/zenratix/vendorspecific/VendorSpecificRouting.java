/*
 * Applies vendor routing logic only to senders whose NAS type ID is 5, handing them to
 * SVISpecific. Every other ID is left unchanged, and getRoutingResponse returns null for it.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class VendorSpecificRouting {

    static Logger logger = Logger.getLogger(VendorSpecificRouting.class);

    public static void doModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            case 5: {
                SVISpecific svi = new SVISpecific();
                // Routing edits go through SVISpecific's doAuthenticationModification; ID 5 maps
                // to SVISpecific here but to MVTSSpecific in the accounting and authentication
                // dispatchers.
                svi.doAuthenticationModification(accDTO, senderIP, extraAttributes);
                break;
            }
        }
    }

    public static byte[] getRoutingResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) throws Exception {
        switch (SharedSecret.getInstance().getNASTypeID(senderIP)) {
            case 5: {
                SVISpecific svi = new SVISpecific();
                return svi.getExternalRoutingResponse(accDTO, senderIP, extraAttributes, code);
            }
        }

        return null;
    }
}
