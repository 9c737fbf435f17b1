/*
 * Receives SIP datagrams on a DatagramSocket in a loop and builds a SIPDTO from each packet longer
 * than 16 bytes. Each message is routed to one of three QueueManager queues by its status code and
 * CSeq method. When the heartbeat status is 1 and a remote signaling address is set, each packet
 * is also re-sent there with an extra line carrying the original source IP and port, using a
 * buffer and packet that are reused across iterations. shutdown clears the flag and closes the
 * socket, which makes the blocked receive throw so the loop can end.
 */
package packetreceiver;

import core.iTelSwitchApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

import redundancy.HeartBeatConstant;

import obnenia.DeclareHeaderValue;
import obnenia.SIPDTO;

import util.MessageUtil;

public class UDPPacketReceiver extends Thread
{
    private boolean running;
    private DatagramSocket socket = null;
    private Logger logger = Logger.getLogger(UDPPacketReceiver.class);
    /**
     * Passed through to SIPDTO.init for every packet; it is public so callers can set it before or
     * while the thread runs.
     */
    public boolean dynamicKey=false;

    /**
     * Allocated once, backed by buffer, and reused for every forwarded copy instead of being
     * rebuilt per packet.
     */
    DatagramPacket remoteSignalingSenderPacket = null;
    byte[] buffer = null;

    public UDPPacketReceiver(DatagramSocket udpSocket)
    {
        running = true;
        this.socket = udpSocket;
        buffer = new byte[2048] ;
        remoteSignalingSenderPacket = new DatagramPacket(buffer, buffer.length);
    }

