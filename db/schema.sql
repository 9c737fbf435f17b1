-- Database schema of iTelSwitchPlus and its RADIUS server (MariaDB 10.11).
--
-- Every table and column that a SQL statement of src/main/java names, with types that fit how
-- the code reads and writes them:
--   times are epoch milliseconds (BIGINT), ids BIGINT (DatabaseManager.getNextSequenceId counts
--   them in vbSequencer), flags TINYINT/INT, money DOUBLE, IPv4 addresses BIGINT where the code
--   stores IPConvert.stringToLong(...) and VARCHAR where it stores the dotted text.
-- Every column has a DEFAULT, so that inserts naming only some columns work.
--
-- Load into an empty database:
--   mysql -uroot -h127.0.0.1 -e "DROP DATABASE IF EXISTS itelswitch; CREATE DATABASE itelswitch"
--   mysql -uroot -h127.0.0.1 itelswitch < db/schema.sql
--   mysql -uroot -h127.0.0.1 itelswitch < db/settings.sql
-- The file is also re-loadable on its own: each table is dropped first.

SET NAMES utf8mb4;
SET FOREIGN_KEY_CHECKS = 0;

-- ---------------------------------------------------------------------------------------------
-- Bookkeeping
-- ---------------------------------------------------------------------------------------------

