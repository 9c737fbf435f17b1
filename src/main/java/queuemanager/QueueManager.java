/*
 * Gathers the queues and lookup tables that the program's threads share into public static fields,
 * so any class can reach them by name without passing references around. Each field is created
 * once, in the static initializer, when the class is first used. The queues carry SIP messages,
 * dialogs, accounting requests, log records and notify requests from the code that puts them to
 * the code that takes them. The maps index dialogs by byte-array keys, by IMEI string and by user.
 */
package queuemanager;

import com.zenratix.accounting.AccountingRequestDTO;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import registrar.NotifySendingDTO;

import obnenia.SIPDTO;

import state.Dialog;

import util.ByteArray;
import util.logger.EventLoggerDTO;
import util.logger.PacketLoggerDTO;

public class QueueManager
{
    //Shared queues and tables
    public static LinkedBlockingQueue<SIPDTO> 					m_RegisterQueue;
	public static LinkedBlockingQueue<SIPDTO> 					m_NonRegisterQueue;
    public static LinkedBlockingQueue<AccountingRequestDTO> 	m_CDRQueue;
    public static LinkedBlockingQueue<AccountingRequestDTO> 	m_successfulStopAccountingQueue;
    public static LinkedBlockingQueue<AccountingRequestDTO> 	m_failedStopAccountingQueue;
    public static LinkedBlockingQueue<AccountingRequestDTO> 	m_authFailedStopAccountingQueue;
	public static LinkedBlockingQueue<EventLoggerDTO> 			m_eventQueue;
	public static LinkedBlockingQueue<PacketLoggerDTO> 			m_packetQueue;  
	public static LinkedBlockingQueue<PacketLoggerDTO> 			m_regpacketQueue;  
	public static ConcurrentHashMap<ByteArray, Dialog> 			m_OrgTable;
	public static ConcurrentHashMap<ByteArray, Dialog> 			m_TerTable;
	public static ConcurrentHashMap<ByteArray, Long> 			unorderedMessageKeys;
	public static ConcurrentHashMap<String, Dialog> 			dialogByIMEI;
	/**
	 * Hashtable and ConcurrentHashMap both lock per operation, but neither accepts a null key or
	 * value, so a put with null throws NullPointerException.
	 */
	public static Hashtable<String, Integer> 					m_GateWayTable;
	public static Hashtable<ByteArray, Dialog> 					m_ActiveCall;
	public static LinkedBlockingQueue<SIPDTO> 					m_IMMessageQueue;
	public static LinkedBlockingQueue<SIPDTO> 					m_subcribeMessageQueue;
	public static LinkedBlockingQueue<SIPDTO> 					m_InviteMessageQueue;
	public static LinkedBlockingQueue<Dialog> 					m_rtpPortRequest;
	/**
	 * The map guards only its own get and put; the ArrayList stored under each user is not
	 * synchronized, so code that adds to or walks a list must coordinate on its own.
	 */
	public static ConcurrentHashMap<String, ArrayList<Dialog>> 	pushNotificationCallListByUser;
	public static LinkedBlockingQueue<Dialog> 					m_authorizationQueue;
	public static LinkedBlockingQueue<Dialog> 					m_RoutingQueue;
	public static LinkedBlockingQueue<AccountingRequestDTO> 	m_CDRSQLQueue;
	/**
	 * This null initializer runs before the static block below because Java runs static
	 * initializers in source order, so the block's assignment is the value that remains.
	 */
	public static LinkedBlockingQueue<NotifySendingDTO>statusNotifyQueue = null;
		
	
    //Initialize all Queues
    static
    {
    	// No capacity is given to any queue, so each is bounded only by Integer.MAX_VALUE and put
    	// does not block for lack of room; memory grows if takers fall behind.
    	m_RegisterQueue 				= new LinkedBlockingQueue<SIPDTO>();
		m_NonRegisterQueue 				= new LinkedBlockingQueue<SIPDTO>();
        m_CDRQueue 						= new LinkedBlockingQueue<AccountingRequestDTO>();
        m_successfulStopAccountingQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
        m_failedStopAccountingQueue 	= new LinkedBlockingQueue<AccountingRequestDTO>();
        m_authFailedStopAccountingQueue = new LinkedBlockingQueue<AccountingRequestDTO>();
		m_eventQueue 					= new LinkedBlockingQueue<EventLoggerDTO>();
		m_packetQueue 					= new LinkedBlockingQueue<PacketLoggerDTO>();
		m_OrgTable 						= new ConcurrentHashMap<ByteArray, Dialog>();
		m_TerTable 						= new ConcurrentHashMap<ByteArray, Dialog>();
		m_GateWayTable 					= new Hashtable<String, Integer>();
		m_ActiveCall 					= new Hashtable<ByteArray, Dialog>();
		m_IMMessageQueue 				= new LinkedBlockingQueue<SIPDTO>();
		m_subcribeMessageQueue 			= new LinkedBlockingQueue<SIPDTO>();
		m_InviteMessageQueue 			= new LinkedBlockingQueue<SIPDTO>();
		m_rtpPortRequest 				= new LinkedBlockingQueue<Dialog>();
		unorderedMessageKeys 			= new ConcurrentHashMap<ByteArray, Long>();
		pushNotificationCallListByUser 	= new ConcurrentHashMap<String, ArrayList<Dialog>>();
		m_authorizationQueue 			= new LinkedBlockingQueue<Dialog>();
		m_RoutingQueue 					= new LinkedBlockingQueue<Dialog>();
		dialogByIMEI 					= new ConcurrentHashMap<String, Dialog>();
		m_CDRSQLQueue 					= new LinkedBlockingQueue<AccountingRequestDTO>();
		statusNotifyQueue				= new LinkedBlockingQueue<NotifySendingDTO>();
		m_regpacketQueue 				= new LinkedBlockingQueue<PacketLoggerDTO>();

    }
}
