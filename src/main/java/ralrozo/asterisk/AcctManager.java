/*
 * Holds one TCP session to an Asterisk manager port and forwards every message it receives to an
 * EventQueue shared with a ManagerEventProcessor. run() sets running and calls login(), which
 * retries init() every two seconds until the login reply reads Success. It then starts the
 * processor and loops, reading socket bytes into the ManagerMessageQueue and pushing each complete
 * message onto the EventQueue. A read failure drops the socket and reruns login(). halt() sends a
 * logoff, stops the processor and clears running so both loops end.
 */
package ralrozo.asterisk;

import com.zenratix.utils.IPConvert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class AcctManager extends Thread {
	
	public AcctManager(){
		
	}

	static Logger logger = Logger.getLogger(AcctManager.class.getName());
	
	Socket socket = null;
	boolean running = false;
	InputStream inputStream;
	OutputStream outPutStream;
	public int  asteriskMangerPort;
	String asteriskIPAddr;
	String managerUsername;
	String managerSecret;
	long asteriskAddressInLong;
	EventQueue eventQueue;
	ManagerMessageQueue managerMessageQueue;
	ManagerEventProcessor mep;

	/**
	 * Builds both queues and the processor up front; the processor receives this instance and the
	 * shared EventQueue.
	 */
	public AcctManager(String p_asteriskIPAddr,String p_managerUsername,String p_managerSecret,int p_bindPort){
		super("Manager:"+p_asteriskIPAddr);
		asteriskMangerPort=p_bindPort;
		asteriskIPAddr=p_asteriskIPAddr;
		asteriskAddressInLong=IPConvert.stringToLong(asteriskIPAddr);
		managerUsername=p_managerUsername;
		managerSecret=p_managerSecret;
		eventQueue=new EventQueue();
		mep=new ManagerEventProcessor(asteriskIPAddr,asteriskAddressInLong,eventQueue,this);
		managerMessageQueue=new ManagerMessageQueue();
	}

	/**
	 * Returns only after a successful init() or once running is false.
	 */
	public void login() {
		while (running) {
			if (init()) {
				String str = "Manager connected successfully with Asterisk :" + asteriskIPAddr;
				logger.debug(str);
				System.out.println(str);
				break;
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
	}
		
	public void halt(){
		logOff();
		this.mep.halt();
		running = false;
	}
	
	public boolean init() {
		if(socket!=null)
			try{socket.close();}catch(Exception ex){}
			
			// This line runs whether or not a socket existed, so every call opens a fresh
			// connection.
			socket=null;
		if(socket==null)
			try {
				socket = new Socket(asteriskIPAddr, asteriskMangerPort);
				inputStream = socket.getInputStream();
				outPutStream = socket.getOutputStream();
			} catch (Exception ex) {
				logger.fatal("waiting for asterisk manger to come up... at Host:" + asteriskIPAddr + " at Port"+ asteriskMangerPort + " got exception:" + ex);
				return false;
			}

		loginAction(managerUsername, managerSecret);
		String resp = null;
		// Messages read while waiting for the login reply are consumed here and never reach the
		// EventQueue.
		while (running) {
			try{				
				int n = managerMessageQueue.read(inputStream);
				if (n == 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					continue;
				}
				resp = managerMessageQueue.getNextMessage();
				logger.debug("Got Response for login request");
				if (resp != null) {
					int indexofResp = resp.indexOf("Response:");
					if (indexofResp > -1) {
						// Skips the nine characters of "Response:" plus one space and stops at the
						// line end, so "Response: Success\r\n" yields "Success".
						String result = resp.substring(indexofResp + 10, resp.indexOf("\r\n", indexofResp)).trim();
						if (result.equalsIgnoreCase("Success")) {
							sendEvent("call,system");
							return true;
						} else 
							return false;
					}
					continue;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}catch(IOException ex){				
				return false;
			}
		}
		return false;
	}
	
	public void run() {
		this.running=true;
		login();
		mep.start();	
		while(running){
			try{
				// Returns 0 when no bytes are available or the buffer has no room, so the loop
				// sleeps briefly instead of blocking on the stream.
				int n = managerMessageQueue.read(inputStream);
				if (n == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
					continue;
				}
				String resp;
				// Drains every complete message before the next read, so one read carrying several
				// messages pushes them all; push() blocks while the EventQueue is full.
				while((resp=managerMessageQueue.getNextMessage())!=null){
					eventQueue.push(resp);
				}	
			}catch(Exception ex){
				// Discarding the socket lets login() reconnect from scratch; other Throwables are
				// only logged and reading continues.
				if(socket!=null && !socket.isClosed())
					try{socket.close();}catch(Exception e){}
				socket=null;
				logger.fatal("Got exception at socket read",ex);	
				login();
			}catch(Throwable th){
				logger.fatal("Got throwable ",th);
			}			
		}
		if(socket!=null && !socket.isClosed()){
			try{socket.close();}catch(Exception e){}
			socket=null;
		}
	}
	
	/**
	 * Writes only once a stream exists; write errors are logged rather than thrown.
	 */
	public void send(byte[] data){
		try {
			if (outPutStream != null) {
				outPutStream.write(data);
				outPutStream.flush();				
			}
		} catch (Exception x) {
			logger.fatal("Could not send data to Asterisk Manager" + x);
		}		
	}
	
	void sendEvent(String eventName){
		String sendEvent= "ACTION: EVENTS\r\nEVENTMASK: "+eventName+"\r\n\r\n";
		send(sendEvent.getBytes());
	}
	
	void loginAction(String username, String password){
		String loginAction = "Action: login\r\nUsername: "+username+"\r\nSecret: "+password+"\r\n\r\n";
		send(loginAction.getBytes());
		logger.debug("login action send");			
	}
	
	void logOff(){
		String logOffAction = "Action: logoff\r\n\r\n";
		send(logOffAction.getBytes());				
		logger.debug("log off option send");    	
	}
	
	/**
	 * Here length is the exclusive end index, not a count from offset: with offset 2 and length 10
	 * it checks starts 2 through 6 and returns the first index of \r\n\r\n, or -1.
	 */
	int containsTwoSlashRslashN(byte[] data,int offset,int length){
		for(int i=offset;i<=length-4;i++){
			if(data[i]==13 && data[i+1] == 10 && data[i+2]==13 && data[i+3]==10) 
				return i;
			
		}
		return -1;
		
	}
}
