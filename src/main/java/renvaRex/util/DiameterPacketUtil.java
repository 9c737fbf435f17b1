package renvaRex.util;

import java.net.InetAddress;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Holds the Diameter settings loaded by DiameterUtil.readConfigFromFile, plus helpers that write
 * big-endian fields into a caller-supplied buffer and return the next write index.
 */
public class DiameterPacketUtil {

	public static Logger logger = Logger.getLogger(DiameterPacketUtil.class);
	public static String configFile = "config/diameter.properties";
	public static InetAddress diameterServerCCAIPAddress = null;
	public static int diameterServerCCAPort = 0;
	public static InetAddress diameterLocalIP = null;
	public static byte[] nasIP = null;
	public static int diameterCCAtBindPort = 0;
	public static final String DIAMETER_SERVER_CCA_IP = "diameterServerCCAIP";
	public static final String DIAMETER_SERVER_CCA_PORT = "diameterServerCCAPort";
	public static final String DIAMETER_BIND_IP = "diameterBindIP";
	public static final String DIAMETER_AUTH_BIND_PORT = "diameterAuthBindPort";
	public static String DIAMETER_ORIGIN_HOST = "originHost";
	public static String DIAMETER_DESTINATION_REALM = "destinationRealm";
	public static String DIAMTER_ORIGIN_REALM = "originRealm";
	public static String DIAMETER_AUTH_APPLICATION_ID = "authApplicationId";
	public static String DIAMETER_SERVICE_CONTEXT_ID = "ServiceContextId";
	public static String DIAMETER_SERVICE_IDENTIFIER = "ServiceIdentifier";
        public static String DIAMETER_ROUTES = "routes";
	public static String diameterOriginHost = "";
	public static String diamterDestinationRealm = "";
	public static String diamterOriginRealm = "";
	/**
	 * Stays 4 unless the config file supplies a parsable authApplicationId.
	 */
	public static int diameterAuthApplicationId = 4;
	public static String diameterServiceContextId = "";
	public static int diameterServiceIdentifier = 0;
        /**
         * Stays null until a config file with a non-blank routes value is read.
         */
        public static ArrayList<DiameterRouteDTO> routeList = null;
		public static int  lastIndexOfRoute=0;

	/**
	 * This function for add AVP Code in byte array
	 * 
	 * @param AVP_Code
	 * @param v
	 *            for Vendor Specific Field
	 * @param m
	 *            for Mendatory Field
	 * @param p
	 *            for Protected Field
	 * @param vendor_Id
	 * @param data
	 * @param message
	 * @param index
	 * @return int
	 */
	public static int creatAVP(int AVP_Code, int v, int m, int p,
			byte[] vendor_Id, byte[] data, byte[] message, int index) {

		if (v == 1 && vendor_Id == null) {
			logger.debug("No Vendor Id");
		}

		// The AVP header is code (4), flags (1) and length (3), so 8 bytes; the Vendor-Id adds 4
		// more. For example, 5 data bytes without a vendor give 13.
		int totalLength = 8 + data.length;
		if (v == 1)
			totalLength = 12 + data.length;

		int curIndex = index;
		curIndex = toBytes(AVP_Code, 4, message,
				curIndex);
		// V is 0x80, M is 0x40 and P is 0x20. Each of v, m and p must be 0 or 1, or it spills into
		// the neighbouring bits.
		message[curIndex++] = (byte) ((v << 7) | (m << 6) | (p << 5));
		// This writes the unpadded length, as Diameter requires; padding bytes are not counted in
		// it.
		curIndex = toBytes(totalLength, 3,
				message, curIndex);

		// A null vendor_Id is only logged above; arraycopy then throws NullPointerException. Only
		// the first 4 bytes are used.
		if (v == 1) {
			System.arraycopy(vendor_Id, 0, message, curIndex,
					4);
			curIndex = curIndex + 4;
		}

		System.arraycopy(data, 0, message, curIndex, data.length);
		curIndex = curIndex + data.length;

		int usedlen = curIndex - index;

		if (totalLength % 4 != 0) // AVP Must be padded to 4 bytes checking
		{
			// This rounds up to the next multiple of 4. For example, 13 becomes 16.
			totalLength = (totalLength / 4 + 1) * 4;
		}

		// usedlen equals the unpadded length, so this writes 16 - 13 = 3 zero bytes in the
		// example. The returned index then stays 4-aligned for the next AVP.
		for (int i = usedlen; i < totalLength; i++) {
			curIndex = toBytes(0, 1, message, curIndex);
		}

		return curIndex;
	}

