/*
 * Pops received request packets from the shared queue and looks up each sender's shared secret. A
 * new RadiusAuthenticationRequestProcessor then builds the reply, which is sent on the socket
 * handed over by the listener. Senders without a secret get no reply, and neither do requests for
 * which the processor returns null.
 */
package com.zenratix.authentication;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusAuthenticationQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

public class RadiusAuthenticationWorkerThread 
	extends Thread
{
    static Logger logger = Logger.getLogger(RadiusAuthenticationWorkerThread.class );

	DatagramSocket workerSocket;
	boolean waitControl = true;

	public RadiusAuthenticationWorkerThread(DatagramSocket p_workerSocket)
	{
		super( "RAuthWT" );
		workerSocket = p_workerSocket;
	}
	
 	public void run()
 	{
		while(waitControl)
		{
			try
			{
			    DatagramPacket packetToSend = null;

    			//pop the received packet from the queue
			    DatagramPacket receivePacket = RadiusAuthenticationQueue.getInstance().pop();
    			String senderIP = receivePacket.getAddress().getHostAddress();
    			
    			String sharedSecret = SharedSecret.getInstance().getSharedSecret(senderIP);
    			
    			if (sharedSecret == null)
    			{
    			    logger.debug("NO SharedSecret Found for "+senderIP);
    			    continue;
    			}

    			RadiusAuthenticationRequestProcessor arp = new RadiusAuthenticationRequestProcessor();
    			packetToSend = arp.processAuthenticationRequest(receivePacket, senderIP, sharedSecret);
    			if(packetToSend != null)
    			{
			    	logger.debug("Sending reply to :"+packetToSend.getAddress().getHostAddress());
    				workerSocket.send(packetToSend);	
    			}    			
			} 
			catch (Exception io) 
			{
			    // Any exception from lookup, parsing or sending is logged, and the loop goes on to
			    // the next packet.
			    logger .fatal("Error in worker thread ",io);
			}
		}
 	}
 	
 	public void stopService()
 	{
 	    // The flag is checked only before each pop, so the loop ends after the packet in hand has
 	    // been handled.
 	    waitControl = false;
 	}
}
