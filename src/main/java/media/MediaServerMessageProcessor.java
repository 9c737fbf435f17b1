/*
 * Receives UDP datagrams on the configured local media IP and port and passes each one to the
 * subclass through processReceivedPacketFromMediaServer. When this node's status is 1 and a remote
 * media listener is configured, it also relays the datagram there. Before relaying, MediaUtils
 * adds attribute 200 carrying the sender's host address. The one instance is
 * media.MediaServerMessageProcessorImplementation, loaded by name in createInstance. Outgoing
 * packets go through a single preallocated packet and buffer, and the receive loop ends when halt
 * closes the socket.
 */
package media;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import redundancy.HeartBeatConstant;

import util.MediaUtils;

public abstract class MediaServerMessageProcessor extends Thread {
	protected boolean running = false;		

	protected static Logger logger = Logger.getLogger(MediaServerMessageProcessor.class);
    protected static MediaServerMessageProcessor m_mediaMsgProcessor = null;
    
    protected DatagramSocket socket;
    protected DatagramPacket sendPacket;
    protected byte[] sendPacketData;

	
	public MediaServerMessageProcessor() {
		super("MediaServerMessageProcessor");		
		try{
			// If the socket cannot be bound, the whole process exits.
			socket = new DatagramSocket(iTelSwitchApplication.localMediaListenPort,iTelSwitchApplication.localMediaListenIP);
			sendPacketData = new byte[2048];
			// Outgoing data is limited to 2048 bytes; a longer length makes the arraycopy in send
			// throw, which send catches and logs.
			sendPacket = new DatagramPacket(sendPacketData, 2048);	
            logger.debug("Started Media Server Message Processor at Port:"+iTelSwitchApplication.localMediaListenPort+
            		" on IP:"+iTelSwitchApplication.localMediaListenIP);
		}catch(Exception ex){
			logger.fatal("Failed to open socket for Media Server Communicator",ex);
			System.exit(0);
		}
	}
	
	public void run() {
		this.running = true;
		// One buffer is reused for every datagram, so the array handed to the subclass is
		// overwritten by the next receive. A subclass must copy any bytes it keeps.
		byte[] data = new byte[2048];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		while(this.running) {						
			try{
				socket.receive(packet);
				this.processReceivedPacketFromMediaServer(
						data, packet.getLength(), packet.getAddress(), packet.getPort());
				
				// forward the data to the slave server if one is configured
				if (HeartBeatConstant.MY_STATUS == 1 && HeartBeatConstant.remoteMediaListenPort > 0
	        			&& HeartBeatConstant.remoteMediaListenIP != null){
					logger.debug("sending the packet to slave media listen ip and port:");
				    try{	    	
				    	// Runs after the subclass has handled the datagram because it changes data
				    	// in place and returns the new length; moving it earlier would show the
				    	// added attribute to the subclass.
				    	int newLength=MediaUtils.addAttribute(200, packet.getAddress().getHostAddress(),data);
				        send(data,newLength,HeartBeatConstant.remoteMediaListenIPAddress,HeartBeatConstant.remoteMediaListenPort);
				        logger.debug("Media Message send to back up server");
				    }catch(Exception ee){
				    	logger.fatal("Exception at sending packet to slave media listen ip and port",ee);		    	
				    }	        			
	        	}			
			}catch(Exception ex){
				// After halt, receive fails on the closed or null socket; this check turns that
				// failure into a normal loop exit instead of a logged error.
				if ((socket == null) || (socket.isClosed())){
					this.running = false;
				}else{
					logger.fatal("Exception in Media client while Recieving Data",ex);
				}
			}					
		}
	}
	
	public abstract void processReceivedPacketFromMediaServer(
			byte[] data, int length, InetAddress destAddress, int destPort);
	
	public void halt(){
		this.running = false;
		try{
			if ((socket != null) && (!socket.isClosed())){
				socket.close();
			}			
		}catch(Exception ex){}
		socket = null;
	}
	
	/**
	 * Does nothing unless this node's status is 1. The length must not exceed the 2048-byte send
	 * buffer.
	 */
	public void send(byte[] data,int length, java.net.InetAddress mediaNodeIP, int Port) {
		if(HeartBeatConstant.MY_STATUS == 1) {
			try{
				System.arraycopy(data, 0, sendPacketData, 0, length);
				sendPacket.setAddress(mediaNodeIP);
				sendPacket.setPort(Port);
				sendPacket.setLength(length);
				socket.send(sendPacket);
			}catch(Exception x){
				logger.fatal("Could not send data to Signaling Server ", x);
	  	}
		}
	}
	
	public static MediaServerMessageProcessor getInstance() {
        if (m_mediaMsgProcessor == null) {
            createInstance();
        }
        return m_mediaMsgProcessor;
    }
	
    /**
     * The catch breaks out of the loop, so only one load attempt is made; after a failure
     * m_mediaMsgProcessor stays null and getInstance returns null.
     */
    protected synchronized static void createInstance() {
        if (m_mediaMsgProcessor == null) {  
        	// keep trying until the implementation class is loaded
        	while (true) {
        		try {
        			ClassLoader loader = new Classloader();
        			Class MediaMessageClass = loader.loadClass("media.MediaServerMessageProcessorImplementation");
        			m_mediaMsgProcessor = (MediaServerMessageProcessor)MediaMessageClass.newInstance();
        			return;
        		} catch (Exception e) {
        			logger.error("Unable to create media.MediaServerMessageProcessorImplementation", e);
        			break;
        		}
        	}
        }
    }
	
}
