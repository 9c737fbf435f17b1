/*
 * Turns a phone number into the destination string used for routing. Numbers starting with "880"
 * or "01" go through NumberPorabilityChecker, and a configured prefix is put in front of any
 * non-null result. Any other number is looked up first in the subscription cache, unless its fifth
 * character is below '6', and then in the CADUP ranges. A code found there that the number does
 * not already start with replaces the number, followed by the fifth character.
 */
package portability;

import core.ConfigurationConstants;

import org.apache.log4j.Logger;

public class PortabilityRepoLookupUtil {

    static Logger logger = Logger.getLogger(PortabilitySubscriptionRepository.class);

    public static String lookupDestCodeFromPortabilityByPhoneNo(String phoneNo) {

        String destCode_ID = null;
        
        if(phoneNo.startsWith("880") || phoneNo.startsWith("01")) {
            destCode_ID = NumberPorabilityChecker.getPortedNumber(phoneNo);
            if(destCode_ID != null && ConfigurationConstants.addPrefixBeforePortableNumber!=null && ConfigurationConstants.addPrefixBeforePortableNumber.trim().length()>0)
                destCode_ID = ConfigurationConstants.addPrefixBeforePortableNumber + destCode_ID;
        } else {
            destCode_ID = phoneNo;
            String newPrefix = null;
            // Numbers of four characters or fewer always reach the subscription lookup.
            if(phoneNo.length() > 4) {
                // Any character below '6', including non-digits, skips the subscription lookup;
                // e.g. "12345" has '5' at index 4 and goes straight to CADUP.
                int number = phoneNo.charAt(4) - '0';
                if( number < 6 )
                    newPrefix = phoneNo;
            } 
            
            String destCode = null;

            if(newPrefix == null) {
                destCode = PortabilitySubscriptionRepository.getInstance().getDestCodeByPhoneNo(phoneNo);
            }

            if(destCode == null) {
                logger.debug("phoneNo: "+phoneNo+" looking in cadup..." );
                destCode = CadupRepository.getInstance().getDestCodeByPhoneNo(phoneNo);
            }

            // newPrefix only flagged whether to skip the subscription lookup; from here it holds
            // the found code.
            newPrefix = destCode;


            // E.g. "029561234" has '6' at index 4; with dest code "44" the result is "446". With
            // no code found, the number is returned unchanged.
            if(newPrefix != null && !phoneNo.startsWith(newPrefix)) {
                destCode_ID = newPrefix + phoneNo.charAt(4);
                logger.debug("After portability check changed dialed number is:"+destCode_ID);
            }
        }

        return destCode_ID;
    }
}
