package com.zenratix.accounting;

import billing.AuthorizationProcessor;
import billing.BillDTO;
import billing.BillGenerator;
import billing.LeaseDTO;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import clientpackage.PackageDTO;
import clientpackage.PackageRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import databasemanager.DatabaseManager;
import databasemanager.DatabaseManagerReseller;
import databasemanager.DatabaseManagerSuccessful;

import did.DIDRateRepository;
import did.DidRateDTO;

import fnf.FNFRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import pin.PinRepository;

/**
 * Writes the CDRs of the stop accounting requests and charges the balances.
 * A successful call goes to vbSuccessfulCDR_<month>, its reseller legs to
 * vbResellerCDR_<month> (month = disconnect time / MILLIS_IN_MONTH, tables made
 * by CDRTableUtil); the bill is computed by billing.BillGenerator, the rating
 * of the authorization. The columns and balance updates are those of
 * billing.SuccessfulCDRCSVWriter; the failed CDR is written by
 * RadiusFailedCallProcessorThread.insertFailedCDR.
 */
public class AccountingDAOImplementation extends AccountingDAO {
	static Logger logger = Logger.getLogger(AccountingDAOImplementation.class);

	/**
	 * 2,592,000,000 ms, which is 30 days.
	 */
	public static final long MILLIS_IN_MONTH = 30L * 24L * 3600L * 1000L;
	public static final String successfulCDRTableName = "vbSuccessfulCDR";
	public static final String resellerCDRTableName = "vbResellerCDR";

	static final String successfulCDRColumns = "(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID,"
			+ " orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber,"
			+ " setupTime, connectTime, disconnectTime, sessionTime, orgDestCode, orgRateID, orgBilledDuration, orgBilledAmount,"
			+ " terDestCode, terRateID, terBilledDuration, terBilledAmount, orgCodec, terCodec, disconnectCauseCode, delayTime,"
			+ " uniqueStr, acctSessionID, orgPort, terPort, packageID, callType, overheadBillDuration, overheadBillAmount,"
			+ " seltaRaDetails, originalSrcIP, originalSrcPort, orgMediaIP, terMediaIP, isProxyCall)"
			+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	public AccountingDAOImplementation() {
	}

	public boolean insertSuccessfulStopAccountingRequest(AccountingRequestDTO acctReqDTO, String senderIP) throws Exception {
		// A null lease map leaves lease amounts unchanged.
		return insertSuccessfulStopAccountingRequest(acctReqDTO, senderIP, null);
	}

