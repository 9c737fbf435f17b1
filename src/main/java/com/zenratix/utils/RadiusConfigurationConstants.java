/*
 * Names the numeric IDs of rows in the RADIUS configuration table. It also holds four mutable
 * flags that RadiusConfiguration overwrites from that table on each load. The IDs are passed to
 * RadiusConfiguration.getConfigurationValue(long) or compared with the long configurationID read
 * from the database. The numbering has gaps and mixes int and long declarations, and both kinds
 * widen to long in those uses.
 */
package com.zenratix.utils;

public class RadiusConfigurationConstants {
	/**
	 * Values here are keys only; the setting itself is the configurationValue text stored under
	 * the same ID.
	 */
	public static final int AUTHENTICATION_PORT_ID = 1;
	public static final int ACCOUNTING_PORT_ID = 2;

	public static final int ROUTING_PORT_ID = 3;
	public static final int MINUTE_IVR = 4;

	public static final int ACTIVE_CALL_REMOVE_INTERVAL_ID = 5;
	public static final int REFRESH_INTERVAL_VB_CLIENT = 6;
	public static final int REFRESH_INTERVAL_VB_CALLING_ID = 7;
	public static final int ENABLE_PARTITION = 8;
	public static final int NUMBER_OF_ALLOWED_PARTITON = 9;
	public static final int CALLSHOP_ENABLED = 10;
	public static final int IVR_NUMBER = 11;

	public static final int IVR_WITH_SEC = 12;
	public static final int REFRESH_INTERVAL_VB_PIN = 13;
	public static final int BALANCE_WITH_CENTS = 14;
	public static final int MAX_TALK_TIME = 15;
	public static final int LOG_KEEPING_TIME = 16;

	/**
	 * From here the IDs are declared long, matching getConfigurationValue's parameter; reading the
	 * public map field directly with an int ID would box it to Integer and find no Long key.
	 */
	public static final long ASTERISK_ROUTING_SERVER_PORT_ID = 17;
	public static final long SEND_NOTIFY = 18;
	public static final long TOTAL_CALL_LIMIT = 19;
	public static final long DEBUG_ENABLE = 20;
	public static final long USE_LONGEST_DESTINATION_CODE_ONLY_FOR_ROUTING = 21;
	public static final long DISCARD_MVTSPRO_h323_call_origin_MESSAGE = 22;
	public static final long REALM_NAME = 23;
	public static final long STRIP_FROM_CALLER_ID = 24;

	public static final long ENABLE_ADVANCED_ROUTING = 25;
	public static final long FLOOR_CALL_DURATION = 26;
	public static final long ALLOW_MULTI_RATE_PLAN = 27;
	public static final long DISPLAY_DISCOUNT_INFO = 28;
	public static final long ALLOW_ALL_GATEWAYS = 29;
	public static final long PIN_TO_PIN_CALL_FREE = 30;
	public static final long MAKE_PIN_SEQUENTIALLY = 31;
	public static final long ENABLE_IPTSP_MODULE = 32;

	/**
	 * No constant uses 33 here, nor 37 to 39 below; rows with such IDs are still loaded into the
	 * map if the table holds them.
	 */
	public static final long MAX_NUMBER_PIN_PER_BATCH = 34;
	public static final long DO_AUTHENTICATION = 35;
	public static final long CALL_DURATION_FOR_CEIL_CALCULATION = 36;

	public static final int ENABLE_LOSS_LESS_ROUTING = 40;
	public static final int IVR_FOLDER_LOCATION = 43;
	public static final int ALLOW_TO_CALL_ALL_ACCESS_NUMBER = 45;
	public static final int PIN_MINIMUM_LENGTH = 46;
	public static final int RECHARGE_ACCESS_NUMBER = 47;
	public static final int ENABLE_LINE_RENT_OPTION = 48;
	public static final int TRNSLATION_BEFORE_AFTER_AUTH = 49;
	public static final int CALLING_CARD_AUTH_TYPE = 50;
	public static final int ALLOWED_RESELLER_LEVEL = 51;
	public static final int UPDATE_TER_CLIENT_BALANCE = 52;
	public static final int WRITE_CDR_TO_FILE = 54;

