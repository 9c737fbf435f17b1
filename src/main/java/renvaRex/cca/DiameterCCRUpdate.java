/*
 * Background thread that sends Diameter credit-control update requests shortly before each
 * dialog's granted time runs out. fixPriorityQueue stores a due time in the dialog's
 * didSellingRateID and queues the dialog. The priority queue orders dialogs by that field through
 * DialogTimeComperator, so the earliest comes out first. run waits until the dialog is due, then
 * builds request type 2 and sends it through RequestProcessor. A due time of zero or less marks a
 * terminated dialog, which run drops.
 */
package renvaRex.cca;

import renvaRex.util.PrepareDiameterPacket;

import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;

import state.Dialog;

public class DiameterCCRUpdate extends Thread {

	public static Logger logger = Logger.getLogger(DiameterCCRUpdate.class);
	public static PrepareDiameterPacket preparedPacket = new PrepareDiameterPacket();
	/**
	 * Margin subtracted from the granted time, so the update goes out this many milliseconds
	 * before the time ends.
	 */
	public long sleepTimeMillis = 1000;
	public int nextRequestSendWaitTime;
	static DiameterCCRUpdate instance = null;
	boolean running = false;
	byte[] sendData;
	public PriorityBlockingQueue<Dialog> priorityBlockingQueue;

	private DiameterCCRUpdate() {
		sendData = new byte[1024];
		// 1000 is only the initial capacity; the queue grows past it.
		priorityBlockingQueue = new PriorityBlockingQueue<Dialog>(1000, new DialogTimeComperator());
		start();
	}

	public static DiameterCCRUpdate getInstance() {
		if (instance == null) {
			creatInstance();
		}
		return instance;
	}

	private static synchronized void creatInstance() {
		if (instance == null) {
			instance = new DiameterCCRUpdate();
		}
	}

	public void run() {
		running = true;
		while (running) {
			try {

				Dialog dialog = priorityBlockingQueue.take();
				// didSellingRateID holds the time the next update is due; <= 0 means terminated
				if(dialog.didSellingRateID <= 0)continue;
				long currentTime = System.currentTimeMillis();
				int sleepTime = (int) (dialog.didSellingRateID- currentTime );
				if(sleepTime > 0)
				{
					// not due yet: back in the queue, where an update due sooner offered meanwhile goes first
					priorityBlockingQueue.offer(dialog);
					// Sleeping at most 100 ms limits how late a dialog queued meanwhile with an
					// earlier due time is noticed.
					sleep(Math.min(sleepTime, 100));
					continue;
				}
   
				if (dialog != null && dialog.didSellingRateID <= 0) {
					logger.debug("Already Terminated the Call.");
					continue;
				}

				// Counts the updates sent for this dialog; the init sender resets it to 0.
				dialog.m_dtmfTryCount++;

				int length = preparedPacket.prepareRequest(dialog, 2, sendData);
				// Adds the granted time just used to the running total in ivrDuration.
				dialog.ivrDuration +=dialog.currentLeaseDuration;
				logger.debug("Update Packets Sent.");
				RequestProcessor.getInstance().sendData(sendData, 0, length);
				logger.debug("ccr update request send");

			} catch (Exception ee) {
				logger.fatal("Exception at sending udpate request", ee);
			}
		}
	}
	
	public void fixPriorityQueue(Dialog dialog)
	{
		try
		{
		
			logger.debug("Update Queue Insertion.");
			
			// Example: an actualDuration of 30000 ms queued at time T gives a due time of T+29000.
			long updateRequestTime = (System.currentTimeMillis() + dialog.actualDuration) - sleepTimeMillis;
			dialog.didSellingRateID = updateRequestTime;
			// Only the head of the queue is checked for an earlier entry of the same session; an
			// entry further back stays in the queue.
			Dialog upDateDialog = getInstance().priorityBlockingQueue.peek();
			if(upDateDialog!=null && upDateDialog.acctSessionID.equals(dialog.acctSessionID))
			{
				getInstance().priorityBlockingQueue.remove(upDateDialog);
			}
			getInstance().priorityBlockingQueue.offer(dialog);
				
		}catch(Exception ee)
		{
			logger.debug("Exception : ",ee);
		}
	}

}
