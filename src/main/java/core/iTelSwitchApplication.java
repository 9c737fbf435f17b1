/*
 * Runs a UDP SIP signaling switch from start to stop. The private constructor reads the properties
 * file and binds the origination and termination sockets. main then reads the numeric-ID
 * configuration store, starts the worker singletons, timers, PinTimer chain and receiver threads,
 * and loops forever: every 30 seconds it logs queue sizes and counters, resets the counters and
 * re-reads both configuration sources. Nearly all state sits in static fields that other classes
 * read directly. sendSignalMessage is the shared send path, and shutDown stops the components,
 * waits for the CDR writers' running flags and exits.
 */
package core;

import billing.ActiveCall;
import billing.AuthorizationFailedStopAccountingThread;
import billing.AuthorizationProcessor;
import billing.CDRWriter;
import billing.FailedCDRCSVWriter;
import billing.FailedStopAccountingThread;
import billing.RunningCallDropThread;
import billing.SuccessfulCDRCSVWriter;
import billing.SuccessfulStopAccountingThread;

import lorreno.LorreNo;

import com.zenratix.SharedSecret;
import com.zenratix.SharedSecretDTO;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import renvaRex.util.DiameterUtil;

import dorriVan.util.RadiusUtil;

import factory.Responses;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import media.MediaServerMessageProcessor;

import messageprocessor.RTPPortRequest;
import messageprocessor.SIPProcessor;

import modulevalue.ModuleValueReqestProcessor;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import packetreceiver.UDPPacketReceiver;

import portability.PortabilitySubscriptionRepository;

import presence.IMBroadcastProcessor;
import presence.IMProcessor;
import presence.ImAndPresenceRetransmitter;
import presence.PushNotificationSenderThread;

import queuemanager.QueueManager;

import recharge.RechargeServer;

import redundancy.HeartBeatConstant;
import redundancy.HeartBeatManager;

import registrar.BuddyAndSubscriptionUpdater;
import registrar.NotifyMessageSender;
import registrar.PushURLUpdater;
import registrar.Registrar;
import registrar.RegistrationSender;

import repository.RepositoryManager;

import shutdown.ShutDownListener;
import shutdown.ShutDownService;

import timers.CallAuthorizationTimer;
import timers.DTMFTimerThread;
import timers.PinTimer;
import timers.TimeOutElement;
import timers.Timer;
import timers.TimerConstants;
import timers.TimerManager;

import util.MessageUtil;
import util.logger.EventLogger;
import util.logger.PacketLogger;
import util.logger.PacketLoggerDTO;

/**
 * Its constructor is private, and main creates the one instance kept in iTelSwitchApp. That
 * instance owns the heartbeat manager and the PinTimer list and registers itself as the
 * ShutDownListener. The remaining state is static so packet receivers, processors and timers can
 * read ports, sockets and media nodes without a reference to the instance.
 */
public class iTelSwitchApplication implements ShutDownListener {

    // Version Information
    public static final String VERSION = "7.0.5";
    /**
     * Padded with spaces because it is placed straight between VERSION and the rest of the
     * version, start and stop messages.
     */
    public static final String MINOR_VERSION = " minor 9 ";
    public final static String APPLICATION_NAME = "iTelSwitchPlus";
    /**
     * Built once at class load from the application name and VERSION joined by an underscore, as
     * raw default-charset bytes.
     */
    public final static byte owner[] = ("iTelSwitchPlus" + "_" + VERSION).getBytes();
    public final static byte session[] = "Sip Session".getBytes();
    /**
     * Shared by every caller of sendSignalMessage for the human-readable send time in registration
     * debug logs: underscore-separated year, short month name, day, hour, minute and second.
     */
    public static SimpleDateFormat df = new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss");
    public static final int NUMBER_OF_PROCESSING_THREAD = 1;
    public static iTelSwitchApplication iTelSwitchApp;
    static Logger logger = Logger.getLogger(iTelSwitchApplication.class);
    /**
     * Set from orgBindPort on every readConfigFromFile call. The constructor binds orgSocket to
     * it, and main binds the 20 extra receiver sockets on the ports just above it.
     */
    public static int orgPort = 0;
    /**
     * Set from terBindPort. When it equals orgPort and the two bind IP strings match, the
     * constructor reuses orgSocket for termination instead of binding a second socket.
     */
    public static int terPort = 0;
    public static int localMediaListenPort = 0;
    public static InetAddress localMediaListenIP;
    /**
     * Filled by main with timerSize Timer threads whose intervals double from timerStart, and
     * stopped one by one in shutDown.
     */
    public static Timer[] timerArray;
    /**
     * Created only after the configuration file has loaded and both sockets are bound. shutDown
     * treats null as a sign that construction did not get that far and exits at once.
     */
    HeartBeatManager manager = null;
    /**
     * PinTimers in ascending timeout order, as readConfigFromFile creates them. An empty list
     * marks the first load, and lowering the retransmission count removes entries from the end,
     * that is, the longest timeouts first.
     */
    ArrayList<PinTimer> pinTimerList = new ArrayList<>();
    /**
     * Stays -1 unless main finds a SharedSecretDTO for the signaling IP string and orgPort.
     */
    public static long sharedSecretID = -1;
    public static CallAuthorizationTimer callAuthTimer;
    public static Timer mediaPortTimer;
    public static Timer callBackFireTimer;
    /**
     * With timerStart at 500 the four timers tick at 500, 1000, 2000 and 4000 ms.
     */
    public static int timerSize = 4;
    public static int timerStart = 500;
    /**
     * mediaIPByte, mediaPublicIPByte, mediaPort and mediaIPInet are parallel arrays indexed by a
     * node's position in the mediaNode list, each sized to maxMediaLength.
     */
    public static byte[][] mediaIPByte = new byte[10][];
    public static byte[][] mediaPublicIPByte = new byte[10][];
    public static int[] mediaPort = new int[10];
    public static InetAddress[] mediaIPInet = new InetAddress[10];
    public static int mediaIndex = 0;
    public static final int maxMediaLength = 10;
    /**
     * Number of media slots filled by the last mediaNode load; slots at this index and above are
     * not current.
     */
    public static int mediaLength = 0;
    public static int regSenderBindPort = 0;
    public static String rechargeServerListenIP;
    public static int rechargeServerListenPort = 0;
    /**
     * Replaced by a newly built list on each reload rather than changed in place, so a reader
     * holding the old reference keeps a complete list.
     */
    public static ArrayList<InetAddress> regReceiverIPInetAddress = new ArrayList<>();
    static UDPPacketReceiver orgUDPPacketReceiver;
    static UDPPacketReceiver terUDPPacketReceiver;
    static Vector<UDPPacketReceiver> udpReceiverThreadList;
    /**
     * Bound once in the constructor and never rebound on reload; terSocket may refer to this same
     * object.
     */
    public static DatagramSocket orgSocket;
    public static DatagramSocket terSocket;
    /**
     * Scratch buffer of 2048 bytes allocated at the top of main, before anything can send.
     * sendSignalMessage writes the second-stage decoded packet into it.
     */
    protected static byte decodedData[];
    /**
     * Both counters are logged and reset to zero on each 30-second pass of main, so each log line
     * covers one interval.
     */
    public static long totalInviteReceived = 0;
    public static long totalInviteProcessed = 0;
    static RegistrationSender regSender;
    /**
     * Read in main from configuration ID 120. A missing or non-numeric value throws inside the
     * parse, the exception is swallowed and the flag stays false.
     */
    public static boolean allowMultiterminality = false;

