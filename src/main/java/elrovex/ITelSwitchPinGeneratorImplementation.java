package elrovex;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

import org.apache.log4j.Logger;

import pin.PinDTO;
import pin.PinRepository;

import signup.SignupInfoDTO;
import signup.SignupInfoRepository;

import smssender.SMSDTO;
import smssender.SMSPacketSender;
import smssender.SMSSenderThread;

import state.Dialog;

/**
 * Auto sign-up: a new prepaid account (vbClient, vbPin, vbClientBalance, vbClientDetails, vbCallerID)
 * for an unknown caller, from the vbSignupInfo row of its number and operator code; its password
 * goes to the caller by SMS (smssender, the SMS server of vbSMSServerInfo).
 */
public class ITelSwitchPinGeneratorImplementation extends PinGenerator {

	static Logger logger = Logger.getLogger(ITelSwitchPinGeneratorImplementation.class);

	/**
	 * The 1000L keeps the product in long; as an int it would overflow, since one year is
	 * 31,536,000,000 ms. Leap days are not counted, so ten years here are 3,650 days.
	 */
	private static final long MILLIS_IN_YEAR = 1000L * 60 * 60 * 24 * 365;
	/**
	 * Both bounds are inclusive. newPassword reads them on every call, so each password has four
	 * digits as long as both stay within 1000..9999.
	 */
	public static int PASSWORD_MIN = 1000, PASSWORD_MAX = 9999;
	/**
	 * One generator is shared by all calls; newPassword is synchronized around it.
	 */
	private Random random = new Random();

	public ITelSwitchPinGeneratorImplementation() {
	}

