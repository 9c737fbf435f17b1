/*
 * Abstract base for call authorization and billing, plus the shared constants and lookup tables
 * its subclass uses. getInstance loads the concrete class
 * billing.AuthorizationProcessorImplementation by name through a class loader and keeps it as a
 * process-wide singleton. Callers then use the abstract methods on a Dialog. The disconnect cause
 * codes (801 to 818) and reason texts are public so the implementation and other code can report
 * why a call was refused or dropped.
 */
package billing;

import com.zenratix.accounting.RateAndLeaseDetailsDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import state.Dialog;

import util.ByteArray;

public abstract class AuthorizationProcessor extends Thread
{
	static Logger logger =  Logger.getLogger(AuthorizationProcessor.class);	
	public static AuthorizationProcessor m_AuthAndRounting=null;
	/**
	 * Shared lease totals keyed by account ID. No value is assigned here, so it is null until
	 * something else sets it.
	 */
	public static ConcurrentHashMap<Long, LeaseDTO> leaseAmountByAccountID;
	/**
	 * Cause codes run from 801 to 818. Most have a matching DISCONNECT_REASON text; the reseller,
	 * routing and media-timeout codes do not.
	 */
	public static final int DISCONNECT_CAUSE_CLIENT_NOT_FOUND=801;
	public static final int DISCONNECT_CAUSE_BALANCE_ZERO_OR_NEGATIVE=802;
	public static final int DISCONNECT_CAUSE_RATE_NOT_FOUND=803;
	public static final int DISCONNECT_CAUSE_INSUFFICIENT_BALANCE=804;
	public static final int DISCONNECT_CAUSE_EXCEPTION=805;
	public static final int DISCONNECT_CAUSE_ACCOUNT_BLOCKED=806;
	public static final int DISCONNECT_CAUSE_PIN_BUSY=807;
	public static final int DISCONNECT_CAUSE_LICENSE_EXCEEDED=808;
	public static final int DISCONNECT_CAUSE_CALL_LIMIT_EXCEEDED=809;
	public static final int DISCONNECT_CAUSE_UNAUTHORIZED_NASIP=810;
	public static final int DISCONNECT_CAUSE_RESELLER_BALANCE_ZERO_OR_NEGATIVE=811;
	public static final int DISCONNECT_CAUSE_RESELLER_NO_RATE=812;
	public static final int DISCONNECT_CAUSE_RESELLER_CALL_LIMIT_EXCCEDED=813;
	public static final int DISCONNECT_CAUSE_RESELLER_INSUFFICIENT_BALANCE=814;
	public static final int DISCONNECT_CAUSE_RESELLER_ACCOUNT_BLOCKED=815;
	public static final int DISCONNECT_CAUSE_NO_ROUTE_FOUND=816;
	public static final int DISCONNECT_CAUSE_MEDIA_PROCESSING_TIMEOUT=817;
	public static final int DISCONNECT_CAUSE_PIN_EXPIRED=818;
	
	public static final String DISCONNECT_REASON_CLIENT_NOT_FOUND="Originating client not found";
	public static final String DISCONNECT_REASON_BALANCE_ZERO_OR_NEGATIVE="Client  balance is Zero or Negative";
	public static final String DISCONNECT_REASON_RATE_NOT_FOUND="Client Does Not Have Rate For";
	public static final String DISCONNECT_REASON_INSUFFICIENT_BALANCE="Client Does not have sufficient balance to make call";
	public static final String DISCONNECT_REASON_EXCEPTION="Exception";
	public static final String DISCONNECT_REASON_ACCOUNT_BLOCKED="Account Blocked";
	public static final String DISCONNECT_REASON_PIN_BUSY="Pin Busy";
	public static final String DISCONNECT_REASON_LICENSE_EXCEEDED="License Excceded";
	public static final String DISCONNECT_REASON_CALL_LIMIT_EXCEEDED="Call Limit Exceeded";
	public static final String DISCONNECT_REASON_UNAUTHORIZED_NAS_IP="Calling To UnAuthorized NAS IP";
	public static final String DISCONNECT_REASON_PIN_EXPIRED="Pin Expired";
	public static final String DISCONNECT_REASON_FILE_TRANSFER_NOT_SUPPORTED="Recipient does not support file transfer";
	
	/**
	 * Accounting type of a call, from 0 (paid) to 4.
	 */
	public static final int CALL_ACCT_TYPE_PAID=0;
	public static final int CALL_ACCT_TYPE_FREE_AUDIO_CALL=1;
	public static final int CALL_ACCT_TYPE_FREE_VIDEO_CALL=2;
	public static final int CALL_ACCT_TYPE_CALLBACK_CALL=3;
	public static final int CALL_ACCT_TYPE_CALLING_CARD_CALL=4;
		
	/**
	 * Rate and lease candidates keyed by the originating key's bytes. It is a plain HashMap, so
	 * concurrent writers need outside locking.
	 */
	public static HashMap<ByteArray, ArrayList<RateAndLeaseDetailsDTO>> rateInfoByOriginatingKey= new HashMap<ByteArray, ArrayList<RateAndLeaseDetailsDTO>>();
	
	public static AuthorizationProcessor getInstance()
	{
		try
		{
			// Unsynchronized fast path. The synchronized createInstance checks the field again, so
			// racing callers still end up with one instance.
			if(m_AuthAndRounting==null)
			{
				createInstance();
			}
			// Null if loading failed, so callers must check the result.
			return m_AuthAndRounting;
		}
		catch(Exception e)
		{
			logger.fatal("Exception at getting class references");
			return null;
		}
	}
	
	// loads the implementation by name, retrying until it succeeds
	private synchronized static void createInstance()
	{
		// Both the success path and the catch end in break, so each call makes a single load
		// attempt. After a failure the field stays null and the next getInstance call tries again.
		while(m_AuthAndRounting==null)
		{
			try
			{
				ClassLoader loader = new Classloader();
				Class AuthorizationProcessorClass = loader.loadClass("billing.AuthorizationProcessorImplementation");
				// Class.newInstance needs an accessible no-argument constructor and a subclass of
				// AuthorizationProcessor; otherwise the catch logs the error and leaves the field
				// null.
				m_AuthAndRounting = (AuthorizationProcessor) AuthorizationProcessorClass.newInstance();
				break;
			}
			catch(Exception e) {
				logger.error("Unable to create billing.AuthorizationProcessorImplementation", e);
				break;
			}
		}
	}
	/**
	 * Subclass contract. Each method takes the call's Dialog; billing takes the call duration in
	 * milliseconds, and lease accounting is told whether the lease has completed.
	 */
	public abstract void checkAuthorization(Dialog dialog);
	public abstract boolean sendChallenge(Dialog dialog);
	public abstract int getLeaseTimeForCall(Dialog dialog);
	public abstract void calculateBilledAmount(Dialog dialog,long durationInMiliSegond);
	public abstract void calculateLeaseAmount(Dialog dialog,boolean isLeaseCompleted);
	public abstract void shutdown();
}
