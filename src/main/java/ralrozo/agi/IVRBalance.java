/*
 * Reads a balance-inquiry call over a socket's streams by writing newline-terminated text commands
 * and waiting briefly for each reply. The constructor runs the whole call through service and then
 * closes both streams. Service looks up the caller's account from the parsed request and plays
 * either the balance or an invalid-card message, then hangs up. Every command goes out through
 * send and is followed by the same polling wait, so each command gets a reply or a timeout before
 * the next one is sent.
 */
package ralrozo.agi;

import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.MessageParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class IVRBalance {
	Logger logger = Logger.getLogger(IVRBalance.class);
	/**
	 * The command methods share these streams; oStream is written by send, and iStream is polled
	 * for replies.
	 */
	Socket socket;
	InputStream iStream;
	OutputStream oStream;

	public IVRBalance(Socket p_socket, InputStream p_inputStream,
			OutputStream p_outStream, String p_req) {
		socket = p_socket;
		iStream = p_inputStream;
		oStream = p_outStream;
		// The call is fully handled before the constructor returns; errors from closing the
		// streams are ignored.
		service(p_req);
		try {
			iStream.close();
			oStream.close();
		} catch (Exception e) {
		}
		iStream = null;
		// With oStream null, any later send writes nothing.
		oStream = null;
	}

	public IVRBalance() {
	}

	public void service(String req) {
		logger.debug("Get a Balance IVR Request");

		String callerID = MessageParser.getCallerID(req);
		String dialedNumber = MessageParser.getDnid(req);
		String originatingIP = MessageParser.getOriginatingIP(req);

		// The call is answered before any prompt is played.
		answer();

		Playback("welcome");

		long accountID = AccountingAuthenticationUtil
				.getOriginatingClientAccountID(callerID, dialedNumber,
						callerID, originatingIP);

		// An account ID of -1 takes the invalid-card branch.
		if (accountID != -1) {

			ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
			double creditAmount = clientDTO.getTotalLimit();

			logger.debug("Credit Amount:" + creditAmount);

			if (creditAmount > 0) {
				Playback("your");
				Playback("card-balance-is");
				// The balance is rounded to whole cents, then split with long division and
				// remainder; for example, 12.345 gives 1235 cents, which is 12 dollars and 35
				// cents.
				long doller = Math.round(creditAmount * 100) / 100;
				long cent = Math.round(creditAmount * 100) % 100;
				sayNumber(Long.toString(doller));
				Playback("dollars");
				Playback("and");
				sayNumber( Long.toString(cent));
				Playback("cents");
				Playback("vm-goodbye");
				hangup();
			} else if (creditAmount <= 0) {
				Playback("your");
				Playback("card-balance-is");
				sayNumber("0");
				Playback("dollars");
				Playback("vm-goodbye");
				hangup();
			}

		} else {
			Playback("your");
			Playback("card-is-invalid");
			Playback("vm-goodbye");
			hangup();
		}
	}

	void hangup() {
		String hangUP = "HANGUP\n";
		send(hangUP.getBytes());
		byte[] response = new byte[1024];
		int available = 0;
		try {
			// Polls up to 1000 times with 5 ms sleeps, about five seconds. The first available
			// bytes end the wait, and their content is discarded.
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				}
				Thread.sleep(5);
			}
		} catch (Exception readEx) {
		}
	}

	void sayNumber(String number) {
		String sayNumber = "SAY NUMBER " + "\"" + number + "\"" + "  \"\"" + "\n";
		send(sayNumber.getBytes());
		byte[] response = new byte[1024];
		int available = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				}
				Thread.sleep(5);
			}
		} catch (Exception readEx) {
		}
	}

	void answer() {
		String answer = "ANSWER\n";
		send(answer.getBytes());
		byte[] response = new byte[100];
		int available = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				}
				Thread.sleep(5);
			}
		} catch (Exception readEx) {
		}
	}

	void Playback(String fileName) {
		String createCommand = "EXEC Playback " + fileName + "\n";
		send(createCommand.getBytes());
		byte[] response = new byte[100];
		int available = 0;
		try {
			for (int i = 0; i < 1000; i++) {
				if ((available = iStream.available()) > 0) {
					iStream.read(response, 0, available);
					return;
				}
				Thread.sleep(5);
			}
		} catch (Exception readEx) {
		}
	}

	public void send(byte[] data) {
		try {
			// Writes only while the output stream is set, and flushes so the command leaves right
			// away.
			if (oStream != null) {
				oStream.write(data);
				oStream.flush();
			}
		} catch (Exception x) {
			logger.fatal("Could not send data ", x);
		}
	}
}
