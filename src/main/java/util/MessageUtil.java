/*
 * Builds the byte-level identifiers and number text used when composing messages, and holds shared
 * character, field-id and type constants. pickCallID, pickTag, pickCSeqNo and pickBranch each draw
 * on static digit counters that setRandomCallIDBytes seeds from the clock. pickCallID and
 * pickBranch embed the current tag and sequence digits, so their output depends on which picks ran
 * before them. The other helpers convert ints and longs to and from ASCII decimal bytes, write hex
 * into buffers and compare byte ranges. Every caller in the process shares the counters.
 */
package util;

import core.ConfigurationConstants;

import java.util.Random;

public class MessageUtil {

	/**
	 * Sets the width of the callid and tag counters and of the letter block at the start of each
	 * call ID; the arrays are sized from it once, at class initialisation.
	 */
	private static int UNIQUE_DIGITS_LENGTH = 13;
	private static int BRANCH_UNIQUE_DIGITS_LENGTH = 8;

	public final static char HYPHEN = '-';
	public final static char RIGHT_ANGLE = '>';
	public final static char LEFT_ANGLE = '<';
	public final static char COLON = ':';
	public final static char SEMI_COLON = ';';
	public final static char SPACE = ' ';
	public final static char COMMA = ',';
	public final static char EQUAL = '=';
	public final static char INVERTED_COMMA = '"';
	public final static char SLASH_R = '\r';
	public final static char SLASH_N = '\n';

	public final static char ATCHAR = '@';
	public final static char FRONT_SLASH = '/';
	public final static byte DoubleQuote = 34;
	public final static byte[] allZeroIP = "0.0.0.0".getBytes();

	public final static short ORG_IN = 0;
	public final static short TER_IN = 1;
	public final static short ORG_OUT = 2;
	public final static short TER_OUT = 3;

	/**
	 * ASCII decimal digits, starting at "100000000"; pickCSeqNo advances them in place, and
	 * pickCallID and pickBranch read the last four digits and the last digit.
	 */
	public static byte seq[] = "100000000".getBytes();
	static byte atChar = '@';
	/**
	 * Fixed prefix copied to the start of every value from pickBranch.
	 */
	static byte magicByte[] = "z9hG4bK".getBytes();
	static int magicByteLen = magicByte.length;

	public static final int SMS_REQUEST = 0x101;
	public static final int DESTINATION_ID = 0x102;
	public static final int SMS_CONTENT = 0x103;
	public static final int OPERATOR_CODE_ID = 0x104;
	public static final int USER_NAME_ID = 0x105;
	public static final int CALLER_ID = 0x106;
	public static final int SMS_TYPE_ID = 0x10B;
	
	public final static int SMS_TYPE_WEB_LOGIN_OTP=1;
	public final static int SMS_TYPE_PACKAGE_BUY_OTP=2;
	public final static int SMS_TYPE_SIGNUP_OTP=3;
	public final static int SMS_TYPE_WEB_SIGNUP_OTP=4; 
	public final static int SMS_TYPE_RECHARGE_CONFIRMATION=5;

	/**
	 * Counters written by setRandomCallIDBytes and the pick methods; branch and tag entries stay
	 * in 0-9 and callid entries in 0-25, and all start at zero until seeded.
	 */
	static int branch[] = new int[BRANCH_UNIQUE_DIGITS_LENGTH];
	static int callid[] = new int[UNIQUE_DIGITS_LENGTH];
	static int tag[] = new int[UNIQUE_DIGITS_LENGTH];

	public final static byte[][] ivrLanguageList = new byte[][] {
			"en".getBytes(), "bn".getBytes(),
			"hn".getBytes() };

	public static byte[] userAgentName =
			"iTelSPlusDialer".getBytes();

