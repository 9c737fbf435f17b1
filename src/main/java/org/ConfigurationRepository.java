package org;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The settings of the recording converter (DataConverterEngine), read from config/converter.properties:
 * mediaPath, the directory of the recorded legs &lt;name&gt;_org / &lt;name&gt;_ter, and
 * downloadDirectory, where the merged &lt;name&gt;.wav is written.
 */
public class ConfigurationRepository {

	static Logger logger = Logger.getLogger(ConfigurationRepository.class);
	public static String configFile = "config/converter.properties";
	static ConfigurationRepository configurationRepository = null;

	public String mediaPath = "";
	private String downloadDirectory = null;

	public static ConfigurationRepository getInstance() {
		if (configurationRepository == null) {
			createInstance();
		}
		return configurationRepository;
	}

	private static synchronized void createInstance() {
		if (configurationRepository == null) {
			configurationRepository = new ConfigurationRepository();
		}
	}

	private ConfigurationRepository() {
		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream(configFile);
			prop.load(in);
			in.close();
		}
		catch (Exception e) {
			logger.fatal("Can't read " + configFile + ": " + e);
		}
		mediaPath = directory(prop.getProperty("mediaPath"));
		if (mediaPath == null) {
			mediaPath = "";
		}
		downloadDirectory = directory(prop.getProperty("downloadDirectory"));
		logger.debug("mediaPath: " + mediaPath + " downloadDirectory: " + downloadDirectory);
	}

	// the callers put the file name right after the directory
	private static String directory(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim();
		if (!value.endsWith(File.separator)) {
			value += File.separator;
		}
		return value;
	}

	public String getDownloadDirectory() {
		return downloadDirectory;
	}
}
