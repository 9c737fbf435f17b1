package org.codec;

import org.CodecInitializationIndex;
import org.apache.log4j.Logger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * G.723.1 decoder: the g723_1 decoder of Debian's FFmpeg libavcodec (package libavcodec59 on
 * Debian 12), through JNA; Debian packages no other G.723.1 decoder.
 * One decoder context per slot of CodecInitializationIndex, created on first use;
 * each frame (24, 20, 4 or 1 bytes after its rate bits) gives 240 samples.
 */
public class G723 {

	static Logger logger = Logger.getLogger(G723.class);
	// libavcodec with the libavutil of the same FFmpeg release
	static final String[][] LIBRARIES = { { "libavcodec.so.59", "libavutil.so.57" }, { "libavcodec.so.60", "libavutil.so.58" },
			{ "libavcodec.so.61", "libavutil.so.59" }, { "libavcodec.so.62", "libavutil.so.60" } };
	static final int SAMPLES_PER_FRAME = 240;
	// frame size by the rate bits of the first byte: 6.3 kbit/s, 5.3 kbit/s, SID, untransmitted
	static final int[] FRAME_SIZE = { 24, 20, 4, 1 };
	static final int AV_INPUT_BUFFER_PADDING_SIZE = 64;
	static final int AV_LOG_ERROR = 16;
	// AVFrame: uint8_t *data[8]; int linesize[8]; uint8_t **extended_data; int width, height; int nb_samples
	static final long AVFRAME_NB_SAMPLES_OFFSET = 8 * Native.POINTER_SIZE + 8 * 4 + Native.POINTER_SIZE + 4 + 4;

	interface AvCodec extends Library {
		Pointer avcodec_find_decoder_by_name(String name);
		Pointer avcodec_alloc_context3(Pointer codec);
		int avcodec_open2(Pointer context, Pointer codec, Pointer options);
		void avcodec_free_context(PointerByReference context);
		Pointer av_packet_alloc();
		int av_packet_from_data(Pointer packet, Pointer data, int size);
		void av_packet_unref(Pointer packet);
		int avcodec_send_packet(Pointer context, Pointer packet);
		int avcodec_receive_frame(Pointer context, Pointer frame);
	}

	interface AvUtil extends Library {
		void av_log_set_level(int level);
		int av_opt_set(Pointer object, String name, String value, int searchFlags);
		Pointer av_malloc(long size);
		Pointer av_frame_alloc();
		void av_frame_unref(Pointer frame);
	}

	static G723 g723 = null;
	private AvCodec avcodec = null;
	private AvUtil avutil = null;
	private Pointer codec = null;
	private Pointer packet = null;
	private Pointer frame = null;
	private Pointer[] decoders = new Pointer[CodecInitializationIndex.SIZE];

	public static G723 getInstance() {
		if (g723 == null) {
			createInstance();
		}
		return g723;
	}

	private static synchronized void createInstance() {
		if (g723 == null) {
			g723 = new G723();
		}
	}

	private G723() {
		for (int i = 0; i < LIBRARIES.length && codec == null; i++) {
			try {
				avutil = Native.load(LIBRARIES[i][1], AvUtil.class);
				avcodec = Native.load(LIBRARIES[i][0], AvCodec.class);
				avutil.av_log_set_level(AV_LOG_ERROR);
				codec = avcodec.avcodec_find_decoder_by_name("g723_1");
				packet = avcodec.av_packet_alloc();
				frame = avutil.av_frame_alloc();
			}
			catch (Throwable t) {
				logger.debug("Can't load " + LIBRARIES[i][0] + ": " + t);
			}
		}
		if (codec == null) {
			logger.fatal("No G.723.1 decoder: libavcodec (Debian package libavcodec59) is missing");
		}
	}

	private Pointer createDecoder() {
		Pointer context = avcodec.avcodec_alloc_context3(codec);
		if (context == null) {
			return null;
		}
		avutil.av_opt_set(context, "ch_layout", "mono", 0);
		if (avcodec.avcodec_open2(context, codec, null) < 0) {
			avcodec.avcodec_free_context(new PointerByReference(context));
			return null;
		}
		return context;
	}

	// decodes the frames of in[0, inLength) into out from outOffset; returns the sample count
	public synchronized int Decode(int idx, byte[] in, int inLength, short[] out, int outOffset) {
		if (codec == null) {
			throw new IllegalStateException("no G.723.1 decoder");
		}
		if (decoders[idx] == null) {
			decoders[idx] = createDecoder();
			if (decoders[idx] == null) {
				throw new IllegalStateException("G.723.1 decoder initialization failed");
			}
		}
		int inPos = 0;
		int outPos = outOffset;
		while (inPos < inLength) {
			int frameSize = FRAME_SIZE[in[inPos] & 0x03];
			if (inPos + frameSize > inLength) {
				break;
			}
			Pointer data = avutil.av_malloc(frameSize + AV_INPUT_BUFFER_PADDING_SIZE);
			data.setMemory(0, frameSize + AV_INPUT_BUFFER_PADDING_SIZE, (byte) 0);
			data.write(0, in, inPos, frameSize);
			avcodec.av_packet_from_data(packet, data, frameSize);
			int ret = avcodec.avcodec_send_packet(decoders[idx], packet);
			avcodec.av_packet_unref(packet);
			inPos += frameSize;
			if (ret < 0) {
				logger.debug("G.723.1 frame refused: " + ret);
				continue;
			}
			while (avcodec.avcodec_receive_frame(decoders[idx], frame) == 0) {
				int samples = Math.min(frame.getInt(AVFRAME_NB_SAMPLES_OFFSET), out.length - outPos);
				if (samples > 0) {
					frame.getPointer(0).read(0, out, outPos, samples);
					outPos += samples;
				}
				avutil.av_frame_unref(frame);
			}
		}
		return outPos - outOffset;
	}
}