	/**
	 * @return false only when the CDR could not be written; a duplicate request
	 *         or a call without called number is not an error
	 */
	public boolean insertSuccessfulStopAccountingRequest(AccountingRequestDTO accReq, String senderIP,
			ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap) throws Exception {
		// A missing, empty or "-1" called number writes nothing and still returns true.
		if (accReq.Called_Station_Id_In == null || accReq.Called_Station_Id_In.equals("-1") || accReq.Called_Station_Id_In.length() == 0) {
			logger.debug("Found call without Called_Station_Id:" + accReq.Called_Station_Id_In);
			return true;
		}
		// An empty NAS address is replaced by the sender's address.
		if (accReq.nas_IP_Address == null || accReq.nas_IP_Address.length() == 0) {
			accReq.nas_IP_Address = senderIP;
		}
		// The suffix counts fixed 30-day blocks since the epoch, not calendar months. Example:
		// 1,700,000,000,000 / 2,592,000,000 = 655, giving vbSuccessfulCDR_655. The reseller legs
		// use the same suffix.
		long extension = accReq.h323_disconnect_time / MILLIS_IN_MONTH;
		String tableName = successfulCDRTableName + "_" + extension;

		Connection cdrConnection = null;
		Connection resellerConnection = null;
		Connection connection = null;
		Statement cdrStmt = null;
		Statement resellerStmt = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		try {
			// originating and terminating clients and their prefixes
			long orgClientAccountID = accReq.orgClientAccountID;
			long terClientAccountID = accReq.terClientAccountID;
			String incomingCallingID = accReq.incomingPrefix;
			String outgoingCallingID = accReq.terPrefix;
			// -1 means the account was not given; it is resolved from the request fields.
			if (orgClientAccountID == -1) {
				orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(accReq.User_Name,
						accReq.Called_Station_Id_In, accReq.Calling_Station_Id, accReq.h323_remote_address, accReq.orgPort);
			}
			// The incoming prefix is looked up only when the request has none and the originating
			// client is known.
			if (incomingCallingID == null && orgClientAccountID != -1) {
				incomingCallingID = getLongestPrefix(CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID),
						accReq.Called_Station_Id_In);
			}
			// The outgoing prefix is re-derived only when the terminating client is resolved here.
			// A given terClientAccountID keeps the request's terPrefix, which may be null.
			if (terClientAccountID == -1) {
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(accReq.terminating_IP_Address,
						accReq.terminatingPort, accReq.Called_Station_Id_Out, accReq.forwardedCallByRoute);
				if (terClientAccountID != -1) {
					outgoingCallingID = getLongestPrefix(CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID),
							accReq.Called_Station_Id_Out);
				}
			}
			String calledStationIDIn = accReq.Called_Station_Id_In;
			// Example: prefix "99" and number "99441234" leave "441234". Called_Station_Id_In is
			// non-null here because of the check at the top.
			if (incomingCallingID != null && calledStationIDIn.startsWith(incomingCallingID)) {
				calledStationIDIn = calledStationIDIn.substring(incomingCallingID.length());
			}
			String calledStationIDOut = accReq.Called_Station_Id_Out;
			if (outgoingCallingID != null && calledStationIDOut != null && calledStationIDOut.startsWith(outgoingCallingID)) {
				calledStationIDOut = calledStationIDOut.substring(outgoingCallingID.length());
			}
			ClientDTO originatingClientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);

			int duration = getCallDuration(accReq);

			// the bill, by the rates of the authorization
			BillDTO billdto;
			// A free leg needs both a PIN on the terminating account and a free audio or video
			// call type.
			if (PinRepository.getInstance().getPinByAccountID(terClientAccountID) != null && (accReq.callType == AuthorizationProcessor.CALL_ACCT_TYPE_FREE_AUDIO_CALL || accReq.callType == AuthorizationProcessor.CALL_ACCT_TYPE_FREE_VIDEO_CALL)) {
				// call to a PIN client: free on both legs
				billdto = new BillDTO();
				billdto.setOriginatingBill(duration, 0.0);
				billdto.setTerminatingBill(duration, 0.0);
			} else if (accReq.rateAndLeaseDTOList != null && accReq.rateAndLeaseDTOList.size() > 0) {
				// the switch rated and leased the call: originating bill from the first rate details
				RateAndLeaseDetailsDTO dto = accReq.rateAndLeaseDTOList.get(0);
				String terNumberToCheckRate = calledStationIDOut;
				if (accReq.terDestCode != null && accReq.terDestCode.length() > 0) {
					terNumberToCheckRate = accReq.terDestCode;
				}
				// The switch's terminating rate id is used only when the terminating client
				// exists. Otherwise -1 is passed.
				long terRateID = ClientRepository.getInstance().getClient(terClientAccountID) != null ? accReq.terRateID : -1;
				billdto = new BillGenerator().getTerminatingBillInformation(terClientAccountID, outgoingCallingID, terNumberToCheckRate,
						accReq.h323_connect_time, accReq.h323_disconnect_time, accReq.nas_IP_Address, terRateID);
				billdto.setOrgDestinationCode(dto.m_DestCode);
				billdto.setOrgRateID(dto.m_rateID);
				// The originating bill from the switch's first rate details replaces whatever the
				// terminating rating left there.
				billdto.setOriginatingBill(dto.m_billedDuration, dto.m_AggregateBilledAmount);
				// These overhead values are copied onto the request so the CDR row below records
				// them. The other branches keep the request's own values.
				accReq.overheadBillingAmount = dto.seltaRaAmount;
				accReq.overheadDuration = dto.overheadDuration;
				accReq.seltaRaDesc = dto.seltaRaDesc;
			} else {
				boolean checkFNFRate = FNFRepository.getInstance().isFNFNumberForClient(orgClientAccountID, calledStationIDIn);
				billdto = new BillGenerator().getBillInformation(orgClientAccountID, terClientAccountID, incomingCallingID,
						outgoingCallingID, calledStationIDIn, calledStationIDOut, accReq.accessNumberSellingRateId,
						accReq.nas_IP_Address, accReq.h323_connect_time, accReq.h323_disconnect_time, checkFNFRate);
			}
			double orgBilledAmount = billdto.getOriginatingBillAmount();
			// Minute-pack packages write 0 into the CDR. The package balance is still charged the
			// full orgBilledAmount further down.
			double cdrOrgBilledAmount = orgBilledAmount;
			if (accReq.clientPackageID > 0) {
				PackageDTO packageDTO = PackageRepository.getInstance().getPackageDTOByID(accReq.clientPackageID);
				if (packageDTO != null && (packageDTO.packageType == PackageDTO.PACKAGE_TYPE_MINUTE_PACK
						|| packageDTO.packageType == PackageDTO.PACKAGE_TYPE_UNLIMITED_MINUTE_PACK)) {
					cdrOrgBilledAmount = 0;
				}
			}
			// This id becomes cdrID of the row, CDRID of every reseller leg and cdrID of the
			// access number bill.
			if (accReq.accountingRequestID == -1) {
				accReq.accountingRequestID = DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request");
			}

			// the CDR row
			cdrConnection = DatabaseManagerSuccessful.getInstance().getConnection();
			cdrStmt = cdrConnection.createStatement();
			ps = cdrConnection.prepareStatement("insert into " + tableName + successfulCDRColumns);
			// The set calls must follow successfulCDRColumns one for one: 42 placeholders.
			int i = 1;
			ps.setLong(i++, accReq.accountingRequestID);
			ps.setLong(i++, IPConvert.stringToLong(accReq.h323_remote_address));
			ps.setLong(i++, IPConvert.stringToLong(accReq.nas_IP_Address));
			ps.setLong(i++, IPConvert.stringToLong(accReq.terminating_IP_Address));
			ps.setString(i++, accReq.User_Name);
			ps.setString(i++, accReq.Calling_Station_Id);
			ps.setLong(i++, orgClientAccountID);
			ps.setLong(i++, terClientAccountID);
			ps.setString(i++, incomingCallingID == null ? "" : incomingCallingID);
			ps.setString(i++, outgoingCallingID == null ? "" : outgoingCallingID);
			ps.setString(i++, calledStationIDIn);
			ps.setString(i++, accReq.Access_Number);
			ps.setLong(i++, accReq.h323_setup_time);
			ps.setLong(i++, accReq.h323_connect_time);
			ps.setLong(i++, accReq.h323_disconnect_time);
			ps.setLong(i++, accReq.Acct_Session_Time);
			// a missing rate leaves rate id and amount empty and keeps the call duration
			ps.setString(i++, billdto.getOrgDestinationCode());
			// Without an originating rate, the rate id and amount are stored as NULL and the
			// billed duration is the call duration.
			if (billdto.isOriginatingMissing()) {
				ps.setNull(i++, Types.BIGINT);
				ps.setInt(i++, duration);
				ps.setNull(i++, Types.DOUBLE);
			} else {
				ps.setLong(i++, billdto.getOrgRateID());
				ps.setInt(i++, billdto.getOriginatingBillDuration());
				ps.setDouble(i++, cdrOrgBilledAmount);
			}
			ps.setString(i++, billdto.getTerDestinationCode());
			if (billdto.isTerminatingMissing()) {
				ps.setNull(i++, Types.BIGINT);
				ps.setInt(i++, duration);
				ps.setNull(i++, Types.DOUBLE);
			} else {
				ps.setLong(i++, billdto.getTerRateID());
				ps.setInt(i++, billdto.getTerminatingBillDuration());
				ps.setDouble(i++, billdto.getTerminatingBillAmount());
			}
			ps.setString(i++, accReq.Src_Codec);
			ps.setString(i++, accReq.Dst_Codec);
			ps.setInt(i++, getDisconnectCause(accReq));
			ps.setLong(i++, accReq.Acct_Delay_Time);
			ps.setString(i++, accReq.uniqueCheckingStr);
			ps.setString(i++, accReq.Acct_Session_Id);
			ps.setInt(i++, accReq.orgPort);
			ps.setInt(i++, accReq.terminatingPort);
			ps.setLong(i++, accReq.clientPackageID);
			ps.setInt(i++, accReq.callType);
			ps.setInt(i++, accReq.overheadDuration);
			ps.setDouble(i++, accReq.overheadBillingAmount);
			ps.setString(i++, accReq.seltaRaDesc);
			ps.setLong(i++, accReq.orginalSrcIP);
			ps.setInt(i++, accReq.orgSrcPort);
			ps.setLong(i++, accReq.orgMediaIP);
			ps.setLong(i++, accReq.terMediaIP);
			ps.setInt(i++, accReq.isProxyCall ? 1 : 0);
			// A duplicate of an already written CDR returns true before any balance is touched, so
			// a repeated stop request never charges twice. Balances are charged only after the row
			// is written.
			if (!executeCDRInsert(ps, cdrStmt, successfulCDRTableName, extension, accReq.uniqueCheckingStr)) {
				return true;
			}

			// the balances
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			if (originatingClientDTO != null && !billdto.isOriginatingMissing() && orgBilledAmount > 0) {
				// Any package id other than -1 charges the package balance instead of the client
				// balance.
				if (accReq.clientPackageID != -1) {
					updateClientPackageBalance(originatingClientDTO, orgBilledAmount, stmt, leaseDTOMap);
				} else {
					updateClientBalance(originatingClientDTO, orgBilledAmount, stmt, leaseDTOMap);
				}
			}
			int updateTerClientBalance = 0;
			// A missing or unparsable setting counts as 0, which leaves the terminating balance
			// untouched.
			try {
				updateTerClientBalance = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.UPDATE_TER_CLIENT_BALANCE));
			} catch (Exception e) {
			}
			if (updateTerClientBalance == 1 && terClientAccountID != -1 && !billdto.isTerminatingMissing()
					&& billdto.getTerminatingBillAmount() > 0) {
				// This credits the terminating client; the amount is added, not subtracted.
				updateTerClientBalance(terClientAccountID, billdto.getTerminatingBillAmount(), stmt);
			}

			// Reseller legs and the access number bill are written only for a known originating
			// client.
			if (originatingClientDTO != null) {
				resellerConnection = DatabaseManagerReseller.getInstance().getConnection();
				resellerStmt = resellerConnection.createStatement();
				insertResellerCDR(accReq, senderIP, resellerStmt, String.valueOf(accReq.accountingRequestID), duration,
						calledStationIDIn, incomingCallingID, originatingClientDTO, leaseDTOMap);
				if (accReq.accessNumberBuyingRateId != -1 || accReq.accessNumberSellingRateId != -1) {
					insertAccessNumberBill(accReq, duration, stmt);
				}
			}
			return true;
		} catch (Exception e) {
			logger.fatal("Error while inserting successful CDR for session " + accReq.Acct_Session_Id, e);
			return false;
		} finally {
			close(ps);
			close(cdrStmt);
			close(resellerStmt);
			close(stmt);
			if (cdrConnection != null) {
				try {
					DatabaseManagerSuccessful.getInstance().freeConnection(cdrConnection);
				} catch (Exception e) {
				}
			}
			if (resellerConnection != null) {
				try {
					DatabaseManagerReseller.getInstance().freeConnection(resellerConnection);
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Writes the reseller legs of a successful call: from the switch's rate and lease
	 * details when it sent them, else by rating the call for each parent account
	 * in turn; each reseller's balance is charged with its leg.
	 * 
	 * @param statement a statement of the reseller CDR database
	 * @param p_custlegsID the id of the successful CDR
	 * @param duration the call duration in seconds
	 * @param custNo the dialed number without the incoming prefix
	 * @param resellerPrefix the incoming prefix (calling id) of the call
	 * @param cdto the originating client
	 */
	public boolean insertResellerCDR(AccountingRequestDTO accReq, String senderIP, Statement statement, String p_custlegsID,
			long duration, String custNo, String resellerPrefix, ClientDTO cdto, ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap) {
		boolean cdrInserted = true;
		long extension = accReq.h323_disconnect_time / MILLIS_IN_MONTH;
		long cdrID = Long.parseLong(p_custlegsID);
		Connection connection = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		try {
			ArrayList<RateAndLeaseDetailsDTO> legs = new ArrayList<RateAndLeaseDetailsDTO>();
			if (accReq.rateAndLeaseDTOList != null && accReq.rateAndLeaseDTOList.size() > 0) {
				for (RateAndLeaseDetailsDTO dto : accReq.rateAndLeaseDTOList) {
					// the details of the caller itself have no child account
					if (dto.m_childAccountID != -1) {
						legs.add(dto);
					}
				}
			} else {
				HashMap<Long, Long> accountIDMap = new HashMap<Long, Long>();
				accountIDMap.put(cdto.getAccountID(), cdto.getAccountID());
				long childClientAccountID = cdto.getAccountID();
				long parentClientAccountID = cdto.getParentAccountNo();
				// The map stops the walk at the first account already seen, so a parent cycle
				// ends. Example: A→B→C→A writes legs for B (child A) and C (child B), then stops.
				while (parentClientAccountID != -1 && accountIDMap.get(parentClientAccountID) == null) {
					accountIDMap.put(parentClientAccountID, parentClientAccountID);
					BillDTO parentBilldto = new BillGenerator().getBillInformation(parentClientAccountID, -1, resellerPrefix, null,
							custNo, accReq.Called_Station_Id_Out, accReq.accessNumberSellingRateId, accReq.nas_IP_Address,
							accReq.h323_connect_time, accReq.h323_disconnect_time);
					RateAndLeaseDetailsDTO dto = new RateAndLeaseDetailsDTO();
					dto.m_accountID = parentClientAccountID;
					dto.m_childAccountID = childClientAccountID;
					// When the parent has no rate, the leg keeps rate id -1 and the full call
					// duration. The amount stays at the DTO's initial value.
					dto.m_rateID = -1;
					dto.m_billedDuration = (int) duration;
					if (!parentBilldto.isOriginatingMissing()) {
						dto.m_DestCode = parentBilldto.getOrgDestinationCode();
						dto.m_billedDuration = parentBilldto.getOriginatingBillDuration();
						dto.m_AggregateBilledAmount = parentBilldto.getOriginatingBillAmount();
						dto.m_rateID = parentBilldto.getOrgRateID();
					}
					legs.add(dto);
					ClientDTO parentClientDTO = ClientRepository.getInstance().getClient(parentClientAccountID);
					childClientAccountID = parentClientAccountID;
					// An unknown parent ends the chain.
					parentClientAccountID = parentClientDTO != null ? parentClientDTO.getParentAccountNo() : -1;
				}
			}
			if (legs.size() == 0) {
				return cdrInserted;
			}
			// The legs are inserted through the reseller statement's connection. Balances go
			// through this main database connection.
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ps = statement.getConnection().prepareStatement("insert into " + resellerCDRTableName + "_" + extension
					+ " (ResellerCDRID, CDRID, resellerAccountID, childAccountID, h323_connect_time, h323_disconnect_time, destCode,"
					+ " orgBilledDuration, orgBilledAmount, orgRateID, overheadBillDuration, overheadBillAmount, seltaRaDetails)"
					+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
			for (RateAndLeaseDetailsDTO dto : legs) {
				// A leg that already has an id keeps it; only -1 draws a new sequence value.
				if (dto.resellerCDRID == -1) {
					dto.resellerCDRID = DatabaseManager.getInstance().getNextSequenceId(resellerCDRTableName);
				}
				int i = 1;
				ps.setLong(i++, dto.resellerCDRID);
				ps.setLong(i++, cdrID);
				ps.setLong(i++, dto.m_accountID);
				ps.setLong(i++, dto.m_childAccountID);
				ps.setLong(i++, accReq.h323_connect_time);
				ps.setLong(i++, accReq.h323_disconnect_time);
				ps.setString(i++, dto.m_DestCode);
				ps.setInt(i++, dto.m_billedDuration);
				ps.setDouble(i++, dto.m_AggregateBilledAmount);
				ps.setLong(i++, dto.m_rateID);
				ps.setInt(i++, dto.overheadDuration);
				ps.setDouble(i++, dto.seltaRaAmount);
				ps.setString(i++, dto.seltaRaDesc);
				// An insert failure throws and stops the remaining legs. A leg's balance is
				// charged only after its row is written.
				if (!executeCDRInsert(ps, statement, resellerCDRTableName, extension, null)) {
					cdrInserted = false;
					continue;
				}
				ClientDTO resellerDTO = ClientRepository.getInstance().getClient(dto.m_accountID);
				if (resellerDTO != null && dto.m_AggregateBilledAmount > 0) {
					updateClientBalance(resellerDTO, dto.m_AggregateBilledAmount, stmt, leaseDTOMap);
				}
			}
		} catch (Exception e) {
			logger.fatal("Error while inserting Reseller CDR", e);
			cdrInserted = false;
		} finally {
			close(ps);
			close(stmt);
			if (connection != null) {
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception e) {
				}
			}
		}
		return cdrInserted;
	}

	public void insertFailedStopAccountingRequest(AccountingRequestDTO acctReqDTO, String senderIP) throws Exception {
		// The sender's address always replaces the NAS address here, unlike the successful path.
		acctReqDTO.nas_IP_Address = senderIP;
		RadiusFailedCallProcessorThread.getInstance().insertFailedCDR(acctReqDTO);
	}

	/**
	 * A stop request without originating address: kept in vbStop_Accounting_Request
	 * by NAS and port (LicensingClient counts the ports used from it).
	 */
	public void insertPortBasedCDR(AccountingRequestDTO accReq) throws Exception {
		String nasIPAddress = accReq.nas_IP_Address;
		// This falls back to the terminating address only when no NAS address was given.
		if (nasIPAddress == null || nasIPAddress.length() == 0) {
			// NAS-IP-Address (attribute 4) of the request
			nasIPAddress = accReq.terminating_IP_Address;
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement("insert into vbStop_Accounting_Request (requestID, NAS_IP_Address, Tenor_NAS_Port,"
					+ " h323_remote_address, User_Name, Calling_Station_Id, Called_Station_Id_In, Called_Station_Id_Out,"
					+ " h323_setup_time, h323_connect_time, h323_disconnect_time, h323_disconnect_cause, Acct_Session_Id,"
					+ " Acct_Session_Time, Acct_Delay_Time, uniqueCheckingStr) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int i = 1;
			// Each call draws a new id; the request's accountingRequestID is not used.
			ps.setLong(i++, DatabaseManager.getInstance().getNextSequenceId("vbStop_Accounting_Request"));
			ps.setString(i++, nasIPAddress);
			ps.setString(i++, accReq.Tenor_NAS_Port);
			ps.setString(i++, accReq.h323_remote_address);
			ps.setString(i++, accReq.User_Name);
			ps.setString(i++, accReq.Calling_Station_Id);
			ps.setString(i++, accReq.Called_Station_Id_In);
			ps.setString(i++, accReq.Called_Station_Id_Out);
			ps.setLong(i++, accReq.h323_setup_time);
			ps.setLong(i++, accReq.h323_connect_time);
			ps.setLong(i++, accReq.h323_disconnect_time);
			ps.setInt(i++, getDisconnectCause(accReq));
			ps.setString(i++, accReq.Acct_Session_Id);
			ps.setLong(i++, accReq.Acct_Session_Time);
			ps.setLong(i++, accReq.Acct_Delay_Time);
			ps.setString(i++, accReq.uniqueCheckingStr);
			ps.execute();
		} catch (Exception e) {
			// Failures are logged and not thrown.
			logger.fatal("Error while inserting port based CDR for session " + accReq.Acct_Session_Id, e);
		} finally {
			close(ps);
			if (connection != null) {
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception e) {
				}
			}
		}
	}

	public void updateClientPackageBalance(ClientDTO c_dto, double usage, Statement stmt,
			ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap) throws Exception {
		// A zero usage writes nothing.
		if (usage == 0) {
			return;
		}
		// The in-memory balance and lease drop before the update runs. A failing update leaves
		// them lowered.
		c_dto.packageBalance = c_dto.packageBalance - usage;
		decreaseLease(c_dto.getAccountID(), usage, leaseDTOMap);
		long currentTimeMillis = System.currentTimeMillis();
		// The same timestamp goes into the balance row and into the vbSequencer row of
		// vbClientBalance.
		stmt.executeUpdate("update vbClientBalance set cbPackageBalance = cbPackageBalance - " + usage + ", cbLastModificationTime ="
				+ currentTimeMillis + " where cbAccountID = " + c_dto.getAccountID());
		stmt.executeUpdate("update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'");
	}

	public void updateClientBalance(ClientDTO c_dto, double billedAmount, Statement stmt,
			ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap) throws Exception {
		if (billedAmount == 0) {
			return;
		}
		// Balance and total limit both drop in memory. Only cbBalance is written.
		c_dto.setBalance(c_dto.getBalance() - billedAmount);
		c_dto.setTotalLimit(c_dto.getTotalLimit() - billedAmount);
		decreaseLease(c_dto.getAccountID(), billedAmount, leaseDTOMap);
		long currentTimeMillis = System.currentTimeMillis();
		stmt.executeUpdate("update vbClientBalance set cbBalance = cbBalance - " + billedAmount + ", cbLastModificationTime ="
				+ currentTimeMillis + " where cbAccountID = " + c_dto.getAccountID());
		stmt.executeUpdate("update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'");
	}

	public void updateTerClientBalance(long terClientID, double billedAmount, Statement stmt) throws Exception {
		long currentTimeMillis = System.currentTimeMillis();
		stmt.executeUpdate("update vbClientBalance set cbBalance = cbBalance + " + billedAmount + ", cbLastModificationTime ="
				+ currentTimeMillis + " where cbAccountID = " + terClientID);
		stmt.executeUpdate("update vbSequencer set table_LastModificationTime=" + currentTimeMillis + " where table_name='vbClientBalance'");
	}

	/**
	 * Runs a CDR insert; when the month table is missing it is made by CDRTableUtil and
	 * the insert is run again.
	 * 
	 * @return true if the row was written, false if it is a duplicate of a written one
	 * @throws Exception when the row could not be written
	 */
	private boolean executeCDRInsert(PreparedStatement ps, Statement stmt, String baseTableName, long extension, String uniqueStr)
			throws Exception {
		try {
			ps.execute();
			return true;
		} catch (Exception e) {
			// When the table could be made, the insert is run once more. A second failure
			// propagates.
			if (CDRTableUtil.createTableIfDontExists(baseTableName, String.valueOf(extension), stmt)) {
				ps.execute();
				return true;
			}
			// Without a matching uniqueStr the original exception is rethrown, so a real write
			// error is never reported as a duplicate.
			if (uniqueStr != null) {
				PreparedStatement uniquePS = stmt.getConnection().prepareStatement(
						"select cdrID from " + baseTableName + "_" + extension + " where uniqueStr = ?");
				try {
					uniquePS.setString(1, uniqueStr);
					ResultSet rs = uniquePS.executeQuery();
					if (rs.next()) {
						logger.fatal("Duplicate Accounting Request for unique Str:" + uniqueStr);
						return false;
					}
				} finally {
					uniquePS.close();
				}
			}
			throw e;
		}
	}

	private void insertAccessNumberBill(AccountingRequestDTO accReq, int duration, Statement stmt) {
		double buyingCost = getAccessNumberCost(accReq.accessNumberBuyingRateId, duration);
		double sellingCost = getAccessNumberCost(accReq.accessNumberSellingRateId, duration);
		try {
			PreparedStatement ps = stmt.getConnection().prepareStatement("insert into vbDIDCallCost(cdrID,dccDidNo,dccOrgRateID,"
					+ "dccOrgCost,dccTerRateID,dccTerCost,dccCallDuration,dccDisconnectTime) values(?,?,?,?,?,?,?,?)");
			try {
				ps.setLong(1, accReq.accountingRequestID);
				ps.setString(2, String.valueOf(accReq.Access_Number));
				ps.setLong(3, accReq.accessNumberBuyingRateId);
				ps.setDouble(4, buyingCost);
				ps.setLong(5, accReq.accessNumberSellingRateId);
				ps.setDouble(6, sellingCost);
				ps.setInt(7, duration);
				ps.setLong(8, accReq.h323_disconnect_time);
				ps.execute();
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller still returns true.
			logger.fatal("Exception at Inserting DID call cost", e);
		}
	}

	private double getAccessNumberCost(long rateID, int duration) {
		// Rate id -1, an unknown rate or another rate type costs 0.
		DidRateDTO didRateDTO = rateID == -1 ? null : DIDRateRepository.getInstance().getDIDRateByID(rateID);
		if (didRateDTO != null) {
			if (didRateDTO.rateType == DidRateDTO.BUYING_TYPE_PER_CONNECTION) {
				return didRateDTO.cost;
			} else if (didRateDTO.rateType == DidRateDTO.BUYING_TYPE_PER_MINUTE) {
				// Example: a per-minute cost of 0.6 for 90 s gives 0.9. A per-connection rate is
				// the flat cost at any duration.
				return duration * didRateDTO.cost / 60d;
			}
		}
		return 0.0;
	}

	private void decreaseLease(long accountID, double amount, ConcurrentHashMap<Long, LeaseDTO> leaseDTOMap) {
		// A null map or an account without a lease is left alone.
		if (leaseDTOMap != null) {
			LeaseDTO leaseDTO = leaseDTOMap.get(accountID);
			if (leaseDTO != null) {
				leaseDTO.decreaseLeaseAmount(amount);
			}
		}
	}

	/**
	 * @return the call duration in seconds, floored or (key 26 = 0) ceiled from the
	 *         fraction of key 36
	 */
	private int getCallDuration(AccountingRequestDTO accReq) {
		int floorCallDuration = 1;
		int durationForCeilCalculation = 0;
		try {
			String floorCallDurationStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.FLOOR_CALL_DURATION);
			if (floorCallDurationStr != null) {
				floorCallDuration = Integer.parseInt(floorCallDurationStr);
			}
			if (floorCallDuration == 0) {
				String durationForCeilCalculationStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.CALL_DURATION_FOR_CEIL_CALCULATION);
				if (durationForCeilCalculationStr != null) {
					durationForCeilCalculation = Integer.parseInt(durationForCeilCalculationStr);
				}
			}
		} catch (Exception ex) {
			logger.debug("Exception at getting Floor/Ceil selection and call duration for ceil calculation", ex);
		}
		// Flooring is the default (1). It is also kept when the first key cannot be parsed. If
		// only the ceiling limit fails to parse, it stays 0 and the result is a plain ceiling.
		int durationAdjustForCeilFloor = floorCallDuration == 0 ? 999 - durationForCeilCalculation : 0;
		// Example: connect 1000, disconnect 4200 gives 3200 ms. With flooring that is 3 s. Ceiling
		// with a limit of 0 adds 999 and gives 4 s. With a limit of 300 it adds 699 and gives 3 s,
		// so only a fraction above the limit rounds up.
		return (int) ((accReq.h323_disconnect_time - accReq.h323_connect_time + durationAdjustForCeilFloor) / 1000);
	}

	private static int getDisconnectCause(AccountingRequestDTO accReq) {
		if (accReq.h323_disconnect_cause != null && accReq.h323_disconnect_cause.length() != 0) {
			try {
				// the cause code is a hex number
				return Integer.parseInt(accReq.h323_disconnect_cause, 16);
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	private static String getLongestPrefix(ArrayList callingIDList, String number) {
		String prefix = null;
		if (callingIDList != null && number != null) {
			for (int i = 0; i < callingIDList.size(); i++) {
				String callingID = (String) callingIDList.get(i);
				// Example: with "9" and "99", the number "9912" gives "99". On equal length the
				// first match wins, and a null list or number gives null.
				if (number.startsWith(callingID) && (prefix == null || prefix.length() < callingID.length())) {
					prefix = callingID;
				}
			}
		}
		return prefix;
	}

	private static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
			}
		}
	}
}
