-- Runtime settings of both programs: table vbRadiusConfiguration, read by
-- com.zenratix.utils.RadiusConfiguration (configurationID -> configurationValue, re-read every 60 s).
-- One row per key that the tree reads with getConfigurationValue(n), plus the four keys that
-- RadiusConfiguration itself reads as numbers (76, 77, 83, 104). Ports are free local ports.
-- Load after db/schema.sql:  mysql -uroot -h127.0.0.1 itelswitch < db/settings.sql
-- No client or account data here.

DELETE FROM vbRadiusConfiguration;

INSERT INTO vbRadiusConfiguration (configurationID, configurationValue, configurationName) VALUES
-- key 1: RADIUS authentication port of the RADIUS server (RadiusServerApp, AuthenticationThread)
(1, '21812', 'AUTHENTICATION_PORT'),
-- key 2: RADIUS accounting port of the RADIUS server (RadiusServerApp, AccountingThread)
(2, '21813', 'ACCOUNTING_PORT'),
-- key 3: routing request port of the RADIUS server (RadiusServerApp, ExternalRoutingThread)
(3, '21814', 'ROUTING_PORT'),
-- key 4: play the remaining minutes before a call, 1 = yes (ConfigurationConstants.playMinutes)
(4, '0', 'MINUTE_IVR'),
-- key 5: seconds without an accounting update after which the RADIUS server drops a vbRunningCall row
-- (com.zenratix.activecall.ActiveCall; parsed without a null check)
(5, '600', 'ACTIVE_CALL_REMOVE_INTERVAL'),
-- key 11: the number dialled for the balance IVR (ConfigurationConstants.ivrNumber)
(11, '***', 'IVR_NUMBER'),
-- key 12: announce seconds too in the minute IVR, 1 = yes
(12, '0', 'IVR_WITH_SEC'),
-- key 14: announce cents in the balance IVR, 1 = yes
(14, '0', 'BALANCE_WITH_CENTS'),
-- key 15: maximum talk time of a call, seconds (iTelSwitchApplication:194, AccountingAuthenticationUtil)
(15, '3600', 'MAX_TALK_TIME'),
-- key 16: days to keep the packet/message logs
(16, '7', 'LOG_KEEPING_TIME'),
-- key 17: FastAGI server port of the RADIUS server (started when a vbSharedSecret row has the
-- iTelSwitchPlus NAS type)
(17, '24573', 'ASTERISK_ROUTING_SERVER_PORT'),
-- key 18: 1 = clean up expired registrations (and send NOTIFY for them) every 30 s
(18, '1', 'SEND_NOTIFY'),
-- key 19: cap on the number of calls running at once (AccountingAuthenticationUtil)
(19, '1000', 'TOTAL_CALL_LIMIT'),
-- key 20: debug, 1 = log every SIP packet into vbPacket_<week> (PacketLogger) and the RADIUS requests;
-- must be present (the RADIUS processors call .equals on it)
(20, '0', 'DEBUG_ENABLE'),
-- key 21: 1 = route by the longest matching destination code only
(21, '1', 'USE_LONGEST_DESTINATION_CODE_ONLY_FOR_ROUTING'),
-- key 22: 1 = skip MVTS Pro accounting with h323-call-origin=originate
(22, '0', 'DISCARD_MVTSPRO_h323_call_origin_MESSAGE'),
-- key 23: SIP digest realm of the 401/407 challenges (ConfigurationConstants.realm)
(23, '127.0.0.1', 'REALM_NAME'),
-- key 24: text stripped from caller IDs (empty = none)
(24, '', 'STRIP_FROM_CALLER_ID'),
-- key 26: 1 = bill whole seconds rounded down; 0 = round up after key 36 ms
(26, '1', 'FLOOR_CALL_DURATION'),
-- key 27: 1 = allow several rate plans per client (vbClientMultiRatePlan); parsed without a null check
(27, '0', 'ALLOW_MULTI_RATE_PLAN'),
-- key 29: 1 = accept calls from every gateway, known or not
(29, '0', 'ALLOW_ALL_GATEWAYS'),
-- key 30: 1 = calls between two PIN users are free
(30, '0', 'PIN_TO_PIN_CALL_FREE'),
-- key 32: 1 = IPTSP module on
(32, '0', 'ENABLE_IPTSP_MODULE'),
-- key 35: 1 = authenticate calls (ConfigurationConstants.doAuthentication)
(35, '1', 'DO_AUTHENTICATION'),
-- key 36: milliseconds of a started second that count as a whole second when key 26 = 0
(36, '0', 'CALL_DURATION_FOR_CEIL_CALCULATION'),
-- key 47: the recharge access number (ConfigurationConstants.rechargeAccessNumber)
(47, '123', 'RECHARGE_ACCESS_NUMBER'),
-- key 52: 1 = also charge the terminating client of a call
(52, '0', 'UPDATE_TER_CLIENT_BALANCE'),
-- key 54: 1 = write CSV CDR files too (billing.CDRWriter, into server.cfg cdrFilePath)
(54, '0', 'WRITE_CDR_TO_FILE'),
-- key 55: CDR file rotation, minutes (read when key 54 = 1)
(55, '60', 'CDR_FILE_ROTATION'),
-- key 56: 1 = challenge INVITEs of registered users too
(56, '0', 'SEND_CHALLENGE_FOR_REG'),
-- key 57: 1 = take the caller ID from the From display name
(57, '0', 'DISPLAY_NAME_AS_CALLID'),
-- key 58: 1 = use the gateway user name as caller ID
(58, '0', 'FIXED_CALLERID_FOR_GW'),
-- key 59: 1 = take the caller ID from P-Asserted-Identity
(59, '0', 'CALLER_ID_FOR_ASSERTED_ID'),
-- key 60: 1 = registered users may use the calling-card service
(60, '0', 'CALLING_CARD_FOR_REGISTERD_USER'),
-- key 61: registration expiry, seconds, sent in the 200 OK to REGISTER (ConfigurationConstants.expires)
(61, '300', 'REG_EXPIRES'),
-- key 62: DTMF inter-digit timeout, seconds (TimerConstants.DTMF_TIME_OUT = value * 1000)
(62, '5', 'DTMF_DIGIT_TIMEOUT'),
-- key 63: delay of the callback INVITE, seconds (TimerConstants.CALL_BACK_CALL_DELAYED_INVITE = value * 1000)
(63, '5', 'CALLBACK_TIMEOUT'),
-- key 64: balance lease taken at once, minutes (ConfigurationConstants.leaseTimeAtonce = value * 60 s)
(64, '7', 'LEASE_TIME_AT_DUE'),
-- key 76: 1 = check the source IP against vbWhiteOrBlackListIps (read as a number by RadiusConfiguration)
(76, '0', 'ENABLE_IP_SECURITY_CHECK'),
-- key 77: 1 = number portability on (read as a number by RadiusConfiguration)
(77, '0', 'ENABLE_PORTABILITY'),
-- key 78: short code to set call forwarding
(78, '*22', 'CALL_FORWARDING_SHORTCODE'),
-- key 79: short code to buy a package
(79, '*23', 'PACKAGE_DIALING_SHORTCODE'),
-- key 81: 1 = write failed CDRs through CSV files and LOAD DATA; 0 = insert each one at once
(81, '0', 'ENABLE_DELAYED_WIRTING_OF_FAILED_CDR'),
-- key 83: 1 = proxy the media of on-net calls (read as a number by RadiusConfiguration)
(83, '1', 'PROXY_ON_NET_CALLS'),
-- key 84: 1 = add tax to the duration played by the IVR
(84, '0', 'USE_TAX_FOR_IVR_PLAYED_DURATION'),
-- key 85: seconds an unanswered call may ring before it is dropped (ConfigurationConstants.ringWaitTimeInMillis)
(85, '50', 'WAIT_TIME_AT_RINGING'),
-- key 86: short code of the recharge service
(86, '*24', 'RECHARGE_SHORT_CODE'),
-- key 90: lowest balance that allows a balance transfer; parsed without a null check
(90, '0', 'MIN_ACCOUNT_BALANCE_TO_TRANSFER_BALANCE'),
-- key 96: 1 = delay the successful CDR CSV loads (bigger files, longer flush time)
(96, '0', 'ENABLE_DELAYED_WIRTING_OF_SUCCESSFUL_CDR'),
-- key 104: 1 = consider the terminating rate plan when routing (read as a number by RadiusConfiguration)
(104, '0', 'CONSIDER_TER_RATE_FOR_ROUTING'),
-- key 106: 'true' = packages may only be bought by card
(106, 'false', 'PACKAGE_PAYMENT_BY_CARD_ONLY'),
-- key 108: most packages a client may hold in one package group
(108, '1', 'PACKAGE_MAX_ALLOWED_IN_A_GROUP'),
-- key 120: 1 = a user may register from several devices at once (iTelSwitchApplication:440, parsed without a null check)
(120, '1', 'ALLOW_MULTITERMINALITY');