    /**
     * Reads the properties file first, because the socket binds need orgPort, terPort and the bind
     * IP strings it sets. Any failure, including a port already in use, is logged and ends the
     * process with exit status 0.
     */
    private iTelSwitchApplication() {
        try {
            logger.debug("Loading from configuration file: " + ConfigurationConstants.configFile);
            readConfigFromFile(ConfigurationConstants.configFile);
            orgSocket = new DatagramSocket(orgPort, InetAddress.getByName(ConfigurationConstants.orgBindIPStr));
            // Both the IP string and the port must match to share one socket; binding a second
            // DatagramSocket to the same address and port would throw a BindException.
            if (ConfigurationConstants.terBindIPStr.equals(ConfigurationConstants.orgBindIPStr) == true && orgPort == terPort) {
                terSocket = orgSocket;
            } else {
                terSocket = new DatagramSocket(terPort, InetAddress.getByName(ConfigurationConstants.terBindIPStr));
            }
            // Gives realm the local origination bind IP bytes as a default.
            // readConfigurationFromDB replaces it only when ID 23 holds a non-blank value.
            ConfigurationConstants.realm = ConfigurationConstants.orgBindIP;
            // Create the list of extra receiver threads
            udpReceiverThreadList = new Vector<>();
            // Assigned last, so a shutDown reached from readConfigFromFile during construction
            // still finds it null.
            manager = new HeartBeatManager();
        } catch (Exception e) {
            logger.debug("Exception:", e);
            System.exit(0);
        }
    }

    /**
     * Pulls settings from the RadiusConfiguration singleton by numeric ID into
     * ConfigurationConstants and TimerConstants. It runs once at start and again on every
     * 30-second pass of main. A null value leaves the previous setting in place. Flags are true
     * only for the number 1, and a parse failure inside an inner try is logged while the old value
     * is kept. Reads without their own try (IDs 81, 85 and 96) send a non-numeric value to the
     * outer catch, which skips every read after that point.
     */
    private void readConfigurationFromDB() {
        try {
            RadiusConfiguration radConfig = RadiusConfiguration.getInstance();
            String value;
            boolean tempBooleanValue;
            // Expire time
            value = radConfig.getConfigurationValue(61L);
            if (value != null) {
                // Kept as the raw bytes of the string with no numeric check, so the text is used
                // exactly as stored.
                ConfigurationConstants.expires = value.getBytes();
            }
            // Call authentication status
            value = radConfig.getConfigurationValue(35L);
            if (value != null) {
                try {
                    // "1" gives true, while any other integer such as "0" or "2" gives false. Text
                    // such as "yes" throws, and the old value stays.
                    ConfigurationConstants.doAuthentication = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at processing Call Authentication  status:", ee);
                }
            }
            // Minute IVR play status
            value = radConfig.getConfigurationValue(4L);
            if (value != null) {
                try {
                    ConfigurationConstants.playMinutes = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at processing Minute IVR status:", ee);
                }
            }
            logger.debug("Minute IVR:" + ConfigurationConstants.playMinutes);

            // send challenge for register user
            value = radConfig.getConfigurationValue(56L);
            if (value != null) {
                try {
                    ConfigurationConstants.sendChallengeForRegisterdUser = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at processing send challenge status for registered user:", ee);
                }
            }
            // maxCall talk time
            value = radConfig.getConfigurationValue(15L);
            if (value != null) {
                try {
                    // Stored value is in seconds: 120 becomes 120000 ms. The long literal makes
                    // the product long before assignment.
                    ConfigurationConstants.maxTalkTime = Integer.parseInt(value) * 1000L;
                } catch (Exception ee) {
                    logger.fatal("Exception at processing Max Talk Time for a Call:", ee);
                }
            }

            // debuging status
            value = radConfig.getConfigurationValue(20L);
            // Defaults to false, so a missing debug value turns debug off on this pass rather than
            // keeping the previous state.
            tempBooleanValue = false;
            if (value != null) {
                try {
                    tempBooleanValue = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting debug  value:", ee);
                }
            }
            try {
                // Acts only on a change of state, compared against the old flag. Off to on touches
                // PacketLogger.getInstance() so the logger exists before senders see debug true,
                // and on to off shuts it down. For example, debug true and a null value calls
                // shutDown and leaves debug false.
                if (!ConfigurationConstants.debug) {
                    if (tempBooleanValue) {
                        PacketLogger.getInstance();
                    }

                } else {
                    if (!tempBooleanValue) {
                        PacketLogger.getInstance().shutDown();
                    }
                }
            } catch (Exception ee) {
                logger.fatal("Exception at Setting debug:", ee);
            }
            // Assigned after the transition check above, which needs the previous value.
            ConfigurationConstants.debug = tempBooleanValue;

            // log keeping time 
            String logStoreTime = radConfig.getConfigurationValue(16L);
            if (logStoreTime != null) {
                try {
                    // Held in days as stored, with no conversion.
                    ConfigurationConstants.messageLogKeepingTimeIndays = Integer.parseInt(logStoreTime);
                } catch (Exception ee) {
                    logger.fatal("Exception at getting log keeping time :", ee);
                }
            }

            // send out notify for unregistration
            value = radConfig.getConfigurationValue(18L);
            if (value != null) {
                try {
                    ConfigurationConstants.sendNotify = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting notify send status:", ee);
                }
            }
            // ivr number value
            value = radConfig.getConfigurationValue(11L);
            if (value != null) {
                ConfigurationConstants.ivrNumber = value;
            }

            // recharge access number
            value = radConfig.getConfigurationValue(47L);
            if (value != null) {
                ConfigurationConstants.rechargeAccessNumber = value;
            }
            value = radConfig.getConfigurationValue(54L);
            if (value != null) {
                try {
                    ConfigurationConstants.logCDRInFile = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting cdr logging value:", ee);
                }
            }
            // announce second or not for minute ivr
            value = radConfig.getConfigurationValue(12L);
            if (value != null) {
                try {
                    ConfigurationConstants.announceSecond = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting seconds announcement for minute ivr :", ee);
                }
            }

            //play fractional money in balence play
            value = radConfig.getConfigurationValue(14L);
            if (value != null) {
                try {
                    ConfigurationConstants.announceFractionalMoney = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting coin announcement at balance play :", ee);
                }
            }

            // The rotation time is read only while file CDR logging is on, so with logging off a
            // stored value is not picked up. Minutes become milliseconds: 15 gives 900000.
            if (ConfigurationConstants.logCDRInFile) {
                value = radConfig.getConfigurationValue(55L);
                if (value != null) {
                    try {
                        ConfigurationConstants.CDRFileRotationTimeInMillis = Integer.parseInt(value) * 60L * 1000L;
                    } catch (Exception ee) {
                        logger.fatal("Exception at getting cdr file rotation time   value:", ee);
                    }
                }
            }

            //realm
            value = radConfig.getConfigurationValue(23L);
            // A blank or whitespace-only value is ignored, leaving the constructor's default or
            // the last non-blank value.
            if (value != null && value.trim().length() > 0) {
                try {
                    ConfigurationConstants.realm = value.getBytes();
                } catch (Exception ee) {
                    logger.fatal("Exception at getting realm   value:", ee);
                }
            }

            value = radConfig.getConfigurationValue(57L);
            if (value != null) {
                try {
                    ConfigurationConstants.setFromUserFromDisplayName = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting display name as caller ID  value:", ee);
                }
            }

            value = radConfig.getConfigurationValue(58L);
            if (value != null) {
                try {
                    ConfigurationConstants.setGatewayUserNameAsCallerID = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting  fixed caller ID for gateway  value:", ee);
                }
            }

            value = radConfig.getConfigurationValue(60L);
            if (value != null) {
                try {
                    ConfigurationConstants.allowCallingCardForRegisterdUser = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting calling card for registered user  value:", ee);
                }
            }

            value = radConfig.getConfigurationValue(64L);
            if (value != null) {
                try {
                    // Stored value is in minutes and is multiplied by 60: 5 gives 300.
                    ConfigurationConstants.leaseTimeAtonce = Integer.parseInt(value) * 60;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting lease time at onece :", ee);
                }
            }

            value = radConfig.getConfigurationValue(59L);
            if (value != null) {
                try {
                    ConfigurationConstants.checkCallerIDfromPAssertedIdentity = (Integer.parseInt(value) == 1) ? true : false;
                } catch (Exception ee) {
                    logger.fatal("Exception at getting caller id from PAsserted identity  value:", ee);
                }

            }

            value = radConfig.getConfigurationValue(63L);
            if (value != null) {

                try {
                    // Seconds to milliseconds: 3 gives 3000. main reads this after the first
                    // database pass to build callBackFireTimer.
                    TimerConstants.CALL_BACK_CALL_DELAYED_INVITE = Integer.parseInt(value) * 1000;

                } catch (Exception ee) {
                    logger.fatal("Exception at getting callback invite delay time   value:", ee);
                }

            }
            value = radConfig.getConfigurationValue(62L);
            if (value != null) {

                try {
                    // Inter-digit timeout in seconds, stored as milliseconds: 4 gives 4000.
                    TimerConstants.DTMF_TIME_OUT = Integer.parseInt(value) * 1000;

                } catch (Exception ee) {
                    logger.fatal("Exception at getting inter digit timeout  value for DTMF digit:", ee);
                }

            }

            value = radConfig.getConfigurationValue(24L);
            // Ignores empty and whitespace-only values.
            if (value != null && value.trim().length() > 0) {

                ConfigurationConstants.stripFromCallerID = value;
            }

            value = radConfig.getConfigurationValue(78L);
            // Only an empty string is skipped here, so unlike the realm check a value made only of
            // spaces is accepted.
            if (value != null && value.length() > 0) {

                ConfigurationConstants.callForwardedShortCode = value;
            }
            value = radConfig.getConfigurationValue(79L);
            if (value != null && value.length() > 0) {

                ConfigurationConstants.packageDialingShortCode = value;
            }
            value = radConfig.getConfigurationValue(81L);
            if (value != null && value.length() > 0) {

                // No inner try, so a non-numeric value reaches the outer catch and the remaining
                // IDs are not read on this pass.
                ConfigurationConstants.delayFailedCDRWriting = (Integer.parseInt(value) == 1) ? true : false;
            }
            logger.debug("delayed writing:" + ConfigurationConstants.delayFailedCDRWriting);
            value = radConfig.getConfigurationValue(85L);
            if (value != null) {

                // No emptiness check: an empty string throws in the parse and, through the outer
                // catch, skips the rest of this pass. Seconds become milliseconds: 30 gives 30000.
                ConfigurationConstants.ringWaitTimeInMillis = Integer.parseInt(value) * 1000;
            }

            value = radConfig.getConfigurationValue(86L);
            if (value != null && value.length() > 0) {

                ConfigurationConstants.rechargeShortCode = value;
            }

            value = radConfig.getConfigurationValue(96L);
            if (value != null && value.length() > 0) {

                ConfigurationConstants.delaySuccessfulCDRWriting = (Integer.parseInt(value) == 1) ? true : false;
            }
            // When successful CDR writing is not delayed, the successful CSV flush interval
            // becomes 300000 ms and the buffer 512000 bytes. Nothing here sets them back if the
            // flag later turns true.
            if (false == ConfigurationConstants.delaySuccessfulCDRWriting) {
                ConfigurationConstants.successfulCSVSqlFileFlashTimeInMillis = 5 * 60 * 1000;
                ConfigurationConstants.successfulCSVFileBufferSize = 500 * 1024;
            }
            logger.debug("delayed successful cdr writing:" + ConfigurationConstants.delaySuccessfulCDRWriting);
        } catch (Exception ex) {
            logger.fatal("Exception in reading configuration  :", ex);
        }
    }

