/*
 * Sends UDP datagrams to an SMS server whose address, port and other settings are read from a
 * database table when the shared instance is first built. getInstance creates that instance
 * lazily. The constructor loads settings through getSMSServerInfo and opens a socket only when a
 * listen port above 0 and a listen IP were found. sendPacket addresses each datagram to the
 * configured server, getSMSCallerID hands out the configured caller IDs in rotation, and run
 * drains incoming datagrams until shutDown clears the static running flag.
 */
package smssender;

import databasemanager.DatabaseManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SMSPacketSender{
	
	public InetAddress smsServerIP  = null;
	public int         smsServerPort= 0;  
	/**
	 * Static, so every instance that reads the table overwrites it, as it does
	 * smsAppendPrefixAtDest.
	 */
	public static String      smsServerOpCode = null;
	public String      smsSenderIP     = null;
	public int         smsSenderPort   = 0; 
	
	
	static Logger logger                = Logger.getLogger(SMSPacketSender.class);
	static SMSPacketSender processor    = null;
	
	public static boolean  running            = false;
	byte	        	sendBuffer[]      = null;	 		
	DatagramPacket		sendPacket        = null;
	DatagramPacket 		receivePacket     = null;
	byte	        	receiveBuffer[] = null; 
	DatagramSocket		socket          = null;
	/**
	 * Capacity in bytes of both buffers and both packets built in the constructor.
	 */
	int                 size            = 500; 
	public Vector<String> smsCallerIDs  = new Vector<String>();
	public static String smsAppendPrefixAtDest;
	int smscallerIDIndex = 0;
	
	/**
	 * Returns caller IDs round robin, synchronized so the read and the index advance happen
	 * together. With IDs [A,B,C], successive calls yield A, B, C, then (2+1)%3 = 0 wraps back to
	 * A. An empty list yields an empty string.
	 */
	public synchronized String getSMSCallerID(){
		if(smsCallerIDs.isEmpty()){
			return "";
		}
		String callerID = smsCallerIDs.get(smscallerIDIndex);
		smscallerIDIndex = (smscallerIDIndex+ 1) % smsCallerIDs.size();
		return callerID;
	}
		
	
	public static SMSPacketSender getInstance(){
		if(processor == null){
			createSMSPacketSender();
		}
		return processor;
	}
	
	private static synchronized void createSMSPacketSender(){
		if(processor == null){
			processor = new SMSPacketSender();
		}
	}
	
	/**
	 * The no-argument DatagramSocket constructor binds any free local port. smsSenderIP and
	 * smsSenderPort therefore only decide whether a socket is created; they are not used for
	 * binding.
	 */
	private SMSPacketSender(){
		getSMSServerInfo();
		logger.debug("Sms sender port:"+smsSenderPort+" and Ip:"+smsSenderIP);
		if(smsSenderPort > 0 && smsSenderIP != null){
			try{
				while((socket == null)){
					try{
						socket  = new DatagramSocket();
					}catch(Exception ee){
						socket = null;
						logger.fatal("trying to create socket to next random port");	
					}	
				}
				receiveBuffer = new byte[size];
				sendBuffer    = new byte[size];
				receivePacket = new DatagramPacket(receiveBuffer, size);
				sendPacket    = new DatagramPacket(sendBuffer, size);
				logger.debug("sms sender created at ip:"+smsSenderIP+" port:"+smsSenderPort+" successfully");
			}catch(Exception ee){
				logger.fatal("Exception at creating socket at ip:"+smsSenderIP+" and port:"+smsSenderPort,ee);
			}
		}
	}
	/**
	 * Reads every row of the table in turn. Scalar settings end up holding the last row's values,
	 * while caller IDs from all rows accumulate. The caller ID column is split on commas without
	 * trimming, so "1, 2" adds "1" and " 2". An exception is logged, and fields already set before
	 * it keep their values.
	 */
	private void getSMSServerInfo(){
		Connection cn     = null;
		Statement  stmt   = null;
		ResultSet  rs     = null;
		try{
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			String sql = "select smsServerIP,smsServerPort,smsOperatorCode,smsSenderListenIP,smsSenderListenPort,smsCallerID,smsAppendPrefixAtDest from vbSMSServerInfo";
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				smsServerIP     = InetAddress.getByName(rs.getString(1));
				smsServerPort   = rs.getInt(2);
				smsServerOpCode = rs.getString(3);
				smsSenderIP     = rs.getString(4);
				smsSenderPort   = rs.getInt(5);
				String smsCallerID = rs.getString(6);
				if(smsCallerID != null && smsCallerID.trim().length() > 0){
					String callerIDs[] = smsCallerID.split(",");
					for(int i = 0;i < callerIDs.length; i++){
						smsCallerIDs.add(callerIDs[i]);
					}
				}
				smsAppendPrefixAtDest = rs.getString(7);
			}
			rs.close();
		}catch(Exception ee){
			logger.fatal("Exception at getting sms server Info from database:",ee);
		}finally{
			if(stmt != null){
				try{stmt.close();}catch(Exception e){}
			}
			if(cn != null){
				try{DatabaseManager.getInstance().freeConnection(cn);}catch(Exception e){}
			}
		}
	}
	/**
	 * Receives into the single receivePacket and never reads its contents. The running flag is
	 * checked only after receive returns or throws, so shutDown takes effect after the next
	 * datagram or error.
	 */
	public void run(){
		running = true;
		logger.debug("sms packet sender started...");				
		while(running){			
			try{				
				socket.receive(receivePacket);		
			}catch(Exception ee){
				logger.fatal("Exception at receiving packet:",ee);				
			}
		}
	}
	
	
	/**
	 * length must not exceed data.length, or setLength throws IllegalArgumentException, which is
	 * caught here and only logged. setData swaps the caller's array into the packet, so after the
	 * first send the packet no longer uses the sendBuffer allocated in the constructor.
	 */
	public void sendPacket(byte data[],int length){
		try{
			sendPacket.setData(data);
			sendPacket.setLength(length);
			sendPacket.setAddress(smsServerIP);
			sendPacket.setPort(smsServerPort);
			socket.send(sendPacket);
		}catch(Exception ee){
			logger.fatal("Exception at sending packet:",ee);
		}
	}
	
	
	public void shutDown(){
		running = false;
	}
	
	
}