	public static final int CDR_FILE_ROTATION = 55;
	public static final int SEND_CHALLENGE_FOR_REG = 56;
	public static final int DISPLAY_NAME_AS_CALLID = 57;
	public static final int FIXED_CALLERID_FOR_GW = 58;
	public static final int CALLER_ID_FOR_ASSERTED_ID = 59;
	public static final int CALLING_CARD_FOR_REGISTERD_USER = 60;

	public static final int REG_EXPIRES = 61;
	public static final int DTMF_DIGIT_TIMEOUT = 62;
	public static final int CALLBACK_TIMEOUT = 63;
	public static final int LEASE_TIME_AT_DUE = 64;

	public static final int PIN_LEFT_MENU = 70;

	public static final int MTU_ENABLE = 71;
	public static final int REPORT_DOWNLOAD_FORMAT = 72;
	public static final int ALLOWED_NUMBER_OF_RESELLER_PARTITION = 73;
	public static final int ENABLE_SMS = 74;

	/**
	 * These two IDs, like PROXY_ON_NET_CALLS and CONSIDER_TER_RATE_FOR_ROUTING, each have a
	 * matching static field below that every configuration load refreshes.
	 */
	public static final int ENABLE_IP_SECURITY_CHECK = 76;
	public static final int ENABLE_PORTABILITY = 77;
	/**
	 * Non-final and shared by all threads; they hold these defaults until a load finds the
	 * matching row, and keep the last loaded value if a later load fails or the row disappears.
	 */
	public static int ipSecurityCheckValue = 0;
	public static int portabilityEnabled = 0;

	public static final int CALL_FORWARDING_SHORTCODE = 78;
	public static final int PACKAGE_DIALING_SHORTCODE = 79;
	public static final int RECHARGE_CARD_AUTH_TYPE = 80;

	public static final int ENABLE_DELAYED_WIRTING_OF_FAILED_CDR = 81;

	public static final int PROXY_ON_NET_CALLS = 83;
	/**
	 * Starts at 1 rather than 0, so this flag reads as 1 before any load or while ID 83 is absent
	 * from the table.
	 */
	public static int proxyOnNetCalls = 1;

	public static final int USE_TAX_FOR_IVR_PLAYED_DURATION = 84;
	public static final int WAIT_TIME_AT_RINGING = 85;
	public static final int RECHARGE_SHORT_CODE = 86;

	public static final int ENABLE_MANUAL_APPROVAL_FOR_TOP_UP = 89;
	public static final int MIN_ACCOUNT_BALANCE_TO_TRANSFER_BALANCE = 90;
	public static final int PACKAGE_REMAINING_BALANCE_THRESHHOLD_IN_PERCENTAGE_TO_BUY_NEW_PACKAGE = 91;

	public static final int BROADCAST_ATTACHEMENT_PATH = 92;
	public static final int DIALED_NUMBER_NUMERIC_ONLY = 93;

	public static final int DID_CYCLE_TYPE = 94;

	public static final int MONEY_TRANSFER_ENABLE = 95;

	public static final int ENABLE_DELAYED_WIRTING_OF_SUCCESSFUL_CDR = 96;

	public static final int MD5_TYPE = 100;
	public static final int START_TAX_AFTER_CONSUMING_BALANCE_SINCE_LAST_RECHARGE = 101;
	public static final int RSA_KEY_LENGTH = 102;
	public static final int CONSIDER_TER_RATE_FOR_ROUTING = 104;
	/**
	 * Set from row 104 by RadiusConfiguration, through getInt on the configurationValue column.
	 */
	public static int considerTerRatePlanForRouting = 0;
	public static final int CALL_THROUGH_CALL_ROUTE = 105;

	public static final int PACKAGE_PAYMENT_BY_CARD_ONLY = 106;
	public static final int PACKAGE_FILE_DEFAULT_DIRECTORY = 107;

	public static final int PACKAGE_MAX_ALLOWED_IN_A_GROUP = 108;
	public static final int MAX_AMOUNT_FOR_PAYPAL_PRO = 109;
	public static final int MIN_CALL_DURATION_TO_ADD_NUMBER_AUTOMATICALLY_IN_PACKAGE = 110;
	/**
	 * The highest ID named here; higher IDs loaded from the table can be looked up only by their
	 * raw number.
	 */
	public static final int ALLOW_MULTITERMINALITY = 120;

}
