package voicemail;

import static com.zenratix.RadiusTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.ClientRepository;

import core.ConfigurationConstants;

import jakarta.mail.BodyPart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import mail.MailContentDTO;
import mail.MailContentReaderRepository;
import mail.MailSend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pin.PinRepository;

/**
 * SendToEmail converts the recorded voicemail of 9120 for 9121 into a WAV and mails it to the
 * address of 9121's voicemail box, through Debian's aiosmtpd (python3-aiosmtpd) on a free local
 * port, which stores what it receives in a Maildir.
 */
public class SendToEmailTest {

	@TempDir
	static Path dir;
	static Process smtpServer;
	static File maildir;

	static void deleteRows() throws Exception {
		sql("delete from vbClient where clAccountID between 9100 and 9199",
				"delete from vbPin where pinAccountID between 9100 and 9199",
				"delete from vbVmUser where vuAccountID between 9100 and 9199");
	}

	@BeforeAll
	static void start() throws Exception {
		// Clears rows left by an earlier run so the inserts do not collide.
		deleteRows();
		sql("insert into vbClient (clAccountID, clCustomerID) values (9120, 'vm9120'), (9121, 'vm9121')",
				"insert into vbPin (pinNO, pinAccountID) values ('88009120', 9120), ('88009121', 9121)",
				"insert into vbVmUser (vuID, vuAccountID, vuStatus, vuEmailID) values (9121, 9121, 1, 'owner9121@example.com')",
				mail.MailContentReaderRepositoryTest.DDL);
		// The repositories are reloaded so they see the rows just inserted.
		PinRepository.getInstance().reload(true);
		ClientRepository.getInstance().reload(true);
		VoiceMailRepository.getInstance().reload(true);

		int port;
		// A free port is found by binding port 0 and closing it; aiosmtpd then binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		maildir = dir.resolve("maildir").toFile();
		// The Mailbox handler writes each message into the Maildir. Its output and errors go to
		// smtp.log.
		smtpServer = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + port,
				"-c", "aiosmtpd.handlers.Mailbox", maildir.getPath()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("smtp.log").toFile()).start();
		// At most 100 tries 100 ms apart, about 10 s, until the server accepts connections.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			}
			catch (Exception e) {
				assertTrue(i < 100, "aiosmtpd did not start");
				Thread.sleep(100);
			}
		}
		Path mailConfig = dir.resolve("mail.properties");
		Files.writeString(mailConfig, "host=127.0.0.1\nport=" + port + "\nfrom=voicemail@localhost\n");
		MailSend.configFile = mailConfig.toString();
	}

	@AfterAll
	static void stop() throws Exception {
		if (smtpServer != null) {
			// Waits for the process to end before the temporary folder is removed.
			smtpServer.destroy();
			smtpServer.waitFor();
		}
		deleteRows();
	}

	/**
	 * Polls maildir/new for up to about 10 s. Returns null when no mail arrived.
	 */
	static File receivedMail() throws Exception {
		File newMail = new File(maildir, "new");
		for (int i = 0; i < 100; i++) {
			File[] files = newMail.listFiles();
			if (files != null && files.length > 0) {
				return files[0];
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void voicemailIsMailedWithItsWav() throws Exception {
		// a recorded leg of u-law chunks: 3 version bytes, then size, codec 0, sequence number, 160 bytes
		ByteArrayOutputStream leg = new ByteArrayOutputStream();
		leg.write(new byte[] { 1, 0, 0 });
		for (int i = 0; i < 10; i++) {
			leg.write(new byte[] { 0, (byte) 163, 0, 0, (byte) i });
			byte[] payload = new byte[160];
			for (int j = 0; j < payload.length; j++) {
				payload[j] = (byte) (j % 2 == 0 ? 0x1f : 0x9f);
			}
			leg.write(payload);
		}
		// The trailing separator is kept because the file name is appended to this location.
		ConfigurationConstants.voiceMailStoreLocation = dir.toString() + File.separator;
		Files.write(dir.resolve("vm_9120_9121"), leg.toByteArray());

		SendToEmail.getInstance().processSendMail(9120, 9121, "vm_9120_9121", System.currentTimeMillis());

		File received = receivedMail();
		assertNotNull(received, "no mail reached the SMTP server");
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(received));
		MailContentDTO template = MailContentReaderRepository.getInstance().getMailContentByAlertID(30L);
		// Alert 30's template subject when one exists, otherwise the built-in subject.
		assertEquals(template != null ? template.mailSubject : "Voice Mail Notification", message.getSubject());
		assertEquals("owner9121@example.com", message.getHeader("To", ","));

		MimeMultipart multipart = (MimeMultipart) message.getContent();
		assertEquals(2, multipart.getCount());
		BodyPart text = multipart.getBodyPart(0);
		assertTrue(text.isMimeType("text/html"));
		if (template == null) {
			assertTrue(((String) text.getContent()).contains("from: 88009120"), (String) text.getContent());
			assertTrue(((String) text.getContent()).contains("Dear 88009121"), (String) text.getContent());
		}
		BodyPart attachment = multipart.getBodyPart(1);
		assertEquals(Part.ATTACHMENT, attachment.getDisposition());
		assertEquals("vm_9120_9121.wav", attachment.getFileName());
		byte[] wav = attachment.getInputStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(dir.resolve("vm_9120_9121.wav")), wav);
		// A 44-byte header plus 10 chunks × 160 samples × 2 bytes: 44 + 3200 = 3244.
		assertEquals(44 + 10 * 160 * 2, wav.length);
	}
}
