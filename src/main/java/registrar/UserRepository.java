/*
 * Looks up a user's password and account details for the registrar by chaining repository lookups.
 * The user name is taken as a pin number, the pin gives an account ID, and the account ID gives
 * the client record. getUserInformation also falls back to a caller ID lookup when no pin matches.
 */
package registrar;

import client.CallerIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import ivr.IVRCurrencyDTO;
import ivr.IVRCurrencyRepository;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import util.ByteArray;
import util.ByteArrayBuffer;
import util.ByteArrayInterface;

/**
 * UserRepository class looks up user passwords and account information for
 * the Registrar.
 */
public class UserRepository {

    private static UserRepository userRepo = null;

    private UserRepository() {
    }
    private static Logger logger = Logger.getLogger(UserRepository.class);

    public static synchronized UserRepository getInstance() {
        if (userRepo == null) {
            userRepo = new UserRepository();
        }
        return userRepo;
    }

    /* This function returns user password
     * Returns null if user not found
     */
    public ByteArrayInterface getPassword(ByteArrayInterface userName) {
        String password = null;
        ClientDTO clDTO = null;
        long accountID = -1;
        // Only pin numbers are tried here; unlike getUserInformation, there is no caller ID
        // fallback.
        PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName.toString());
        if (pinDTO != null) {
            clDTO = ClientRepository.getInstance().getClient(pinDTO.pinAccountID);
        }
        if (clDTO != null) {
            password = clDTO.getBillingPassword();
            // The password comes back as the same concrete type as the user name passed in; any
            // other ByteArrayInterface type gets null even when the client exists.
            if (userName instanceof ByteArrayBuffer) {
                ByteArrayBuffer secret = new ByteArrayBuffer(password.getBytes());
                secret.copy(password.getBytes());
                return secret;
            } else if (userName instanceof ByteArray) {
                return new ByteArray(password.getBytes());
            }
        }
        return null;
    }

    /**
     * This function returns the user's account information, looked up by pin
     * or caller ID. Returns null if user not found
     *
     * @param userName
     * @return
     */
    public UserInfo getUserInformation(ByteArrayInterface userName) {
        UserInfo userInfo = null;
        PinDTO pinDTO = PinRepository.getInstance().getPinByPinNO(userName.toString());
        if (pinDTO == null) {
            // A caller ID lookup result of zero or below counts as no account.
            long accountID = CallerIDRepository.getInstance().getAccountID(userName.toString());
            if (accountID > 0) {
                pinDTO = PinRepository.getInstance().getPinByAccountID(accountID);
            }
        }
        if (pinDTO != null) {
            ClientDTO clDTO = ClientRepository.getInstance().getClient(pinDTO.pinAccountID);
            if (clDTO != null) {
                userInfo = new UserInfo();
                userInfo.m_UserPassword = clDTO.getBillingPassword();
                userInfo.m_CreditLimit = clDTO.getCreditLimit();
                userInfo.m_Balance = clDTO.getBalance();
                userInfo.m_accountID = pinDTO.pinAccountID;
                IVRCurrencyDTO dto = IVRCurrencyRepository.getInstance().getCurrencyDTOByID(clDTO.getIVRCurrency());
                // Without a matching currency record, m_currency stays null.
                if (dto != null) {
                    userInfo.m_currency = dto.currencyName;
                }
                // A concurrent call limit of 0 or 1 leaves multiple registration off; any other
                // value, for example 5, turns it on.
                if (clDTO.getMaxConcurrentCallLimit() != 1 && clDTO.getMaxConcurrentCallLimit() != 0) {
                    userInfo.m_multipleRegitration = true;
                }
            } else {
                logger.debug("Client not found for id:" + pinDTO.pinAccountID);
            }
        }
        // Null when neither lookup finds a pin or when the client record is missing.
        return userInfo;
    }
}
