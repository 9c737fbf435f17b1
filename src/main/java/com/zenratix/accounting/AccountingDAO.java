/*
 * Declares the accounting persistence operations as abstract methods: stop-request records,
 * reseller and port-based CDRs, and balance updates. It also supplies a factory that loads a
 * concrete implementation by class name at runtime. getInstance loads the class once through
 * getClassReference and caches it in a static field, then creates a fresh object on every call.
 * Callers must handle a null result when loading or instantiation fails.
 */
package com.zenratix.accounting;

import billing.LeaseDTO;

import client.ClientDTO;

import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

abstract public class AccountingDAO {
	static Logger logger = Logger.getLogger(AccountingDAO.class);

	/**
	 * Holds the implementation class after the first successful load; it stays null while loading
	 * fails, so each getInstance call tries the load again.
	 */
	static Class AccountingDAOClass;

	public abstract boolean insertSuccessfulStopAccountingRequest(
			AccountingRequestDTO acctReqDTO, String senderIP) throws Exception;

	public abstract boolean insertSuccessfulStopAccountingRequest(
			AccountingRequestDTO acctReqDTO, String senderIP,
			ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap) throws Exception;

	public abstract boolean insertResellerCDR(AccountingRequestDTO acctReqDTO,
			String senderIP, Statement statement, String p_custlegsID,
			long duration, String custNo, String resellerPrefix, ClientDTO cdto,
			ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap);

	public abstract void insertFailedStopAccountingRequest(
			AccountingRequestDTO acctReqDTO, String senderIP) throws Exception;

	public abstract void insertPortBasedCDR(AccountingRequestDTO acctReqDTO)
			throws Exception;

	public abstract void updateClientPackageBalance(ClientDTO c_dto,
			double usage, Statement stmt,
			ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap) throws Exception;

	public abstract void updateTerClientBalance(long terClientID,
			double billedAmount, Statement stmt) throws Exception;

	/**
	 * Creates a new instance of the loaded AccountingDAO implementation
	 * 
	 * @return AccountingDAO, or null if it could not be instantiated
	 */
	public static AccountingDAO getInstance() {

		try {
			if (AccountingDAOClass == null) {
				getClassReference();
			}
			// Returns a new object on each call; if the class could not be loaded the field is
			// still null, the call throws, and the catch below returns null.
			return (AccountingDAO) AccountingDAOClass.newInstance();
		} catch (Exception e) {
			logger.fatal("Exception at getting class references");
			return null;
		}

	}

	/**
	 * Keeps retrying until the implementation class has been loaded.
	 */
	protected static synchronized void getClassReference() {
		boolean loaded = true;
		while (loaded) {
			try {
				ClassLoader CL = new Classloader();
				AccountingDAOClass = CL
						.loadClass("com.zenratix.accounting.AccountingDAOImplementation");
				// Both the success path and the catch leave the loop after one attempt; the static
				// field is assigned only when loadClass succeeds.
				break;
			} catch (Exception e) {
				logger.error("Unable to create com.zenratix.accounting.AccountingDAOImplementation", e);
				break;
			}
		}

	}

}
