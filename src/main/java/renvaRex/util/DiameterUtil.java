/*
 * Loads Diameter settings from the properties file named by DiameterPacketUtil.configFile into
 * that class's static fields, which the packet builders read when they encode a request. A lazily
 * created singleton makes the load happen once: the private constructor first configures log4j,
 * then reads the file. shutdown stops the CCR init and termination singletons and clears the
 * instance, so the next getInstance call builds a new object and rereads the file. A missing file
 * ends the process, while a missing or bad key is logged and leaves that field at its default.
 */
package renvaRex.util;

import renvaRex.cca.DiameterCCRInit;
import renvaRex.cca.DiameterCCRTermination;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DiameterUtil {

    public static Logger logger = Logger.getLogger(DiameterUtil.class);
    /**
     * Null until the first getInstance call, and reset to null by shutdown.
     */
    public static DiameterUtil diameterUtilInstance = null;

    /**
     * Logging is configured before the file is read, so the debug and fatal messages logged during
     * the load use the log4j.properties setup.
     */
    private DiameterUtil() {
        PropertyConfigurator.configure("log4j.properties");
        readConfigFromFile();
    }

    /**
     * Once the instance exists, callers skip the lock; only the first creation goes through the
     * synchronized createInstance.
     */
    public static DiameterUtil getInstance() {
        if (diameterUtilInstance == null) {
            createInstance();
        }
        return diameterUtilInstance;
    }

    /**
     * The null check is repeated inside the lock so that two threads passing the outer check
     * together still create just one instance.
     */
    private static synchronized void createInstance() {
        if (diameterUtilInstance == null) {
            diameterUtilInstance = new DiameterUtil();
        }
    }

    /**
     * The two CCR singletons are stopped before the instance is cleared; a later getInstance then
     * runs the constructor again and reloads the configuration.
     */
    public void shutdown() {
        DiameterCCRInit.getInstance().shutdown();
        DiameterCCRTermination.getInstance().shutdown();
        diameterUtilInstance = null;
    }

    /**
     * Each key is read on its own, and a missing key only logs a fatal message, so the field keeps
     * its DiameterPacketUtil default (for example port 0 or auth application id 4). An exception
     * from InetAddress.getByName or from parsing the CCA port reaches the outer catch and skips
     * every key after it.
     */
    public void readConfigFromFile() {

        FileInputStream fin = null;
        String fileName = DiameterPacketUtil.configFile;
        try {
            Properties prop = new Properties();
            File posFile = new File(fileName);

            // When the file is absent, System.exit(0) terminates the JVM instead of running with
            // default values.
            if (posFile.exists()) {
                fin = new FileInputStream(fileName);
                prop.load(fin);

                String value = null;

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_SERVER_CCA_IP);
                if (value != null) {
                    DiameterPacketUtil.diameterServerCCAIPAddress = InetAddress.getByName(value);
                } else {
                    logger.fatal("No Credit Control Application IP in Configuration File");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_SERVER_CCA_PORT);
                if (value != null) {
                    DiameterPacketUtil.diameterServerCCAPort = Integer.parseInt(value);
                } else {
                    logger.fatal("No Credit Control Application port in Configuration File");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_BIND_IP);

                if (value != null) {
                    DiameterPacketUtil.diameterLocalIP = InetAddress.getByName(value);
                    // The raw address bytes are 4 long for an IPv4 bind address and 16 for IPv6.
                    DiameterPacketUtil.nasIP = DiameterPacketUtil.diameterLocalIP.getAddress();
                } else {
                    logger.fatal("No  diameter local bind  IP   in Configuration File");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_ORIGIN_HOST);
                if (value != null) {
                    DiameterPacketUtil.diameterOriginHost = String.valueOf(value);
                    logger.debug(DiameterPacketUtil.diameterOriginHost);
                } else {
                    logger.fatal("No Origin Host Found");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_DESTINATION_REALM);
                if (value != null) {
                    DiameterPacketUtil.diamterDestinationRealm = String.valueOf(value);
                    logger.debug(DiameterPacketUtil.diamterDestinationRealm);
                } else {
                    logger.fatal("No Destination Realm Found");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMTER_ORIGIN_REALM);
                if (value != null) {
                    DiameterPacketUtil.diamterOriginRealm = String.valueOf(value);
                    logger.debug(DiameterPacketUtil.diamterOriginRealm);
                } else {
                    logger.fatal("No Origin Realm Found");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_AUTH_APPLICATION_ID);
                if (value != null) {
                    // This inner try keeps a non-numeric auth application id from aborting the
                    // load: the error is logged, the default stays, and reading continues with the
                    // next key.
                    try {
                        DiameterPacketUtil.diameterAuthApplicationId = Integer.parseInt(value);
                        logger.debug(DiameterPacketUtil.diameterAuthApplicationId);
                    } catch (Exception e) {
                        logger.fatal("Interger Exception : " + e);
                    }
                } else {
                    logger.fatal("No Auth Application Id Found");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_SERVICE_CONTEXT_ID);
                if (value != null) {
                    DiameterPacketUtil.diameterServiceContextId = String.valueOf(value);
                    logger.debug(DiameterPacketUtil.diameterServiceContextId);
                } else {
                    logger.fatal("No Service Context Id Found");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_SERVICE_IDENTIFIER);
                if (value != null) {
                    try {
                        DiameterPacketUtil.diameterServiceIdentifier = Integer.parseInt(value);
                        logger.debug(DiameterPacketUtil.diameterServiceIdentifier);
                    } catch (Exception e) {
                        logger.fatal("Service Identifier Value Error : ", e);
                    }
                } else {
                    logger.fatal("No Service Context Id Found");
                }

                value = prop.getProperty(DiameterPacketUtil.DIAMETER_ROUTES);
					// An absent or blank routes value leaves any existing routeList unchanged.
					if(value!= null && value.trim().length() > 0){
					logger.debug("routes value:"+value);
					try{
						// An existing list is cleared rather than replaced, so a reread replaces
						// the old routes instead of appending to them.
						if(DiameterPacketUtil.routeList == null)
						DiameterPacketUtil.routeList = new ArrayList<DiameterRouteDTO>();
						else 
						DiameterPacketUtil.routeList.clear();
						// Routes are "ip:port" entries separated by ';'
						String[] routes = value.split(";");
						for(int i = 0 ; i < routes.length ; i++){
							String routesInfo = routes[i];
							String[] routeIpAndPort = routesInfo.split(":");
							if(routeIpAndPort.length == 2){
								DiameterRouteDTO routeDTO = new DiameterRouteDTO();
								routeDTO.ip = routeIpAndPort[0];
								routeDTO.port = Integer.parseInt(routeIpAndPort[1]);
								DiameterPacketUtil.routeList.add(routeDTO);
							}
						}
					}catch(Exception ee){
						logger.fatal("Exception at reading routes for diameter:",ee);
					}
				}
			}
			else {
				logger.debug("Configuration file '" + fileName + "' does not found.");
				logger.debug("External Diameter is enabled but no config file.");
				System.exit(0);
			}
		} catch (Exception ee) {
			logger.fatal("Exception in reading configuration file :", ee);
		} finally {
			// The stream exists only if the file was found; it is closed here whether or not
			// loading succeeded.
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception p) {
					logger.fatal("Error while closeing configuration file:" + p.getMessage(), p);
				}
			}
		}
	}

}
