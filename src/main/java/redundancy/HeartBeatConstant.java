/*
 * Process-wide mutable settings and state for the master/slave heartbeat.
 * HeartBeatManager.loadConnectionParams overwrites the address, port, priority and timing fields
 * from the properties file named here, looked up by the key names defined here. Timing values are
 * held in milliseconds, while the file gives them in seconds. Status fields use the numeric codes
 * below, and each code has a matching text label.
 */
package redundancy;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class HeartBeatConstant {

    public static String localIP = "";
    public static int localPort = 0;
    public static String remoteIP = "";
    public static int remotePort = 0;
    public static String publicIP = "";
    public static int publicPort = 0;
    public static InetAddress local_ip_address;
    public static InetAddress remote_ip_address;
    /**
     * A relative path, resolved against the process's working directory.
     */
    public static final String propertyFileName="config/backup.cfg";
    public static String key_localIP = "local_ip";
    public static String key_localPort="local_port";
    public static String key_remoteIP="remote_ip";
    public static String key_remotePort="remote_port";
    public static String key_publicIP="public_ip";
    public static String key_publicPort="public_port";
    public static String key_remoteSignalingIP="remote_signaling_ip";
    public static String key_remoteSignalingPort="remote_signaling_port";
    public static String key_remoteMediaListenIP="remote_mediaListen_ip";
    public static String key_remoteMediaListenPort="remote_mediaListen_port";

    public static final String VAR_NAME_my_priority="my_priority";
    public static final String VAR_NAME_remote_priority="remote_priority";
    public static final String var_name_packet_sending_interval="packet_sending_interval_in_sec";
    public static final String var_name_decision_time_span_milis="response_timeout_to_change_master_slave_in_sec";

    public static boolean I_AM_MASTER = false;
    public static final int MAX_BUFFER_SIZE = 50;
    /**
     * Defaults of 3000 ms between packets and a 15000 ms decision span; the file's seconds values
     * times 1000 replace them.
     */
    public static int PACKET_SENDING_INTERVAL = 3000;
    public static int DECISION_TIME_SPAN_MILIS = 15 * 1000;

    /**
     * MY_STATUS starts as pending and REMOTE_STATUS as unreachable; HeartBeatManager sets
     * MY_STATUS to master when no remote signaling peer is configured.
     */
    public static final int STATUS_IS_PENDING = 0;
    public static final int STATUS_IS_MASTER = 1;
    public static final int STATUS_IS_SLAVE = 2;
    public static final int STATUS_REMOTE_IS_UNREACHABLE = 3;
    public static int MY_STATUS = STATUS_IS_PENDING;
    public static int REMOTE_STATUS = STATUS_REMOTE_IS_UNREACHABLE;

    public static final String PENDING = "pending";
    public static final String MASTER = "master";
    public static final String SLAVE = "slave";
    public static final String REMOTE_IS_UNREACHABLE = "remote is unreachable";
    public static long LAST_RECEIVED_PACKET_TIME = 0;
    public static long PROGRAM_START_TIME;
    public static int my_priority;
    public static int remote_priority;
    public static String remoteSignalingIP="";
    public static InetAddress remoteSignalingIPAddress=null;
    public static int remoteSignalingPort=0;
    public static String remoteMediaListenIP="";
    public static InetAddress remoteMediaListenIPAddress=null;
    public static int remoteMediaListenPort=0;
    
    /**
     * SimpleDateFormat keeps internal state, so this shared instance must not be used by several
     * threads at the same time.
     */
    public static DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
}