-- databasemanager.DatabaseManager.getNextSequenceId (table_nextSequenceID) and
-- repository.RepositoryManager (reloads a repository when table_LastModificationTime >= its last check)
DROP TABLE IF EXISTS vbSequencer;
CREATE TABLE vbSequencer (
  table_name VARCHAR(64) PRIMARY KEY,
  table_LastModificationTime BIGINT NOT NULL DEFAULT 0,
  table_nextSequenceID BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- com.zenratix.utils.RadiusConfiguration: key -> value (rows in db/settings.sql)
DROP TABLE IF EXISTS vbRadiusConfiguration;
CREATE TABLE vbRadiusConfiguration (
  configurationID BIGINT PRIMARY KEY,
  configurationValue VARCHAR(1024) DEFAULT NULL,
  configurationName VARCHAR(255) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- com.zenratix.SharedSecret, RadiusServerApp (NASTypeID = SharedSecret.ITELSWITCH_PLUS starts the AGI server),
-- pin.GatewayPinBatchRepository (joined on id)
DROP TABLE IF EXISTS vbSharedSecret;
CREATE TABLE vbSharedSecret (
  id BIGINT NOT NULL PRIMARY KEY,
  ip VARCHAR(64) NOT NULL DEFAULT '',
  sharedSecret VARCHAR(128) NOT NULL DEFAULT '',
  NASTypeID INT NOT NULL DEFAULT 0,
  nasPort INT NOT NULL DEFAULT 0,
  KEY ip_index (ip)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- redundancy.HeartBeatRequestListener
DROP TABLE IF EXISTS vbBackUpServerInfo;
CREATE TABLE vbBackUpServerInfo (
  bsSignalingIp VARCHAR(64) NOT NULL DEFAULT '',
  bsSignalingPort INT NOT NULL DEFAULT 0,
  bsHeartBeatListenIp VARCHAR(64) NOT NULL DEFAULT '',
  bsHeaderBeatListenPort INT NOT NULL DEFAULT 0,
  bsPrimarySignalingIP VARCHAR(64) NOT NULL DEFAULT '',
  bsPrimarySignalingPort INT NOT NULL DEFAULT 0,
  bsPrimaryHeartBeatIP VARCHAR(64) NOT NULL DEFAULT '',
  bsPrimaryHeaderBeatPort INT NOT NULL DEFAULT 0,
  bsTakeOverAfterNoResponseInsec INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- com.zenratix.RadiusServerApp: Asterisk manager (AMI) connections
DROP TABLE IF EXISTS vbAsteriskManager_1_4;
CREATE TABLE vbAsteriskManager_1_4 (
  amIP VARCHAR(64) NOT NULL DEFAULT '',
  amUser VARCHAR(64) NOT NULL DEFAULT '',
  amPassword VARCHAR(64) NOT NULL DEFAULT '',
  amPort INT NOT NULL DEFAULT 5038
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- smssender.SMSPacketSender
DROP TABLE IF EXISTS vbSMSServerInfo;
CREATE TABLE vbSMSServerInfo (
  smsServerIP VARCHAR(64) NOT NULL DEFAULT '',
  smsServerPort INT NOT NULL DEFAULT 0,
  smsOperatorCode VARCHAR(64) NOT NULL DEFAULT '',
  smsSenderListenIP VARCHAR(64) NOT NULL DEFAULT '',
  smsSenderListenPort INT NOT NULL DEFAULT 0,
  smsCallerID VARCHAR(64) NOT NULL DEFAULT '',
  smsAppendPrefixAtDest VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- partition.PartitionRepository
DROP TABLE IF EXISTS vbPartitionManagement;
CREATE TABLE vbPartitionManagement (
  pmID BIGINT NOT NULL PRIMARY KEY,
  pmSipServerName VARCHAR(255) NOT NULL DEFAULT '',
  pmisPTypeReseller TINYINT NOT NULL DEFAULT 1,
  pmIsDeleted TINYINT NOT NULL DEFAULT 0,
  pmLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Clients, balances, PINs
-- ---------------------------------------------------------------------------------------------

-- client.ClientRepository, recharge.RechargeUtil/RechargeServer, util.CallBackUtil, AccountingAuthenticationUtil
DROP TABLE IF EXISTS vbClient;
CREATE TABLE vbClient (
  clAccountID BIGINT NOT NULL PRIMARY KEY,
  clCustomerID VARCHAR(64) NOT NULL DEFAULT '',
  clIsDeleted TINYINT NOT NULL DEFAULT 0,
  clCustomerType INT NOT NULL DEFAULT 0,
  clParentAccountID BIGINT NOT NULL DEFAULT -1,
  clRatePlanID BIGINT NOT NULL DEFAULT -1,
  clBillingPassword VARCHAR(64) NOT NULL DEFAULT '',
  clStatus INT NOT NULL DEFAULT 1,
  clMaxCalls INT NOT NULL DEFAULT 1,
  clTerRatePlan BIGINT NOT NULL DEFAULT -1,
  clIVRCurrencyAndLanguage INT NOT NULL DEFAULT 0,
  clVideoStatus INT NOT NULL DEFAULT 0,
  clAuthenticationType BIGINT NOT NULL DEFAULT 0,
  clDisableChildIVR TINYINT NOT NULL DEFAULT 0,
  clTopUpRatePlan BIGINT NOT NULL DEFAULT -1,
  clProxyMedia INT NOT NULL DEFAULT 0,
  clANIAsCallBackCallerID INT NOT NULL DEFAULT 0,
  clResPartitionID BIGINT NOT NULL DEFAULT -1,
  clMTRatePlanID BIGINT NOT NULL DEFAULT -1,
  clResellerType INT NOT NULL DEFAULT 0,
  clMinAndBalanceIVR INT NOT NULL DEFAULT 0,
  clCreditLimit DOUBLE NOT NULL DEFAULT 0,
  clPackageID BIGINT NOT NULL DEFAULT -1,
  clLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY clCustomerID_index (clCustomerID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- client.ClientBalanceRepository and the balance updates of the CDR writers and RechargeUtil
DROP TABLE IF EXISTS vbClientBalance;
CREATE TABLE vbClientBalance (
  cbAccountID BIGINT NOT NULL PRIMARY KEY,
  cbCreditLimit DOUBLE NOT NULL DEFAULT 0,
  cbBalance DOUBLE NOT NULL DEFAULT 0,
  cbPackageBalance DOUBLE NOT NULL DEFAULT 0,
  cbBilledDurationAfterLastRecharge INT NOT NULL DEFAULT 0,
  cbThresholdAmount DOUBLE NOT NULL DEFAULT 0,
  cbLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- AccountingAuthenticationUtil (cdPaymentType), RechargeUtil
DROP TABLE IF EXISTS vbClientDetails;
CREATE TABLE vbClientDetails (
  cdClientAccountID BIGINT NOT NULL PRIMARY KEY,
  cdRoleID BIGINT NOT NULL DEFAULT -1,
  cdPaymentType INT NOT NULL DEFAULT 1,
  cdLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- client.ClientKeyRepository (keys read as text and turned into BigInteger of their bytes)
DROP TABLE IF EXISTS vbClientKeys;
CREATE TABLE vbClientKeys (
  ckAccountID BIGINT NOT NULL PRIMARY KEY,
  ckPrivateKey TEXT,
  ckPublicKey TEXT,
  ckRandomSeed TEXT,
  ckp TEXT,
  ckq TEXT,
  ckLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- client.ClientMultiRatePlanRepository
DROP TABLE IF EXISTS vbClientMultiRatePlan;
CREATE TABLE vbClientMultiRatePlan (
  cmrpRatePlanID BIGINT NOT NULL DEFAULT -1,
  cmrpAccountID BIGINT NOT NULL DEFAULT -1,
  cmrpMatchingString VARCHAR(64) NOT NULL DEFAULT '',
  cmrpIsDeleted TINYINT NOT NULL DEFAULT 0,
  cmrpLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY cmrpAccountID_index (cmrpAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- client.CallerIDRepository, util.CallBackUtil, RechargeUtil
DROP TABLE IF EXISTS vbCallerID;
CREATE TABLE vbCallerID (
  ciCallerIDID BIGINT NOT NULL DEFAULT 0,
  ciAccountID BIGINT NOT NULL DEFAULT -1,
  ciCallerIDCode VARCHAR(64) NOT NULL DEFAULT '',
  ciIsDeleted TINYINT NOT NULL DEFAULT 0,
  ciLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY ciCallerIDID_index (ciCallerIDID),
  KEY ciCallerIDCode_index (ciCallerIDCode),
  KEY ciAccountID_index (ciAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- client.CallingIDRepository
DROP TABLE IF EXISTS vbCallingID;
CREATE TABLE vbCallingID (
  ciCallingIDID BIGINT NOT NULL DEFAULT 0,
  ciAccountID BIGINT NOT NULL DEFAULT -1,
  ciCallingIDCode VARCHAR(64) NOT NULL DEFAULT '',
  ciCallingIDType INT NOT NULL DEFAULT 0,
  ciIsDeleted TINYINT NOT NULL DEFAULT 0,
  ciLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY ciAccountID_index (ciAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pin.PinRepository, billing.PinFirtUseTimeUpdater, recharge.RechargeUtil, util.CallBackUtil
DROP TABLE IF EXISTS vbPin;
CREATE TABLE vbPin (
  pinNO VARCHAR(64) NOT NULL DEFAULT '',
  pinSerialNo VARCHAR(64) NOT NULL DEFAULT '',
  pinAccountID BIGINT NOT NULL DEFAULT -1,
  pinBatchID BIGINT NOT NULL DEFAULT -1,
  pinActivationTime BIGINT NOT NULL DEFAULT 0,
  pinExpirationTime BIGINT NOT NULL DEFAULT 0,
  pinFirstUseTime BIGINT NOT NULL DEFAULT -1,
  pinLastRegistrationTime BIGINT NOT NULL DEFAULT 0,
  pinLastRegSwitchID INT NOT NULL DEFAULT 0,
  pinIsDeleted TINYINT NOT NULL DEFAULT 0,
  pinLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY pinNO_index (pinNO),
  KEY pinAccountID_index (pinAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pin.PinBatchRepository
DROP TABLE IF EXISTS vbPinBatch;
CREATE TABLE vbPinBatch (
  pbID BIGINT NOT NULL PRIMARY KEY,
  pbActivationTime BIGINT NOT NULL DEFAULT 0,
  pbType BIGINT NOT NULL DEFAULT 0,
  pbAllowMultiCall INT NOT NULL DEFAULT 0,
  pbIsDeleted TINYINT NOT NULL DEFAULT 0,
  pbLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pin.GatewayPinBatchRepository (joined with vbSharedSecret on gpbGatewayID = id)
DROP TABLE IF EXISTS vbGatewayPinBatch;
CREATE TABLE vbGatewayPinBatch (
  gpbGatewayID BIGINT NOT NULL DEFAULT -1,
  gpbPinBatchID BIGINT NOT NULL DEFAULT -1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- pin.AccessNumberPinBatchRepository (joined with vbDIDCallingCard on dccID = anpbAccessNumberID)
DROP TABLE IF EXISTS vbAccessNumberPinBatch;
CREATE TABLE vbAccessNumberPinBatch (
  anpbAccessNumberID BIGINT NOT NULL DEFAULT -1,
  anpbPinBatchID BIGINT NOT NULL DEFAULT -1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- galmeTix.GALMETIXRepository / IMEIDAO (pinprotector pool): IMEI bound to a PIN
DROP TABLE IF EXISTS vbGALMETIX;
CREATE TABLE vbGALMETIX (
  pinID BIGINT NOT NULL PRIMARY KEY,
  pinNo VARCHAR(64) NOT NULL DEFAULT '',
  galmeTix VARCHAR(64) NOT NULL DEFAULT '',
  pinStatus INT NOT NULL DEFAULT 0,
  firstRegistrationTime BIGINT NOT NULL DEFAULT 0,
  lastRegistrationTime BIGINT NOT NULL DEFAULT 0,
  KEY pinNo_index (pinNo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- galmeTix.MasterIMEIRepository
DROP TABLE IF EXISTS vbMasterIMEI;
CREATE TABLE vbMasterIMEI (
  masterIMEINo VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- billing.PinFirtUseTimeUpdater (rghIP = IPConvert long)
DROP TABLE IF EXISTS vbRegistrationHistory;
CREATE TABLE vbRegistrationHistory (
  rghID BIGINT NOT NULL PRIMARY KEY,
  rghClientID BIGINT NOT NULL DEFAULT -1,
  rghTime BIGINT NOT NULL DEFAULT 0,
  rghIP BIGINT NOT NULL DEFAULT 0,
  rghPort INT NOT NULL DEFAULT 0,
  rghLatitude VARCHAR(64) DEFAULT NULL,
  rghLongitude VARCHAR(64) DEFAULT NULL,
  KEY rghClientID_index (rghClientID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- signup.SignupInfoRepository
DROP TABLE IF EXISTS vbSignupInfo;
CREATE TABLE vbSignupInfo (
  suiId BIGINT NOT NULL PRIMARY KEY,
  countryCode VARCHAR(16) NOT NULL DEFAULT '',
  pinBatchID BIGINT NOT NULL DEFAULT -1,
  ratePlanID BIGINT NOT NULL DEFAULT -1,
  balance DOUBLE NOT NULL DEFAULT 0,
  parentAccountID BIGINT NOT NULL DEFAULT -1,
  topupRatePlanID BIGINT NOT NULL DEFAULT -1,
  currencyID INT NOT NULL DEFAULT 0,
  languageID INT NOT NULL DEFAULT 0,
  packageID BIGINT NOT NULL DEFAULT -1,
  enableVideo INT NOT NULL DEFAULT 0,
  enableRecording INT NOT NULL DEFAULT 0,
  moneyTransferRatePlan BIGINT NOT NULL DEFAULT -1,
  enableFileTransfer INT NOT NULL DEFAULT 0,
  enableIM INT NOT NULL DEFAULT 0,
  welcomeMessage VARCHAR(1024) NOT NULL DEFAULT '',
  referenceCode VARCHAR(64) NOT NULL DEFAULT '',
  callLimit INT NOT NULL DEFAULT 1,
  suiLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- signup.SignupInfoRepository
DROP TABLE IF EXISTS vbIMBlockedCountry;
CREATE TABLE vbIMBlockedCountry (
  countryCode VARCHAR(16) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- clientpackage.VendorSpecificUserInfoRepository
DROP TABLE IF EXISTS vbChangedUserInfo;
CREATE TABLE vbChangedUserInfo (
  cuiID BIGINT NOT NULL PRIMARY KEY,
  cuiClientAccountID BIGINT NOT NULL DEFAULT -1,
  cuiUsername VARCHAR(64) NOT NULL DEFAULT '',
  cuiPassword VARCHAR(64) NOT NULL DEFAULT '',
  cuiVendorID BIGINT NOT NULL DEFAULT -1,
  cuiLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- clientpackage.PackageVendorRepository
DROP TABLE IF EXISTS vbVendorDetails;
CREATE TABLE vbVendorDetails (
  vendorID BIGINT NOT NULL PRIMARY KEY,
  vendorClientID BIGINT NOT NULL DEFAULT -1,
  vendorLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Gateways, security
-- ---------------------------------------------------------------------------------------------

-- gateway.GatewayRepository (gtIPAddress read as text)
DROP TABLE IF EXISTS vbGtway;
CREATE TABLE vbGtway (
  gtGatewayID BIGINT NOT NULL PRIMARY KEY,
  gtIsDeleted TINYINT NOT NULL DEFAULT 0,
  gtIPAddress VARCHAR(64) NOT NULL DEFAULT '',
  gtType INT NOT NULL DEFAULT 0,
  gtAccountID BIGINT NOT NULL DEFAULT -1,
  gtUserName VARCHAR(64) DEFAULT NULL,
  gtUserPassword VARCHAR(64) DEFAULT NULL,
  gtPort INT NOT NULL DEFAULT 0,
  gtLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- gateway.ClientGatewayCategoryRepository
DROP TABLE IF EXISTS vbClientGtwayType;
CREATE TABLE vbClientGtwayType (
  cgtID BIGINT NOT NULL PRIMARY KEY,
  cgtGatewayID BIGINT NOT NULL DEFAULT -1,
  cgtAccountID BIGINT NOT NULL DEFAULT -1,
  cgtType SMALLINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- gateway.NonMediaProxyIPRepository
DROP TABLE IF EXISTS vbNonProxyIp;
CREATE TABLE vbNonProxyIp (
  IP VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- security.BlackAndWhiteListIpRepository (wbStartIP/wbEndIP = IPConvert long)
DROP TABLE IF EXISTS vbWhiteOrBlackListIps;
CREATE TABLE vbWhiteOrBlackListIps (
  wbId BIGINT NOT NULL PRIMARY KEY,
  wbIpWithCIDR VARCHAR(64) NOT NULL DEFAULT '',
  wbStartIP BIGINT NOT NULL DEFAULT 0,
  wbEndIP BIGINT NOT NULL DEFAULT 0,
  wbIPType INT NOT NULL DEFAULT 0,
  wbIsDeleted TINYINT NOT NULL DEFAULT 0,
  wbLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- security.BlackListedCallTracker
DROP TABLE IF EXISTS vbBlackListActivity;
CREATE TABLE vbBlackListActivity (
  blaID BIGINT NOT NULL PRIMARY KEY,
  blaIP VARCHAR(64) NOT NULL DEFAULT '',
  blaActivityType INT NOT NULL DEFAULT 0,
  blaFromUser VARCHAR(128) NOT NULL DEFAULT '',
  blaTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Destinations, rates, rate plans
-- ---------------------------------------------------------------------------------------------

-- destination.DestinationRepository
DROP TABLE IF EXISTS vbDestination;
CREATE TABLE vbDestination (
  dtDestID BIGINT NOT NULL PRIMARY KEY,
  dtDestCode VARCHAR(32) NOT NULL DEFAULT '',
  dtDestName VARCHAR(128) NOT NULL DEFAULT '',
  dtIsDeleted TINYINT NOT NULL DEFAULT 0,
  dtLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY dtDestCode_index (dtDestCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- rate.RateRepository
DROP TABLE IF EXISTS vbCallRate;
CREATE TABLE vbCallRate (
  crCallRateID BIGINT NOT NULL PRIMARY KEY,
  crConnectionCharges DOUBLE NOT NULL DEFAULT 0,
  crFirstInterval INT NOT NULL DEFAULT 60,
  crIncrementInterval INT NOT NULL DEFAULT 60,
  crFlatRate DOUBLE NOT NULL DEFAULT 0,
  crGracePeriod INT NOT NULL DEFAULT 0,
  crFailedCallDuration INT NOT NULL DEFAULT 0,
  crIsSlotted INT NOT NULL DEFAULT 0,
  crTaxPercentage DOUBLE NOT NULL DEFAULT 0,
  crLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- rate.SlottedRateRepository, AccountingAuthenticationUtil
DROP TABLE IF EXISTS vbSlot;
CREATE TABLE vbSlot (
  slCallRateID BIGINT NOT NULL DEFAULT -1,
  slDay INT NOT NULL DEFAULT 0,
  slFromHH INT NOT NULL DEFAULT 0,
  slFromMM INT NOT NULL DEFAULT 0,
  slToHH INT NOT NULL DEFAULT 23,
  slToMM INT NOT NULL DEFAULT 59,
  slRate DOUBLE NOT NULL DEFAULT 0,
  slFirstInterval INT NOT NULL DEFAULT 60,
  slIncrementInterval INT NOT NULL DEFAULT 60,
  slIsDeleted TINYINT NOT NULL DEFAULT 0,
  KEY slCallRateID_index (slCallRateID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- rateplan.RatePlanRepository
DROP TABLE IF EXISTS vbRatePlan;
CREATE TABLE vbRatePlan (
  rpID BIGINT NOT NULL PRIMARY KEY,
  rpTaxPercentage DOUBLE NOT NULL DEFAULT 0,
  rpIsDeleted TINYINT NOT NULL DEFAULT 0,
  rpLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- rateplan.DestinationRatePlanRepository, ExpiredRateMarkerThread
DROP TABLE IF EXISTS vbDestinationRatePlan;
CREATE TABLE vbDestinationRatePlan (
  drpID BIGINT NOT NULL PRIMARY KEY,
  drpDtDestID BIGINT NOT NULL DEFAULT -1,
  drpRPID BIGINT NOT NULL DEFAULT -1,
  drpCallRateID BIGINT NOT NULL DEFAULT -1,
  drpDestRateStatus INT NOT NULL DEFAULT 0,
  drpEffectiveDate BIGINT NOT NULL DEFAULT 0,
  drpIsDeleted TINYINT NOT NULL DEFAULT 0,
  drpLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY drpRPID_index (drpRPID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- rateplan.FNFDestinationRatePlanRepository (its getTableName() says vbDestinationRatePlan, it reads this table)
DROP TABLE IF EXISTS vbFNFDestinationRatePlan;
CREATE TABLE vbFNFDestinationRatePlan (
  fnfdrpID BIGINT NOT NULL PRIMARY KEY,
  fnfdrpDtDestID BIGINT NOT NULL DEFAULT -1,
  fnfdrpRPID BIGINT NOT NULL DEFAULT -1,
  fnfdrpCallRateID BIGINT NOT NULL DEFAULT -1,
  fnfdrpIsDeleted TINYINT NOT NULL DEFAULT 0,
  fnfdrpLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- fnf.FNFRepository
DROP TABLE IF EXISTS vbFNFDetails;
CREATE TABLE vbFNFDetails (
  fnfAccountID BIGINT NOT NULL DEFAULT -1,
  fnfNumber VARCHAR(64) NOT NULL DEFAULT '',
  fnfIsDeleted TINYINT NOT NULL DEFAULT 0,
  fnfModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY fnfAccountID_index (fnfAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Routes
-- ---------------------------------------------------------------------------------------------

-- callroute.RouteRepository
DROP TABLE IF EXISTS vbRoute;
CREATE TABLE vbRoute (
  rtID BIGINT NOT NULL PRIMARY KEY,
  rtclAccountID BIGINT NOT NULL DEFAULT -1,
  rtSwitchID INT NOT NULL DEFAULT 0,
  rtDestID BIGINT NOT NULL DEFAULT -1,
  rtRoutingPriority INT NOT NULL DEFAULT 0,
  rtRouteCapacity INT NOT NULL DEFAULT 0,
  rtTerminatingGWID BIGINT NOT NULL DEFAULT -1,
  rtRouteProtocol INT NOT NULL DEFAULT 0,
  rtRoutePrefix VARCHAR(64) NOT NULL DEFAULT '',
  rtStripDigits INT NOT NULL DEFAULT 0,
  rtStatus INT NOT NULL DEFAULT 0,
  rtIsDeleted TINYINT NOT NULL DEFAULT 0,
  rtIsTimeBased INT NOT NULL DEFAULT 0,
  rtStopRetry INT NOT NULL DEFAULT 0,
  rtRandomCallerID TINYINT NOT NULL DEFAULT 0,
  rtGatewayType INT NOT NULL DEFAULT 0,
  lcrEnabled TINYINT NOT NULL DEFAULT 0,
  llrEnabled TINYINT NOT NULL DEFAULT 0,
  rtRouteType SMALLINT NOT NULL DEFAULT 0,
  rtIsProxyEnabled INT NOT NULL DEFAULT 0,
  rtLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.RouteLCRRepository
DROP TABLE IF EXISTS vbRouteLCR;
CREATE TABLE vbRouteLCR (
  rlDestID BIGINT NOT NULL DEFAULT -1,
  rlACD SMALLINT NOT NULL DEFAULT 0,
  rlASR SMALLINT NOT NULL DEFAULT 0,
  rlActionType SMALLINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.RouteQualityRepository (ACD/ASR in hundredths)
DROP TABLE IF EXISTS vbRouteQuality;
CREATE TABLE vbRouteQuality (
  rqDestID BIGINT NOT NULL DEFAULT -1,
  rqACD INT NOT NULL DEFAULT 0,
  rqASR INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.RoutePercentageRepository
DROP TABLE IF EXISTS vbRoutePercentage;
CREATE TABLE vbRoutePercentage (
  rpcRouteID BIGINT NOT NULL DEFAULT -1,
  rpcPercentage INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.TimeBasedRouteRepository
DROP TABLE IF EXISTS vbRouteTimeSlot;
CREATE TABLE vbRouteTimeSlot (
  rtsRouteID BIGINT NOT NULL DEFAULT -1,
  rtsDay INT NOT NULL DEFAULT 0,
  rtsFromHH INT NOT NULL DEFAULT 0,
  rtsFromMM INT NOT NULL DEFAULT 0,
  rtsToHH INT NOT NULL DEFAULT 23,
  rtsToMM INT NOT NULL DEFAULT 59
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.RandomCallerIDRepository
DROP TABLE IF EXISTS vbRouteCallerID;
CREATE TABLE vbRouteCallerID (
  rcID BIGINT NOT NULL DEFAULT -1,
  rcMinCallerIdLength INT NOT NULL DEFAULT 0,
  rcCallerIdStartPrefix VARCHAR(64) NOT NULL DEFAULT '',
  rcIncomingCallerIDStartPrefixes VARCHAR(1024) NOT NULL DEFAULT '',
  rcMaxCallerIdLength INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.PrefixBasedRouteReposity
DROP TABLE IF EXISTS vbPrefixBasedRoute;
CREATE TABLE vbPrefixBasedRoute (
  pbRouteID BIGINT NOT NULL DEFAULT -1,
  pbRouteOrgPrefix VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.PortabilityRouteRepository
DROP TABLE IF EXISTS vbPortabilityRoute;
CREATE TABLE vbPortabilityRoute (
  prRouteID BIGINT NOT NULL DEFAULT -1,
  prRouteStatus INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.PrefixTranslationRepository
DROP TABLE IF EXISTS vbRoutingTranslation;
CREATE TABLE vbRoutingTranslation (
  rtClientID BIGINT NOT NULL DEFAULT -1,
  rtIncommingPrefix VARCHAR(64) NOT NULL DEFAULT '',
  rtReplacementPrefix VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- callroute.StopFailOverCodesRepository
DROP TABLE IF EXISTS vbStopFailOverCodes;
CREATE TABLE vbStopFailOverCodes (
  sfcCode INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Number portability
-- ---------------------------------------------------------------------------------------------

-- portability.CadupRepository
DROP TABLE IF EXISTS vbCadupDestCodeMap;
CREATE TABLE vbCadupDestCodeMap (
  NumberPrefix VARCHAR(32) NOT NULL DEFAULT '',
  last4digitFrom INT NOT NULL DEFAULT 0,
  last4digitUpto INT NOT NULL DEFAULT 9999,
  destCode VARCHAR(32) NOT NULL DEFAULT '',
  cdcmLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- portability.PortabilityCountryCodeRepository
DROP TABLE IF EXISTS vbPortabilityCountryCode;
CREATE TABLE vbPortabilityCountryCode (
  pcCountryCode VARCHAR(16) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- portability.PortabilitySubscriptionRepository
DROP TABLE IF EXISTS vbSubscription;
CREATE TABLE vbSubscription (
  phoneNo VARCHAR(64) NOT NULL DEFAULT '',
  destCode VARCHAR(32) NOT NULL DEFAULT '',
  activation_timestamp BIGINT NOT NULL DEFAULT 0,
  scLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY phoneNo_index (phoneNo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- portability.NumberPorabilityChecker reads vbMNPRoutingCode_<last digit of the number>
DROP TABLE IF EXISTS vbMNPRoutingCode;
CREATE TABLE vbMNPRoutingCode (
  mobileNumber VARCHAR(64) NOT NULL DEFAULT '',
  recipientRC VARCHAR(64) NOT NULL DEFAULT '',
  portedDate BIGINT NOT NULL DEFAULT 0,
  KEY mobileNumber_index (mobileNumber)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
DROP TABLE IF EXISTS vbMNPRoutingCode_0;
CREATE TABLE vbMNPRoutingCode_0 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_1;
CREATE TABLE vbMNPRoutingCode_1 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_2;
CREATE TABLE vbMNPRoutingCode_2 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_3;
CREATE TABLE vbMNPRoutingCode_3 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_4;
CREATE TABLE vbMNPRoutingCode_4 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_5;
CREATE TABLE vbMNPRoutingCode_5 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_6;
CREATE TABLE vbMNPRoutingCode_6 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_7;
CREATE TABLE vbMNPRoutingCode_7 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_8;
CREATE TABLE vbMNPRoutingCode_8 LIKE vbMNPRoutingCode;
DROP TABLE IF EXISTS vbMNPRoutingCode_9;
CREATE TABLE vbMNPRoutingCode_9 LIKE vbMNPRoutingCode;

-- ---------------------------------------------------------------------------------------------
-- DIDs, access numbers
-- ---------------------------------------------------------------------------------------------

-- did.DIDCallingCardRepository, pin.AccessNumberPinBatchRepository
DROP TABLE IF EXISTS vbDIDCallingCard;
CREATE TABLE vbDIDCallingCard (
  dccID BIGINT NOT NULL PRIMARY KEY,
  dccNumber VARCHAR(64) NOT NULL DEFAULT '',
  dccMinutesIVR TINYINT NOT NULL DEFAULT 0,
  dccBalanceIVR TINYINT NOT NULL DEFAULT 0,
  dccDIDBuyingID BIGINT NOT NULL DEFAULT -1,
  dccANIAutoRegister TINYINT NOT NULL DEFAULT 0,
  dccPINAndDestIVR TINYINT NOT NULL DEFAULT 0,
  dccDIDType INT NOT NULL DEFAULT 0,
  dccDIDSellingID BIGINT NOT NULL DEFAULT -1,
  dccDIDWelcomeFileName VARCHAR(255) DEFAULT NULL,
  dccCallBackFirstLegRatePlan BIGINT NOT NULL DEFAULT -1,
  dccDIDLanguage TINYINT NOT NULL DEFAULT 0,
  dccAddedBy BIGINT NOT NULL DEFAULT -1,
  dccResellerAccountID BIGINT NOT NULL DEFAULT -1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- did.DIDCallingCardRepository
DROP TABLE IF EXISTS vbDIDCallingCardAllowedIP;
CREATE TABLE vbDIDCallingCardAllowedIP (
  dccaNumberID BIGINT NOT NULL DEFAULT -1,
  dccaIP VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- did.DIDRateRepository (drType 2 = per call, 3 = per minute)
DROP TABLE IF EXISTS vbDIDRate;
CREATE TABLE vbDIDRate (
  drID BIGINT NOT NULL PRIMARY KEY,
  drType INT NOT NULL DEFAULT 0,
  drCost DOUBLE NOT NULL DEFAULT 0,
  drLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- did.DIDRepository (vbDIDClient joined with vbDID on dcDIDID = DIDID)
DROP TABLE IF EXISTS vbDID;
CREATE TABLE vbDID (
  DIDID BIGINT NOT NULL PRIMARY KEY,
  didNO VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS vbDIDClient;
CREATE TABLE vbDIDClient (
  dcAccountID BIGINT NOT NULL DEFAULT -1,
  dcDIDID BIGINT NOT NULL DEFAULT -1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- did.OutgoingDIDRepository
DROP TABLE IF EXISTS vbDIDOutgoing;
CREATE TABLE vbDIDOutgoing (
  ogID BIGINT NOT NULL PRIMARY KEY,
  ogNO VARCHAR(64) NOT NULL DEFAULT '',
  ogType INT NOT NULL DEFAULT 0,
  ogBuyingRateID BIGINT NOT NULL DEFAULT -1,
  ogIsDeleted TINYINT NOT NULL DEFAULT 0,
  ogAddedBy BIGINT NOT NULL DEFAULT -1,
  ogIsAssigned INT NOT NULL DEFAULT 0,
  ogLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- did.OutgoingDIDClientRepository, util.CallBackUtil
DROP TABLE IF EXISTS vbDIDOutgoingClient;
CREATE TABLE vbDIDOutgoingClient (
  ogcID BIGINT NOT NULL PRIMARY KEY,
  ogcDIDID BIGINT NOT NULL DEFAULT -1,
  ogcAccountID BIGINT NOT NULL DEFAULT -1,
  ogcAssignedNumber VARCHAR(64) NOT NULL DEFAULT '',
  ogcStatus INT NOT NULL DEFAULT 0,
  ogcRateID BIGINT NOT NULL DEFAULT -1,
  ogcIsDeleted TINYINT NOT NULL DEFAULT 0,
  ogcLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- billing.SuccessfulCDRCSVWriter.insertAccessNumberBill
DROP TABLE IF EXISTS vbDIDCallCost;
CREATE TABLE vbDIDCallCost (
  cdrID BIGINT NOT NULL DEFAULT 0,
  dccDidNo VARCHAR(64) NOT NULL DEFAULT '',
  dccOrgRateID BIGINT NOT NULL DEFAULT -1,
  dccOrgCost DOUBLE NOT NULL DEFAULT 0,
  dccTerRateID BIGINT NOT NULL DEFAULT -1,
  dccTerCost DOUBLE NOT NULL DEFAULT 0,
  dccCallDuration INT NOT NULL DEFAULT 0,
  dccDisconnectTime BIGINT NOT NULL DEFAULT 0,
  KEY cdrID_index (cdrID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- elvovio.SpeedDialRepository
DROP TABLE IF EXISTS vbSpeedDialInfo;
CREATE TABLE vbSpeedDialInfo (
  sdAccountID BIGINT NOT NULL DEFAULT -1,
  sdNumber VARCHAR(16) NOT NULL DEFAULT '',
  sdPhoneNumber VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- forward.ForwardRepository, util.CallForwardUtil
DROP TABLE IF EXISTS vbForward;
CREATE TABLE vbForward (
  frID BIGINT NOT NULL PRIMARY KEY,
  frAccountID BIGINT NOT NULL DEFAULT -1,
  frStatus INT NOT NULL DEFAULT 0,
  frNumber VARCHAR(64) NOT NULL DEFAULT '',
  KEY frAccountID_index (frAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Packages
-- ---------------------------------------------------------------------------------------------

-- clientpackage.PackageRepository, util.CallForwardUtil
DROP TABLE IF EXISTS vbPackage;
CREATE TABLE vbPackage (
  pkgID BIGINT NOT NULL PRIMARY KEY,
  pkgName VARCHAR(128) NOT NULL DEFAULT '',
  pkgValue DOUBLE NOT NULL DEFAULT 0,
  pkgRegAmount DOUBLE NOT NULL DEFAULT 0,
  pkgPeriod INT NOT NULL DEFAULT 0,
  pkgStartDate BIGINT NOT NULL DEFAULT 0,
  pkgEndDate BIGINT NOT NULL DEFAULT 0,
  pkgStatus INT NOT NULL DEFAULT 0,
  pkgIsDeleted TINYINT NOT NULL DEFAULT 0,
  pkgRatePlanID BIGINT NOT NULL DEFAULT -1,
  pkgActivationShortCode INT NOT NULL DEFAULT 0,
  pkgGroupID BIGINT NOT NULL DEFAULT -1,
  pkgNumberOfAllowedPhoneNumber INT NOT NULL DEFAULT 0,
  pkgType INT NOT NULL DEFAULT 0,
  pkgMin INT NOT NULL DEFAULT 0,
  pkgRoutingPrefix VARCHAR(64) NOT NULL DEFAULT '',
  pkgCreatedBy BIGINT NOT NULL DEFAULT -1,
  pkgCreateByReseller TINYINT NOT NULL DEFAULT 0,
  pkgAutoRenewable INT NOT NULL DEFAULT 0,
  pkgTotalUser INT NOT NULL DEFAULT 0,
  pkgLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- clientpackage.ClientPackageRepository, util.CallForwardUtil, recharge.RechargeUtil
DROP TABLE IF EXISTS vbPackageHistory;
CREATE TABLE vbPackageHistory (
  pkgHistoryID BIGINT NOT NULL PRIMARY KEY,
  pkgID BIGINT NOT NULL DEFAULT -1,
  pkgClientID BIGINT NOT NULL DEFAULT -1,
  pkgActivationTime BIGINT NOT NULL DEFAULT 0,
  pkgDeActivationTime BIGINT NOT NULL DEFAULT 0,
  pkgUnusedBalance DOUBLE NOT NULL DEFAULT 0,
  pkgUnusedSeconds INT NOT NULL DEFAULT 0,
  pkgAutoRenew INT NOT NULL DEFAULT 0,
  pkgCurrentStatus INT NOT NULL DEFAULT 0,
  pkgPaymentDescription VARCHAR(255) NOT NULL DEFAULT '',
  pkgLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY pkgClientID_index (pkgClientID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- clientpackage.ClientPackageNumberRepository
DROP TABLE IF EXISTS vbClientPackageNumbers;
CREATE TABLE vbClientPackageNumbers (
  cpnID BIGINT NOT NULL PRIMARY KEY,
  cpnPkgHistoryID BIGINT NOT NULL DEFAULT -1,
  cpnPhoneNumber VARCHAR(64) NOT NULL DEFAULT '',
  cpnLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- clientpackage.MinutePackageAllowedCodeRepository
DROP TABLE IF EXISTS vbMinPackAllowedDestination;
CREATE TABLE vbMinPackAllowedDestination (
  mpaID BIGINT NOT NULL PRIMARY KEY,
  mpaPackageID BIGINT NOT NULL DEFAULT -1,
  mpaDestID BIGINT NOT NULL DEFAULT -1,
  mpaLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- clientpackage.PackageGroupRepository
DROP TABLE IF EXISTS vbPackageGroup;
CREATE TABLE vbPackageGroup (
  pgID BIGINT NOT NULL PRIMARY KEY,
  pgVendorID BIGINT NOT NULL DEFAULT -1,
  pgLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.CallForwardUtil
DROP TABLE IF EXISTS vbPackageCountry;
CREATE TABLE vbPackageCountry (
  pcID BIGINT NOT NULL PRIMARY KEY,
  pcPkgID BIGINT NOT NULL DEFAULT -1,
  pcCountryID INT NOT NULL DEFAULT 0,
  pcIsAllowed INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.CallForwardUtil
DROP TABLE IF EXISTS vbPackageReseller;
CREATE TABLE vbPackageReseller (
  prID BIGINT NOT NULL PRIMARY KEY,
  prPkgID BIGINT NOT NULL DEFAULT -1,
  prResellerID BIGINT NOT NULL DEFAULT -1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Recharge, payments
-- ---------------------------------------------------------------------------------------------

-- recharge.RechargeServer / RechargeUtil / RechargeHandler
DROP TABLE IF EXISTS vbRechargeCard;
CREATE TABLE vbRechargeCard (
  rcID BIGINT NOT NULL PRIMARY KEY,
  rcSerialNo VARCHAR(64) NOT NULL DEFAULT '',
  rcCardNo VARCHAR(64) NOT NULL DEFAULT '',
  rcStatus INT NOT NULL DEFAULT 0,
  rcBatchID BIGINT NOT NULL DEFAULT -1,
  rcAccountID BIGINT NOT NULL DEFAULT -1,
  rcRefillTime BIGINT NOT NULL DEFAULT 0,
  rcLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY rcCardNo_index (rcCardNo),
  KEY rcSerialNo_index (rcSerialNo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- recharge.RechargeServer / RechargeUtil (rbcParent is spelt so by the code)
DROP TABLE IF EXISTS vbRechargeCardBatch;
CREATE TABLE vbRechargeCardBatch (
  rcbID BIGINT NOT NULL PRIMARY KEY,
  rcbActivationTime BIGINT NOT NULL DEFAULT 0,
  rcbExpirationTime BIGINT NOT NULL DEFAULT 0,
  rcbCardBalance DOUBLE NOT NULL DEFAULT 0,
  rbcParent BIGINT NOT NULL DEFAULT -1,
  rcbForAll INT NOT NULL DEFAULT 0,
  rcbExtendExpirationDays INT NOT NULL DEFAULT 0,
  rcbRatePlanID BIGINT NOT NULL DEFAULT -1,
  rcbTopUpRatePlanID BIGINT NOT NULL DEFAULT -1,
  rcbPackageID BIGINT NOT NULL DEFAULT -1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Payments: RechargeServer writes vbPayment; RechargeUtil/CallForwardUtil write vbPayment_<yyyy>_<mm>,
-- created from this base table (TableExtensionProvider, CREATE TABLE ... LIKE)
DROP TABLE IF EXISTS vbPayment;
CREATE TABLE vbPayment (
  pyPaymentID BIGINT NOT NULL PRIMARY KEY,
  pyAccountID BIGINT NOT NULL DEFAULT -1,
  pyAmount DOUBLE NOT NULL DEFAULT 0,
  pyDescription VARCHAR(1024) NOT NULL DEFAULT '',
  pyRechargeDescription VARCHAR(1024) NOT NULL DEFAULT '',
  pyDate BIGINT NOT NULL DEFAULT 0,
  pyUserName VARCHAR(128) NOT NULL DEFAULT '',
  pyPaymentGatewayType INT NOT NULL DEFAULT 0,
  pyTax DOUBLE NOT NULL DEFAULT 0,
  pyTransactionID VARCHAR(128) NOT NULL DEFAULT '',
  KEY pyAccountID_index (pyAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- recharge.PayementGatewayInfoRepository
DROP TABLE IF EXISTS vbPaymentGatewayCredentials;
CREATE TABLE vbPaymentGatewayCredentials (
  cpcAccountID BIGINT NOT NULL DEFAULT -1,
  cpcPayPalUsername VARCHAR(255) NOT NULL DEFAULT '',
  cpcPayPalPassword VARCHAR(255) NOT NULL DEFAULT '',
  cpcPayPalSignature VARCHAR(255) NOT NULL DEFAULT '',
  cpcPaypalId VARCHAR(255) NOT NULL DEFAULT '',
  cpcgatewaytype SMALLINT NOT NULL DEFAULT 0,
  cpcTax DOUBLE NOT NULL DEFAULT 0,
  cpcIsLiveAccount INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- recharge.RechargeUtil
DROP TABLE IF EXISTS vbBillingActivity;
CREATE TABLE vbBillingActivity (
  blActivityID BIGINT NOT NULL PRIMARY KEY,
  blActivityAction VARCHAR(255) NOT NULL DEFAULT '',
  blActivityModuleID INT NOT NULL DEFAULT 0,
  blActivityModuleKeyValue VARCHAR(255) NOT NULL DEFAULT '',
  blActivityUser VARCHAR(128) NOT NULL DEFAULT '',
  blActivityDate BIGINT NOT NULL DEFAULT 0,
  blActivityDesc VARCHAR(1024) NOT NULL DEFAULT '',
  blLoginIP VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.BalanceTransferLimitUtil (recharge.RechargeUtil.transferBalance): the row of the sending account,
-- else the default row btlAccountID = 0; no row = no limit, no fee. btlTransferFee is "N" or "N%".
DROP TABLE IF EXISTS vbBalanceTransferLimit;
CREATE TABLE vbBalanceTransferLimit (
  btlAccountID BIGINT NOT NULL PRIMARY KEY,
  btlMinAmount DOUBLE NOT NULL DEFAULT 0,
  btlMaxAmount DOUBLE NOT NULL DEFAULT 0,
  btlTransferFee VARCHAR(32) DEFAULT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- IVR, codecs, voicemail
-- ---------------------------------------------------------------------------------------------

-- util.IVRStateRepository
DROP TABLE IF EXISTS vbIvrMenu;
CREATE TABLE vbIvrMenu (
  imID BIGINT NOT NULL PRIMARY KEY,
  imServiceID INT NOT NULL DEFAULT 0,
  imCurrentState INT NOT NULL DEFAULT 0,
  imKeyPress VARCHAR(32) NOT NULL DEFAULT '',
  imNextState INT NOT NULL DEFAULT 0,
  imAction INT NOT NULL DEFAULT 0,
  imPlayFile VARCHAR(1024) NOT NULL DEFAULT '',
  imInputLength INT NOT NULL DEFAULT 0,
  imFunction INT NOT NULL DEFAULT 0,
  imRecordingTime INT NOT NULL DEFAULT 0,
  imHasDTMFStream INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ivr.IVRCurrencyRepository
DROP TABLE IF EXISTS vbIVRCurrency;
CREATE TABLE vbIVRCurrency (
  ivrCrID INT NOT NULL PRIMARY KEY,
  ivrCrName VARCHAR(64) NOT NULL DEFAULT '',
  ivrCrDesc VARCHAR(255) NOT NULL DEFAULT '',
  ivrCrPaperCurrencyName VARCHAR(64) NOT NULL DEFAULT '',
  ivrCrCoinCurrencyName VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ivr.IVRLanguageRepository (ivrLgName is the file suffix, e.g. en/bn/hn)
DROP TABLE IF EXISTS vbIVRLanguage;
CREATE TABLE vbIVRLanguage (
  ivrLgID INT NOT NULL PRIMARY KEY,
  ivrLgName VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ivr.CodecPriorityRepository (its getTableName() says vbCodecPriority, it reads this table;
-- codecNumber is read with getBytes, so it is text such as '0', '8', '18')
DROP TABLE IF EXISTS vbAudioCodec;
CREATE TABLE vbAudioCodec (
  codecID INT NOT NULL PRIMARY KEY,
  codecNumber VARCHAR(16) NOT NULL DEFAULT '',
  codecName VARCHAR(64) NOT NULL DEFAULT '',
  codecPriority INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- voicemail.VoiceMailRepository (vuWhenToForwardToVoiceMail: one flag per byte, lowest byte =
-- unreachable, then unanswered, busy, always)
DROP TABLE IF EXISTS vbVmUser;
CREATE TABLE vbVmUser (
  vuID BIGINT NOT NULL PRIMARY KEY,
  vuAccountID BIGINT NOT NULL DEFAULT -1,
  vuStatus INT NOT NULL DEFAULT 0,
  vuPassword VARCHAR(64) NOT NULL DEFAULT '',
  vuAutoDeleteOldMail TINYINT NOT NULL DEFAULT 0,
  vuWhenToForwardToVoiceMail BIGINT NOT NULL DEFAULT 0,
  vuForwardToEmail INT NOT NULL DEFAULT 0,
  vuEmailID VARCHAR(255) NOT NULL DEFAULT '',
  vuLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY vuAccountID_index (vuAccountID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- voicemail.MailboxRepository (viSender/viReceiver are account ids)
DROP TABLE IF EXISTS vbVmInbox;
CREATE TABLE vbVmInbox (
  viID BIGINT NOT NULL PRIMARY KEY,
  viSender BIGINT NOT NULL DEFAULT -1,
  viReceiver BIGINT NOT NULL DEFAULT -1,
  viReceivedTime BIGINT NOT NULL DEFAULT 0,
  viReadTime BIGINT NOT NULL DEFAULT 0,
  viFileName VARCHAR(1024) NOT NULL DEFAULT '',
  viIsDeleted TINYINT NOT NULL DEFAULT 0,
  viLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY viReceiver_index (viReceiver)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- mail.MailContentReaderRepository (voicemail.SendToEmail asks for alert 30): mail templates whose
-- FROM, CUSTOMER_ID and TIME placeholders the caller fills in
DROP TABLE IF EXISTS vbMailContent;
CREATE TABLE vbMailContent (
  mcAlertID BIGINT NOT NULL PRIMARY KEY,
  mcSubject VARCHAR(255) NOT NULL DEFAULT '',
  mcContent TEXT,
  mcLastModificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Presence, IM, push
-- ---------------------------------------------------------------------------------------------

-- presence.BuddyListRepository, util.BuddyUtil
DROP TABLE IF EXISTS vbBuddyList;
CREATE TABLE vbBuddyList (
  blID BIGINT NOT NULL PRIMARY KEY,
  blSubscriberID BIGINT NOT NULL DEFAULT -1,
  blBuddyID BIGINT NOT NULL DEFAULT -1,
  blBuddyStatus INT NOT NULL DEFAULT 0,
  blBuddyName VARCHAR(255) DEFAULT NULL,
  blIsDeleted TINYINT NOT NULL DEFAULT 0,
  blSendIMSeenNotification TINYINT NOT NULL DEFAULT 1,
  blSendProfilPicChangeNotification TINYINT NOT NULL DEFAULT 1,
  blSendPresenceNotification TINYINT NOT NULL DEFAULT 1,
  blLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY blSubscriberID_index (blSubscriberID),
  KEY blBuddyID_index (blBuddyID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.BuddyUtil writes vbPendingSubscriberList_<last digit>, ten partitions 0..9
DROP TABLE IF EXISTS vbPendingSubscriberList;
CREATE TABLE vbPendingSubscriberList (
  slID BIGINT NOT NULL PRIMARY KEY,
  slPinNO VARCHAR(64) NOT NULL DEFAULT '',
  slSubscriberID BIGINT NOT NULL DEFAULT -1,
  slBuddyName VARCHAR(255) NOT NULL DEFAULT '',
  slPhoneSuffix BIGINT NOT NULL DEFAULT 0,
  slIsDeleted TINYINT NOT NULL DEFAULT 0,
  KEY slPhoneSuffix_index (slPhoneSuffix),
  KEY slSubscriberID_index (slSubscriberID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
DROP TABLE IF EXISTS vbPendingSubscriberList_0;
CREATE TABLE vbPendingSubscriberList_0 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_1;
CREATE TABLE vbPendingSubscriberList_1 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_2;
CREATE TABLE vbPendingSubscriberList_2 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_3;
CREATE TABLE vbPendingSubscriberList_3 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_4;
CREATE TABLE vbPendingSubscriberList_4 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_5;
CREATE TABLE vbPendingSubscriberList_5 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_6;
CREATE TABLE vbPendingSubscriberList_6 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_7;
CREATE TABLE vbPendingSubscriberList_7 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_8;
CREATE TABLE vbPendingSubscriberList_8 LIKE vbPendingSubscriberList;
DROP TABLE IF EXISTS vbPendingSubscriberList_9;
CREATE TABLE vbPendingSubscriberList_9 LIKE vbPendingSubscriberList;

-- util.BuddyUtil
DROP TABLE IF EXISTS vbPendingNotification;
CREATE TABLE vbPendingNotification (
  pnId BIGINT NOT NULL PRIMARY KEY,
  pnClientID BIGINT NOT NULL DEFAULT -1,
  pnBuddyID BIGINT NOT NULL DEFAULT -1,
  pnNotificationType INT NOT NULL DEFAULT 0,
  pnEventTime BIGINT NOT NULL DEFAULT 0,
  pnStatus INT NOT NULL DEFAULT 0,
  KEY pnBuddyID_index (pnBuddyID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.BuddyUtil (group chat)
DROP TABLE IF EXISTS vbGroupChat;
CREATE TABLE vbGroupChat (
  gcID BIGINT NOT NULL PRIMARY KEY,
  gcTopic VARCHAR(1024) NOT NULL DEFAULT '',
  gcCreator VARCHAR(128) NOT NULL DEFAULT '',
  gcGroupType INT NOT NULL DEFAULT 0,
  gcPrivateKey TEXT,
  gcPublicKey TEXT,
  gcRandomSeed TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS vbGroupChatDetails;
CREATE TABLE vbGroupChatDetails (
  gcdID BIGINT NOT NULL PRIMARY KEY,
  gcdGroupId BIGINT NOT NULL DEFAULT -1,
  gcdMemberId BIGINT NOT NULL DEFAULT -1,
  gcdIsMemberActive INT NOT NULL DEFAULT 1,
  KEY gcdGroupId_index (gcdGroupId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS vbGroupChatPendingNotification;
CREATE TABLE vbGroupChatPendingNotification (
  gcpnID BIGINT NOT NULL PRIMARY KEY,
  gcpnGroupID BIGINT NOT NULL DEFAULT -1,
  gcpnMemberID BIGINT NOT NULL DEFAULT -1,
  gcpnTimestamp BIGINT NOT NULL DEFAULT 0,
  gcpnActionType INT NOT NULL DEFAULT 0,
  gcpnMembers TEXT,
  gcpnActionPerformedBy VARCHAR(128) NOT NULL DEFAULT '',
  gcpnIsDeleted INT NOT NULL DEFAULT 0,
  KEY gcpnMemberID_index (gcpnMemberID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- presence.IMUtil (imhServerIpAddress and imhSrcIP = IPConvert long; imhSrcTimeStamp is also read with getBytes)
DROP TABLE IF EXISTS vbIMMessageHistory;
CREATE TABLE vbIMMessageHistory (
  imhID BIGINT NOT NULL PRIMARY KEY,
  imhServerIpAddress BIGINT NOT NULL DEFAULT 0,
  imhSessionID VARCHAR(255) NOT NULL DEFAULT '',
  imhOrgClientID BIGINT NOT NULL DEFAULT -1,
  imhTerClientID BIGINT NOT NULL DEFAULT -1,
  imhReceivedTime BIGINT NOT NULL DEFAULT 0,
  imhMessage TEXT,
  imhTerCallID VARCHAR(255) NOT NULL DEFAULT '',
  imMultiPart VARCHAR(255) DEFAULT NULL,
  imhGroupID BIGINT NOT NULL DEFAULT 0,
  imhEditCount INT NOT NULL DEFAULT 0,
  imhSrcTimeStamp BIGINT NOT NULL DEFAULT 0,
  imhFutureTimeStamp BIGINT NOT NULL DEFAULT 0,
  imhSrcIP BIGINT NOT NULL DEFAULT 0,
  imhSrcPort INT NOT NULL DEFAULT 0,
  imhBurnAfter INT NOT NULL DEFAULT 0,
  imhDeliveryStatus INT NOT NULL DEFAULT 0,
  imhDeliveryTime BIGINT NOT NULL DEFAULT 0,
  imhReadTime BIGINT NOT NULL DEFAULT 0,
  imAdditionalInfo TEXT,
  imhMessageOwn VARCHAR(255) DEFAULT NULL,
  imhSrcIMEI VARCHAR(64) DEFAULT NULL,
  KEY imhOrgClientID_index (imhOrgClientID),
  KEY imhTerClientID_index (imhTerClientID),
  KEY imhTerCallID_index (imhTerCallID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- presence.IMUtil
DROP TABLE IF EXISTS vbIMEditedMessage;
CREATE TABLE vbIMEditedMessage (
  imemID BIGINT NOT NULL PRIMARY KEY,
  imemHistoryID BIGINT NOT NULL DEFAULT -1,
  imemTime BIGINT NOT NULL DEFAULT 0,
  imemMessage TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- presence.IMUtil (admin broadcast)
DROP TABLE IF EXISTS vbIMBroadCastInfo;
CREATE TABLE vbIMBroadCastInfo (
  imbciID BIGINT NOT NULL PRIMARY KEY,
  imbciFromCallerID VARCHAR(128) NOT NULL DEFAULT '',
  imbciMessageContent TEXT,
  imbciCountryID INT NOT NULL DEFAULT 0,
  imbciUserStatusType INT NOT NULL DEFAULT 0,
  imbciSendingTime BIGINT NOT NULL DEFAULT 0,
  imbciExpireTime BIGINT NOT NULL DEFAULT 0,
  imbciBroadcastState INT NOT NULL DEFAULT 0,
  imbciTotalSentUser INT NOT NULL DEFAULT 0,
  imbciIsDeleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS vbIMBroadCastHistory;
CREATE TABLE vbIMBroadCastHistory (
  imbchIMBroadCastInfoID BIGINT NOT NULL DEFAULT -1,
  imbchTerClientID BIGINT NOT NULL DEFAULT -1,
  imbchTerCallID VARCHAR(255) DEFAULT NULL,
  imbchDeliveryStatus INT NOT NULL DEFAULT 0,
  imbchDeliveryTime BIGINT NOT NULL DEFAULT 0,
  KEY imbchIMBroadCastInfoID_index (imbchIMBroadCastInfoID),
  KEY imbchTerCallID_index (imbchTerCallID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- presence.ProfilePictureRepository
DROP TABLE IF EXISTS vbProfilePicture;
CREATE TABLE vbProfilePicture (
  ppAccountID BIGINT NOT NULL PRIMARY KEY,
  ppProfilePicture MEDIUMBLOB,
  ppHash VARBINARY(255) DEFAULT NULL,
  ppLastmodificationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- presence.PushNotificationRepository, registrar.PushURLUpdater, presence.IMUtil
DROP TABLE IF EXISTS vbPushNotificationURL;
CREATE TABLE vbPushNotificationURL (
  pnID BIGINT NOT NULL PRIMARY KEY,
  pnUserName VARCHAR(128) NOT NULL DEFAULT '',
  pnURL VARCHAR(2048) NOT NULL DEFAULT '',
  pnLastModificationTime BIGINT NOT NULL DEFAULT 0,
  KEY pnUserName_index (pnUserName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- presence.PushNotificationSenderThread
DROP TABLE IF EXISTS vbPushNotificationLog;
CREATE TABLE vbPushNotificationLog (
  pnID BIGINT NOT NULL PRIMARY KEY,
  pnFromUser VARCHAR(128) NOT NULL DEFAULT '',
  pnToUser VARCHAR(128) NOT NULL DEFAULT '',
  pnURL VARCHAR(2048) NOT NULL DEFAULT '',
  pnMessage TEXT,
  pnType INT NOT NULL DEFAULT 0,
  pnTerCallID VARCHAR(255) NOT NULL DEFAULT '',
  pnExpirationTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Running calls and RADIUS accounting scratch tables
-- ---------------------------------------------------------------------------------------------

-- billing.ActiveCall, com.zenratix.activecall.ActiveCall, RunningCallDropThread, AccountingAuthenticationUtil
-- (IP addresses are IPConvert longs; connectTime stays NULL until the call is answered:
-- RunningCallDropThread looks for "connectTime is NULL")
DROP TABLE IF EXISTS vbRunningCall;
CREATE TABLE vbRunningCall (
  ID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT NOT NULL DEFAULT 0,
  nasIPAddress BIGINT NOT NULL DEFAULT 0,
  terIPAddress BIGINT NOT NULL DEFAULT 0,
  userName VARCHAR(128) DEFAULT NULL,
  callingStationID VARCHAR(128) DEFAULT NULL,
  orgClientAccountID BIGINT NOT NULL DEFAULT -1,
  terClientAccountID BIGINT NOT NULL DEFAULT -1,
  incomingCallingID VARCHAR(64) DEFAULT NULL,
  outgoingCallingID VARCHAR(64) DEFAULT NULL,
  calledStationID VARCHAR(128) DEFAULT NULL,
  setupTime BIGINT NOT NULL DEFAULT 0,
  connectTime BIGINT DEFAULT NULL,
  acctUpdateTime BIGINT NOT NULL DEFAULT 0,
  orgDestCode VARCHAR(32) DEFAULT NULL,
  orgRateID BIGINT DEFAULT NULL,
  terDestCode VARCHAR(32) DEFAULT NULL,
  terRateID BIGINT DEFAULT NULL,
  orgCodec VARCHAR(64) DEFAULT NULL,
  terCodec VARCHAR(64) DEFAULT NULL,
  acctSessionId VARCHAR(255) NOT NULL DEFAULT '',
  routeID BIGINT NOT NULL DEFAULT -1,
  isProxy INT NOT NULL DEFAULT 0,
  orgMediaIP BIGINT NOT NULL DEFAULT 0,
  terMediaIP BIGINT NOT NULL DEFAULT 0,
  isDeleted TINYINT NOT NULL DEFAULT 0,
  KEY acctSessionId_index (acctSessionId),
  KEY orgClientAccountID_index (orgClientAccountID),
  KEY nasIPAddress_index (nasIPAddress)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- billing.ActiveCall, com.zenratix.activecall.ActiveCall (smMediaIP is the dotted text)
DROP TABLE IF EXISTS vbSuccessfulMediaIP;
CREATE TABLE vbSuccessfulMediaIP (
  smID BIGINT NOT NULL PRIMARY KEY,
  acctSessionID VARCHAR(255) NOT NULL DEFAULT '',
  smMediaIP VARCHAR(64) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- com.zenratix.accounting.RadiusAccountingRequestProcessor, vendorspecific.NexToneThread
DROP TABLE IF EXISTS vbStartAnswerRequest;
CREATE TABLE vbStartAnswerRequest (
  requestID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT NOT NULL DEFAULT 0,
  nasIPAddress BIGINT NOT NULL DEFAULT 0,
  userName VARCHAR(128) DEFAULT NULL,
  callingStationID VARCHAR(128) DEFAULT NULL,
  calledStationIDIn VARCHAR(128) DEFAULT NULL,
  calledStationIDOut VARCHAR(128) DEFAULT NULL,
  sessionID VARCHAR(255) NOT NULL DEFAULT '',
  setupTime BIGINT NOT NULL DEFAULT 0,
  KEY sessionID_index (sessionID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS vbStopAnswerRequest;
CREATE TABLE vbStopAnswerRequest (
  requestID BIGINT NOT NULL PRIMARY KEY,
  orgIPAddress BIGINT NOT NULL DEFAULT 0,
  nasIPAddress BIGINT NOT NULL DEFAULT 0,
  userName VARCHAR(128) DEFAULT NULL,
  callingStationID VARCHAR(128) DEFAULT NULL,
  calledStationIDIn VARCHAR(128) DEFAULT NULL,
  calledStationIDOut VARCHAR(128) DEFAULT NULL,
  accessNumber VARCHAR(64) DEFAULT NULL,
  setupTime BIGINT NOT NULL DEFAULT 0,
  connectTime BIGINT NOT NULL DEFAULT 0,
  disconnectTime BIGINT NOT NULL DEFAULT 0,
  sessionTime BIGINT NOT NULL DEFAULT 0,
  sessionID VARCHAR(255) NOT NULL DEFAULT '',
  orgCodec VARCHAR(64) DEFAULT NULL,
  terCodec VARCHAR(64) DEFAULT NULL,
  disconnectCauseCode INT NOT NULL DEFAULT 0,
  delayTime BIGINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS vbStopOriginateRequest;
CREATE TABLE vbStopOriginateRequest (
  requestID BIGINT NOT NULL PRIMARY KEY,
  nasIPAddress BIGINT NOT NULL DEFAULT 0,
  terIPAddress BIGINT NOT NULL DEFAULT 0,
  userName VARCHAR(128) DEFAULT NULL,
  callingStationID VARCHAR(128) DEFAULT NULL,
  calledStationIDIn VARCHAR(128) DEFAULT NULL,
  calledStationIDOut VARCHAR(128) DEFAULT NULL,
  accessNumber VARCHAR(64) DEFAULT NULL,
  setupTime BIGINT NOT NULL DEFAULT 0,
  connectTime BIGINT NOT NULL DEFAULT 0,
  disconnectTime BIGINT NOT NULL DEFAULT 0,
  sessionTime BIGINT NOT NULL DEFAULT 0,
  sessionID VARCHAR(255) NOT NULL DEFAULT '',
  orgCodec VARCHAR(64) DEFAULT NULL,
  terCodec VARCHAR(64) DEFAULT NULL,
  disconnectCauseCode INT NOT NULL DEFAULT 0,
  delayTime BIGINT NOT NULL DEFAULT 0,
  KEY nas_session_index (nasIPAddress, sessionID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ralrozo.licensingserver.LicensingClient (ports in use), com.zenratix.accounting.AccountingDAOImplementation
-- (one row per stop accounting request); requestID is also the CDR id sequence (cdrID of the CDR tables)
DROP TABLE IF EXISTS vbStop_Accounting_Request;
CREATE TABLE vbStop_Accounting_Request (
  requestID BIGINT NOT NULL DEFAULT 0,
  NAS_IP_Address VARCHAR(64) NOT NULL DEFAULT '',
  Tenor_NAS_Port VARCHAR(64) NOT NULL DEFAULT '',
  h323_remote_address VARCHAR(64) NOT NULL DEFAULT '-1',
  h323_disconnect_time BIGINT NOT NULL DEFAULT 0,
  User_Name VARCHAR(128) DEFAULT NULL,
  Calling_Station_Id VARCHAR(128) DEFAULT NULL,
  Called_Station_Id_In VARCHAR(128) DEFAULT NULL,
  Called_Station_Id_Out VARCHAR(128) DEFAULT NULL,
  h323_setup_time BIGINT NOT NULL DEFAULT 0,
  h323_connect_time BIGINT NOT NULL DEFAULT 0,
  h323_disconnect_cause INT NOT NULL DEFAULT 0,
  Acct_Session_Id VARCHAR(255) DEFAULT NULL,
  Acct_Session_Time BIGINT NOT NULL DEFAULT 0,
  Acct_Delay_Time BIGINT NOT NULL DEFAULT 0,
  uniqueCheckingStr VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (requestID),
  KEY disconnect_time_index (h323_disconnect_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ralrozo.asterisk.ManagerEventProcessor (asteriskIP, orgIPAddress, terIPAddress = IPConvert longs)
DROP TABLE IF EXISTS vbAsteriskOrgChannel;
CREATE TABLE vbAsteriskOrgChannel (
  aocID BIGINT NOT NULL PRIMARY KEY,
  asteriskIP BIGINT NOT NULL DEFAULT 0,
  callingStationID VARCHAR(128) DEFAULT NULL,
  incomingCallingID VARCHAR(128) DEFAULT NULL,
  calledStationID VARCHAR(128) DEFAULT NULL,
  orgIPAddress BIGINT NOT NULL DEFAULT 0,
  uniqueID BIGINT NOT NULL DEFAULT 0,
  creationTime BIGINT NOT NULL DEFAULT 0,
  KEY asterisk_unique_index (asteriskIP, uniqueID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS vbAsteriskTerChannel;
CREATE TABLE vbAsteriskTerChannel (
  atcID BIGINT NOT NULL PRIMARY KEY,
  asteriskIP BIGINT NOT NULL DEFAULT 0,
  callingStationID VARCHAR(128) DEFAULT NULL,
  outgoingCallingID VARCHAR(128) DEFAULT NULL,
  calledStationID VARCHAR(128) DEFAULT NULL,
  terIPAddress BIGINT NOT NULL DEFAULT 0,
  uniqueID BIGINT NOT NULL DEFAULT 0,
  linkedOrgChannelID BIGINT NOT NULL DEFAULT -1,
  setupTime BIGINT NOT NULL DEFAULT 0,
  connectTime BIGINT NOT NULL DEFAULT 0,
  disconnectTime BIGINT NOT NULL DEFAULT 0,
  KEY asterisk_unique_index (asteriskIP, uniqueID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.logger.EventLogger (live call events)
DROP TABLE IF EXISTS vbLiveEvents;
CREATE TABLE vbLiveEvents (
  leEventID BIGINT NOT NULL PRIMARY KEY,
  leSessionID VARCHAR(255) NOT NULL DEFAULT '',
  leOrgClientID BIGINT NOT NULL DEFAULT -1,
  leTerClientID BIGINT NOT NULL DEFAULT -1,
  leEventMessage VARCHAR(1024) NOT NULL DEFAULT '',
  leEventTime BIGINT NOT NULL DEFAULT 0,
  leOrgDialedNumber VARCHAR(128) NOT NULL DEFAULT '',
  leSwitchIP VARCHAR(64) NOT NULL DEFAULT '',
  leCallStatus INT NOT NULL DEFAULT 0,
  leEventCause INT NOT NULL DEFAULT 0,
  leResellerAccountID BIGINT NOT NULL DEFAULT -1,
  KEY leEventTime_index (leEventTime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- CDR and log base tables. The writers use <base>_<extension> tables made with
-- CREATE TABLE <base>_<extension> LIKE <base> (com.zenratix.utils.CDRTableUtil, util.TableExtensionProvider,
-- SuccessfulCDRCSVWriter/FailedCDRCSVWriter.dumpFromFileToDB). The CSV writers load their files with
-- LOAD DATA LOCAL INFILE and no column list, so the column order below is the field order of the CSV lines.
-- ---------------------------------------------------------------------------------------------

-- billing.SuccessfulCDRCSVWriter CSV line (lines 224-313): 41 fields, then one empty field (the writer
-- appends a separator after terMediaIP and another one before the proxy flag), then the proxy flag.
-- csvEmptyField takes that empty field so that isProxyCall gets the flag.
DROP TABLE IF EXISTS vbSuccessfulCDR;
CREATE TABLE vbSuccessfulCDR (
  cdrID BIGINT NOT NULL,
  orgIPAddress BIGINT DEFAULT NULL,
  nasIPAddress BIGINT DEFAULT NULL,
  terIPAddress BIGINT DEFAULT NULL,
  userName VARCHAR(128) DEFAULT NULL,
  callingStationID VARCHAR(128) DEFAULT NULL,
  orgClientAccountID BIGINT DEFAULT NULL,
  terClientAccountID BIGINT DEFAULT NULL,
  incomingCallingID VARCHAR(64) DEFAULT NULL,
  outgoingCallingID VARCHAR(64) DEFAULT NULL,
  calledStationID VARCHAR(128) DEFAULT NULL,
  accessNumber VARCHAR(64) DEFAULT NULL,
  setupTime BIGINT DEFAULT NULL,
  connectTime BIGINT DEFAULT NULL,
  disconnectTime BIGINT DEFAULT NULL,
  sessionTime BIGINT DEFAULT NULL,
  orgDestCode VARCHAR(32) DEFAULT NULL,
  orgRateID BIGINT DEFAULT NULL,
  orgBilledDuration INT DEFAULT NULL,
  orgBilledAmount DOUBLE DEFAULT NULL,
  terDestCode VARCHAR(32) DEFAULT NULL,
  terRateID BIGINT DEFAULT NULL,
  terBilledDuration INT DEFAULT NULL,
  terBilledAmount DOUBLE DEFAULT NULL,
  orgCodec VARCHAR(64) DEFAULT NULL,
  terCodec VARCHAR(64) DEFAULT NULL,
  disconnectCauseCode INT DEFAULT NULL,
  delayTime BIGINT DEFAULT NULL,
  uniqueStr VARCHAR(200) DEFAULT NULL,
  acctSessionID VARCHAR(255) DEFAULT NULL,
  orgPort INT DEFAULT NULL,
  terPort INT DEFAULT NULL,
  packageID BIGINT DEFAULT -1,
  callType TINYINT DEFAULT 0,
  overheadBillDuration INT DEFAULT NULL,
  overheadBillAmount DOUBLE DEFAULT NULL,
  seltaRaDetails VARCHAR(500) DEFAULT NULL,
  originalSrcIP BIGINT DEFAULT NULL,
  originalSrcPort INT DEFAULT NULL,
  orgMediaIP BIGINT DEFAULT NULL,
  terMediaIP BIGINT DEFAULT NULL,
  csvEmptyField VARCHAR(16) DEFAULT NULL,
  isProxyCall TINYINT DEFAULT 0,
  PRIMARY KEY (cdrID),
  UNIQUE KEY uniqueStr (uniqueStr),
  KEY nasIPAddress_index (nasIPAddress),
  KEY userName_index (userName),
  KEY orgClientAccountID_index (orgClientAccountID),
  KEY terClientAccountID_index (terClientAccountID),
  KEY calledStationID_index (calledStationID),
  KEY disconnectTime_index (disconnectTime),
  KEY terDestCode_index (terDestCode),
  KEY orgDestCode_index (orgDestCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- billing.SuccessfulCDRCSVWriter.createResellerCDRLineForCSV (10 fields, same order as CDRTableUtil)
DROP TABLE IF EXISTS vbResellerCDR;
CREATE TABLE vbResellerCDR (
  ResellerCDRID BIGINT NOT NULL,
  CDRID BIGINT NOT NULL DEFAULT 0,
  resellerAccountID BIGINT DEFAULT NULL,
  childAccountID BIGINT DEFAULT NULL,
  h323_connect_time BIGINT DEFAULT NULL,
  h323_disconnect_time BIGINT DEFAULT NULL,
  destCode VARCHAR(50) DEFAULT NULL,
  orgBilledDuration INT DEFAULT NULL,
  orgBilledAmount DOUBLE DEFAULT NULL,
  orgRateID BIGINT DEFAULT NULL,
  overheadBillDuration INT DEFAULT NULL,
  overheadBillAmount DOUBLE DEFAULT NULL,
  seltaRaDetails VARCHAR(200) DEFAULT NULL,
  PRIMARY KEY (ResellerCDRID),
  KEY cdr_reseller_accid_index (resellerAccountID),
  KEY cdr_reseller_disctime_index (h323_disconnect_time),
  KEY cdr_reseller_dest_index (destCode),
  KEY cdr_reseller_cdrid (CDRID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- billing.FailedCDRCSVWriter CSV line (lines 284-324) = its insert column list (lines 501-507);
-- RadiusFailedCallProcessorThread inserts by name.
DROP TABLE IF EXISTS vbFailedCDR;
CREATE TABLE vbFailedCDR (
  cdrID BIGINT NOT NULL,
  orgIPAddress BIGINT DEFAULT NULL,
  nasIPAddress BIGINT DEFAULT NULL,
  terIPAddress BIGINT DEFAULT NULL,
  userName VARCHAR(128) DEFAULT NULL,
  callingStationID VARCHAR(128) DEFAULT NULL,
  orgClientAccountID BIGINT DEFAULT NULL,
  terClientAccountID BIGINT DEFAULT NULL,
  incomingCallingID VARCHAR(64) DEFAULT NULL,
  outgoingCallingID VARCHAR(64) DEFAULT NULL,
  calledStationID VARCHAR(128) DEFAULT NULL,
  accessNumber VARCHAR(64) DEFAULT NULL,
  setupTime BIGINT DEFAULT NULL,
  disconnectTime BIGINT DEFAULT NULL,
  orgDestCode VARCHAR(32) DEFAULT NULL,
  terDestCode VARCHAR(32) DEFAULT NULL,
  orgCodec VARCHAR(64) DEFAULT NULL,
  terCodec VARCHAR(64) DEFAULT NULL,
  disconnectCauseCode INT DEFAULT NULL,
  uniqueStr VARCHAR(200) DEFAULT NULL,
  acctSessionID VARCHAR(255) DEFAULT NULL,
  orgPort INT DEFAULT NULL,
  terPort INT DEFAULT NULL,
  callType TINYINT DEFAULT 0,
  originalSrcIP BIGINT DEFAULT NULL,
  originalSrcPort INT DEFAULT NULL,
  orgMediaIP BIGINT DEFAULT NULL,
  terMediaIP BIGINT DEFAULT NULL,
  isProxyCall TINYINT DEFAULT 0,
  PRIMARY KEY (cdrID),
  UNIQUE KEY uniqueStr (uniqueStr),
  KEY nasIPAddress_index (nasIPAddress),
  KEY orgClientAccountID_index (orgClientAccountID),
  KEY terClientAccountID_index (terClientAccountID),
  KEY calledStationID_index (calledStationID),
  KEY disconnectTime_index (disconnectTime),
  KEY terDestCode_index (terDestCode),
  KEY orgDestCode_index (orgDestCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- com.zenratix.accounting.RadiusFailedCallProcessorThread (vbAuthFailedCDR_<extension>, by name)
DROP TABLE IF EXISTS vbAuthFailedCDR;
CREATE TABLE vbAuthFailedCDR LIKE vbFailedCDR;

-- util.logger.PacketLogger (vbPacket_<week>; pktRemoteIP/pktSwitchIP = IPConvert longs)
DROP TABLE IF EXISTS vbPacket;
CREATE TABLE vbPacket (
  pktID BIGINT NOT NULL PRIMARY KEY,
  pktCallID VARCHAR(255) NOT NULL DEFAULT '',
  pktTimeStamp BIGINT NOT NULL DEFAULT 0,
  pktDirection SMALLINT NOT NULL DEFAULT 0,
  pktRemoteIP BIGINT NOT NULL DEFAULT 0,
  pktRemotePort INT NOT NULL DEFAULT 0,
  pktSwitchIP BIGINT NOT NULL DEFAULT 0,
  pktSwitchPort INT NOT NULL DEFAULT 0,
  pktContent MEDIUMTEXT,
  KEY pktCallID_index (pktCallID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.logger.RegistraionLogger (vbRegisterPacket_<week>)
DROP TABLE IF EXISTS vbRegisterPacket;
CREATE TABLE vbRegisterPacket (
  pktID BIGINT NOT NULL PRIMARY KEY,
  pktCallID VARCHAR(255) NOT NULL DEFAULT '',
  pktTimeStamp BIGINT NOT NULL DEFAULT 0,
  pktDirection SMALLINT NOT NULL DEFAULT 0,
  pktRemoteIP BIGINT NOT NULL DEFAULT 0,
  pktRemotePort INT NOT NULL DEFAULT 0,
  pktSwitchIP BIGINT NOT NULL DEFAULT 0,
  pktSwitchPort INT NOT NULL DEFAULT 0,
  pktContent MEDIUMTEXT,
  pktType INT NOT NULL DEFAULT 0,
  KEY pktCallID_index (pktCallID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- util.logger.SIPMessageLogger (vbSIPMessageLogger_<week>)
DROP TABLE IF EXISTS vbSIPMessageLogger;
CREATE TABLE vbSIPMessageLogger (
  msgID BIGINT NOT NULL PRIMARY KEY,
  msgpktTimeStamp BIGINT NOT NULL DEFAULT 0,
  msgFromUser VARCHAR(128) NOT NULL DEFAULT '',
  msgToUser VARCHAR(128) NOT NULL DEFAULT '',
  msgMessageType INT NOT NULL DEFAULT 0,
  msgEvent VARCHAR(1024) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- vbSequencer rows: one per table that a Repository's getTableName() returns (the reload check)
-- and per table whose change time or id sequence the code keeps there.
-- ---------------------------------------------------------------------------------------------
INSERT INTO vbSequencer (table_name) VALUES
  -- repository.Repository tables (getTableName())
  ('vbAccessNumberPinBatch'), ('vbBuddyList'), ('vbCadupDestCodeMap'), ('vbCallRate'), ('vbCallerID'),
  ('vbCallingID'), ('vbChangedUserInfo'), ('vbClient'), ('vbClientBalance'), ('vbClientGtwayType'),
  ('vbClientKeys'), ('vbClientMultiRatePlan'), ('vbClientPackageNumbers'), ('vbCodecPriority'),
  ('vbDestination'), ('vbDestinationRatePlan'), ('vbDID'), ('vbDIDCallingCard'), ('vbDIDOutgoing'),
  ('vbDIDOutgoingClient'), ('vbDIDRate'), ('vbFNFDetails'), ('vbForward'), ('vbGatewayPinBatch'),
  ('vbGtway'), ('vbIVRCurrency'), ('vbIVRLanguage'), ('vbMinPackAllowedDestination'), ('vbNonProxyIp'),
  ('vbPackage'), ('vbPackageGroup'), ('vbPackageHistory'), ('vbPartitionManagement'), ('vbPin'),
  ('vbPinBatch'), ('vbPortabilityCountryCode'), ('vbPortabilityRoute'), ('vbPrefixBasedRoute'),
  ('vbProfilePicture'), ('vbPushNotificationURL'), ('vbRatePlan'), ('vbRouteCallerID'), ('vbRoute'),
  ('vbRouteLCR'), ('vbRoutePercentage'), ('vbRouteQuality'), ('vbRouteTimeSlot'), ('vbRoutingTranslation'),
  ('vbSignupInfo'), ('vbSlot'), ('vbSpeedDialInfo'), ('vbStopFailOverCodes'), ('vbSubscription'),
  ('vbVendorDetails'), ('vbVmInbox'), ('vbVmUser'), ('vbWhiteOrBlackListIps'), ('vbMailContent'),
  -- tables read under another name than getTableName() (CodecPriorityRepository, FNFDestinationRatePlanRepository)
  ('vbAudioCodec'), ('vbFNFDestinationRatePlan'),
  -- other tables whose change time the code writes
  ('vbClientDetails'), ('vbRechargeCard'),
  -- id sequences (getNextSequenceId)
  ('vbAsteriskOrgChannel'), ('vbAsteriskTerChannel'), ('vbBillingActivity'), ('vbBlackListActivity'),
  ('vbGALMETIX'), ('vbGroupChat'), ('vbGroupChatDetails'), ('vbGroupChatPendingNotification'),
  ('vbIMEditedMessage'), ('vbIMMessageHistory'), ('vbLiveEvents'), ('vbPacket'), ('vbPayment'),
  ('vbPendingNotification'), ('vbPendingSubscriberList'), ('vbPushNotificationLog'),
  ('vbRegisterPacket'), ('vbRegistrationHistory'), ('vbResellerCDR'), ('vbRunningCall'),
  ('vbSIPMessageLogger'), ('vbStartAnswerRequest'), ('vbStopAnswerRequest'), ('vbStopOriginateRequest'),
  ('vbStop_Accounting_Request'), ('vbSuccessfulMediaIP');

SET FOREIGN_KEY_CHECKS = 1;
