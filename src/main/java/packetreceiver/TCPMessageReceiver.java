/*
 * Reads raw bytes from one accepted TCP socket on its own thread. Each successful read becomes a
 * SIPDTO, which is offered to the register or non-register queue in QueueManager according to its
 * parsed status. The socket is polled with a 50 ms timeout, so halt, which only clears the running
 * flag, takes effect after the next timeout. End of stream or any other error closes the streams
 * and the socket and ends the thread.
 */
package packetreceiver;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import obnenia.SIPDTO;

public class TCPMessageReceiver extends Thread
{

    /**
     * Points at the most recently constructed receiver; each new instance overwrites it.
     */
    static TCPMessageReceiver tcpMessageReciver;
    Socket socket;
    OutputStream outputStream;
    InputStream inputStream;
    boolean running = false;
    static Logger logger = Logger.getLogger(TCPMessageReceiver.class);

    public TCPMessageReceiver(Socket p_socket)
    {
        super("TCPMessageReceiver");

        logger.debug("Message Receiver Created");

        this.socket = p_socket;
        tcpMessageReciver = this;
    }

    public void run()
    {
        running = true;
        // Each read takes at most 10240 bytes, and whatever one read returns is passed to init as
        // one message.
        byte[] data = new byte[10240];
        int availableData;

        try
        {
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            // Without this timeout, read would block until data arrived, and a halted thread could
            // wait indefinitely.
            socket.setSoTimeout(50);
        }
        catch (Exception ex)
        {
            logger.fatal("Exception in getting input and out put stream");
            return;
        }

        SIPDTO sipDto;

        for (; running;)
        {
            try
            {
                availableData = inputStream.read(data, 0, data.length);
                // At end of stream read returns -1, which reaches the else branch and becomes an
                // EOFException so the shared cleanup path below runs.
                if (availableData > 0)
                {
                    sipDto = SIPDTO.getInstance();

                    sipDto.init(data, availableData, socket.getInetAddress(), socket.getPort(), null, socket, false);

                    // statuses 0, 6 and 4 belong to registration handling
                    if (sipDto.m_Status.m_statusName == 0 || sipDto.m_Status.m_statusName == 6 ||
                            sipDto.m_Status.m_statusName == 4)
                        QueueManager.m_RegisterQueue.offer(sipDto);
                    else
                        QueueManager.m_NonRegisterQueue.offer(sipDto);
                }
                else
                    throw new EOFException("Connection closed by remote peer");
            }
            catch (SocketTimeoutException ex)
            {
                // no data within the poll interval; check running again
            }
            catch (Exception ex)
            {
                logger.fatal("Got Exception :", ex);

                if (socket != null && !socket.isClosed())
                {
                    try
                    {
                        inputStream.close();
                        outputStream.close();
                        socket.close();
                    }
                    catch (Exception e)
                    {
                    }
                    socket = null;
                }
                break;
            }
        }
    }

    public void halt()
    {
        // Only the flag changes; the loop notices it once the current read returns or times out,
        // and the socket is left open here.
        running = false;
    }

}
