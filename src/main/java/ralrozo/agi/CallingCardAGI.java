/*
 * Calling-card session that announces the balance, but not the remaining time, and dials without
 * music; the whole call runs inside the constructor.
 */
package ralrozo.agi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class CallingCardAGI extends BasicCallingCard {

	Logger logger = Logger.getLogger(CallingCardAGI.class);
	public CallingCardAGI(Socket p_socket, InputStream inputStream, OutputStream outPutStream, String req )
	{
		super(p_socket,inputStream,outPutStream,req,true,false,false);
	}

}