    public void run()
    {
        byte[] data = new byte[2048];
        // The packet and its 2048-byte array are reused for every receive; a datagram larger than
        // 2048 bytes is truncated to fit.
        DatagramPacket packet = new DatagramPacket(data, data.length);

        while (running)
        {
            try
            {
                socket.receive(packet);
                int length = packet.getLength();

                SIPDTO sipDto;

                // Datagrams of 16 bytes or less are dropped without logging.
                if (length > 16)
                {
                        sipDto = SIPDTO.getInstance();
                        sipDto.init(data, length, packet.getAddress(), packet.getPort(), socket, null,dynamicKey);

                        // With multiterminality off, the IMEI parsed from the message is cleared
                        // so later stages see none.
                        if(!iTelSwitchApplication.allowMultiterminality)
                            sipDto.m_imeiNumber = null;

                        // forward a copy of the packet to the backup server when running as master
                        if (HeartBeatConstant.MY_STATUS == 1)
                        {
                            if (HeartBeatConstant.remoteSignalingIP != null && HeartBeatConstant.remoteSignalingPort > 0)
                            {
                                logger.debug("sending the packet to slave:");
                                try
                                {
                                    // The copy is the received bytes followed by the
                                    // original-source line; for example, a 500-byte packet plus a
                                    // 30-byte line gives a 530-byte datagram. If the sum exceeds
                                    // the 2048-byte buffer, arraycopy throws, the catch below logs
                                    // it, and the packet is still queued locally.
                                    System.arraycopy(data, 0, buffer, 0, packet.getLength());
                                    String packetOrgSrcIPAndPort = DeclareHeaderValue.orgSrcIpAndPortStr + sipDto.orgSrcIP + ":" + sipDto.orgSrcPort + "\r\n";
                                    System.arraycopy(packetOrgSrcIPAndPort.getBytes(),0,buffer,packet.getLength(),packetOrgSrcIPAndPort.length());
                                    int packetLength = length + packetOrgSrcIPAndPort.getBytes().length;

                                    remoteSignalingSenderPacket.setData(buffer);
                                    remoteSignalingSenderPacket.setLength(packetLength);
                                    remoteSignalingSenderPacket.setAddress(HeartBeatConstant.remoteSignalingIPAddress);
                                    remoteSignalingSenderPacket.setPort(HeartBeatConstant.remoteSignalingPort);

                                    // Sent through iTelSwitchApplication.orgSocket, not through
                                    // this receiver's socket.
                                    iTelSwitchApplication.sendSignalMessage(iTelSwitchApplication.orgSocket, remoteSignalingSenderPacket, null, (short) 3);

                                    logger.debug("Message sent to  backup server..");
                                }
                                catch (Exception ee)
                                {
                                    logger.fatal("Exception at sending packet to slave server:" + HeartBeatConstant.remoteSignalingIP + " and port :" + HeartBeatConstant.remoteSignalingPort);
                                }
                            }
                        }

                         // Status codes 0, 4, 5, 6, 7, 10 and 11, and CSeq methods matching
                         // m_methodSubscribe, m_methodRegister, m_methodUpdate or m_methodNotify,
                         // go to the register queue in the else below; everything else is split
                         // between the IM queue and the non-register queue.
                         if (sipDto.m_Status.m_statusName != 0 && sipDto.m_Status.m_statusName!=6 && sipDto.m_Status.m_statusName!=4
                                && sipDto.m_Status.m_statusName!=5 &&  sipDto.m_Status.m_statusName!=10
                                && sipDto.m_Status.m_statusName!=11
                             && !MessageUtil.equals(DeclareHeaderValue.m_methodSubscribe, 0, DeclareHeaderValue.m_methodSubscribe.length, sipDto.m_data, sipDto.m_HeaderCseq.m_Method, sipDto.m_HeaderCseq.m_MethodLength) 
                             &&     !MessageUtil.equals(DeclareHeaderValue.m_methodRegister, 0, DeclareHeaderValue.m_methodRegister.length, sipDto.m_data, sipDto.m_HeaderCseq.m_Method, sipDto.m_HeaderCseq.m_MethodLength)
                                && sipDto.m_Status.m_statusName!=7
                                 && !MessageUtil.equals(DeclareHeaderValue.m_methodUpdate, 0, DeclareHeaderValue.m_methodUpdate.length, sipDto.m_data, sipDto.m_HeaderCseq.m_Method, sipDto.m_HeaderCseq.m_MethodLength)
                                 && !MessageUtil.equals(DeclareHeaderValue.m_methodNotify, 0, DeclareHeaderValue.m_methodNotify.length, sipDto.m_data, sipDto.m_HeaderCseq.m_Method, sipDto.m_HeaderCseq.m_MethodLength)) {
                            // Status 12 or a CSeq method matching m_methodMessage goes to the IM
                            // queue; the rest are stamped with a push time before entering the
                            // non-register queue.
                            if(sipDto.m_Status.m_statusName==12||
                                    MessageUtil.equals(DeclareHeaderValue.m_methodMessage, 0, DeclareHeaderValue.m_methodMessage.length, sipDto.m_data, sipDto.m_HeaderCseq.m_Method, sipDto.m_HeaderCseq.m_MethodLength))
                                 QueueManager.m_IMMessageQueue.offer(sipDto);
                             else {
                                sipDto.queuePushTime = System.currentTimeMillis();
                                QueueManager.m_NonRegisterQueue.offer(sipDto);
                            }
                         }
                        else
                        QueueManager.m_RegisterQueue.offer(sipDto);

                }

            }
            catch (Exception e)
            {
                // An open socket means a failure on a single packet, so it is logged and the loop
                // continues; a closed or null socket, as after shutdown, ends the loop.
                if (socket != null && !socket.isClosed())
                {
                    logger.fatal("Error in receiving UDP packet:", e);
                }
                else
                    running = false;
            }
        }
    }

    public void shutdown()
    {
        running = false;

        try
        {
            // Closing unblocks a pending receive with an exception, which run treats as the signal
            // to stop because the socket is then closed or null.
            if (socket != null && !socket.isClosed())
                socket.close();
        }
        catch (Exception e)
        {
        }
        socket = null;
    }
}