	/**
	 * Result layout: 13 letters from callid, one letter and three digits from the last four tag
	 * entries, the last four seq digits in reverse, '@', then terBindIP, so the length is 22 plus
	 * the IP length.
	 */
	public static byte[] pickCallID() {
		byte[] callIDByte = new byte[UNIQUE_DIGITS_LENGTH + 9
				+ ConfigurationConstants.terBindIP.length];

		// Base-26 odometer: the rightmost entry is incremented and a value past 25 resets to 0 and
		// carries left; if every entry wraps, the counter returns to all zeros.
		for (int i = UNIQUE_DIGITS_LENGTH - 1; i >= 0; i--) {
			callid[i]++;
			if (callid[i] <= 25) {
				break;
			} else {
				callid[i] = 0;
			}
		}

		for (int i = 0; i < UNIQUE_DIGITS_LENGTH; i++) {
			// Values 0-25 plus 97 give 'a' to 'z'.
			callIDByte[i] = (byte) (callid[i] + 97);
		}

		// Tag entries are read from the end and are not advanced here, so these bytes repeat the
		// latest pickTag or seed state; 0-9 plus 97 gives 'a'-'j' and plus 48 gives '0'-'9'.
		callIDByte[UNIQUE_DIGITS_LENGTH] = (byte) (tag[(tag.length - 1)] + 97);
		callIDByte[UNIQUE_DIGITS_LENGTH + 1] = (byte) (tag[(tag.length - 2)] + 48);
		callIDByte[UNIQUE_DIGITS_LENGTH + 2] = (byte) (tag[(tag.length - 3)] + 48);
		callIDByte[UNIQUE_DIGITS_LENGTH + 3] = (byte) (tag[(tag.length - 4)] + 48);
		// Sequence digits are taken from the end backwards, e.g. seq "100000123" yields "3210".
		callIDByte[UNIQUE_DIGITS_LENGTH + 4] = seq[seq.length - 1];
		callIDByte[UNIQUE_DIGITS_LENGTH + 5] = seq[seq.length - 2];
		callIDByte[UNIQUE_DIGITS_LENGTH + 6] = seq[seq.length - 3];
		callIDByte[UNIQUE_DIGITS_LENGTH + 7] = seq[seq.length - 4];
		callIDByte[UNIQUE_DIGITS_LENGTH + 8] = atChar;

		System.arraycopy(ConfigurationConstants.terBindIP,
				0, callIDByte, UNIQUE_DIGITS_LENGTH + 9,
				ConfigurationConstants.terBindIP.length);

		return callIDByte;
	}

	public static byte[] copy(byte data[], int dataOffset, int dataLength) {
		if (dataLength <= 0) {
			return null;
		}

		byte[] d = new byte[dataLength];
		System.arraycopy(data, dataOffset, d, 0, dataLength);
		return d;
	}

	/**
	 * Increments every tag entry on each call and writes the 13-byte result; an entry that stays
	 * within 9 shows as '0'-'9', and one that passes 9 resets to 0 and is written as 'A' plus its
	 * index.
	 */
	public static byte[] pickTag() {
		byte[] tagByte = new byte[UNIQUE_DIGITS_LENGTH];
		for (int i = UNIQUE_DIGITS_LENGTH - 1; i >= 0; i--) {
			tag[i]++;
			if (tag[i] > 9) {
				tag[i] = 0;

				tagByte[i] = (byte) (tag[i] + 65 + i);
			} else {
				tagByte[i] = (byte) (tag[i] + 48);
			}
		}
		return tagByte;
	}

	/**
	 * Decimal odometer over the ASCII digits in seq, updated in place and returned as a copy. A
	 * carry out of the leading digit sets it to '1' instead of '0', so "100000009" becomes
	 * "100000010" and "999999999" becomes "100000000".
	 */
	public static byte[] pickCSeqNo() {

		byte seqByte[] = new byte[seq.length];

		boolean increaseValue = true;
		for (int i = seq.length - 1; i >= 0; i--) {
			if (increaseValue) {
				seq[i]++;
			}

			// Once a digit absorbs the increment, increaseValue stays false and the remaining
			// digits to the left are only copied.
			if ((int) (seq[i] - 48) > 9) {
				if (i == 0) {
					seq[i] = 49;
				} else {
					seq[i] = 48;
				}
			} else {
				increaseValue = false;
			}

			seqByte[i] = seq[i];
		}
		return seqByte;
	}

