/*
 * Thread-based singleton for RTP port requests, created on the first getInstance by loading a
 * concrete subclass by name and instantiating it. The instance is not started here, so whoever
 * obtains it must call start for run to execute. Load failures are swallowed, leaving getInstance
 * to return null.
 */
package messageprocessor;

import java.util.ArrayList;

import org.apache.log4j.Classloader;

import state.Dialog;

public abstract class  RTPPortRequest extends Thread{
	
	static RTPPortRequest rtpPortRequest;

	public static RTPPortRequest getInstance(){
		
		if (rtpPortRequest == null){
			createInstance();
		}
		return rtpPortRequest;
	}

	private static synchronized void createInstance(){
		if(rtpPortRequest == null){
			while(true){
				try{
					ClassLoader loader = new Classloader();
					Class rtpPortRequestClass = loader.loadClass("messageprocessor.RTPPortRequestImplementation");
					rtpPortRequest = (RTPPortRequest)rtpPortRequestClass.newInstance();
					break;
				}
				catch(Exception ex){
					break;
				}
			}
		}
	}

	public abstract void tryNextMedia(Dialog dialog,byte[] compressedPayload,ArrayList<String> rtpInfoHolder);

	public abstract void shutdown();

	@Override
	public abstract  void run();

}
