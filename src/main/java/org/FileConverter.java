package org;

import java.io.File;

import org.apache.log4j.Logger;

public class FileConverter {

	static Logger logger = Logger.getLogger(FileConverter.class);

	/**
	 * Converts a recorded leg (DataConverterEngine's format: version bytes, then the audio chunks)
	 * into a WAV file named dstFile + ".wav".
	 * @return the WAV's path, or "" when there is nothing to attach
	 */
	public static synchronized String getConvertedMediaFile(String srcRawFile, String dstFile) {
		File src = new File(srcRawFile);
		if (!src.isFile() || src.length() == 0) {
			logger.debug("No recorded file: " + srcRawFile);
			return "";
		}
		String wavFile = DataConverterEngine.getInstance().ConvertOrgLeg(srcRawFile, dstFile);
		if (wavFile == null || !new File(wavFile).isFile()) {
			logger.debug("No voice converted from " + srcRawFile);
			return "";
		}
		return wavFile;
	}
}