	/**
	 * Result is 27 bytes: the prefix, '-', a tag letter 'A'-'J', a tag digit, the last seq digit,
	 * two tag digits, '-', four random hex characters, '-', then eight letters from the branch
	 * counter.
	 */
	public static byte[] pickBranch() {
		byte[] branchByte = new byte[magicByteLen + 12 + BRANCH_UNIQUE_DIGITS_LENGTH];
		for (int i = 0; i < magicByteLen; i++) {
			branchByte[i] = magicByte[i];
		}
		for (int i = magicByteLen; i < magicByteLen + 7; i++) {
			branchByte[magicByteLen] = 45;
			branchByte[magicByteLen + 1] = (byte) (tag[(tag.length - 1)] + 65);
			branchByte[magicByteLen + 2] = (byte) (tag[(tag.length - 2)] + 48);
			branchByte[magicByteLen + 3] = seq[seq.length - 1];
			branchByte[magicByteLen + 4] = (byte) (tag[(tag.length - 3)] + 48);
			branchByte[magicByteLen + 5] = (byte) (tag[(tag.length - 4)] + 48);
			branchByte[magicByteLen + 6] = 45;
		}

		int seqadd = BRANCH_UNIQUE_DIGITS_LENGTH;

		// Fills the four bytes after the second '-' with random lowercase hex.
		setRandomHexBytes(branchByte, magicByteLen + 7, 4);

		branchByte[magicByteLen + 7 + 4] = 45;

		// Decimal odometer over branch, shown as 'a'-'j' (digit plus 97); a carry out of the
		// leftmost entry is dropped, so the width stays eight.
		boolean increaseValue = true;
		for (int i = BRANCH_UNIQUE_DIGITS_LENGTH - 1; i >= 0; i--) {
			if (increaseValue) {
				branch[i]++;
			}

			if (branch[i] > 9) {
				branch[i] = 0;
			} else {
				increaseValue = false;
			}

			branchByte[magicByteLen + 12 + i] = (byte) (branch[i] + 97);
		}
		return branchByte;
	}

	/**
	 * Digits are produced least significant first into temp and then reversed, with '-' added last
	 * so it lands in front: -42 gives temp "24-" and result "-42". Zero returns "0" directly
	 * because the loop would emit nothing.
	 */
	public static byte[] intToByteString(int i) {
		byte temp[] = new byte[32];
		byte retVal[] = new byte[] { (byte) '0' };
		if (i == 0) {
			return retVal;
		}
		int length = 0;
		int k = i < 0 ? -i : i;
		while (k > 0) {
			temp[length++] = (byte) ((k % 10) + '0');
			k = k / 10;
		}
		if (i < 0) {
			temp[length++] = '-';
		}
		retVal = new byte[length];
		for (int j = 0; j < length; j++) {
			retVal[j] = temp[length - j - 1];
		}
		return retVal;

	}

	/**
	 * Long version of intToByteString; the 32-byte scratch fits 19 digits plus a sign.
	 */
	public static byte[] longToByteString(long i) {
		byte temp[] = new byte[32];
		byte retVal[] = new byte[] { (byte) '0' };
		if (i == 0) {
			return retVal;
		}
		int length = 0;
		long k = i < 0 ? -i : i;
		while (k > 0) {
			temp[length++] = (byte) ((k % 10) + '0');
			k = k / 10;
		}
		if (i < 0) {
			temp[length++] = '-';
		}
		retVal = new byte[length];
		for (int j = 0; j < length; j++) {
			retVal[j] = temp[length - j - 1];
		}
		return retVal;

	}

	/**
	 * length counts the optional leading '-', and every other byte is taken as a digit: "-123"
	 * with length 4 skips the sign, builds 123, and returns -123. bytes[offset] is read even when
	 * length is 0.
	 */
	public static long byteToLong(byte[] bytes, int offset, int length) {
		long retVal = 0;
		int position = 0;
		if (bytes[offset] == '-') {
			position++;
		}

		for (; position < length; position++) {
			retVal = retVal * 10 + bytes[offset + position] - 48;
		}
		if (bytes[offset] == '-') {
			retVal = -retVal;
		}

		return retVal;
	}

