/*
 * Background writer that drains queued call records into CSV files, one file per rotation period.
 * Each period ends on a multiple of CDRFileRotationTimeInMillis since the epoch, and the file name
 * carries the bind IP and the period's start and end. Files are written in the temp CDR folder.
 * When a new period's file is first created, every existing cdr* file in the temp folder is moved
 * to the CDR folder. shutdown() waits for the queue to empty and then stops the loop, and run()
 * closes the open file on exit.
 */
package billing;

import com.zenratix.accounting.AccountingRequestDTO;

import core.ConfigurationConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import queuemanager.QueueManager;

public class CDRWriter extends Thread
{
	
	static private Logger logger = Logger.getLogger(CDRWriter.class);	
	public static boolean running;
		
	FileOutputStream fOStream = null;
	File cdrFile = null;
	
	public static CDRWriter cdrWriter = null;
	/**
	 * Minute resolution for file names; the second format below stamps call times to the
	 * millisecond.
	 */
	SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd_HH_mm");
	SimpleDateFormat dateformat= new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss.SSS");
	
	public static CDRWriter getInstance()
	{
		if(cdrWriter == null)
			createInstance();
		
		return cdrWriter;
	}
	
	private synchronized static CDRWriter createInstance()
	{
		if(cdrWriter == null)
			cdrWriter = new CDRWriter();
		return cdrWriter;
	}
	
	public void shutdown()
	{
		// Waits until the writer has taken every queued record before asking it to stop.
		while(QueueManager.m_CDRQueue.size()>0)
		{
			try 
			{
				sleep(100);
			} 
			catch (InterruptedException e) 
			{
				logger.fatal("Exception:",e);
			}
		}
		CDRWriter.running = false;
	}
	
	public void run()
	{
		running = true;
		
		
		// End of the period whose file is currently open; 0 forces a file to be opened on the
		// first batch.
		long day=0;
		long previousDay=0;
		LinkedBlockingQueue<AccountingRequestDTO> CDRQueue = QueueManager.m_CDRQueue;
		
		// Keeps going after running is cleared while records remain, so nothing queued is lost.
		while(CDRWriter.running || CDRQueue.size()>0)
		{
			try
			{
				if(CDRQueue.size()==0)
				{
					sleep(500);
					continue;
				}
				
				long currentTime=System.currentTimeMillis();

				// Rounds the time up to the next period boundary. With a period of 300000 and time
				// 1000000: units 3, mod 100000, so the extension is 900000 plus 300000, giving
				// 1200000. An exact multiple stays as it is.
				long numberOfUnit=currentTime/ConfigurationConstants.CDRFileRotationTimeInMillis;
				
				long mod = currentTime%ConfigurationConstants.CDRFileRotationTimeInMillis;
				
				long cdrFileExtension=numberOfUnit * ConfigurationConstants.CDRFileRotationTimeInMillis;
				
				if(mod!=0)
					cdrFileExtension +=ConfigurationConstants.CDRFileRotationTimeInMillis;
									
				logger.debug("CDR file Extension" + datefmt.format(cdrFileExtension));
														
				if(day!=cdrFileExtension)  //start of a new rotation period
				{
					
					// Start label for the file name: the period start plus one minute. For the
					// example above this is 1200000 minus 300000 plus 60000, which is 960000.
					previousDay = (cdrFileExtension  - ConfigurationConstants.CDRFileRotationTimeInMillis+ 60 * 1000);

					if(fOStream!=null)
					{
						fOStream.close();
					}
					cdrFile = new File(ConfigurationConstants.TempCDRFilePath+"/cdr_"+ ConfigurationConstants.orgBindIPStr+"_From_"+datefmt.format(previousDay) +"_To_"+datefmt.format(cdrFileExtension) +".csv");
					
					// A fresh file gets a header, and the older files are moved out first. The new
					// file does not exist yet at that point, so it is not moved. An existing file,
					// for example after a restart within the same period, is opened for append.
					if(!cdrFile.exists())
					{
						moveTempCDRFileToCDRFolder();
							
						fOStream = new FileOutputStream(cdrFile);
						String header = "uniqueString, User_Name, OriginatingIP,OriginatingPort, CalledStationID_In, CalledStationID_Out, Caller_Id, Call_SetUp_Time, Call_Connect_Time, Call_Disconnect_Time, TerminatingIP,TerminatingPort, Src_codec, Dst_Codec, DisconnetCauseCode \n"; 
						fOStream.write(header.getBytes());
					}
					else
					{
						fOStream = new FileOutputStream(cdrFile, true);
					}
					day=cdrFileExtension;
				}
				
				// Writes the whole backlog in one pass and then flushes once per batch.
				while(CDRQueue.size()>0)
				{
					AccountingRequestDTO accDTO = CDRQueue.take();
					String CDRLine = accDTO.uniqueCheckingStr +", " + accDTO.User_Name + ", " + accDTO.h323_remote_address + ", " + accDTO.orgPort + "," + accDTO.Called_Station_Id_In + ", " + accDTO.Called_Station_Id_Out + ", " + accDTO.Calling_Station_Id + ", " + dateformat.format(accDTO.h323_setup_time) + ", " + dateformat.format(accDTO.h323_connect_time) + ", " + dateformat.format(accDTO.h323_disconnect_time) + ", " + accDTO.terminating_IP_Address + ", " + accDTO.terminatingPort + "," + accDTO.Src_Codec + ", " + accDTO.Dst_Codec + ", " + accDTO.h323_disconnect_cause + "\n";
					
					fOStream.write(CDRLine.getBytes());
				}
				
				fOStream.flush();
				
				
			}
			catch(Exception ex)
			{
				logger.fatal("Exception",ex);
			}
		}
		
		try
		{
			if(fOStream!=null)
			{
				fOStream.close();
			}
		}
		catch(Exception e)
		{
			
		}
		
	}
	
	/**
	 * Moves every temp-folder entry whose name starts with "cdr" into CDRFilePath. The result of
	 * renameTo is ignored, so a file that fails to move stays where it is.
	 */
	private void moveTempCDRFileToCDRFolder() 
	{
		try
		{
			File watchDir = new File(ConfigurationConstants.TempCDRFilePath+"/");	        

	        File[] allFiles = watchDir.listFiles();

	        for(int i=0;i<allFiles.length;i++)
	    	{
	        	if(allFiles[i].getName().startsWith("cdr")==true)
	        	{
	        		String destFileStr = ConfigurationConstants.CDRFilePath+"/"+allFiles[i].getName();
	        		logger.debug("Dest File Name is:" + destFileStr);
	        		File destFile = new File(destFileStr);
	        		allFiles[i].renameTo(destFile);
	        	}
	    	}
		}
		catch(Exception e)
		{
			logger.fatal("Exception at renaming the files:", e);
		}
		
	}

	public static void main(String args[])
	{
	}

	
}
