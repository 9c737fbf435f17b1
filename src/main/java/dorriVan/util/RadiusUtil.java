/*
 * Loads the RADIUS properties file into RadiusPacketUtil's static settings and then obtains the
 * authorization and accounting response receivers, all behind a lazily created singleton. The file
 * is read once, in the constructor, before the receivers are obtained, so the settings are already
 * in place at that point. shutdownAllRadiusServerice stops those two receivers; the retransmitter
 * thread is not stopped there.
 */
package dorriVan.util;

import dorriVan.accounting.RadiusAccountingResponseReceiver;
import dorriVan.auth.RadiusAuthorizationResponseReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RadiusUtil 
{
	static Logger logger								 = Logger.getLogger(RadiusUtil.class);
	public static RadiusUtil m_radiusUtil;

	
	/**
	 * Returns null only if creating the instance throws; errors inside readConfigFromFile are
	 * caught there.
	 */
	public static RadiusUtil getInstance()
	{
		try
		{
			if(m_radiusUtil == null)
			{
				createInstance();
			}
			return m_radiusUtil;
		}
		catch(Exception e)
		{
			logger.fatal("Exception at getting class references");
		}
		return null;
	}


	protected synchronized static void createInstance()
	{
		if(m_radiusUtil == null)
		{
			m_radiusUtil = new RadiusUtil();
		}
		
	}
	
	private RadiusUtil()
	{
		readConfigFromFile();

		RadiusAuthorizationResponseReceiver.getInstance();
		RadiusAccountingResponseReceiver.getInstance();
	}
	
	public void shutdownAllRadiusServerice()
	{
		RadiusAuthorizationResponseReceiver.getInstance().shutdown();
		RadiusAccountingResponseReceiver.getInstance().shutdown();
	}

	
	/**
	 * A missing required key is logged as fatal and its default null or 0 is kept. A bad number or
	 * an unresolvable host throws and jumps to the outer catch, so every key after it keeps its
	 * earlier value. A missing file ends the process.
	 */
	public void readConfigFromFile()
	{
		FileInputStream fin	= null;
		
		String fileName			= RadiusPacketUtil.configFile;
		
		try 
		{
			Properties prop		= new Properties();
			
			File posFile		= new File(fileName) ;
			
			if(posFile.exists())
			{
				fin					= new FileInputStream(fileName);
				prop.load(fin);

				
				String value			= null;
				  //NETWORK IP AND PORT DETAILS
				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_SERVER_AUTH_IP);
				// getByName may perform a DNS lookup when given a host name.
				if(value != null)
					RadiusPacketUtil.radiusServerAuthIPAddress = InetAddress.getByName(value);
				else
					logger.fatal("No  Authorization ip  in Configuration File");
				
				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_SERVER_AUTH_PORT);
				if(value != null)
					RadiusPacketUtil.radiusServerAuthPort = Integer.parseInt(value);
				else
					logger.fatal("No  Authorization port  in Configuration File");
				
				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_SERVER_ACCT_IP);
				if(value != null)
					RadiusPacketUtil.radiusServerAcctIPAddress = InetAddress.getByName(value);
				else
					logger.fatal("No  Accouting IP   in Configuration File");
				
				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_SERVER_ACCT_PORT);
				if(value != null)
					RadiusPacketUtil.radiusServerAcctPort = Integer.parseInt(value);
				else
					logger.fatal("No  Accounting port  in Configuration File");

				
				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_BIND_IP);
				if(value != null)
				{
					RadiusPacketUtil.radiusLocalIP = InetAddress.getByName(value);
					RadiusPacketUtil.nasIP			 = RadiusPacketUtil.radiusLocalIP.getAddress();
				}
				else
					logger.fatal("No  radius local bind  IP   in Configuration File");

				
				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_AUTH_BIND_PORT);
				if(value != null)
					RadiusPacketUtil.radiusAuthBindPort = Integer.parseInt(value);
				else
					logger.fatal("No  Authorization bind  port  in Configuration File");
				
				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_ACCOUNTING_BIND_PORT);
				if(value != null)
					RadiusPacketUtil.radiusAcctBindPort = Integer.parseInt(value);
				else
					logger.fatal("No  Accounting port  in Configuration File");
				  
				  
				// Only "yes", in any case, turns the option on; any other non-blank value turns it
				// off, and a blank or absent one leaves it unchanged.
				value                           	= prop.getProperty(RadiusPacketUtil.SEND_ACCOUNTING_START);
				if(value != null && value.trim().length() > 0)				
					RadiusPacketUtil.sendAccountingStart = value.equalsIgnoreCase("yes");

				value                           	= prop.getProperty(RadiusPacketUtil.SEND_ACCOUNTING_INTERIM_UPDATE);
				if(value != null && value.trim().length() > 0)				
					RadiusPacketUtil.sendAccountInterimUpdate = value.equalsIgnoreCase("yes");

				// The interval is read only when interim updates are on.
				if(RadiusPacketUtil.sendAccountInterimUpdate)
				{

					value 								= prop.getProperty(RadiusPacketUtil.SEND_ACCOUNTING_INTERIM_UPDATE_TIME);
					if(value != null)
					{
						try 
						{
							// Seconds become milliseconds, so 30 gives 30000; values above 2147483
							// seconds overflow int. A non-number keeps the previous value, 60000
							// by default.
							int updateTime					   = Integer.parseInt(value)*1000;
							RadiusPacketUtil.accountingInterimUpdateTimeInMillis = updateTime;
						} 
						catch(Exception ee)
						{
							logger.debug("Excepiton at parsing accounting interim update time setting default value 60 sec");
						}
					}
				}
				
				value                           	= prop.getProperty(RadiusPacketUtil.STRIP_PREFIX_FROM_CALLER_ID);
				if(value != null && value.trim().length() > 0)
					RadiusPacketUtil.stripPrefixFromcallerID = value;

				value                           	= prop.getProperty(RadiusPacketUtil.RADIUS_ROUTES);
				if(value != null && value.trim().length() > 0)
					RadiusPacketUtil.routes = value.split(";");

			}
			else
			{	
				logger.debug("Configuration file '"+fileName+"' does not found.");
				logger.debug("External Radius is enabled but no config file  is there so exiting...");
				// Exits with status 0 even though no settings could be read.
				System.exit(0);
			}
			
		}
		catch(Exception ee)
		{
			logger.fatal("Exception in reading configuration file :" ,ee);
		}
		finally
		{
			// Closes the stream even when parsing failed partway.
			if(fin != null)
			{
				try
				{
					fin.close();
				}
				catch(Exception p)
				{
					logger.fatal("Error while closeing configuration file:"+p.getMessage(),p);
				}
			}
		}

	}

}
