/*
 * Receives the peer's one-byte status packets on the socket held by HeartBeatManager and records
 * their arrival time and value in HeartBeatConstant. That socket must already be set when
 * getInstance first runs.
 */
package redundancy;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

import org.apache.log4j.Logger;

public class ReceiverThread extends Thread{
	static Logger		logger				= Logger.getLogger(ReceiverThread.class);
	private DatagramSocket socket;
	private DatagramPacket packet;
	byte[] buffer=new byte[50];
	private boolean waitControl;
	static ReceiverThread requestlistener = null;

	public static synchronized ReceiverThread getInstance() {
		if (requestlistener == null)
			createInstance();
		return requestlistener;
	}

	private static synchronized void createInstance() {
		if (requestlistener == null)
			requestlistener = new ReceiverThread();
	}
	private ReceiverThread() {
		logger.debug("Creating ReceiverThread");
		this.socket=HeartBeatManager.socket;
		packet=new DatagramPacket(buffer, buffer.length);
		// Both timestamps start at creation, so the silence timeout is measured from here until
		// the first packet arrives.
		HeartBeatConstant.LAST_RECEIVED_PACKET_TIME=System.currentTimeMillis();
		HeartBeatConstant.PROGRAM_START_TIME=System.currentTimeMillis();
		logger.debug("Created ReceiverThread");

	}
	public void run(){
		waitControl=true;
		while(waitControl){
			try {
				socket.receive(packet);
				String srcIP=packet.getAddress().getHostAddress();
				logger.debug("packet recived from ip:"+srcIP);
				if(srcIP.equals(HeartBeatConstant.remoteIP)){
					HeartBeatConstant.LAST_RECEIVED_PACKET_TIME=System.currentTimeMillis();						
					// Only byte 0 is read, as an unsigned value, so a byte of -1 becomes 255.
					// Packets from any other address leave the state untouched.
					HeartBeatConstant.REMOTE_STATUS=buffer[0]&0xFF;
				}else{
					logger.fatal("[Time:"+HeartBeatConstant.formatter.format(new Date(System.currentTimeMillis()))+"] IP address mis matches! Remote IP from packet="+srcIP+" ,Remote IP from constant="+HeartBeatConstant.remoteIP);
				}
			} catch (Exception ex) {
				logger.error("Exception thrown ReceiverThread class:",ex);
			}
		}									
	}	
	/**
	 * This only clears the flag, so the loop ends after the current receive returns or throws.
	 */
	public void shutdown(){
		waitControl=false;
	}
}
