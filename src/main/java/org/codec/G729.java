package org.codec;

import org.CodecInitializationIndex;
import org.apache.log4j.Logger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * G.729 (Annex A, with Annex B SID frames) decoder: Debian's libbcg729 (package libbcg729-0), through JNA.
 * One decoder channel per slot of CodecInitializationIndex; output is 16-bit little-endian PCM.
 */
public class G729 {

	static Logger logger = Logger.getLogger(G729.class);
	static final String LIBRARY = "libbcg729.so.0";
	static final int FRAME_SIZE = 10;
	static final int SID_FRAME_SIZE = 2;
	static final int SAMPLES_PER_FRAME = 80;

	interface Bcg729 extends Library {
		Pointer initBcg729DecoderChannel();
		void closeBcg729DecoderChannel(Pointer decoderChannelContext);
		void bcg729Decoder(Pointer decoderChannelContext, byte[] bitStream, byte bitStreamLength, byte frameErasureFlag,
				byte SIDFrameFlag, byte rfc3389PayloadFlag, short[] signal);
	}

	static G729 g729 = null;
	private Bcg729 library = null;
	private Pointer[] decoders = new Pointer[CodecInitializationIndex.SIZE];

	public static G729 getInstance() {
		if (g729 == null) {
			createInstance();
		}
		return g729;
	}

	private static synchronized void createInstance() {
		if (g729 == null) {
			g729 = new G729();
		}
	}

	private G729() {
		try {
			library = Native.load(LIBRARY, Bcg729.class);
		}
		catch (Throwable t) {
			logger.fatal("Can't load " + LIBRARY + " (Debian package libbcg729-0): " + t);
		}
	}

	// gives slot idx a fresh decoder state; 0 on success, -1 when the library is missing
	public synchronized int InitializeDecoder(int idx) {
		if (library == null) {
			return -1;
		}
		try {
			if (decoders[idx] != null) {
				library.closeBcg729DecoderChannel(decoders[idx]);
			}
			decoders[idx] = library.initBcg729DecoderChannel();
			return 0;
		}
		catch (Throwable t) {
			logger.fatal("G729 decoder initialization failed: " + t);
			return -1;
		}
	}

	// decodes the 10-byte frames (and a trailing 2-byte SID frame) of in[0, inLength); returns the PCM byte count
	public synchronized int Decode(int idx, byte[] in, int inLength, byte[] out, int outOffset) {
		if (decoders[idx] == null && InitializeDecoder(idx) != 0) {
			throw new IllegalStateException(LIBRARY + " is not available");
		}
		byte[] frame = new byte[FRAME_SIZE];
		short[] signal = new short[SAMPLES_PER_FRAME];
		int inPos = 0;
		int outPos = outOffset;
		while (inPos < inLength && outPos + 2 * SAMPLES_PER_FRAME <= out.length) {
			int frameSize = (inLength - inPos >= FRAME_SIZE) ? FRAME_SIZE : SID_FRAME_SIZE;
			if (inLength - inPos < frameSize) {
				break;
			}
			System.arraycopy(in, inPos, frame, 0, frameSize);
			library.bcg729Decoder(decoders[idx], frame, (byte) frameSize, (byte) 0,
					(byte) (frameSize == SID_FRAME_SIZE ? 1 : 0), (byte) 0, signal);
			inPos += frameSize;
			outPos = G711.putSamples(signal, SAMPLES_PER_FRAME, out, outPos);
		}
		return outPos - outOffset;
	}
}
