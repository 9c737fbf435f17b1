package org;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DataConverterEngine.Convert takes the legs &lt;name&gt;_org and &lt;name&gt;_ter from the mediaPath of
 * ConfigurationRepository's settings file and writes their mix as &lt;name&gt; into its downloadDirectory.
 */
public class DataConverterEngineTest {

	/**
	 * Static so the tone made once in makeTone is shared by every test; each test writes under its
	 * own file names.
	 */
	@TempDir
	Path dir;

	void run(String command) throws Exception {
		Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// All output is read before waiting, so a chatty command cannot stall on a full pipe, and
		// the failure message carries that output.
		assertEquals(0, process.waitFor(), command + ": " + output);
	}

	// a u-law leg of 160-byte chunks made by sox, and sox's own decoding of it
	byte[] ulawLeg(String name, int frequency, File media) throws Exception {
		// 0.2 s at 8000 Hz is 1600 u-law bytes, exactly ten 160-byte chunks; the loop below needs
		// a multiple of 160.
		run("sox -n -r 8000 -c 1 -t ul " + dir.resolve(name + ".ul") + " synth 0.2 sine " + frequency + " vol 0.5");
		run("sox -t ul -r 8000 -c 1 " + dir.resolve(name + ".ul") + " -t raw -e signed-integer -b 16 -L " + dir.resolve(name + ".pcm"));
		byte[] ulaw = Files.readAllBytes(dir.resolve(name + ".ul"));
		ByteArrayOutputStream leg = new ByteArrayOutputStream();
		leg.write(new byte[] { 1, 0, 0 });
		for (int i = 0; i * 160 < ulaw.length; i++) {
			// Size 163 counts the 160 payload bytes plus the codec byte and the 2-byte sequence
			// number; only the low sequence byte varies, which is enough for ten chunks.
			leg.write(new byte[] { 0, (byte) 163, 0, 0, (byte) i });
			leg.write(ulaw, i * 160, 160);
		}
		Files.write(new File(media, name).toPath(), leg.toByteArray());
		return Files.readAllBytes(dir.resolve(name + ".pcm"));
	}

	@Test
	void legsOfTheMediaPathAreMixedIntoTheDownloadDirectory() throws Exception {
		File media = dir.resolve("media").toFile();
		File download = dir.resolve("download").toFile();
		media.mkdir();
		download.mkdir();
		Path settings = dir.resolve("converter.properties");
		Files.writeString(settings, "mediaPath=" + media + "\ndownloadDirectory=" + download + "\n");
		ConfigurationRepository.configFile = settings.toString();

		byte[] org = ulawLeg("call_org", 300, media);
		byte[] ter = ulawLeg("call_ter", 1100, media);
		assertEquals("call.wav", DataConverterEngine.getInstance().Convert("call.wav"));

		byte[] wav = Files.readAllBytes(new File(download, "call.wav").toPath());
		byte[] mixed = new byte[org.length];
		for (int i = 0; i < org.length; i += 2) {
			short x = (short) ((org[i] & 0xff) | (org[i + 1] << 8));
			short y = (short) ((ter[i] & 0xff) | (ter[i + 1] << 8));
			// Samples are summed as int and then halved, truncating toward zero: 32767 and 32767
			// give 32767, and 3 and -6 give -1.
			short sample = (short) ((x + y) / 2);
			mixed[i] = (byte) sample;
			mixed[i + 1] = (byte) (sample >> 8);
		}
		assertArrayEquals(mixed, Arrays.copyOfRange(wav, 44, wav.length));
	}
}
