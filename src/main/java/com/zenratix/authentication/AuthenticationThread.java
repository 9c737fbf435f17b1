/*
 * Receives RADIUS datagrams on one UDP port and pushes each onto the shared
 * RadiusAuthenticationQueue. The worker thread created in the constructor pops them, processes
 * them and replies through the same socket. run starts that worker before its receive loop.
 * stopListening clears the loop flag, stops the worker and closes the socket.
 */
package com.zenratix.authentication;

import com.zenratix.utils.RadiusAuthenticationQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class AuthenticationThread 
extends Thread 
{
    static Logger logger = Logger.getLogger(AuthenticationThread.class);

	private DatagramSocket socket;
	int portToListen;
	volatile boolean waitcontrol = true;
	
	/**
	 * Static, so constructing a new listener replaces the worker that any earlier instance's
	 * stopListening would stop.
	 */
	static RadiusAuthenticationWorkerThread rwt;
	
	public AuthenticationThread(int portToListen)
	throws SocketException
	{
		this.portToListen = portToListen;
		this.socket = new DatagramSocket(this.portToListen); 
		waitcontrol = true; 
		rwt = new RadiusAuthenticationWorkerThread(socket);
	}
	
	public void run()
	{
		rwt.start();
		
		while(waitcontrol) 
		{
			try
			{			
				// A fresh buffer is needed for each packet because the queued packet keeps a
				// reference to this array.
				byte[] data = new byte[4096];		
				DatagramPacket receivePacket = new DatagramPacket(data, data.length); 
				socket.receive(receivePacket);
				RadiusAuthenticationQueue.getInstance().push(receivePacket);			
				
			}//try
			catch(Throwable e){
					logger.fatal("Error in Authentication Thread.",e);
				}
		}	
		
		if (socket != null && !socket.isClosed())
			socket.close();
	}
	
	public void stopListening()
	{
		waitcontrol = false;		
		rwt.stopService();
		// Closing unblocks receive, which throws into the catch; the loop then sees the cleared
		// flag and exits.
		if (socket != null && !socket.isClosed())
			socket.close();
	}
	
			
}
