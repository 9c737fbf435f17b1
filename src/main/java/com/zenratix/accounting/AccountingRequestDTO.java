/*
 * A mutable record of one RADIUS accounting request, carrying the raw attributes (NAS and station
 * ids, h323 fields, session times) alongside billing results such as client accounts, rates,
 * destination codes and package ids. Every field is public and written directly by other code.
 * clone gives a shallow copy.
 */
package com.zenratix.accounting;

import java.util.ArrayList;

public class AccountingRequestDTO implements Cloneable {

	/**
	 * Default for most string attributes, so an absent one reads as empty rather than null;
	 * Src_Codec, Dst_Codec, Access_Number, uniqueCheckingStr, the destination codes and the
	 * prefixes have no default and start as null.
	 */
	public static final String EMPTY_STRING = "";
	public String terminating_IP_Address = EMPTY_STRING;
	public String nas_IP_Address = EMPTY_STRING;
	public String NAS_Port_Type = EMPTY_STRING;
	public String User_Name = EMPTY_STRING;
	public String User_Password = EMPTY_STRING;
	public String Called_Station_Id_In = EMPTY_STRING;
	public String Called_Station_Id_Out = EMPTY_STRING;
	public String Calling_Station_Id = EMPTY_STRING;
	public int Acct_Status_Type = 0;
	public String Service_Type = EMPTY_STRING;
	public String Tenor_NAS_Port = EMPTY_STRING;

	public String h323_gw_id = EMPTY_STRING;
	public String h323_conf_id = EMPTY_STRING;
	public String h323_incoming_conf_id = EMPTY_STRING;
	public String h323_call_origin = EMPTY_STRING;
	public String h323_call_type = EMPTY_STRING;
	/**
	 * -1 is the unset value for every h323 time field, which keeps a real timestamp of 0 distinct
	 * from an absent one.
	 */
	public long h323_setup_time = -1;
	public long h323_connect_time = -1;
	public long h323_disconnect_time = -1;
	public long h323_original_setup_time = -1;
	public long h323_original_connect_time = -1;
	public long h323_original_disconnect_time = -1;
	public String h323_disconnect_cause = EMPTY_STRING;
	public String h323_voice_quality = EMPTY_STRING;
	public String h323_remote_address = EMPTY_STRING;

	public String Acct_Session_Id = EMPTY_STRING;
	public long routeID = 0;
	public long Acct_Session_Time = 0;
	public long Acct_Delay_Time = 0;
	public long Post_Dial_Delay = 0;
	public String Src_Codec;
	public String Dst_Codec;
	public byte Identifier;
	public String callID = EMPTY_STRING;
	public String Access_Number;

	public String uniqueCheckingStr;
	public boolean doNotRecordThisDTO = false;
	public String mediaIP = EMPTY_STRING;
	public boolean forwardedCallByRoute = false;
	
	
	/**
	 * -1 is the unset value for these account ids, and the rate, access-number, package and
	 * request ids below follow the same convention.
	 */
	public long orgClientAccountID = -1;
	public long terClientAccountID = -1;

	
	public long orgBilledDuration;
	public double orgBilledAmount;
	public long orgRateID = -1;
	public long terRateID = -1;
	public String orgDestCode;
	public String terDestCode;
	/**
	 * Starts as null; a clone shares this same list object with the original, so changes to the
	 * list show in both.
	 */
	public ArrayList<RateAndLeaseDetailsDTO> rateAndLeaseDTOList;
	
	public int terminatingPort;
	public int orgPort;
	public String incomingPrefix;
	public String terPrefix;
	
	public long accessNumberBuyingRateId=-1;
	public long accessNumberSellingRateId=-1;
	
	public long clientPackageID=-1;
	public long clientPackageHistoryID=-1;
	
	public long accountingRequestID = -1;
	public int callType=0;
	public int overheadDuration;
	public double overheadBillingAmount;
	public String seltaRaDesc = "";
	public long orginalSrcIP;
	public int orgSrcPort;
	public long orgMediaIP;
	public long terMediaIP;
	public boolean isProxyCall=true;
	
	/**
	 * Shallow copy via Object.clone: primitives and references are copied field by field, but
	 * referenced objects such as rateAndLeaseDTOList are shared. Because the class implements
	 * Cloneable, the catch branch is not reached in practice.
	 */
	public AccountingRequestDTO clone() {
		AccountingRequestDTO acctReqDTO = null;
		try {
			acctReqDTO = (AccountingRequestDTO) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return acctReqDTO;
	}

}
