package org;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * A recorded leg in DataConverterEngine's format (3 version bytes, then chunks of
 * 2-byte size, codec, 2-byte sequence number, payload) holding frames that Debian's tools encoded
 * is converted by FileConverter into a WAV whose samples are the tool's own decoding.
 * Tools: sox (u-law, A-law, AMR-NB), toast/untoast (GSM), ffmpeg (G.723.1); no Debian program encodes
 * G.729, so its frames come from libbcg729's encoder and the reference from libbcg729's decoder.
 */
public class FileConverterTest {

	@TempDir
	static Path dir;
	static String tone;

	@BeforeAll
	static void makeTone() throws Exception {
		tone = dir.resolve("tone.raw").toString();
		// 0.4 s at 8000 Hz is 3200 samples or 6400 bytes, giving 20 chunks of 160 u-law or A-law
		// bytes, 20 GSM frames of 33 bytes and 20 G.729 chunks.
		run("sox -n -r 8000 -c 1 -b 16 -e signed-integer -L -t raw " + tone + " synth 0.4 sine 300 sine 1200 vol 0.5");
	}

	static void run(String command) throws Exception {
		Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), command + ": " + output);
	}

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(dir.resolve(name));
	}

	// a leg whose chunks hold the given frames, frame sizes given by the sizes of the frames
	static String leg(String name, int codec, byte[][] chunks) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 1, 0, 0 });
		for (int i = 0; i < chunks.length; i++) {
			int size = chunks[i].length + 3;
			// Size is big-endian and counts the payload plus the codec byte and the two sequence
			// bytes, but not the size field itself.
			out.write(new byte[] { (byte) (size >> 8), (byte) size, (byte) codec, (byte) (i >> 8), (byte) i });
			out.write(chunks[i]);
		}
		Path path = dir.resolve(name);
		Files.write(path, out.toByteArray());
		return path.toString();
	}

	static byte[][] split(byte[] data, int offset, int chunkSize) {
		// The integer division drops a trailing partial chunk.
		int count = (data.length - offset) / chunkSize;
		byte[][] chunks = new byte[count][];
		for (int i = 0; i < count; i++) {
			chunks[i] = Arrays.copyOfRange(data, offset + i * chunkSize, offset + (i + 1) * chunkSize);
		}
		return chunks;
	}

	// converts the leg and returns the WAV's PCM data after checking its header
	static byte[] convert(String leg) throws Exception {
		// Both arguments are the leg path, and the WAV is expected at that path with .wav
		// appended.
		String wav = FileConverter.getConvertedMediaFile(leg, leg);
		assertEquals(leg + ".wav", wav);
		byte[] file = Files.readAllBytes(new File(wav).toPath());
		assertEquals("RIFF", new String(file, 0, 4));
		assertEquals("WAVEfmt ", new String(file, 8, 8));
		assertEquals("data", new String(file, 36, 4));
		// The little-endian data length in the 44-byte header must equal the number of bytes that
		// follow it.
		int dataSize = (file[40] & 0xff) | (file[41] & 0xff) << 8 | (file[42] & 0xff) << 16 | (file[43] & 0xff) << 24;
		assertEquals(file.length - 44, dataSize);
		return Arrays.copyOfRange(file, 44, file.length);
	}

	@Test
	void ulawLegMatchesSox() throws Exception {
		run("sox -t raw -r 8000 -e signed-integer -b 16 -c 1 -L " + tone + " -t ul " + dir.resolve("tone.ul"));
		run("sox -t ul -r 8000 -c 1 " + dir.resolve("tone.ul") + " -t raw -e signed-integer -b 16 -L " + dir.resolve("ul.pcm"));
		assertArrayEquals(read("ul.pcm"), convert(leg("ulaw_org", GlobalConstant.AUDIO_FORMAT_ULAW, split(read("tone.ul"), 0, 160))));
	}

	@Test
	void alawLegMatchesSox() throws Exception {
		run("sox -t raw -r 8000 -e signed-integer -b 16 -c 1 -L " + tone + " -t al " + dir.resolve("tone.al"));
		run("sox -t al -r 8000 -c 1 " + dir.resolve("tone.al") + " -t raw -e signed-integer -b 16 -L " + dir.resolve("al.pcm"));
		assertArrayEquals(read("al.pcm"), convert(leg("alaw_org", GlobalConstant.AUDIO_FORMAT_ALAW, split(read("tone.al"), 0, 160))));
	}

	@Test
	void gsmLegMatchesUntoast() throws Exception {
		run("toast -l -c " + tone + " > " + dir.resolve("tone.gsm"));
		run("untoast -l -c " + dir.resolve("tone.gsm") + " > " + dir.resolve("gsm.pcm"));
		assertArrayEquals(read("gsm.pcm"), convert(leg("gsm_org", GlobalConstant.AUDIO_FORMAT_GSM, split(read("tone.gsm"), 0, 33))));
	}

	@Test
	void amrLegMatchesSox() throws Exception {
		run("sox -t raw -r 8000 -e signed-integer -b 16 -c 1 -L " + tone + " -t amr-nb -C 7 " + dir.resolve("tone.amr"));
		run("sox " + dir.resolve("tone.amr") + " -t raw -e signed-integer -b 16 -L " + dir.resolve("amr.pcm"));
		// after the "#!AMR\n" magic, mode 7 frames of 32 bytes (header byte included)
		assertArrayEquals(read("amr.pcm"), convert(leg("amr_org", GlobalConstant.AUDIO_FORMAT_AMR, split(read("tone.amr"), 6, 32))));
	}

	@Test
	void g723LegMatchesFfmpeg() throws Exception {
		run("ffmpeg -nostdin -hide_banner -loglevel error -y -f s16le -ar 8000 -ac 1 -i " + tone
				+ " -c:a g723_1 -b:a 6300 -f g723_1 " + dir.resolve("tone.g723"));
		run("ffmpeg -nostdin -hide_banner -loglevel error -y -f g723_1 -i " + dir.resolve("tone.g723")
				+ " -f s16le " + dir.resolve("g723.pcm"));
		assertArrayEquals(read("g723.pcm"), convert(leg("g723_org", GlobalConstant.AUDIO_FORMAT_G723_1, split(read("tone.g723"), 0, 24))));
	}

	interface Bcg729 extends Library {
		Pointer initBcg729EncoderChannel(byte enableVAD);
		void bcg729Encoder(Pointer context, short[] inputFrame, byte[] bitStream, byte[] bitStreamLength);
		Pointer initBcg729DecoderChannel();
		void bcg729Decoder(Pointer context, byte[] bitStream, byte bitStreamLength, byte frameErasureFlag, byte SIDFrameFlag,
				byte rfc3389PayloadFlag, short[] signal);
	}

	@Test
	void g729LegMatchesBcg729() throws Exception {
		Bcg729 bcg729 = Native.load("libbcg729.so.0", Bcg729.class);
		// With VAD off, every frame is a full 10-byte speech frame, and the 20-byte split below
		// relies on that.
		Pointer encoder = bcg729.initBcg729EncoderChannel((byte) 0);
		Pointer decoder = bcg729.initBcg729DecoderChannel();
		byte[] pcm = read("tone.raw");
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Each step encodes 160 bytes (80 samples, or 10 ms) into one frame.
		for (int offset = 0; offset + 160 <= pcm.length; offset += 160) {
			short[] samples = new short[80];
			for (int i = 0; i < 80; i++) {
				// Samples are little-endian: the low byte is masked and the high byte is shifted
				// with its sign.
				samples[i] = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
			}
			byte[] bits = new byte[10];
			byte[] length = new byte[1];
			bcg729.bcg729Encoder(encoder, samples, bits, length);
			frames.write(bits, 0, length[0]);
			// Each frame is decoded as soon as it is made, and the decoder overwrites samples with
			// the reference output.
			bcg729.bcg729Decoder(decoder, bits, length[0], (byte) 0, (byte) 0, (byte) 0, samples);
			for (short sample : samples) {
				expected.write(sample & 0xff);
				expected.write((sample >> 8) & 0xff);
			}
		}
		// 20 ms per chunk: two 10-byte frames
		assertArrayEquals(expected.toByteArray(), convert(leg("g729_org", GlobalConstant.AUDIO_FORMAT_G729, split(frames.toByteArray(), 0, 20))));
	}

	@Test
	void legWithoutVoiceGivesNoAttachment() throws Exception {
		// A leg holding only a DTMF chunk, like a missing leg, yields an empty name instead of a
		// WAV.
		String dtmfOnly = leg("dtmf_org", GlobalConstant.AUDIO_FORMAT_DTMF, new byte[][] { { 1, 0, 0, (byte) 0xa0 } });
		assertEquals("", FileConverter.getConvertedMediaFile(dtmfOnly, dtmfOnly));
		String missing = dir.resolve("missing_org").toString();
		assertEquals("", FileConverter.getConvertedMediaFile(missing, missing));
	}
}
