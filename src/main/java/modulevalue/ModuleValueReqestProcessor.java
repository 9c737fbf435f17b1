/*
 * Singleton thread for module value lookups over UDP: the first getInstance binds a shared
 * DatagramSocket on the configured port and address, then loads the concrete subclass by name and
 * instantiates it. The socket is public and static, so any class, including the implementation,
 * can reach it, and it is bound before the instance is built. A socket failure ends the process,
 * while a class-loading failure leaves the instance null.
 */
package modulevalue;

import core.ConfigurationConstants;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Classloader;
import org.apache.log4j.Logger;

public abstract class ModuleValueReqestProcessor extends Thread{

	static Logger logger = Logger.getLogger(ModuleValueReqestProcessor.class);
	static ModuleValueReqestProcessor instance = null;
	public static DatagramSocket socket = null;

	static void createSocket(){
		try{
			socket = new DatagramSocket(ConfigurationConstants.localConfigListeningPort, InetAddress.getByName(ConfigurationConstants.orgBindIPStr));
			logger.debug("local config listening started at ip:"+ConfigurationConstants.orgBindIPStr+" and port:"+ConfigurationConstants.localConfigListeningPort);
		}catch(Exception ee){
			logger.fatal("Exception at creating config listening socket at ip:"+ConfigurationConstants.orgBindIPStr+" and port:"+ConfigurationConstants.localConfigListeningPort);
			// Ends the JVM with status 0, so nothing after this runs.
			System.exit(0);
		}		
	}

	public static ModuleValueReqestProcessor getInstance(){
		// Catches anything createInstance throws and returns null; null also comes back when class
		// loading fails, because createInstance swallows that failure.
		try{
			if(instance == null)
				createInstance();
			return instance;
		}
		catch(Exception ee){
			logger.fatal("Exception at creating instance:",ee);
			logger.debug("returning null");
			return null;
		}
	}

	protected static synchronized void createInstance(){

		if(instance==null){
			createSocket();
			while(true){
				try{
					ClassLoader loader = new Classloader();
					Class moduleValueReqestProcessorClass = loader.loadClass("modulevalue.ModuleValueRequestProcessorImplementation");
					instance = (ModuleValueReqestProcessor) moduleValueReqestProcessorClass.newInstance();
					break;
				}
				catch(Exception ex){
					logger.fatal("Exception in loading class data:",ex);
					break;
				}
			}
		}
	}

	public abstract ModuleValueDTO getValueDTOByModuleID(int moduleID, String orgSwitchingIP, int orgSwitchingPort);

	@Override
	public abstract void run();

	public abstract void shutdown();
}
