/*
 * Runs the local side of an active/passive takeover loop. Each pass reads MY_STATUS and
 * REMOTE_STATUS from HeartBeatConstant, which ReceiverThread updates. It may run up_interface.sh
 * through bash and move this host to active, then sends MY_STATUS as one byte to the remote
 * heartbeat address and sleeps PACKET_SENDING_INTERVAL. When it takes over after remote silence or
 * a double-active clash, changeSocketConnection rebinds the application's signaling socket to the
 * public IP and port. The socket and remote address come from HeartBeatManager and
 * HeartBeatConstant, so they must be set before getInstance is first called.
 */
package redundancy;

import core.ConfigurationConstants;
import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import org.apache.log4j.Logger;

public class SenderThread extends Thread{
	private final static int WAITING_TIME_AFTER_INTERFACE_COMMAND_EXECUTE=10000;
	private final static String BIN_BASH_DIRECTORY_LOCATION="/bin/bash";
	private final static String INTERFACE_UP_SH_FILE_NAME="up_interface.sh";	
	static Logger		logger				= Logger.getLogger(SenderThread.class);
	private DatagramSocket senderSocket;
	private DatagramPacket sendPacket;
	byte[] data=new byte[50];
	private boolean waitControl;
	static SenderThread requestlistener = null;

	public static synchronized SenderThread getInstance() {
		if (requestlistener == null)
			createInstance();
		return requestlistener;
	}

	private static synchronized void createInstance() {
		if (requestlistener == null)
			requestlistener = new SenderThread();
	}

