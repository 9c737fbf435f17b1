/*
 * Finds which heartbeat endpoint this host owns and binds a UDP socket to it. The constructor
 * first calls getPortNumber, which collects the local addresses and matches them against rows of
 * vbBackUpServerInfo to fill the static primary, backup, own and peer fields. Only when that
 * yields a positive own port does it bind the static socket and start the thread. getInstance
 * keeps one shared instance, and shutdown stops the loop and closes that socket.
 */
package redundancy;

import databasemanager.DatabaseManagerPinProtector;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class HeartBeatRequestListener extends Thread {
 
	public static DatagramSocket socket;
	volatile boolean running = true;
	private static Logger logger = Logger.getLogger(HeartBeatRequestListener.class);
	public static String primarySignalingIP=null;
	public static int primarySignalingPort=0;
	public static String ownheartbeatIP=null;
	public static int ownHeartbeatPort=0;
	public static String backupSignalingIP=null;
	public static int backupSignalingPort=0;
	public static String peerHeartbeatIP=null;
	public static int peerHeartbeatPort=0;
	public static int backUptakeOvertime;
	byte[] data = new byte[50];
	byte[] senddata = new byte[50];
	static HeartBeatRequestListener requestlistener = null;

	public static synchronized HeartBeatRequestListener getInstance() {
		if (requestlistener == null)
			createInstance();
		return requestlistener;
	}

	private static synchronized void createInstance() {
		if (requestlistener == null)
			requestlistener = new HeartBeatRequestListener();
	}

	/**
	 * If binding fails, the thread is not started, but this object is still the one getInstance
	 * keeps and returns.
	 */
	public HeartBeatRequestListener() {
		getPortNumber();
		logger.debug("found port number for heartbeat listner:"+ownHeartbeatPort);
		// A port of 0 means no row matched a local address, so no socket is opened.
		if(ownHeartbeatPort>0){			
			try {
				socket=new DatagramSocket(ownHeartbeatPort,InetAddress.getByName(ownheartbeatIP));
				logger.debug("Heartbeat listener started successfully at IP:"+ownheartbeatIP+" and port:"+ownHeartbeatPort);
				start();
			} catch (Exception ex) {				
				logger.fatal("Error At Creating service Heartbeat listener at port : "+ownHeartbeatPort, ex);
				return;
			}
			}else{
				System.out.println("No port information has been Provided for service Heartbeat listener... ");
				logger.fatal("No port information has been Provided for service Heartbeat listener... ");
			}
	}

	public void run(){
		// keeps the thread alive until shutdown
		while(running){
		}
	}
	/**
	 * Columns 1/2 are the backup signaling IP and port, 3/4 the backup heartbeat endpoint, 5/6 the
	 * primary signaling IP and port, 7/8 the primary heartbeat endpoint, and 9 the takeover delay
	 * in seconds.
	 */
	private void getPortNumber(){
		Connection cn=null;
		Statement stmt=null;
		try{
			HashMap<String, String> ownIpMap =new HashMap<String, String>();
			try {
				Enumeration e = NetworkInterface.getNetworkInterfaces();
					while(e.hasMoreElements()) {
					    NetworkInterface n = (NetworkInterface) e.nextElement();
					    Enumeration ee = n.getInetAddresses();
					    while (ee.hasMoreElements()){
					        InetAddress ia = (InetAddress) ee.nextElement();
					        // Link-local addresses are skipped and the rest are stored in their
					        // text form, so configured IPs must match that exact string.
					        if(ia.isLinkLocalAddress())
					        	continue;
					        ownIpMap.put(ia.getHostAddress(), ia.getHostAddress());
					    } 
					}

			} catch (SocketException e) {
				logger.fatal("Exception getting IP Adress:",e);
			}
			String sql="SELECT bsSignalingIp, bsSignalingPort, bsHeartBeatListenIp,bsHeaderBeatListenPort,bsPrimarySignalingIP,bsPrimarySignalingPort,bsPrimaryHeartBeatIP,bsPrimaryHeaderBeatPort,bsTakeOverAfterNoResponseInsec FROM vbBackUpServerInfo ";
			cn=DatabaseManagerPinProtector.getInstance().getConnection();
		    stmt = cn.createStatement();
		    ResultSet rs = stmt.executeQuery(sql);

			boolean foundownIp=false;
			while(rs.next())
			{
				
				backupSignalingIP=rs.getString(1);
				backupSignalingPort=rs.getInt(2);
				primarySignalingIP=rs.getString(5);
				
				// The primary check runs first, so a host holding both signaling IPs acts as
				// primary. A primary listens on columns 7/8 and sends to 3/4, while a backup host
				// gets the reverse.
				if(ownIpMap.containsKey(primarySignalingIP)){
					foundownIp=true;
					ownheartbeatIP=rs.getString(7);
					ownHeartbeatPort=rs.getInt(8);
					peerHeartbeatIP=rs.getString(3);
					peerHeartbeatPort=rs.getInt(4);
				}else if(ownIpMap.containsKey(backupSignalingIP)){
					foundownIp=true;
					ownheartbeatIP=rs.getString(3);
					ownHeartbeatPort=rs.getInt(4);
					peerHeartbeatIP=rs.getString(7);
					peerHeartbeatPort=rs.getInt(8);
				}
				// The first matching row wins. If none match, the signaling IP fields keep the
				// last row's values and the own port stays 0.
				if(foundownIp){
					backupSignalingPort=rs.getInt(2);
					primarySignalingPort=rs.getInt(6);			
					backUptakeOvertime=rs.getInt(9);
					break;
				}else{
					logger.debug("invalid ip at configuration");
				}					
	    	 }
			rs.close();		    
		}catch (Exception e) {
			logger.fatal("Exception while getting backup info: ", e);
		}finally{			
		if (stmt!=null) {try {stmt.close();}catch(Exception ee){}}
		
		if(cn!=null){
			try {
				DatabaseManagerPinProtector.getInstance().freeConnection(cn);
				} catch (Exception ee) {}
			}
		}
	
	}

	/**
	 * The socket is static, so closing it here affects every reader of
	 * HeartBeatRequestListener.socket.
	 */
	public void shutdown() {
	logger.debug("Signal received to shutdown heartbeat module.");
	running = false;
	if(socket!=null){
	 try {
		   	socket.close();
		} catch (Exception ee) {}
	}
	}
}
