/*
 * Calling-card session that announces both the balance and the remaining time, and dials without
 * music; the whole call runs inside the constructor.
 */
package ralrozo.agi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class CallingCardWithBalanceAndMinuteAGI extends BasicCallingCard
{
	Logger logger = Logger.getLogger(CallingCardWithBalanceAndMinuteAGI.class);
	public CallingCardWithBalanceAndMinuteAGI(Socket p_socket, InputStream p_iStream, OutputStream p_oStream , String request)
	{
		super(p_socket,p_iStream,p_oStream, request,true,true,false);
	}

}