	private SenderThread() {
		logger.debug("Creating SenderThread");
		senderSocket=HeartBeatManager.socket;		
		sendPacket=new DatagramPacket(data, data.length);
		sendPacket.setAddress(HeartBeatConstant.remote_ip_address);
		sendPacket.setPort(HeartBeatConstant.remotePort);
		// Only byte 0 of data goes out. The packet wraps the data array, so writing data[0] on
		// each pass changes what is sent.
		sendPacket.setLength(1);
		waitControl=true;
		logger.debug("Created SenderThread");
	}
	public void run(){
		waitControl=true;
		// status codes: 0 passive, 1 active, 2 conflict, 3 remote not responding
		while(waitControl){
			long currentTimeMillis=System.currentTimeMillis();
			try{
				if(HeartBeatConstant.MY_STATUS!=1){
					// When both sides are passive after the startup window, only the
					// higher-priority side brings its interface up, so equal priorities leave both
					// passive. This path does not rebind the application socket.
					if(HeartBeatConstant.MY_STATUS==0 && HeartBeatConstant.REMOTE_STATUS==0 && currentTimeMillis-HeartBeatConstant.PROGRAM_START_TIME>HeartBeatConstant.DECISION_TIME_SPAN_MILIS){
						if(HeartBeatConstant.my_priority>HeartBeatConstant.remote_priority){
							try {
								ProcessBuilder process=new ProcessBuilder(BIN_BASH_DIRECTORY_LOCATION, INTERFACE_UP_SH_FILE_NAME);
							 	Process p=process.start();
							 	p.waitFor();
							 	sleep(WAITING_TIME_AFTER_INTERFACE_COMMAND_EXECUTE);
								HeartBeatConstant.MY_STATUS=1;
							}catch(Exception ex){
								logger.error("[Time:"+HeartBeatConstant.formatter.format(new Date(currentTimeMillis+WAITING_TIME_AFTER_INTERFACE_COMMAND_EXECUTE))+"] Error while running file "+INTERFACE_UP_SH_FILE_NAME+":"+ex);
							}
						}			
					}else if((HeartBeatConstant.REMOTE_STATUS==1) && (HeartBeatConstant.MY_STATUS==0)){					
						// A passive host that sees the peer active marks itself 2. From then on,
						// only the silence check below can make it active.
						HeartBeatConstant.MY_STATUS=2;
					}else if(currentTimeMillis- HeartBeatConstant.LAST_RECEIVED_PACKET_TIME>HeartBeatConstant.DECISION_TIME_SPAN_MILIS){	
						logger.debug("[Time:"+HeartBeatConstant.formatter.format(new Date(currentTimeMillis))+"] "+HeartBeatConstant.DECISION_TIME_SPAN_MILIS/1000+ " seconds since remote host is not responding...");
						HeartBeatConstant.REMOTE_STATUS=3;
						try {
							ProcessBuilder process=new ProcessBuilder(BIN_BASH_DIRECTORY_LOCATION, INTERFACE_UP_SH_FILE_NAME);
						 	Process p=process.start();
						 	p.waitFor();
							logger.debug("Executed the command:"+process.command().get(0));
						 	sleep(WAITING_TIME_AFTER_INTERFACE_COMMAND_EXECUTE);
							HeartBeatConstant.MY_STATUS=1;
							changeSocketConnection();
						}catch(Exception ex){
							logger.error("[Time:"+HeartBeatConstant.formatter.format(new Date(currentTimeMillis))+"] Error while running file "+INTERFACE_UP_SH_FILE_NAME+":"+ex);
						}
					}									
				}else{														
					// When already active, the peer is marked down on silence. If the peer also
					// reports active, the higher-priority side re-runs the script and stays active
					// while the other drops to 2.
					if(currentTimeMillis- HeartBeatConstant.LAST_RECEIVED_PACKET_TIME>HeartBeatConstant.DECISION_TIME_SPAN_MILIS &&  HeartBeatConstant.REMOTE_STATUS!=3){
						HeartBeatConstant.REMOTE_STATUS=3;
					}			
					if(HeartBeatConstant.REMOTE_STATUS==1 ){
						HeartBeatConstant.MY_STATUS=2;
						if(HeartBeatConstant.my_priority>HeartBeatConstant.remote_priority){
							try { 
						 	ProcessBuilder process=new ProcessBuilder(BIN_BASH_DIRECTORY_LOCATION, INTERFACE_UP_SH_FILE_NAME);
						 	Process p=process.start();
						 	p.waitFor();
						 	sleep(WAITING_TIME_AFTER_INTERFACE_COMMAND_EXECUTE);
							HeartBeatConstant.MY_STATUS=1;
							changeSocketConnection();
							}catch(Exception ex){
								logger.error("[Time:"+HeartBeatConstant.formatter.format(new Date(currentTimeMillis))+"] Error while running file "+INTERFACE_UP_SH_FILE_NAME+":"+ex);
							}
					 	}else{
							HeartBeatConstant.MY_STATUS=2;
						}
					}
				}

				data[0] = (byte) (HeartBeatConstant.MY_STATUS  & 0xFF);
				try {
					senderSocket.send(sendPacket);
				} catch (Exception ee) {
					// Send errors are not logged while the peer is marked as not responding.
					if(HeartBeatConstant.REMOTE_STATUS!=3)
						logger.fatal("Exception at sending packet to remote server:",ee);
				}
				logger.debug("[Time:"+HeartBeatConstant.formatter.format(new Date(currentTimeMillis))+"] packet sent from local host:"+(data[0]&0xFF));
				logger.debug("[Time:"+HeartBeatConstant.formatter.format(new Date(currentTimeMillis))+"] My status is:"+HeartBeatConstant.MY_STATUS);
				logger.debug("[Time:"+HeartBeatConstant.formatter.format(new Date(currentTimeMillis))+"] Remote status is:"+HeartBeatConstant.REMOTE_STATUS);				

				sleep(HeartBeatConstant.PACKET_SENDING_INTERVAL);

			}catch(Exception ex){
				logger.error("Exception thrown SenderThread class:",ex);
			}
		}									
	}	
	/**
	 * The new socket is bound before the old one is touched, so a bind failure is only logged and
	 * the application keeps its current socket. The swap happens only when an original socket
	 * exists.
	 */
	private void changeSocketConnection(){
		try{
			DatagramSocket socket =new DatagramSocket(HeartBeatConstant.publicPort, InetAddress.getByName(HeartBeatConstant.publicIP));
			if(iTelSwitchApplication.orgSocket!=null){
				DatagramSocket oldSocket=iTelSwitchApplication.orgSocket;
				iTelSwitchApplication.orgSocket=socket;
				iTelSwitchApplication.orgPort=HeartBeatConstant.publicPort;
				ConfigurationConstants.orgBindIPStr=HeartBeatConstant.publicIP;
				ConfigurationConstants.orgBindIP = ConfigurationConstants.orgBindIPStr.getBytes();
				// The port is stored as its decimal text, so 5060 becomes the bytes of "5060".
				ConfigurationConstants.orgBindPort = (iTelSwitchApplication.orgPort + "").getBytes();
				try {
					oldSocket.close();
					oldSocket=null;
				} catch (Exception ee) {
					logger.fatal("Exception at closing old socket:",ee);
				}
			}
		}catch(Exception ee){
			logger.fatal("Exception at creating socket to ip:"+HeartBeatConstant.publicIP+" and port:"+HeartBeatConstant.publicPort);
		}
	}
	/**
	 * This only clears the flag, so the loop stops after the current pass, including its sleep.
	 */
	public void shutdown(){
		waitControl=false;
	}
}