    /**
     * With "-v" as the first argument, prints the version and exits before any setup. Otherwise it
     * builds the instance, loads both configuration sources and starts the workers in a fixed
     * order. The packet receivers and the shutdown listener come last. Any startup exception logs
     * a fatal message and exits with status 0. The method then never returns, since the monitoring
     * loop has no exit.
     */
    public static void main(String[] args) {
        if (args != null && args.length > 0) {
            if (args[0].equalsIgnoreCase("-v")) {
                System.out.println(APPLICATION_NAME + " Version " + VERSION + " " + MINOR_VERSION);
                System.exit(0);
            }
        }
        try {
            decodedData = new byte[2048];
            // Runs before the constructor and before log4j is configured, so the call-ID seed and
            // repository exist before any packet is handled.
            MessageUtil.setRandomCallIDBytes();
            RepositoryManager.getInstance();
            // Loads log4j settings from log4j.properties, resolved against the working directory.
            PropertyConfigurator.configure("log4j.properties");
            logger.debug("Starting " + APPLICATION_NAME + " " + VERSION + " " + MINOR_VERSION + ".......  ");
            System.out.println("Starting " + APPLICATION_NAME + " " + VERSION + " " + MINOR_VERSION + " ......  ");
            iTelSwitchApp = new iTelSwitchApplication();
            // Runs after the constructor, so database values such as realm override the file-based
            // defaults set there.
            iTelSwitchApp.readConfigurationFromDB();
            try {
                allowMultiterminality = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(120L)) == 1 ? true : false;
            } catch (Exception ee) {
                // do nothing
            }
            logger.debug("Multiterminality allowed:" + allowMultiterminality);
            logger.debug("Configuration Loaded from Database");
            // externalAuthType comes from the properties file: 2 initialises DiameterUtil here,
            // while 1 initialises RadiusUtil inside readConfigFromFile.
            if (ConfigurationConstants.externalAuthType == 2) {
                DiameterUtil.getInstance();
            }
            RTPPortRequest.getInstance().start(); // start the rtp port getter from media servers
            AuthorizationProcessor.getInstance().start();
            ImAndPresenceRetransmitter.getInstance().start();
            NotifyMessageSender.getInstance();
            CDRWriter.getInstance().start();
            SuccessfulStopAccountingThread.getInstance().start();
            FailedCDRCSVWriter.getInstance().start();
            AuthorizationFailedStopAccountingThread.getInstance().start();
            // Responses.init runs after the accounting and CDR threads start and before the media,
            // IM and SIP processors.
            Responses.init();
            MediaServerMessageProcessor.getInstance().start();
            IMProcessor.getInstance().start();
            EventLogger.getInstance().start();
            SIPProcessor.getInstance().start();
            Registrar.getInstance().start();
            // Math.pow returns a double, so each interval is cast back to int: for i from 0 to 3
            // this gives 500, 1000, 2000 and 4000 ms.
            timerArray = new Timer[timerSize];
            for (int i = 0; i < timerSize; i++) {
                timerArray[i] = new Timer((int) (timerStart * Math.pow(2, i)));
                timerArray[i].start();
            }
            callAuthTimer = new CallAuthorizationTimer(500);
            callAuthTimer.start();
            mediaPortTimer = new Timer(400); // start the media port request timer
            mediaPortTimer.start();
            // Built after readConfigurationFromDB, so it uses the delay from ID 63 when one was
            // stored.
            iTelSwitchApplication.callBackFireTimer = new Timer(TimerConstants.CALL_BACK_CALL_DELAYED_INVITE);
            iTelSwitchApplication.callBackFireTimer.start();
            RegistrationSender.getInstance().start();
            RechargeServer.getInstance().start();
            int i = 0;
            DatagramSocket createdSocket;
            UDPPacketReceiver orgReceiver;
            try {
                // Binds 20 more sockets on the origination IP at orgPort+1 through orgPort+20;
                // orgPort 5060 gives 5061 to 5080. Each gets its own receiver marked dynamicKey
                // and kept in udpReceiverThreadList. Any bind failure ends the process.
                for (i = 0; i < 20; i++) {
                    createdSocket = new DatagramSocket(orgPort + i + 1, InetAddress.getByName(ConfigurationConstants.orgBindIPStr));
                    orgReceiver = new UDPPacketReceiver(createdSocket);
                    orgReceiver.start();
                    orgReceiver.dynamicKey = true;
                    udpReceiverThreadList.add(orgReceiver);
                }
            } catch (Exception e) {
                logger.debug("Exception:", e);
                System.exit(0);
            }
            ModuleValueReqestProcessor.getInstance();

            // Runs after all sockets are bound to the local address, then replaces the origination
            // and termination IP values the switch advertises with the signaling public IP.
            // readConfigFromFile sets those fields only while they are null, so later reloads keep
            // the public IP.
            if (null != ConfigurationConstants.signalingPublicIP && !(ConfigurationConstants.signalingPublicIP.equals(ConfigurationConstants.orgBindIPStr))) {
                ConfigurationConstants.orgBindIP = ConfigurationConstants.signalingPublicIP.getBytes();
                ConfigurationConstants.orgBindIPStr = ConfigurationConstants.signalingPublicIP;
                ConfigurationConstants.terBindIPStr = ConfigurationConstants.signalingPublicIP;
                ConfigurationConstants.terBindIP = ConfigurationConstants.signalingPublicIP.getBytes();
                logger.debug("changed org bind ip to:" + ConfigurationConstants.signalingPublicIP);
            }
            ActiveCall.getInstance();
            // The lookup uses orgBindIPStr after the substitution above, so it is keyed by the
            // public signaling IP when one differs from the bind IP.
            SharedSecretDTO dto = SharedSecret.getInstance().getSharedSecretDTO(ConfigurationConstants.orgBindIPStr, orgPort);
            if (dto != null) {
                sharedSecretID = dto.sharedSecretID;
            }
            // The main receivers start after the processors, timers and active-call store exist.
            // When terSocket is the same object as orgSocket, two receiver threads read from one
            // socket.
            orgUDPPacketReceiver = new UDPPacketReceiver(orgSocket);
            orgUDPPacketReceiver.start();
            terUDPPacketReceiver = new UDPPacketReceiver(terSocket);
            terUDPPacketReceiver.start();
            RunningCallDropThread.getInstance().start();
            IMBroadcastProcessor.getInstance().start();
            BuddyAndSubscriptionUpdater.getInstance();
            PushNotificationSenderThread.getInstance().start();
            // Registered last, so a shutdown request can only reach shutDown after every component
            // above has started.
            ShutDownService.getInstance().addShutDownListener(iTelSwitchApp);
        } catch (Exception e) {
            logger.fatal("Failed to start" + APPLICATION_NAME + " " + VERSION, e);
            System.exit(0);
        }
        logger.debug(APPLICATION_NAME + " " + VERSION + " " + MINOR_VERSION + " started successfully.");
        System.out.println(APPLICATION_NAME + " " + VERSION + " " + MINOR_VERSION + " started successfully.");
        // Each pass logs, resets counters, reloads configuration and runs cleanups, then sleeps
        // 30000 ms. The cycle is therefore at least 30 seconds plus the work.
        long refreshTime = 30 * 1000;
        while (true) {
            logger.debug("Total Received Invite:" + totalInviteReceived);
            logger.debug("toTal invite Forwarded:" + totalInviteProcessed);
            // Reset right after logging, so the next pass reports only what arrived during the
            // following interval.
            totalInviteReceived = 0;
            totalInviteProcessed = 0;
            logger.debug("Refresh Interval: " + refreshTime);
            logger.debug("OrgMap Size: " + QueueManager.m_OrgTable.size());
            logger.debug("TerMap Size: " + QueueManager.m_TerTable.size());
            logger.debug("Reg Queue Size: " + QueueManager.m_RegisterQueue.size());
            logger.debug("NonReg Size: " + QueueManager.m_NonRegisterQueue.size());
            logger.debug("Authorization Queue Size: " + QueueManager.m_authorizationQueue.size());
            logger.debug("Routing Queue Size: " + QueueManager.m_RoutingQueue.size());
            logger.debug("ActiveCallMap Size: " + QueueManager.m_ActiveCall.size());
            logger.debug("SuccessfulCDR Queue:" + QueueManager.m_successfulStopAccountingQueue.size());
            logger.debug("Failed CDR Queue:" + QueueManager.m_failedStopAccountingQueue.size());
            logger.debug("Duration Heap Size: " + TimerManager.getDurationHeapSize());
            logger.debug("Request Received: " + SIPProcessor.requestsReceived);
            logger.debug("Invite Received: " + SIPProcessor.inviteReceived);
            logger.debug("Ok Received: " + SIPProcessor.OKreceived);
            logger.debug("Push Notification Queue size:" + PushNotificationSenderThread.pushNotificationQueue.size());
            // Average over this interval, or -1 when nothing was counted. For example, an
            // INVITETIME of 600 over 200 invites logs 3. Integer division drops the remainder.
            logger.debug("Average time for invite forward: " + (SIPProcessor.inviteReceived > 0 ? SIPProcessor.INVITETIME / SIPProcessor.inviteReceived : -1));
            logger.debug("Average time for ok received: " + (SIPProcessor.OKreceived > 0 ? SIPProcessor.OKTime / SIPProcessor.OKreceived : -1));
            logger.debug("IM Message Queue size:" + QueueManager.m_IMMessageQueue.size());
            logger.debug("DTMF Queue Size: " + DTMFTimerThread.getInstance().getSize());
            logger.debug("AuthAndRouting Queue size: " + QueueManager.m_authorizationQueue.size());
            logger.debug("Dialog by IMEI Queue size: " + QueueManager.dialogByIMEI.size());
            logger.debug("reg packet queue size:" + QueueManager.m_regpacketQueue.size());
            logger.debug("buddyAndSubscription Queue size:" + BuddyAndSubscriptionUpdater.m_BuddyAndSubscriptionUpdaterQueue.size());
            logger.debug("pushURLUpdater Queue size:" + PushURLUpdater.getInstance().pushURLQueue.size());
            logger.debug("Last Running Call check time:" + RunningCallDropThread.lastSetUpClearingTime);
            // Cleared together with OKTime so the next averages start from zero counts.
            SIPProcessor.requestsReceived = 0;
            SIPProcessor.inviteReceived = 0;
            SIPProcessor.OKreceived = 0;
            SIPProcessor.OKTime = 0;
            // Both configuration sources are re-read on every pass. Socket binds and bind IPs set
            // on the first load stay as they are, while ports, media nodes, flags and the PinTimer
            // chain can change.
            iTelSwitchApp.readConfigFromFile(ConfigurationConstants.configFile);
            iTelSwitchApp.readConfigurationFromDB();
            // Stale registrations are cleaned only while sendNotify is on; expired publishes are
            // cleaned on every pass.
            if (ConfigurationConstants.sendNotify) {
                // First cleanup stale registrations
                Registrar.getInstance().cleanupExpiredRegistration();
            }
            logger.debug("Before cleanup publish called");
            Registrar.getInstance().cleanupExpiredPublish();
            logger.debug("After cleanup publish called");
            // Old portability data is cleared only when portabilityEnabled equals 1.
            if (RadiusConfigurationConstants.portabilityEnabled == 1) {
                PortabilitySubscriptionRepository.getInstance().clearOldData();
            }
            try {
                // An interrupt only cuts the sleep short; the loop goes straight on to the next
                // pass.
                Thread.sleep(refreshTime);
            } catch (InterruptedException e) {
            }

        }
    }

    @Override
    public void shutDown() {
        System.out.println(APPLICATION_NAME + " " + VERSION + " " + MINOR_VERSION + " is going to shutdown.....");
        // manager is still null when this is reached from readConfigFromFile inside the
        // constructor, for example when the configuration file is missing. In that case the
        // process exits before touching any component.
        if (manager == null) {
            System.exit(0);
        }
        manager.shutdown();
        int t = 0;
        IMBroadcastProcessor.getInstance().shutdown();
        AuthorizationProcessor.getInstance().shutdown();
        RTPPortRequest.getInstance().shutdown();
        IMProcessor.getInstance().shutdown();
        RegistrationSender.getInstance().shutdown();
        RechargeServer.getInstance().shutdown();
        ModuleValueReqestProcessor.getInstance().shutdown();
        Registrar.getInstance().shutdown();
        NotifyMessageSender.getInstance().shutdown();
        ImAndPresenceRetransmitter.getInstance().shutdown();
        BuddyAndSubscriptionUpdater.getInstance().shutdown();
        callAuthTimer.shutDown();
        callBackFireTimer.shutDown();
        SIPProcessor.getInstance().shutdown();
        if (orgUDPPacketReceiver != null) {
            orgUDPPacketReceiver.shutdown();
        }
        if (terUDPPacketReceiver != null) {
            terUDPPacketReceiver.shutdown();
        }

        UDPPacketReceiver reciver;
        // Walks exactly 20 entries, the number of extra receivers main creates.
        for (int i = 0; i < 20; i++) {
            reciver = udpReceiverThreadList.get(i);
            if (reciver != null) {
                reciver.shutdown();
            }
        }
        mediaPortTimer.shutDown();
        MediaServerMessageProcessor.getInstance().halt();
        for (int i = 0; i < timerSize; i++) {
            timerArray[i].shutDown();
        }

        // Stops every PinTimer the configuration loads created; their timeout queues stay in
        // TimerManager.
        for (t = 0; t < pinTimerList.size(); t++) {
            pinTimerList.get(t).shutDown();
        }
        SuccessfulStopAccountingThread.getInstance().shutdown();
        FailedCDRCSVWriter.getInstance().shutDown();
        AuthorizationFailedStopAccountingThread.getInstance().shutdown();
        CDRWriter.getInstance().shutdown();
        PacketLogger.getInstance().shutDown();
        EventLogger.getInstance().shutDown();
        RunningCallDropThread.getInstance().shutdown();
        // Polls every 500 ms, so the exit can lag the last writer by up to half a second.
        while (CDRWriter.running || SuccessfulStopAccountingThread.running || FailedStopAccountingThread.running || SuccessfulCDRCSVWriter.running) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // do nothing
            }
        }
        // RADIUS services are stopped only for externalAuthType 1, the same value that made
        // readConfigFromFile initialise RadiusUtil.
        if (ConfigurationConstants.externalAuthType == 1) {
            RadiusUtil.getInstance().shutdownAllRadiusServerice();
        }
        logger.debug(APPLICATION_NAME + " " + VERSION + " " + MINOR_VERSION + "shutting down successfully.");
        System.out.println(APPLICATION_NAME + " " + VERSION + " " + MINOR_VERSION + " shutting down successfully.");
        System.exit(0);
    }

    /**
     * Loads the properties file into ConfigurationConstants and this class's static fields. It is
     * called from the constructor and on every 30-second pass. Bind IPs and the signaling public
     * IP are taken only while still null, so the first load wins. Ports, media nodes and most
     * flags are re-read each time. A missing key keeps the previous value, with a log line. Any
     * exception stops the remaining keys for that pass but keeps those already set, and the stream
     * is always closed.
     */
    public void readConfigFromFile(String fileName) {
        FileInputStream fin = null;
        try {
            Properties prop = new Properties();
            File posFile = new File(fileName);
            if (posFile.exists()) {
                fin = new FileInputStream(fileName);
                prop.load(fin);
                String str;
                if (prop.containsKey("orgBindIP")) {
                    // Set only on the first load. main may later replace it with the signaling
                    // public IP, and that value must survive reloads.
                    if (ConfigurationConstants.orgBindIP == null) {
                        ConfigurationConstants.orgBindIPStr = prop.getProperty("orgBindIP");
                        ConfigurationConstants.orgBindIP = ConfigurationConstants.orgBindIPStr.getBytes();
                    }
                } else {
                    logger.fatal("No  Org Bind IP in Configuration File");
                }
                if (prop.containsKey("signalingPublicIP")) {
                    if (ConfigurationConstants.signalingPublicIP == null) {
                        ConfigurationConstants.signalingPublicIP = prop.getProperty("signalingPublicIP");
                        logger.debug("Signaling public ip is:" + ConfigurationConstants.signalingPublicIP);
                    }
                } else {
                    logger.fatal("No  signaling public IP in Configuration File");
                }
                if (prop.containsKey("orgBindPort")) {
                    str = prop.getProperty("orgBindPort");
                    // orgPort is re-parsed on each load, while the byte form in
                    // ConfigurationConstants keeps its first value.
                    orgPort = Integer.parseInt(str);
                    if (ConfigurationConstants.orgBindPort == null) {
                        ConfigurationConstants.orgBindPort = str.getBytes();
                    }
                } else {
                    logger.fatal("No Org  Bind Port in Configuration File");
                }
                if (prop.containsKey("terBindIP")) {
                    if (ConfigurationConstants.terBindIP == null) {
                        ConfigurationConstants.terBindIPStr = prop.getProperty("terBindIP");
                        ConfigurationConstants.terBindIP = ConfigurationConstants.terBindIPStr.getBytes();
                    }
                } else {
                    logger.fatal("No Ter Bind IP in Configuration File");
                }
                if (prop.containsKey("terBindPort")) {
                    str = prop.getProperty("terBindPort");
                    terPort = Integer.parseInt(str);
                    if (ConfigurationConstants.terBindPort == null) {
                        ConfigurationConstants.terBindPort = str.getBytes();
                    }
                } else {
                    logger.fatal("No Bind Port in Configuration File");
                }
                int tempMediaLength = 0;
                if (prop.containsKey("mediaNode")) {
                    String mediaIpStr = prop.getProperty("mediaNode");
                    // Expects semicolon-separated host:port pairs, e.g. "hostA:7000;hostB:7002",
                    // which fills slots 0 and 1 with ports 7000 and 7002 and sets mediaLength to
                    // 2. Each host is resolved with InetAddress.getByName. A token without a
                    // colon, or more than 10 tokens, throws out to the outer catch.
                    StringTokenizer stk = new StringTokenizer(mediaIpStr, ";");
                    String ipAndPort[];
                    byte[] ip;
                    int port;
                    while (stk.hasMoreTokens()) {
                        ipAndPort = stk.nextToken().split(":");
                        ip = ipAndPort[0].getBytes();
                        port = Integer.parseInt(ipAndPort[1]);
                        mediaIPByte[tempMediaLength] = ip;
                        mediaIPInet[tempMediaLength] = InetAddress.getByName(ipAndPort[0]);
                        mediaPort[tempMediaLength] = port;
                        tempMediaLength++;
                    }
                    // Set after the loop so the count grows only once the slots are filled. When
                    // the new list is shorter, slots at and above mediaLength still hold the older
                    // entries.
                    mediaLength = tempMediaLength;
                    logger.debug("Current Media Nodes:");
                    for (int i = 0; i < mediaLength; i++) {
                        logger.debug(new String(mediaIPByte[i]) + ":" + mediaPort[i]);
                    }
                } else {
                    logger.fatal("No media node IP in Configuration File");
                }
                tempMediaLength = 0;
                String mPIP = "mediaProxyPublicIP";
                if (prop.containsKey(mPIP)) {
                    String mediaIpStr = prop.getProperty(mPIP);
                    StringTokenizer stk = new StringTokenizer(mediaIpStr, ";");
                    String ips;

                    // The public IP list must have one entry per media node in the same order. A
                    // mismatch calls shutDown, which ends the process.
                    if (stk.countTokens() != mediaLength) {
                        logger.debug("Media public IP count is not equal to media node's IP");
                        shutDown();
                    }
                    while (stk.hasMoreTokens()) {
                        ips = stk.nextToken();
                        mediaPublicIPByte[tempMediaLength] = ips.getBytes();
                        tempMediaLength++;
                    }

                    logger.debug("Current Media public IP's  Nodes:");
                    for (int i = 0; i < tempMediaLength; i++) {
                        logger.debug(new String(mediaPublicIPByte[i]));
                    }
                } else {
                    logger.fatal("No Public media node IP in Configuration File setting media ip as public IP");
                    // Both names now point to the same array object, so later mediaNode loads fill
                    // both.
                    mediaPublicIPByte = mediaIPByte;

                }

                String str1;
                if (prop.containsKey("mediaListenPort")) {
                    str1 = prop.getProperty("mediaListenPort");
                    iTelSwitchApplication.localMediaListenPort = Integer.parseInt(str1);
                } else {
                    logger.fatal("No Media Listen  Port in Configuration File");
                }
                if (prop.containsKey("mediaListenIP")) {
                    str1 = prop.getProperty("mediaListenIP");
                    iTelSwitchApplication.localMediaListenIP = InetAddress.getByName(str1);
                } else {
                    logger.fatal("No Media Listen IP in Configuration File");
                }
                if (prop.containsKey("registraionSenderBindPort")) {
                    str1 = prop.getProperty("registraionSenderBindPort");
                    iTelSwitchApplication.regSenderBindPort = Integer.parseInt(str1);
                } else {
                    logger.fatal("No Registration Sender Bind Port in Configuration File");
                }
                rechargeServerListenIP = prop.getProperty(ConfigurationConstants.RECHARGE_SERVER_LISTEN_IP);
                // An absent port defaults to "0"; a non-numeric value throws out to the outer
                // catch.
                rechargeServerListenPort = Integer.parseInt(prop.getProperty(ConfigurationConstants.RECHARGE_SERVER_LISTEN_PORT, "0"));
                if (prop.containsKey("registrationReceiverIPList")) {
                    String regReceiverIP = prop.getProperty("registrationReceiverIPList");
                    StringTokenizer stk = new StringTokenizer(regReceiverIP, ";");
                    ArrayList<InetAddress> tempRegReceiverList = new ArrayList<>();
                    while (stk.hasMoreTokens()) {
                        tempRegReceiverList.add(InetAddress.getByName(stk.nextToken()));
                    }
                    // Assigned only after every address resolves, so a failing name leaves the
                    // previous list in use.
                    regReceiverIPInetAddress = tempRegReceiverList;
                } else {
                    logger.debug("No Registration Receivers IP  in Configuration File");
                }

                // Only "yes" in any letter case turns recording on; an absent key falls back to
                // noStr.
                ConfigurationConstants.recordMedia = prop.getProperty("recordMedia",
                        ConfigurationConstants.noStr).equalsIgnoreCase("yes");

                String lorreNoSenderHeaderStr, lorreNoKeysStr;
                if (prop.containsKey("lorreNoHeader")) {
                    lorreNoSenderHeaderStr = prop.getProperty("lorreNoHeader");
                    if (lorreNoSenderHeaderStr != null) {
                        // Needs a 0x or 0X prefix and an even total length, so the hex digits
                        // after the prefix also come in pairs. For example "0x0A1B" becomes "0A1B"
                        // and then the bytes 10 and 27.
                        if ((lorreNoSenderHeaderStr.startsWith("0x") || lorreNoSenderHeaderStr.startsWith("0X")) && lorreNoSenderHeaderStr.length() % 2 == 0) {
                            lorreNoSenderHeaderStr = lorreNoSenderHeaderStr.substring(2);
                            ConfigurationConstants.lorreNoHeader = convertHexToString(lorreNoSenderHeaderStr);
                        } else {
                            logger.debug("Invalid New Byte Saver Sender Header. Setting Old value :" + new String(ConfigurationConstants.lorreNoSenderHeader));
                        }
                    } else {
                        logger.debug("Invalid New Byte Saver Sender Header. Setting Old value :" + new String(ConfigurationConstants.lorreNoSenderHeader));
                    }
                }
                // Same prefix and even-length rule as the header. An absent key leaves the current
                // keys in place.
                lorreNoKeysStr = prop.getProperty("signalingKeys");
                if (lorreNoKeysStr != null) {
                    if ((lorreNoKeysStr.startsWith("0x") || lorreNoKeysStr.startsWith("0X")) && lorreNoKeysStr.length() % 2 == 0) {
                        lorreNoKeysStr = lorreNoKeysStr.substring(2);
                        ConfigurationConstants.lorreNoKeys = convertHexToString(lorreNoKeysStr);
                        logger.debug("Byte Saver Keys loaded.");
                    } else {
                        logger.debug("Invalid New Signaling Keys.");
                    }
                }

                ConfigurationConstants.CDRFilePath = prop.getProperty("cdrFilePath", ConfigurationConstants.CDRFilePath);
                // File.mkdir creates only the last path element, so each folder's parent must
                // already exist; the result is not checked.
                File cdrFolder = new File(ConfigurationConstants.CDRFilePath);
                if (!cdrFolder.exists()) {
                    cdrFolder.mkdir();
                }
                String tempCDRFilePath = prop.getProperty("tempCDRFilePath");
                if (tempCDRFilePath != null) {
                    ConfigurationConstants.TempCDRFilePath = tempCDRFilePath;
                }
                File tempcdrFolder = new File(ConfigurationConstants.TempCDRFilePath);
                if (!tempcdrFolder.exists()) {
                    tempcdrFolder.mkdir();
                }

                String tempcsvPath = prop.getProperty("debugAndCDRcsvPath");
                if (tempcsvPath != null) {
                    ConfigurationConstants.debugAndCdrCSVFolder = tempcsvPath;
                }
                File temptempcsvPathFolder = new File(ConfigurationConstants.debugAndCdrCSVFolder);
                if (!temptempcsvPathFolder.exists()) {
                    temptempcsvPathFolder.mkdir();
                }
                // Plain string concatenation, so the folder path and the extension must supply any
                // separator between them.
                File processedCDRFolder = new File(ConfigurationConstants.debugAndCdrCSVFolder + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension);
                if (!processedCDRFolder.exists()) {
                    processedCDRFolder.mkdir();
                }

                String tempsuccessfulSQLPath = prop.getProperty("successfulSQLPath");
                if (tempsuccessfulSQLPath != null) {
                    ConfigurationConstants.successfulCdrCSVFolder = tempsuccessfulSQLPath;
                }
                File tempsuccessfulSQLPathFolder = new File(ConfigurationConstants.successfulCdrCSVFolder);
                if (!tempsuccessfulSQLPathFolder.exists()) {
                    tempsuccessfulSQLPathFolder.mkdir();
                }
                File processedSuccessfulCDRFolder = new File(ConfigurationConstants.successfulCdrCSVFolder + ConfigurationConstants.debugAndCdrCSVProcessedFolderExtension);
                if (!processedSuccessfulCDRFolder.exists()) {
                    processedSuccessfulCDRFolder.mkdir();
                }
                // Kept so the count just read can be compared with the previous one to decide
                // whether PinTimers are added or removed.
                int oldMaxNumberOftime = ConfigurationConstants.maxNumberOfRestransmissionForPinCall;
                String maxNumberOfInviteRetransmission = prop.getProperty("maxNumberOfInviteRetransmissionForPinCall");
                if (maxNumberOfInviteRetransmission != null) {
                    try {
                        ConfigurationConstants.maxNumberOfRestransmissionForPinCall = Integer.parseInt(maxNumberOfInviteRetransmission);
                    } catch (Exception ee) {
                        logger.debug("Exception at setting max Number of Invite Retransmission for pin call....setting default 8 times:", ee);
                        ConfigurationConstants.maxNumberOfRestransmissionForPinCall = 8;

                    }
                }

                // The three timing values are read only while no PinTimer exists, that is, on the
                // first load; later edits to them take effect only after a restart.
                if (pinTimerList.size() == 0) {
                    String maxInviteRetransmissionTimeOut = prop.getProperty("maxInviteRetransmissionTimeOutForPinCallInMS");
                    if (maxInviteRetransmissionTimeOut != null) {
                        try {
                            ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall = Integer.parseInt(maxInviteRetransmissionTimeOut);
                        } catch (Exception ee) {
                            logger.debug("Exception at setting max Number of Invite Retransmission for pin call....setting default 1 sec:", ee);
                            ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall = 1000;

                        }
                    }
                    String minInviteRetransmissionTimeOut = prop.getProperty("minInviteRetransmissionTimeOutForPinCallInMS");
                    if (minInviteRetransmissionTimeOut != null) {
                        try {
                            ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall = Integer.parseInt(minInviteRetransmissionTimeOut);
                        } catch (Exception ee) {
                            logger.debug("Exception at setting min  Number of Invite Retransmission for pin call....setting default 100 ms:", ee);
                            ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall = 100;

                        }
                    }

                    String multiplierForEachIteration = prop.getProperty("timeToIncreaseDecreaseForEachRetransmissionInMS");
                    if (multiplierForEachIteration != null) {
                        try {
                            ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission = Integer.parseInt(multiplierForEachIteration);
                        } catch (Exception ee) {
                            logger.debug("Exception at setting increase/decrease timer for  Invite Retransmission for pin call....setting default 200 ms:", ee);
                            ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission = 200;
                        }
                    }
                }

                int time;
                int timeOut = 500;
                // Builds a chain of PinTimers at cumulative timeouts from 500 ms. With increase
                // 200, max 1000 and count 8, the loop runs k from 1 to 7 with steps 200, 400, 600,
                // 800, 1000, 1000 and 1000. That gives timers at 700, 1100, 1700, 2500, 3500, 4500
                // and 5500, numbered 2 to 8, and 5500 becomes the invite route timeout. On a later
                // increase the same steps are recomputed and only new timeouts get timers.
                if (pinTimerList.size() == 0 || oldMaxNumberOftime < ConfigurationConstants.maxNumberOfRestransmissionForPinCall) { // first time or increased
                    for (int k = 1; k < ConfigurationConstants.maxNumberOfRestransmissionForPinCall; k++) {
                        time = k * ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission;
                        // A positive increase caps each step at the maximum. Zero or a negative
                        // increase adds 500 and floors the step at the minimum: with -100 and
                        // minimum 100, k=1 gives 400 and k=5 gives 100.
                        if (ConfigurationConstants.increaseRetransmissionTimeAtEachRetransmission > 0) {
                            if (time > ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall) {
                                time = ConfigurationConstants.maxInviteRetransmissionTimeOutTimeForPinCall;
                            }
                        } else {
                            time = 500 + time;
                            if (time < ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall) {
                                time = ConfigurationConstants.minInviteRetransmissionTimeOutTimeForPinCall;
                            }
                        }
                        timeOut += time;
                        // A timeout already in the map already has its queue and PinTimer, so
                        // repeating a value never starts a second timer for it.
                        if (TimerManager.pinTimerQueueByTimeOut.get(timeOut) == null) {
                            TimerManager.pinTimerQueueByTimeOut.put(timeOut, new LinkedBlockingQueue<TimeOutElement>());
                            PinTimer pinTimer = new PinTimer(timeOut, k + 1);
                            pinTimer.start();
                            pinTimerList.add(pinTimer);
                        }
                    }
                    ConfigurationConstants.inviteRouteTimeOutForPinCall = timeOut;
                } else if (oldMaxNumberOftime > ConfigurationConstants.maxNumberOfRestransmissionForPinCall) { // just reduced
                    logger.debug("old number of time:" + oldMaxNumberOftime);
                    logger.debug("current  number of time:" + ConfigurationConstants.maxNumberOfRestransmissionForPinCall);
                    for (int i = oldMaxNumberOftime; i > ConfigurationConstants.maxNumberOfRestransmissionForPinCall; i--) {
                        logger.debug("removing timer:" + (i - 1));
                        PinTimer timer = pinTimerList.remove(pinTimerList.size() - 1);
                        logger.debug("removing timer of timeout interval:" + timer.timeOutInterval);
                        timer.shutDown();
                        TimerManager.pinTimerQueueByTimeOut.remove(timer.timeOutInterval);
                    }
                    ConfigurationConstants.inviteRouteTimeOutForPinCall = pinTimerList.get(pinTimerList.size() - 1).timeOutInterval;
                }
                logger.debug(" invite time out for pin call:" + ConfigurationConstants.inviteRouteTimeOutForPinCall);
                String pushSend = prop.getProperty("pushSendTimeForNoResponseCallInSec");
                if (pushSend != null) {
                    try {
                        // Stored value is in seconds and kept as milliseconds: 7 gives 7000. A
                        // non-numeric value gives 5000.
                        ConfigurationConstants.pushSendTimeForNoResponseCallInSec = Integer.parseInt(pushSend) * 1000;
                    } catch (Exception ee) {
                        logger.debug("Exception at setting push send time for invite retransmission  for pin call....setting default 5 sec:", ee);
                        ConfigurationConstants.pushSendTimeForNoResponseCallInSec = 5 * 1000;

                    }
                }

                String maxMessageRetransmissionTime = prop.getProperty("maxNumberOfMessageRetransmissionTimes");
                if (maxMessageRetransmissionTime != null) {
                    try {
                        ConfigurationConstants.numberOfTimesToRetransmitMessage = Integer.parseInt(maxMessageRetransmissionTime);
                    } catch (Exception ee) {
                        logger.debug("Exception at setting max Number of Message  Retransmission ....setting default 10 times:", ee);
                        ConfigurationConstants.numberOfTimesToRetransmitMessage = 10;

                    }
                }
                String value = prop.getProperty("registrationDebug");
                // Only "yes" in any case enables it, and an absent key turns it off on this load.
                boolean debug = value != null && value.equalsIgnoreCase("yes");
                ConfigurationConstants.enableRegisterDebug = debug;
                logger.debug(" registration debug:" + ConfigurationConstants.enableRegisterDebug);
                value = prop.getProperty("sendRingingForPushCall");
                ConfigurationConstants.sendRigingForPushCall = value != null && value.equalsIgnoreCase("yes");
                logger.debug(" Ringing for push call:" + ConfigurationConstants.sendRigingForPushCall);

                // Changed only when the key is present, unlike the push-call ringing flag above,
                // which falls back to false when absent.
                value = prop.getProperty("sendAutomaticOnlineOfflineNotification");
                if (value != null) {
                    ConfigurationConstants.sendAutomaticOnlineOfflineNotification = value.equalsIgnoreCase("yes");
                }
                logger.debug(" Send Automatic Online Offline notification to All:" + ConfigurationConstants.sendAutomaticOnlineOfflineNotification);

                value = prop.getProperty("dialedNumberFromReqURI");
                ConfigurationConstants.dialedNumberFromRequestURI = value != null && value.equalsIgnoreCase("yes");
                logger.debug(" Dialed Number from Request URI:" + ConfigurationConstants.dialedNumberFromRequestURI);
                value = prop.getProperty("appInstallNotificationMessage");
                if (value != null) {
                    ConfigurationConstants.imAppInstallNotificationMessage = value;
                }

                value = prop.getProperty("externalAuthType");
                if (value != null) {
                    try {
                        // A non-numeric value is ignored and the previous type stays.
                        ConfigurationConstants.externalAuthType = Integer.parseInt(value);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                logger.debug(" External Auth Type :" + ConfigurationConstants.externalAuthType);
                // Calls RadiusUtil.getInstance on every load while the type is 1; the Diameter
                // counterpart is set up only once, in main.
                if (ConfigurationConstants.externalAuthType == 1) {
                    RadiusUtil.getInstance();
                }
                value = prop.getProperty("sendBroadCastMessage");
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.sendBroadCastMessage = value.equalsIgnoreCase("yes");
                }

                value = prop.getProperty("enableCodecConversion");
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.enableCodecConversion = value.equalsIgnoreCase("yes");
                }

                value = prop.getProperty("enableIMEIRestriction");
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.enableIMEIRestriction = value.equalsIgnoreCase("yes");
                }
                value = prop.getProperty("switchMediaAtSendReciveRatioBelow");
                if (value != null && value.trim().length() > 0) {

                    // No inner try: a non-numeric ratio ends this load through the outer catch,
                    // skipping every key after it.
                    ConfigurationConstants.switchMediaBelowSendReceiveRatio = Integer.parseInt(value);
                }
                value = prop.getProperty("voiceMailExtension");
                if (value != null) {
                    ConfigurationConstants.voicemailShortCode = value;
                }
                value = prop.getProperty("voiceMailRecordingTime");
                if (value != null) {
                    ConfigurationConstants.voiceMailDuration = Integer.parseInt(value);
                }
                value = prop.getProperty("voiceMailStoreLocation");
                if (value != null) {
                    ConfigurationConstants.voiceMailStoreLocation = value;
                }
                value = prop.getProperty("insertRegHistoryWithoutLocation");
                ConfigurationConstants.insertRegHistoryWithoutLocation = value != null && value.equalsIgnoreCase("yes");
                // Read with Properties.get and a cast; blank values keep the earlier prefix.
                String prefixBeforeNumber = (String) prop.get("addPrefixBeforePortableNumber");
                if (prefixBeforeNumber != null && prefixBeforeNumber.trim().length() > 0) {
                    ConfigurationConstants.addPrefixBeforePortableNumber = prefixBeforeNumber;
                }

                value = prop.getProperty("externalRegistrarIP");
                // Forwarding is switched on only when both the IP and a numeric port are present.
                // A port that fails to parse clears both, while an absent port keeps the IP
                // without turning forwarding on.
                if (value != null && value.trim().length() > 0) {
                    ConfigurationConstants.externalRegistrarIP = value;
                    value = prop.getProperty("externalRegistrarPort");
                    if (value != null && value.trim().length() > 0) {
                        try {
                            ConfigurationConstants.externalRegistrarPort = Integer.parseInt(value);
                            ConfigurationConstants.forwardRegistrationToOtherServer = true;
                        } catch (Exception ee) {
                            ConfigurationConstants.externalRegistrarIP = null;
                            ConfigurationConstants.externalRegistrarPort = 0;
                        }
                    }
                }
                value = prop.getProperty("localConfigListeningPort");
                if (value != null && value.trim().length() > 0) {
                    try {
                        ConfigurationConstants.localConfigListeningPort = Integer.parseInt(value);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            } else {
                logger.debug("Configuration file '" + fileName + "' does not found.");
                // A missing file calls shutDown. During construction, manager is still null there,
                // so the process exits at once.
                shutDown();
            }
        } catch (Exception ee) {
            // Keys handled before the failing one keep their new values; the rest keep their old
            // ones until the next pass.
            logger.fatal("Exception in reading configuration file :", ee);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception p) {
                    logger.fatal("Error while closeing configuration file:" + p.getMessage(), p);
                }
            }
        }
    }

    /**
     * Sends one packet, but does nothing for a null packet or when HeartBeatConstant.MY_STATUS is
     * not 1. With debug on, a copy of the content is logged after the send, decoded through
     * LorreNo when the data starts with its sender header. A packet with a session ID is queued
     * for the packet logger with call ID, direction and both endpoints. Without one, it is written
     * to the debug log only when registration debug is on. Send or logging errors are logged, not
     * thrown.
     */
    public static void sendSignalMessage(DatagramSocket senderSocket, DatagramPacket packet, String sessionID, short direction) {
        if (packet == null) {
            return;
        }
        if (HeartBeatConstant.MY_STATUS != 1) {
            logger.debug("Not sending the message as My status is :" + HeartBeatConstant.MY_STATUS);
            return;
        }
        try {
            senderSocket.send(packet);
            // Logging needs debug on plus either a session ID or registration debug; plain debug
            // alone does not log packets without a session ID.
            if (ConfigurationConstants.debug && (sessionID != null || ConfigurationConstants.enableRegisterDebug)) {
                byte packetData[] = packet.getData();
                int packetLength = packet.getLength();
                PacketLoggerDTO pdto = new PacketLoggerDTO();
                if (LorreNo.getInstance().isLorreNoSenderHeader(packetData, 0)) {
                    // The scratch copy is sized to the whole packet buffer, which holds at least
                    // packetLength bytes.
                    byte oldData[] = new byte[packetData.length];
                    int decodedLength = LorreNo.getInstance().decodeSentData(packetData, 0, packetLength, oldData, 0, false);
                    // If the first decode leaves data that still starts with the LorreNo header,
                    // the original packet is decoded again with the flag set to true into the
                    // shared decodedData buffer.
                    if (LorreNo.getInstance().isLorreNoHeader(oldData, 0)) {
                        decodedLength = LorreNo.getInstance().decodeSentData(packetData, 0, packetLength, decodedData, 0, true);
                        pdto.m_content = MessageUtil.copy(decodedData, 0, decodedLength);
                    } else {
                        pdto.m_content = MessageUtil.copy(oldData, 0, decodedLength);
                    }
                } else {
                    pdto.m_content = MessageUtil.copy(packetData, 0, packetLength);
                }
                if (sessionID != null) {
                    pdto.m_callId = sessionID;
                    pdto.m_direction = direction;
                    pdto.m_timeStamp = System.currentTimeMillis();
                    pdto.m_remoteIP = packet.getAddress().getHostAddress();
                    pdto.m_remotePort = packet.getPort();
                    pdto.m_switchIP = senderSocket.getLocalAddress().getHostAddress();
                    pdto.m_switchPort = senderSocket.getLocalPort();
                    // Handed to the packet logger's queue with offer, so the sending thread does
                    // not wait on it.
                    QueueManager.m_packetQueue.offer(pdto);
                } else {
                    // Reached only when registration debug is on and no session ID was given; the
                    // content is written straight to the log with the send time.
                    logger.debug("Sending SIP Message to IP:" + packet.getAddress() + ":" + packet.getPort() + " at:" + System.currentTimeMillis() + " in format" + df.format(System.currentTimeMillis()) + "\n" + new String(pdto.m_content, 0, pdto.m_content.length));
                }
            }
        } catch (Exception ex) {
            logger.fatal("Error while sending  message:" + ex.getMessage(), ex);
        }
    }

    /**
     * Turns a string of hex digit pairs into bytes, high nibble first, accepting both letter
     * cases: "0A1B" gives the bytes 10 and 27. The input length must be even because each step
     * reads two characters; both callers check this before the prefix is removed.
     */
    public static byte[] convertHexToString(String hexString) {
        byte headerValue[] = null;
        headerValue = new byte[hexString.length() / 2];
        int ch;
        for (int i = 0; i < hexString.length(); i = i + 2) {
            ch = hexString.charAt(i);
            if (ch >= '0' && ch <= '9') {
                ch = ch - '0';
            } else if (ch >= 'A' && ch <= 'F') {
                ch = ch - 'A' + 10;
            } else if (ch >= 'a' && ch <= 'f') {
                ch = ch - 'a' + 10;
            }
            headerValue[i / 2] = (byte) (ch & 0xf);
            ch = hexString.charAt(i + 1);
            if (ch >= '0' && ch <= '9') {
                ch = ch - '0';
            } else if (ch >= 'A' && ch <= 'F') {
                ch = ch - 'A' + 10;
            } else if (ch >= 'a' && ch <= 'f') {
                ch = ch - 'a' + 10;
            }
            // Shifts the first digit into the high four bits and ORs in the second. For "7F", 7
            // shifted gives 0x70, OR 0xF gives 127. For "FF" the result is 255, which is stored as
            // the byte -1.
            headerValue[i / 2] = (byte) (((headerValue[i / 2] << 4)) | (byte) (ch & 0xf));
        }
        return headerValue;
    }
}
