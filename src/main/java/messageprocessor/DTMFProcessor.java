/*
 * Lazily created singleton for DTMF handling: getInstance builds the one instance on first use by
 * loading a concrete subclass by name through a Classloader and instantiating it reflectively, and
 * callers then use its abstract methods. If loading throws, the exception is swallowed, the field
 * stays null and getInstance returns null, trying again on the next call.
 */
package messageprocessor;

import java.net.DatagramPacket;
import java.util.ArrayList;

import org.apache.log4j.Classloader;

import state.Dialog;

public abstract class DTMFProcessor {
	
	private static DTMFProcessor dtmfProcessor;
	public static final int MAX_DTMF_RETRY = 3;	

	public static DTMFProcessor getInstance(){		
		if (dtmfProcessor == null){
			createInstance();
		}		
		return dtmfProcessor;
	}
	
	protected static synchronized void createInstance(){
		
		// Checked again under the class lock, since getInstance tests without locking and two
		// first callers can both reach here.
		if(dtmfProcessor == null){
			
			while(true){
				try{
					ClassLoader loader = new Classloader();
					Class DTMFProcessorClass = loader.loadClass("messageprocessor.DTMFProcessorImplementation"); 
					dtmfProcessor = (DTMFProcessor)DTMFProcessorClass.newInstance();
					break;
				}
				catch(Exception ex){
					break;
				}
			}
		}

	}

	public abstract void processReceivedDTMF(Dialog dialog, DatagramPacket dtmfPacket, byte[] originalPayload, byte[] data,ArrayList<String> infoList);

	public abstract void sendRequestToMediaToPlayFile(ArrayList<String> tempFileList, Dialog dialog, byte[] compressedPayload,boolean isOrg);

	public abstract void handleCallingCardCallAuthorizationAndRoutingResult(Dialog dialog, byte[] originalPayload,ArrayList<String> toDetailsHolder, DatagramPacket dtmfPacket, byte[] data);

	public abstract void sendByeToTerLeg(Dialog dialog, DatagramPacket dtmfPacket);
}
