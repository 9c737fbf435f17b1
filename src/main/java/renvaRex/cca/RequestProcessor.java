/*
 * Owns the single TCP connection to the Diameter credit-control server, whose address and port
 * come from DiameterPacketUtil. Its thread reads framed packets from the socket and passes each to
 * ProcessDiameterPacket. sendData lets the init, update and termination senders write requests on
 * the same connection. A socket error while running reconnects; end of stream or shutDown stops
 * the thread and clears the singleton.
 */
package renvaRex.cca;

import renvaRex.util.DiameterPacketUtil;
import renvaRex.util.ProcessDiameterPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

public class RequestProcessor extends Thread
{
	private static RequestProcessor requestProcessor = null;
    public static Logger logger = Logger.getLogger(RequestProcessor.class);
    /**
     * volatile, so a shutDown called from another thread is seen by the read loop.
     */
    public volatile boolean running;
    public ProcessDiameterPacket processedPacket;
     
    Socket clientSocket;
	
    DataInputStream clientInputStream;
    DataOutputStream clientOutputStream;
    
    byte[] receivedData;
    
    private RequestProcessor()
	{
    	 processedPacket = new ProcessDiameterPacket();
    	 receivedData = new byte[1024];
    	 // Connects before start; if connecting fails, running stays false and run exits at once.
    	 createSocketConnection();
    	 start();
	}
	
	public static RequestProcessor getInstance()
	{
		if (requestProcessor == null)
		{
			creatInstance();
		}
		return requestProcessor;
	}

	private static synchronized void creatInstance()
	{
		if (requestProcessor == null)
		{
			requestProcessor = new RequestProcessor();
		}
	}
	
	private void createSocketConnection()
	{
		try
		{
			logger.debug("Ip : "+DiameterPacketUtil.diameterServerCCAIPAddress);
			logger.debug("port : "+DiameterPacketUtil.diameterServerCCAPort);
			clientSocket = new Socket(DiameterPacketUtil.diameterServerCCAIPAddress,DiameterPacketUtil.diameterServerCCAPort);
			clientSocket.setTcpNoDelay(true);
			clientInputStream = new DataInputStream(clientSocket.getInputStream());
			clientOutputStream = new DataOutputStream(clientSocket.getOutputStream());
			// Set only after both streams are open, so a failed reconnect ends the loop.
			running = true;
		}catch(Exception e)
		{
			logger.fatal("Socket Creation Error : "+e);
			running = false;
		}
	}
	
	public void run()
    {
    	while(running)
    	{
    		try
    		{
    			logger.debug("waiting to receive...");
    			// Reads only the first header byte, so end of stream (-1) can be told apart from
    			// data.
    			int len = clientInputStream.read(receivedData, 0, 1);
    			
        		logger.debug("Received Length : "+len);
        		if(len == -1)
        		{
        			logger.debug("Server Stream Finished. Shutting Down.");
        			shutDown();
        			continue;
        		}
        		clientInputStream.readFully(receivedData, 1, 3);
        		// Header bytes 1 to 3 hold the message length, big-endian, counting the whole
        		// message including the 4 bytes already read; e.g. 0x00 0x01 0x2C gives 300.
        		int msgLen = ((receivedData[1] & 0xff) << 16) | ((receivedData[2] & 0xff) << 8) | (receivedData[3] & 0xff);
        		byte[] packet = new byte[msgLen];
        		System.arraycopy(receivedData, 0, packet, 0, 4);
        		// readFully blocks until the rest arrives, so the packet handed on is always a
        		// complete message.
        		clientInputStream.readFully(packet, 4, msgLen - 4);
        		processedPacket.processReceivedData(packet);
    		}catch(SocketException se)
    		{
    			logger.debug("Connection Reset : "+se);
    			if(running)
    			{
    				createSocketConnection();
    			}
    		}
    		catch(Exception e){ logger.fatal(e);}
    	}
    }
    
    /**
     * synchronized, so requests from the three sender threads are not interleaved on the stream.
     */
    public synchronized void sendData(byte[] data, int offset, int length)
	{
		
		try
		{
			
			logger.debug("Diameter Packet Sent.");
			clientOutputStream.write(data,offset,length);
			clientOutputStream.flush();
			
		}
		catch(Exception ex)
		{
			logger.fatal("Exception  ",ex);
		}
	}
	   
	public void shutDown()
	{
		logger.debug("Shutdown.");
		
		running = false;
		
		try
		{
			if(clientSocket != null)
			{
				clientInputStream.close();
				clientOutputStream.close();
				clientSocket.close();
			}
			// Cleared so the next getInstance opens a new connection.
			requestProcessor = null;
		}catch(Exception e){ logger.fatal("Error : "+e);}
		
	}
}