	/*
	 * The rate plan of the sign-up info must exist; its PIN batch must exist unless it is -1 (no batch).
	 */
	@Override
	public boolean verifyRatePlanAndPinBatchID(SignupInfoDTO signupInfo) {
		Connection cn = null;
		Statement stmt = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ResultSet rs = stmt.executeQuery("select rpID from vbRatePlan where rpID=" + signupInfo.ratePlanID + " and rpIsDeleted=0");
			boolean verified = rs.next();
			rs.close();
			if (!verified) {
				logger.debug("rate plan not found for signup:" + signupInfo.ratePlanID);
				return false;
			}
			// A batch id of -1 skips the batch check and leaves verified true from the rate plan
			// lookup.
			if (signupInfo.pinBatchID != -1) {
				rs = stmt.executeQuery("select pbID from vbPinBatch where pbID=" + signupInfo.pinBatchID + " and pbIsDeleted=0");
				verified = rs.next();
				rs.close();
				if (!verified) {
					logger.debug("pin batch not found for signup:" + signupInfo.pinBatchID);
				}
			}
			return verified;
		} catch (Exception e) {
			logger.fatal("Exception at verifying rate plan and pin batch of signup info", e);
			return false;
		} finally {
			close(stmt, cn);
		}
	}

	/*
	 * Creates the caller's account from its sign-up info (PIN = caller ID, authentication by PIN and
	 * caller ID), sets dialog.m_orgClientID and sends the password by SMS.
	 */
	@Override
	public boolean generatePin(Dialog dialog) {
		String callerID = dialog.m_callerID;
		SignupInfoDTO signupInfo = SignupInfoRepository.getInstance().getSignUpInfoDTO(callerID, dialog.operatorCode);
		if (signupInfo == null) {
			logger.debug("No signup info for caller:" + callerID + " operator code:" + dialog.operatorCode);
			return false;
		}

		Connection cn = null;
		Statement stmt = null;
		try {
			long currentTime = System.currentTimeMillis();
			long expirationTime = currentTime + (10 * MILLIS_IN_YEAR);
			String password = "" + newPassword();
			// Currency goes above the low byte and language into the low byte: currency 3 and
			// language 2 give 3 << 8 | 2 = 770. A language above 255 would spill into the currency
			// bits.
			long ivrCurLanVid = ((long) signupInfo.currencyID << 8) | signupInfo.lanaguageID;
			// Same packing, with recording above the low byte and video in it: both set to 1 give
			// 257.
			long videoAndRecording = ((long) signupInfo.enableRecording << 8) | signupInfo.enableVideo;
			// The caller ID flag ends in the second byte and the PIN flag in the low byte: 0x0101
			// = 257.
			int authType = 0;
			authType = authType | 1; // caller ID
			authType = authType << 8;
			authType = authType | 1; // PIN

			long pinAccountID = DatabaseManager.getInstance().getNextSequenceId("vbClient");
			long callerIDID = DatabaseManager.getInstance().getNextSequenceId("vbCallerID");

			cn = DatabaseManager.getInstance().getConnection();
			// The inserts below and the vbSequencer update commit together or are rolled back
			// together.
			cn.setAutoCommit(false);
			stmt = cn.createStatement();

			PreparedStatement ps = cn.prepareStatement("insert into vbPin (pinNO, pinSerialNo, pinBatchID, pinActivationTime, pinExpirationTime,"
					+ " pinAccountID, pinFirstUseTime, pinLastModificationTime) values (?,?,?,?,?,?,?,?)");
			// The caller ID itself becomes the PIN number, so the PIN is also where the password
			// SMS is sent.
			ps.setString(1, callerID);
			ps.setString(2, "-1");
			ps.setLong(3, signupInfo.pinBatchID);
			ps.setLong(4, currentTime);
			ps.setLong(5, expirationTime);
			ps.setLong(6, pinAccountID);
			ps.setLong(7, currentTime);
			ps.setLong(8, currentTime);
			ps.executeUpdate();
			ps.close();

			// clStatus, clCustomerType and clANIAsCallBackCallerID are fixed in the text. The 13
			// parameters below follow the remaining columns in order.
			ps = cn.prepareStatement("insert into vbClient (clAccountID, clCustomerID, clStatus, clCustomerType, clParentAccountID, clRatePlanID,"
					+ " clBillingPassword, clMaxCalls, clIVRCurrencyAndLanguage, clVideoStatus, clAuthenticationType, clTopUpRatePlan,"
					+ " clMTRatePlanID, clANIAsCallBackCallerID, clPackageID, clLastModificationTime) values (?,?,1,1,?,?,?,?,?,?,?,?,?,0,?,?)");
			ps.setLong(1, pinAccountID);
			ps.setString(2, callerID);
			ps.setLong(3, signupInfo.parentAccountID);
			ps.setLong(4, signupInfo.ratePlanID);
			ps.setString(5, password);
			ps.setInt(6, signupInfo.callLimit);
			ps.setLong(7, ivrCurLanVid);
			ps.setLong(8, videoAndRecording);
			ps.setLong(9, authType);
			ps.setLong(10, signupInfo.topUpRatePlanID);
			ps.setLong(11, signupInfo.moneytrasnferRatePlanID);
			ps.setLong(12, signupInfo.packageID);
			ps.setLong(13, currentTime);
			ps.executeUpdate();
			ps.close();

			stmt.addBatch("insert into vbClientBalance (cbAccountID, cbCreditLimit, cbBalance, cbLastModificationTime, cbPackageBalance) values ("
					+ pinAccountID + ",0," + signupInfo.balance + "," + currentTime + ",0)");
			stmt.addBatch("insert into vbClientDetails (cdClientAccountID, cdRoleID, cdPaymentType, cdLastModificationTime) values ("
					+ pinAccountID + ",-1,1," + currentTime + ")");
			// Both inserts run on the same connection, inside the same transaction.
			stmt.executeBatch();
			stmt.clearBatch();

			ps = cn.prepareStatement("insert into vbCallerID (ciCallerIDID, ciCallerIDCode, ciAccountID, ciLastModificationTime) values (?,?,?,?)");
			ps.setLong(1, callerIDID);
			ps.setString(2, callerID);
			ps.setLong(3, pinAccountID);
			ps.setLong(4, currentTime);
			ps.executeUpdate();
			ps.close();

			// All five tables get the same time as their new rows, in the same transaction.
			ps = cn.prepareStatement("update vbSequencer set table_LastModificationTime = ? where table_name in"
					+ " ('vbClient','vbPin','vbClientBalance','vbClientDetails','vbCallerID')");
			ps.setLong(1, currentTime);
			ps.executeUpdate();
			ps.close();

			// Only after the commit does the account reach the dialog and the password go out.
			cn.commit();
			dialog.m_orgClientID = pinAccountID;
			logger.debug("signed up caller:" + callerID + " account:" + pinAccountID + " rate plan:" + signupInfo.ratePlanID);

			String message = "PIN: " + callerID + " Password: " + password;
			// A blank welcome message adds nothing; otherwise it comes before the PIN and
			// password.
			if (signupInfo.welcomeMessage != null && signupInfo.welcomeMessage.trim().length() > 0) {
				message = signupInfo.welcomeMessage + " " + message;
			}
			sendSMS(callerID, message, SMSDTO.SMS_TYPE_SIGNUP_OTP);
			return true;
		} catch (Exception e) {
			logger.fatal("Exception at signing up caller:" + callerID, e);
			// A failed rollback is ignored, so false is still returned.
			try {
				if (cn != null)
					cn.rollback();
			} catch (Exception ex) {
			}
			return false;
		} finally {
			try {
				// Auto-commit is restored before close hands the connection back.
				if (cn != null)
					cn.setAutoCommit(true);
			} catch (Exception e) {
			}
			close(stmt, cn);
		}
	}

	/*
	 * Moves the account of the PIN to the rate plan ratePlanVersion (a vbRatePlan id).
	 */
	@Override
	public boolean updatePinNumber(String pinNumber, String ratePlanVersion) {
		long accountID = PinRepository.getInstance().getAccountID(pinNumber);
		// -1 is how the repository reports an unknown PIN.
		if (accountID == -1) {
			logger.debug("No account for pin:" + pinNumber);
			return false;
		}
		Connection cn = null;
		try {
			// ratePlanVersion must be a decimal id. Null or non-numeric text ends in the catch and
			// returns false. Whether the rate plan exists is not checked.
			long ratePlanID = Long.parseLong(ratePlanVersion.trim());
			long currentTime = System.currentTimeMillis();
			cn = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = cn.prepareStatement("update vbClient set clRatePlanID=?, clLastModificationTime=? where clAccountID=?");
			ps.setLong(1, ratePlanID);
			ps.setLong(2, currentTime);
			ps.setLong(3, accountID);
			int updated = ps.executeUpdate();
			ps.close();
			// vbSequencer is touched even when no row was updated.
			touchSequencer(cn, "vbClient", currentTime);
			return updated > 0;
		} catch (Exception e) {
			logger.fatal("Exception at updating rate plan of pin:" + pinNumber, e);
			return false;
		} finally {
			close(null, cn);
		}
	}

	/*
	 * Gives the account a new password and sends it by SMS to its PIN. There is no HLR in this switch:
	 * registerToHLR and periodicDeactivation are only logged.
	 */
	@Override
	public boolean changeAndSendPasswordBySMS(long subscriberID, boolean registerToHLR, String periodicDeactivation) {
		logger.debug("changing password of account:" + subscriberID + " registerToHLR:" + registerToHLR + " periodicDeactivation:" + periodicDeactivation);
		Connection cn = null;
		try {
			String pinNO = null;
			// The repository's PIN is tried first, then the first vbPin row of the account that is
			// not deleted.
			PinDTO pinDTO = PinRepository.getInstance().getPinByAccountID(subscriberID);
			cn = DatabaseManager.getInstance().getConnection();
			if (pinDTO != null) {
				pinNO = pinDTO.pinNO;
			} else {
				PreparedStatement ps = cn.prepareStatement("select pinNO from vbPin where pinAccountID=? and pinIsDeleted=0");
				ps.setLong(1, subscriberID);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					pinNO = rs.getString(1);
				}
				ps.close();
			}
			if (pinNO == null) {
				logger.debug("No pin for account:" + subscriberID);
				return false;
			}

			String password = "" + newPassword();
			long currentTime = System.currentTimeMillis();
			PreparedStatement ps = cn.prepareStatement("update vbClient set clBillingPassword=?, clLastModificationTime=? where clAccountID=?");
			ps.setString(1, password);
			ps.setLong(2, currentTime);
			ps.setLong(3, subscriberID);
			int updated = ps.executeUpdate();
			ps.close();
			// With no client row, no SMS goes out and vbSequencer is left as it is.
			if (updated == 0) {
				logger.debug("No client for account:" + subscriberID);
				return false;
			}
			touchSequencer(cn, "vbClient", currentTime);

			// The PIN doubles as the phone number, as generatePin makes it.
			sendSMS(pinNO, "PIN: " + pinNO + " Password: " + password, SMSDTO.SMS_TYPE_WEB_LOGIN_OTP);
			return true;
		} catch (Exception e) {
			logger.fatal("Exception at changing password of account:" + subscriberID, e);
			return false;
		} finally {
			close(null, cn);
		}
	}

	private synchronized int newPassword() {
		// nextInt(9000) gives 0..8999; adding 1000 gives 1000..9999.
		return random.nextInt((PASSWORD_MAX - PASSWORD_MIN) + 1) + PASSWORD_MIN;
	}

	private void touchSequencer(Connection cn, String table, long currentTime) throws Exception {
		PreparedStatement ps = cn.prepareStatement("update vbSequencer set table_LastModificationTime = ? where table_name = ?");
		ps.setLong(1, currentTime);
		ps.setString(2, table);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Either argument may be null. A failure closing one does not stop the other.
	 */
	private void close(Statement stmt, Connection cn) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception e) {
		}
		try {
			if (cn != null)
				DatabaseManager.getInstance().freeConnection(cn);
		} catch (Exception e) {
		}
	}

	private void sendSMS(String pinNO, String message, int smsType) {
		SMSSenderThread sender = SMSSenderThread.getInstance();
		SMSDTO smsDTO = new SMSDTO();
		String prefix = SMSPacketSender.smsAppendPrefixAtDest;
		// Only the destination gets the configured prefix; callerID stays the bare PIN.
		smsDTO.toUser = (prefix == null ? "" : prefix) + pinNO;
		smsDTO.callerID = pinNO;
		smsDTO.messageContent = message;
		smsDTO.smsType = smsType;
		sender.addtoQueue(smsDTO);
	}
}
