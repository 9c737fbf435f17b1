/*
 * Declares the group chat update service as an abstract thread that owns a queue of group chat
 * items and a map of items by group ID. Its single instance is not constructed directly: it is
 * loaded by class name through a new class loader. Other code, such as the pending notification
 * handling in BuddyAndSubscriptionProcessor, reaches it through getInstance.
 */
package registrar;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

import presence.GroupChatDTO;

import util.ByteArray;

public abstract class GroupChatUpdater extends Thread
{
	
	static Logger logger=Logger.getLogger(GroupChatUpdater.class);
	public LinkedBlockingQueue<GroupChatDTO> m_GroupChatUpdaterQueue;
	public ConcurrentHashMap<Long,GroupChatDTO> goupChatDTOByGroupID=null;
	boolean running=false;
	
	static GroupChatUpdater buddyAndSubscriptionUpdater;
	
	public static GroupChatUpdater getInstance()
	{
		if(buddyAndSubscriptionUpdater==null)
		{
			createInstance();
		}
		return buddyAndSubscriptionUpdater;
	}

	/**
	 * If loading or instantiating the class fails, the error is logged and the instance stays
	 * null, so getInstance returns null and tries again on its next call.
	 */
	protected static synchronized void createInstance()
	{
		if(buddyAndSubscriptionUpdater==null)
		{
			while(true)
			{
				try 
				{
					ClassLoader loader=new Classloader();
					Class GroupChatUpdaterClass=loader.loadClass("registrar.GroupChatUpdaterImplementation");
					buddyAndSubscriptionUpdater=(GroupChatUpdater)GroupChatUpdaterClass.newInstance();
					break;
				} catch (Exception e) {
					logger.error("Unable to create registrar.GroupChatUpdaterImplementation", e);
					break;
				}
			}
		}
	}
	abstract public void addToQueue(GroupChatDTO dto);
	
	abstract public GroupChatDTO getGroupChatDTO(long groupID);
	
	/**
	 * Called from the pending notification action with the subscribe method, the subscriber's name
	 * and the source number, a null group item, zero and a timestamp.
	 */
	abstract public void createGroupUpdateMessage(byte[] method, ByteArray fromUserName, String userName, GroupChatDTO dto, int multipleRecipientUpdate, byte[] timeStamp);

	@Override
	public abstract void run();
}
