/*
 * Reads the heartbeat settings file into HeartBeatConstant. When a remote signaling peer is
 * configured, it binds one UDP socket on the local address and starts ReceiverThread and
 * SenderThread; otherwise this node marks itself master without any exchange. loadConnectionParams
 * must run first because the bind uses the loaded local IP and port. The socket is kept in a
 * static field, and shutdown stops the sender and then the receiver.
 */
package redundancy;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class HeartBeatManager {

    static Logger logger = Logger.getLogger(HeartBeatManager.class);
    /**
     * Null until the constructor binds it; it stays null when no remote signaling peer is
     * configured or the bind fails.
     */
    public static DatagramSocket socket = null;

    public HeartBeatManager() {
        try {
            logger.debug("Loading from configuration file: " + HeartBeatConstant.propertyFileName);
            loadConnectionParams();

            // If the file is missing, remoteSignalingIP keeps its default and the port stays 0, so
            // the master branch is taken; if the file lacks the IP key, the IP is null and the
            // same branch is taken.
            if(HeartBeatConstant.remoteSignalingIP!=null && HeartBeatConstant.remoteSignalingPort>0){
            // A bind failure throws into the catch below, which only logs it; neither thread
            // starts and MY_STATUS keeps its current value.
            socket = new DatagramSocket(HeartBeatConstant.localPort,InetAddress.getByName(HeartBeatConstant.localIP));
            logger.debug("local_ip:" + HeartBeatConstant.localIP + ", local port:" + HeartBeatConstant.localPort + ", remote ip:" + HeartBeatConstant.remoteIP + ", remote port=" + HeartBeatConstant.remotePort
                    + ", public ip:" + HeartBeatConstant.publicIP + ", public port:" + HeartBeatConstant.publicPort);

            ReceiverThread.getInstance().start();
            SenderThread.getInstance().start();
            logger.debug("Packet sending interval:"+HeartBeatConstant.PACKET_SENDING_INTERVAL);
            logger.debug("Decision time span: "+HeartBeatConstant.DECISION_TIME_SPAN_MILIS);
            }else{
                logger.debug("did not get remote signaling ip and port....so setting current one as master");
                HeartBeatConstant.MY_STATUS=HeartBeatConstant.STATUS_IS_MASTER;
            }
        } catch (Exception ee) {
            logger.fatal("Exception at creating socket for master slave change over:", ee);
        }


    }

    /**
     * Optional keys keep their HeartBeatConstant defaults when absent, and most per-key parse
     * errors are logged and ignored. An exception that escapes a per-key try, such as an
     * unresolvable local_ip or a missing priority, jumps to the outer catch, and the keys after it
     * are not read.
     */
    public void loadConnectionParams() {
        FileInputStream fin = null;
        String key = null;
        try {
            Properties prop = new Properties();
            File posFile=new File(HeartBeatConstant.propertyFileName);
            if(posFile.exists()){
                fin = new FileInputStream(HeartBeatConstant.propertyFileName);
                prop.load(fin);

                key = HeartBeatConstant.key_localIP;
                String value = prop.getProperty(key);
                if (value != null) {
                    HeartBeatConstant.localIP = value;
                    // This is resolved without its own try, so a bad host name here aborts the
                    // rest of the load.
                    HeartBeatConstant.local_ip_address = InetAddress.getByName(HeartBeatConstant.localIP);
                }

                key=HeartBeatConstant.key_localPort;
                value=prop.getProperty(key);
                if(value!=null)
                {
                    try{
                        HeartBeatConstant.localPort=Integer.parseInt(value.trim());
                    }catch(Exception ee){
                        logger.fatal("Exception at setting local port:"+value,ee);
                    }
                }

                key=HeartBeatConstant.key_remoteIP;
                value=prop.getProperty(key);
                if(value!=null)
                {
                    try{
                        // The text is stored before resolving, so remoteIP keeps it even when
                        // resolution fails and remote_ip_address keeps its earlier value.
                        HeartBeatConstant.remoteIP = value;
                        HeartBeatConstant.remote_ip_address = InetAddress.getByName(HeartBeatConstant.remoteIP);
                        logger.debug("remote IP is:" + HeartBeatConstant.remoteIP);
                    }catch(Exception ee){
                        logger.fatal("Exception at setting remote ip:",ee);
                    }
                }else{
                    logger.fatal("Remove IP address value is null");
                }

                key=HeartBeatConstant.key_remotePort;
                value=prop.getProperty(key);
                if(value!=null)
                {
                    try{
                        // A non-numeric remote_port is ignored without logging and the earlier
                        // value stays; remote_signaling_port below behaves the same.
                        HeartBeatConstant.remotePort=Integer.parseInt(value.trim());
                        
                    }catch(Exception e){

                    }
                }


                // Assigned without a null check, so publicIP becomes null when the key is absent.
                HeartBeatConstant.publicIP =  prop.getProperty(HeartBeatConstant.key_publicIP);
                logger.debug("public  IP is:" + HeartBeatConstant.publicIP);

                key=HeartBeatConstant.key_publicPort;
                value=prop.getProperty(key);
                if(value!=null)
                {
                    try{
                        HeartBeatConstant.publicPort=Integer.parseInt(value.trim());
                    }catch(Exception ee){
                        logger.fatal("Exception at setting public port:"+value,ee);
                    }
                }

                // Null when the key is absent, which the constructor treats as no remote peer; an
                // unresolvable name keeps the text but leaves remoteSignalingIPAddress unset.
                HeartBeatConstant.remoteSignalingIP=prop.getProperty(HeartBeatConstant.key_remoteSignalingIP);
                if(HeartBeatConstant.remoteSignalingIP!=null){
                    try{
                        HeartBeatConstant.remoteSignalingIPAddress=InetAddress.getByName(HeartBeatConstant.remoteSignalingIP);
                    }catch(Exception e){

                    }// ignore if the ip cannot be resolved
                }

                key = HeartBeatConstant.key_remoteSignalingPort;
                value = prop.getProperty(key);
                if (value != null) {
                    try {
                        HeartBeatConstant.remoteSignalingPort = Integer.parseInt(value.trim());
                    } catch (Exception e) {
                    }
                }

                
                HeartBeatConstant.remoteMediaListenIP=prop.getProperty(HeartBeatConstant.key_remoteMediaListenIP);
                if(HeartBeatConstant.remoteMediaListenIP!=null){
                    try{
                         HeartBeatConstant.remoteMediaListenIPAddress=InetAddress.getByName(HeartBeatConstant.remoteMediaListenIP);
                    }catch(Exception ee){
                        logger.fatal("Exception at settign remote media ip:"+HeartBeatConstant.remoteMediaListenIP,ee);
                    }
                }

                key=HeartBeatConstant.key_remoteMediaListenPort;
                value=prop.getProperty(key);
                if(value!=null)
                {
                    try{
                    HeartBeatConstant.remoteMediaListenPort=Integer.parseInt(value.trim());
                    }catch(Exception ee){
                        logger.fatal("Exception at settign remote media listen port:"+HeartBeatConstant.remoteMediaListenPort);
                    }
                }

                // Both priorities are required: a missing key fails on trim and a non-number fails
                // to parse, and either ends the load in the outer catch with the two timing values
                // below left at their current values.
                HeartBeatConstant.my_priority=Integer.parseInt(prop.getProperty(HeartBeatConstant.VAR_NAME_my_priority).trim());
                HeartBeatConstant.remote_priority=Integer.parseInt(prop.getProperty(HeartBeatConstant.VAR_NAME_remote_priority).trim());


                value=prop.getProperty(HeartBeatConstant.var_name_packet_sending_interval);
                if(value!=null){
                    try{
                        // The file gives seconds, so packet_sending_interval_in_sec=5 becomes 5000
                        // ms; on a bad value the current interval stays.
                        HeartBeatConstant.PACKET_SENDING_INTERVAL=Integer.parseInt(value.trim())*1000;
                    }catch(Exception ee){
                        logger.fatal("Exception at settings packet sending time interval using default value:"+HeartBeatConstant.PACKET_SENDING_INTERVAL);
                    }
                }

                value=prop.getProperty(HeartBeatConstant.var_name_decision_time_span_milis);
                if(value!=null){
                    try{
                        // Uses the same seconds-to-milliseconds rule: 20 becomes 20000, replacing
                        // the 15000 ms default.
                        HeartBeatConstant.DECISION_TIME_SPAN_MILIS=Integer.parseInt(value.trim())*1000;
                    }catch(Exception ee){
                        logger.fatal("Exception at settings reponse timeout to  change master slave  using default value:"+HeartBeatConstant.DECISION_TIME_SPAN_MILIS);
                    }
                }
            }else{
                logger.debug("Configuration file '"+HeartBeatConstant.propertyFileName+"' does not found." );
            }//end of if

        } catch (Exception ee) {
            logger.fatal("Exception in reading configuration file :", ee);
        }finally{
            // fin is set only when the file exists, so this closes the stream on every path that
            // opened it.
            if(fin!=null){
                try{
                    fin.close();
                }catch(Exception p){
                    logger.fatal("Error while closeing configuration file:"+p.getMessage(),p);
                }
            }
        }
    }

    /**
     * Configures log4j from log4j.properties in the working directory before the constructor logs
     * anything; main returns as soon as the constructor does.
     */
    public static void main(String args[]) {
        try {
            PropertyConfigurator.configure("log4j.properties");
            new HeartBeatManager();
            
        } catch (Exception ex) {
            System.out.println("Exception in main class:" + ex);
            logger.error("Exception in main class:" + ex);
        }
    }

    /**
     * Stops the sender before the receiver; this method does not itself close the static socket.
     */
    public void shutdown(){
        SenderThread.getInstance().shutdown();
        ReceiverThread.getInstance().shutdown();
        
    }
}
