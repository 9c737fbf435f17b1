/*
 * Singleton thread that fires DTMF digit-collection timeouts. addToDtmfTimeOutList keeps dialogs
 * in a Vector sorted by ascending dtmfTimeOut. The run loop looks only at the head and sleeps
 * until its deadline. It then removes the head, passes it to DTMFProcessor.processReceivedDTMF and
 * resets its digit buffer. A head whose checkDTMFtimeOut flag is off is removed without
 * processing. The constructor starts the thread itself.
 */
package timers;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Vector;

import messageprocessor.DTMFProcessor;

import org.apache.log4j.Logger;

import state.Dialog;

public class DTMFTimerThread  extends Thread
{
	static DTMFTimerThread instance= null;
	boolean running = false;
	static Vector<Dialog> list=null;
	
	private DatagramPacket packet;
	private byte sdpBuffer[];
	private byte mediaProxyMessageBuffer[];
	private ArrayList<String> mediaFilePlayList;
	static Logger logger=Logger.getLogger(DTMFTimerThread.class);
	public static DTMFTimerThread getInstance()
	{
		// Creation goes through the synchronized createInstance, which checks again so only one
		// thread is built.
		if (instance == null)
		{
			createInstance();
		}
		return instance;
	}
	private DTMFTimerThread()
	{
		super("DTMF Timer Thread");
		list = new Vector<Dialog>();
		packet=new DatagramPacket (new byte[2048], 2048);
		sdpBuffer=new byte [1024];
		mediaProxyMessageBuffer=new byte [512];
		mediaFilePlayList=new ArrayList<String>();
		 start();
	}
	public synchronized int getSize()
	{
		return list.size();
	}
	/**
	 * Removes any earlier entry first, so re-adding a dialog moves it. The scan then runs
	 * backwards to the last deadline not later than the new one. For example, with [100,200,300]
	 * and a new deadline of 250 it stops at 200 and inserts after it, giving [100,200,250,300].
	 * Equal deadlines go after existing ones, and a deadline earlier than all others lands at
	 * index 0.
	 */
	public synchronized void addToDtmfTimeOutList(Dialog dialog)
	{//need to put it in correct position
		//new dialgos will have highest time in sorted order 
		int i;
		Dialog p_Dialog;
		list.remove(dialog);
		for(i=list.size()-1;i>=0;i--)
		{
			p_Dialog=list.get(i);
			if(p_Dialog==dialog)
			{	
				logger.debug("removing the old one and adding the new one");
				list.remove(p_Dialog);
				addToDtmfTimeOutList(dialog);
				return;
			}
			else
			{
				if(list.get(i).dtmfTimeOut<=dialog.dtmfTimeOut)
				{
					break;
				}	
			}
		}
		list.add(i+1,dialog);
	}
	
	private static synchronized void createInstance()
	{
		if (instance==null)
		{
			instance = new DTMFTimerThread();
		}
	}
	
	public  void run()
	{
		running = true;
		int size;
		Dialog  dialog;
		while(running)
		{
			try
			{
				size=list.size();
				if((size)>0)
				{
					dialog  = list.get(0);
					long currentTime=System.currentTimeMillis();
					if(dialog.checkDTMFtimeOut)
					{
						if(dialog.dtmfTimeOut<currentTime)
						{
							// The flag is cleared before processing, so if the dialog is seen
							// again it is dropped instead of being fired twice.
							dialog.checkDTMFtimeOut=false;
							logger.debug("dtmf timeout occured...sending to process Received DTMF");
							synchronized(this)
							{
								list.remove(dialog);
							}
							DTMFProcessor.getInstance().processReceivedDTMF(dialog,packet,mediaProxyMessageBuffer,sdpBuffer,mediaFilePlayList);
							dialog.dtmfArray.reset();
							continue;
						}
						else
						{
							// Sleeps until the head's deadline, then reads the head again on the
							// next pass.
							int sleeptime=(int)(dialog.dtmfTimeOut-currentTime);
							if(sleeptime>0)
							{
								sleep(sleeptime);
							}
						}
					}
					else
					{
						logger.debug("found dialog which dtmf checkout is false ...session id:"+dialog.acctSessionID);
						synchronized(this)
						{
							list.remove(dialog);
						}
						continue;
					}	
			
				}
				else
				{
					// An empty list is polled once a second.
					Thread.sleep(1000);
				}
			}
			catch(Exception ee)
			{
				logger.fatal("Exception at handling dtmf timeout:",ee);
			}
		}
		
		
	}
}
