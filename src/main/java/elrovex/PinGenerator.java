/*
 * Declares the PIN operations (generate for a dialog, verify rate plan and PIN batch, update a PIN
 * number, change a password and send it by SMS) as abstract methods, and holds one shared
 * implementation created lazily by reflection. getInstance does an unlocked null check and then
 * calls the synchronized creator, which loads elrovex.ITelSwitchPinGeneratorImplementation through
 * a new loader and instantiates it. If loading or instantiation throws, the error is logged, the
 * loop ends and the field stays null, so getInstance returns null and the next call tries again.
 */
package elrovex;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import signup.SignupInfoDTO;

import state.Dialog;

public abstract class PinGenerator {

    /**
     * Shared instance: null until created, then returned to every caller.
     */
    static PinGenerator pinGenerator = null;
    static Logger logger = Logger.getLogger(PinGenerator.class);

    public abstract boolean generatePin(Dialog dialog);

    public abstract boolean verifyRatePlanAndPinBatchID(SignupInfoDTO signupInfo);

    public abstract boolean updatePinNumber(String pinNumber, String ratePlanVersion);

    public abstract boolean changeAndSendPasswordBySMS(long subscriberID, boolean registerToHLR, String periodicDeactivation);

    public static PinGenerator getInstance() {
        try {
            if (pinGenerator == null) {
                createiTelSwitchPinGeneratorInstance();
            }
        } catch (Exception e) {
        }
        return pinGenerator;
    }

    /**
     * Synchronized and rechecks null, so concurrent first callers create only one instance.
     */
    protected static synchronized void createiTelSwitchPinGeneratorInstance() {
        if (pinGenerator == null) {

            // keeps retrying until the implementation class has been loaded
            while (true) {
                try {
                    ClassLoader loader = new Classloader();
                    Class pinGeneratorClass = loader.loadClass("elrovex.ITelSwitchPinGeneratorImplementation");
                    // newInstance needs a public no-argument constructor on the loaded class.
                    pinGenerator = (PinGenerator) pinGeneratorClass.newInstance();
                    return;
                } catch (Exception e) {
                    logger.error("Unable to create elrovex.ITelSwitchPinGeneratorImplementation", e);
                    // The break ends the loop after a single failed attempt, leaving pinGenerator
                    // null.
                    break;
                }
            }
        }
    }
}
