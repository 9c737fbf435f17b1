package org.codec;

import org.CodecInitializationIndex;
import org.apache.log4j.Logger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * AMR-NB decoder: Debian's libopencore-amrnb (package libopencore-amrnb0), through JNA.
 * Input frames are in the storage format of RFC 4867 section 5.3 (a header byte FT/Q, then the
 * speech bits, as in .amr files); each frame gives 160 samples of 16-bit little-endian PCM.
 */
public class AMR {

	static Logger logger = Logger.getLogger(AMR.class);
	static final String LIBRARY = "libopencore-amrnb.so.0";
	static final int SAMPLES_PER_FRAME = 160;
	// frame size with its header byte, by frame type (modes 0-7, SID 8, 9-14 unused, 15 no data)
	static final int[] FRAME_SIZE = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };

	interface OpencoreAmrnb extends Library {
		Pointer Decoder_Interface_init();
		void Decoder_Interface_exit(Pointer state);
		void Decoder_Interface_Decode(Pointer state, byte[] in, short[] out, int bfi);
	}

	static AMR amr = null;
	private OpencoreAmrnb library = null;
	private Pointer[] decoders = new Pointer[CodecInitializationIndex.SIZE];

	public static AMR getInstance() {
		if (amr == null) {
			createInstance();
		}
		return amr;
	}

	private static synchronized void createInstance() {
		if (amr == null) {
			amr = new AMR();
		}
	}

	private AMR() {
		try {
			library = Native.load(LIBRARY, OpencoreAmrnb.class);
		}
		catch (Throwable t) {
			logger.fatal("Can't load " + LIBRARY + " (Debian package libopencore-amrnb0): " + t);
		}
	}

	// gives slot idx a fresh decoder state; 0 on success, -1 when the library is missing
	public synchronized int InitializeDecoder(int idx) {
		if (library == null) {
			return -1;
		}
		try {
			if (decoders[idx] != null) {
				library.Decoder_Interface_exit(decoders[idx]);
			}
			decoders[idx] = library.Decoder_Interface_init();
			return decoders[idx] == null ? -1 : 0;
		}
		catch (Throwable t) {
			logger.fatal("AMR decoder initialization failed: " + t);
			return -1;
		}
	}

	// decodes the frames from in[inOffset] into out from outOffset; returns the PCM byte count
	public synchronized int Decode(int idx, byte[] in, int inOffset, byte[] out, int outOffset) {
		if (decoders[idx] == null && InitializeDecoder(idx) != 0) {
			throw new IllegalStateException(LIBRARY + " is not available");
		}
		byte[] frame = new byte[FRAME_SIZE[7]];
		short[] signal = new short[SAMPLES_PER_FRAME];
		int inPos = inOffset;
		int outPos = outOffset;
		while (inPos < in.length && outPos + 2 * SAMPLES_PER_FRAME <= out.length) {
			int frameSize = FRAME_SIZE[(in[inPos] >> 3) & 0x0f];
			if (inPos + frameSize > in.length) {
				break;
			}
			System.arraycopy(in, inPos, frame, 0, frameSize);
			library.Decoder_Interface_Decode(decoders[idx], frame, signal, 0);
			inPos += frameSize;
			outPos = G711.putSamples(signal, SAMPLES_PER_FRAME, out, outPos);
		}
		return outPos - outOffset;
	}
}