	/**
	 * Lowercase hex digits indexed by nibble value.
	 */
	private static byte[] hex = new byte[] { (byte) '0', (byte) '1',
			(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
			(byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

	/**
	 * A new Random seeded from the current millisecond is built on each call.
	 */
	public static byte[] getRandomHexBytes(int length) {
		Random rnd = new Random(System.currentTimeMillis());
		byte[] retVal = new byte[length];
		for (int i = 0; i < length; i++) {
			retVal[i] = hex[rnd.nextInt(16)];

		}
		return retVal;
	}

	/**
	 * Writes in place; the caller must leave length bytes of room at offset.
	 */
	public static void setRandomHexBytes(byte[] data, int offset, int length) {
		Random rnd = new Random(System.currentTimeMillis());
		for (int i = 0; i < length; i++) {
			data[i + offset] = hex[rnd.nextInt(16)];

		}
	}

	/**
	 * Uses the last 13 decimal digits of the current millisecond time. callid and tag receive the
	 * same digits and branch the first eight of them. The time string must have at least 13 digits
	 * for the indexes to stay in range.
	 */
	public static void setRandomCallIDBytes() {
		byte currentTime[] = String.valueOf(System.currentTimeMillis())
				.getBytes();
		for (int j = 0; j < UNIQUE_DIGITS_LENGTH; j++) {
			callid[j] = currentTime[(currentTime.length - UNIQUE_DIGITS_LENGTH + j)] - 48;
			tag[j] = currentTime[(currentTime.length - UNIQUE_DIGITS_LENGTH + j)] - 48;

			if (j < BRANCH_UNIQUE_DIGITS_LENGTH) {
				branch[j] = currentTime[(currentTime.length
						- UNIQUE_DIGITS_LENGTH + j)] - 48;
			}
		}
	}

	/**
	 * Appends two lowercase hex characters per byte, high nibble first, at offset plus length,
	 * e.g. 0xAB gives "ab". The masks keep each nibble in 0-15 despite sign extension, and the
	 * caller must leave room for twice src.length.
	 */
	public static void toHex(byte[] src, ByteArray buffer) {
		int index = buffer.offset + buffer.length;
		for (int i = 0; i < src.length; i++) {
			buffer.arr[index + (i << 1)] = hex[(src[i] >>> 4) & 0xf];
			buffer.arr[index + (i << 1) + 1] = hex[src[i] & 0xf];
		}
		buffer.length += src.length << 1;
	}

	public static void toHex(byte[] src, ByteArrayBuffer buffer) {
		int index = buffer.offset + buffer.length;
		for (int i = 0; i < src.length; i++) {
			buffer.arr[index + (i << 1)] = hex[(src[i] >>> 4) & 0xf];
			buffer.arr[index + (i << 1) + 1] = hex[src[i] & 0xf];
		}
		buffer.length += src.length << 1;
	}

	public static long byteToLong(byte[] bs) {
		return byteToLong(bs, 0, bs.length);
	}

	/**
	 * Adds one to an ASCII decimal number. Without a full carry it changes input and returns that
	 * same array, so "199" becomes "200". If every digit carries, input becomes all '0' and a new
	 * array one byte longer with a leading '1' is returned, so "99" gives "100".
	 */
	public static byte[] nextByte(byte[] input) {
		int length = input.length;
		byte offset = 1;
		for (int i = length - 1; i >= 0; i--) {
			if (input[i] - 48 + offset == 10) {
				input[i] = 48;
				offset = 1;
			} else {
				input[i] = (byte) (input[i] + 1);
				offset = 0;
				break;
			}
		}

		if (offset == 1) {
			byte[] output = new byte[length + 1];

			output[0] = (byte) (offset + '0');
			System.arraycopy(input, 0, output, 1, length);
			return output;
		} else {
			return input;
		}
	}

	/**
	 * Different lengths give false, and two empty ranges are equal.
	 */
	public static boolean equals(byte[] first, int firstOffset,
			int firstLength, byte[] second, int secondOffset, int secondLength) {
		if (firstLength != secondLength) {
			return false;
		}

		for (int i = 0; i < firstLength; i++) {
			if (first[firstOffset + i] != second[secondOffset + i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Prefix test: true when the range starts with userAgentName, even if dataLength is longer.
	 */
	public static boolean checkUserName(byte[] data, int dataOffset,
			int dataLength) {
		if (dataLength < userAgentName.length) {
			return false;
		}
		for (int i = 0; i < userAgentName.length; i++) {
			if (data[dataOffset + i] != userAgentName[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * data[index] is the low byte and data[index+1] the high byte, so {0x34, 0x12} gives 0x1234.
	 */
	public static short twoByteToShortBigEndian(byte[] data,int index){
		short t=(short) (data[index+1]&0xff);
		return (short) ((t<<8)|data[index]&0xff);
	}
	
	public static byte[] star="*".getBytes();
	public static final byte[] mimeVersion = "1.0".getBytes();
	
}
