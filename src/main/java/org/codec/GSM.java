package org.codec;

import org.CodecInitializationIndex;
import org.apache.log4j.Logger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * GSM 06.10 full-rate decoder: Debian's libgsm (package libgsm1), through JNA.
 * One decoder per slot of CodecInitializationIndex; each 33-byte frame gives 160 samples
 * of 16-bit little-endian PCM.
 */
public class GSM {

	static Logger logger = Logger.getLogger(GSM.class);
	static final String LIBRARY = "libgsm.so.1";
	static final int FRAME_SIZE = 33;
	static final int SAMPLES_PER_FRAME = 160;

	interface LibGsm extends Library {
		Pointer gsm_create();
		void gsm_destroy(Pointer handle);
		int gsm_decode(Pointer handle, byte[] frame, short[] signal);
	}

	static GSM gsm = null;
	private LibGsm library = null;
	private Pointer[] decoders = new Pointer[CodecInitializationIndex.SIZE];

	public static GSM getInstance() {
		if (gsm == null) {
			createInstance();
		}
		return gsm;
	}

	private static synchronized void createInstance() {
		if (gsm == null) {
			gsm = new GSM();
		}
	}

	private GSM() {
		try {
			library = Native.load(LIBRARY, LibGsm.class);
		}
		catch (Throwable t) {
			logger.fatal("Can't load " + LIBRARY + " (Debian package libgsm1): " + t);
		}
	}

	// gives slot idx a fresh decoder state; 0 on success, -1 when the library is missing
	public synchronized int InitializeDecoder(int idx) {
		if (library == null) {
			return -1;
		}
		try {
			if (decoders[idx] != null) {
				library.gsm_destroy(decoders[idx]);
			}
			decoders[idx] = library.gsm_create();
			return decoders[idx] == null ? -1 : 0;
		}
		catch (Throwable t) {
			logger.fatal("GSM decoder initialization failed: " + t);
			return -1;
		}
	}

	// decodes the 33-byte frames from in[inOffset] into out[0, outLength); returns the PCM byte count
	public synchronized int Decode(int idx, byte[] in, int inOffset, byte[] out, int outLength) {
		if (decoders[idx] == null && InitializeDecoder(idx) != 0) {
			throw new IllegalStateException(LIBRARY + " is not available");
		}
		byte[] frame = new byte[FRAME_SIZE];
		short[] signal = new short[SAMPLES_PER_FRAME];
		int inPos = inOffset;
		int outPos = 0;
		int outEnd = Math.min(outLength, out.length);
		while (inPos + FRAME_SIZE <= in.length && outPos + 2 * SAMPLES_PER_FRAME <= outEnd) {
			System.arraycopy(in, inPos, frame, 0, FRAME_SIZE);
			if (library.gsm_decode(decoders[idx], frame, signal) != 0) {
				logger.debug("invalid GSM frame at " + inPos);
			}
			inPos += FRAME_SIZE;
			outPos = G711.putSamples(signal, SAMPLES_PER_FRAME, out, outPos);
		}
		return outPos;
	}
}