	/**
	 * This function for add AVP Code in byte array
	 * 
	 * @param AVP_Code
	 * @param v
	 *            for Vendor Specific Field
	 * @param m
	 *            for Mendatory Field
	 * @param p
	 *            for Protected Field
	 * @param vendor_Id
	 * @param data
	 * @param dataLen
	 * @param message
	 * @param index
	 * @return int
	 */
	public static int creatAVP(int AVP_Code, int v, int m, int p,
			byte[] vendor_Id, long data, int dataLen, byte[] message, int index) {

		if (v == 1 && vendor_Id == null) {
			logger.debug("No Vendor Id");
		}

		// Keeps the low dataLen bytes of data, in big-endian order. No padding is written, so
		// dataLen should be a multiple of 4 to keep the next AVP aligned.
		byte[] value = toBytes(data, dataLen);
		int totalLength = 8 + dataLen;
		if (v == 1)
			totalLength = 12 + dataLen;

		int curIndex = index;
		curIndex = toBytes(AVP_Code, 4, message,
				curIndex);
		message[curIndex++] = (byte) ((v << 7) | (m << 6) | (p << 5));
		curIndex = toBytes(totalLength, 3,
				message, curIndex);

		if (v == 1) {
			System.arraycopy(vendor_Id, 0, message, curIndex,
					4);
			curIndex = curIndex + 4;
		}

		System.arraycopy(value, 0, message, curIndex, value.length);
		curIndex = curIndex + value.length;

		return curIndex;
	}

	/**
	 * This function for add the Diameter message header in byte array
	 * 
	 * @param version
	 * @param messege_Length
	 * @param command_Flag_Request
	 *            for Request Bit (R-Bit)
	 * @param command_Flag_Proximate
	 *            for Proximate Bit (P-Bit)
	 * @param command_Flag_Error
	 *            for Error Bit(E-Bit)
	 * @param command_Flag_T
	 *            for T Bit (T-Bit)
	 * @param command_Flag_Reserved
	 *            for Reserve bit
	 * @param command_Code
	 * @param application_Id
	 * @param hop_by_Hop_Identifier
	 * @param end_to_End_Identifier
	 * @param message
	 * @param index
	 * @return int
	 */
	public static int createHeader(int version, int messege_Length,
			int command_Flag_Request, int command_Flag_Proximate,
			int command_Flag_Error, int command_Flag_T,
			int command_Flag_Reserved, int command_Code, int application_Id,
			int hop_by_Hop_Identifier, int end_to_End_Identifier,
			byte[] message, int index) {
		int totalLength = 20;
		int curIndex = index;
		message[curIndex++] = 0x01; // Version is always "0x01"
		// Length of total message-This will get update after preparing the
		// message.
		curIndex = toBytes(0, DiameterConstant.AVPLengthSize, message,
				curIndex);
		// The reserved low four bits stay zero.
		message[curIndex++] = (byte) ((command_Flag_Request << 7)
				| (command_Flag_Proximate << 6) | (command_Flag_Error << 5) | (command_Flag_T << 4));
		curIndex = toBytes(command_Code, DiameterConstant.AVPLengthSize,
				message, curIndex); // Request/Response Command Code
		curIndex = toBytes(application_Id, DiameterConstant.Unsigned32, message,
				curIndex); // Applcation ID
		curIndex = toBytes(hop_by_Hop_Identifier, DiameterConstant.Unsigned32,
				message, curIndex); // Hop By Hop field
		curIndex = toBytes(end_to_End_Identifier, DiameterConstant.Unsigned32,
				message, curIndex); // End To End
									// Field

		return curIndex;
	}

	/**
	 * This function is the conversion of byte data to Integer
	 * 
	 * @param bytes
	 *            byte data of given message
	 * @param offset
	 * @param len
	 * @return integer
	 */
	public static int toInt(byte[] bytes, int offset, int len) {
		// Reads big-endian. It returns 0 when offset + len runs past the array. With len above 4,
		// the high bytes are shifted out.
		int ret = 0;

		if ((offset + len) <= bytes.length) {
			for (int i = offset; i < offset + len; i++) {
				ret <<= 8;
				ret |= bytes[i] & 0xFF;
				System.out.println(ret);
			}
		}
		return ret;
	}

	/**
	 * Returns the low len bytes, big-endian. len should be at most 4, because Java masks int shift
	 * counts to five bits, so extra leading bytes would repeat lower bytes rather than be zero.
	 */
	public static byte[] toBytes(int value, int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = (byte) (value >> 8 * (len - i - 1));
		}

		return result;
	}

	/**
	 * Same as above for long, so len can be up to 8. For example, value 0x0102 with len 3 gives 00
	 * 01 02.
	 */
	public static byte[] toBytes(long value, int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = (byte) (value >> 8 * (len - i - 1));
		}

		return result;
	}

	/**
	 * Writes in place and returns index + len.
	 */
	public static int toBytes(int value, int len, byte[] message, int index) {
		int length = index;
		for (int i = 0; i < len; i++) {
			message[index + i] = (byte) (value >> 8 * (len - i - 1));
		}

		length = length + len;

		return length;
	}

	/**
	 * Big-endian read with no bounds check. With len 4, a top byte of 0x80 or more gives a
	 * negative result.
	 */
	public static int bytesToInt(byte[] bytes, int index, int len) {
		int result = 0;
		for (int i = index, j = len - 1; i < index + len; i++, j--) {
			result |= (bytes[i] & 0xff) << 8 * j;
		}

		return result;
	}

}
