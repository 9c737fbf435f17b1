/*
 * Extracts single values from a raw text message of "key: value" lines, one static method per key.
 * Each method finds the first occurrence of its key, the next newline and the first colon after
 * the key. It returns the trimmed text between that colon and the newline. It returns null if the
 * key, the newline or a colon on that line is missing. The methods keep no state.
 */
package com.zenratix.utils;

public class MessageParser {
	public static String getOriginatingIP(String m) {
		// Remote IP: agi_remoteIP: 10.59.48.153:2023
		int sIndex = m.indexOf("agi_remoteIP");
		if (sIndex < 0) {
			return null;
		}
		int lIndex = m.indexOf("\n", sIndex + 13);
		if (lIndex < 0) {
			return null;
		}
		int aIndex = m.indexOf(":", sIndex);
		if (aIndex < 0 || aIndex > lIndex) {
			return null;
		}
		String s = m.substring(aIndex + 1, lIndex);
		return s.trim();
	}

	public static String getChannel(String m) {
		// Channel: agi_channel: NULL
		int sIndex = m.indexOf("agi_channel");
		if (sIndex < 0) {
			return null;
		}
		int lIndex = m.indexOf("\n", sIndex + 11);
		if (lIndex < 0) {
			return null;
		}
		int aIndex = m.indexOf(":", sIndex);
		if (aIndex < 0 || aIndex > lIndex) {
			return null;
		}
		String s = m.substring(aIndex + 1, lIndex);
		return s.trim();
	}

	public static String getExtension(String m) {
		int sIndex = m.indexOf("agi_extension");
		if (sIndex < 0) {
			return null;
		}
		int lIndex = m.indexOf("\n", sIndex + 14);
		if (lIndex < 0) {
			return null;
		}
		int aIndex = m.indexOf(":", sIndex);
		if (aIndex < 0 || aIndex > lIndex) {
			return null;
		}
		String s = m.substring(aIndex + 1, lIndex);
		return s.trim();
	}

	public static String getCallerID(String m) {
		// indexOf also matches this text inside a longer key name, so whichever of them comes
		// first in the message is the one read.
		int sIndex = m.indexOf("agi_callerid");
		if (sIndex < 0) {
			return null;
		}
		int lIndex = m.indexOf("\n", sIndex + 12);
		if (lIndex < 0) {
			return null;
		}
		int aIndex = m.indexOf(":", sIndex);
		if (aIndex < 0 || aIndex > lIndex) {
			return null;
		}
		String s = m.substring(aIndex + 1, lIndex);
		return s.trim();
	}

	public static String getUsername(String m) {
		int sIndex = m.indexOf("agi_username");
		if (sIndex < 0) {
			return null;
		}
		int lIndex = m.indexOf("\n", sIndex + 12);
		if (lIndex < 0) {
			return null;
		}
		int aIndex = m.indexOf(":", sIndex);
		if (aIndex < 0 || aIndex > lIndex) {
			return null;
		}
		String s = m.substring(aIndex + 1, lIndex);
		return s.trim();
	}

	public static String getDnid(String m) {
		// Dnid: agi_dnid: : 012345678
		int sIndex = m.indexOf("agi_dnid");
		if (sIndex < 0) {
			return null;
		}
		int lIndex = m.indexOf("\n", sIndex + 8);
		if (lIndex < 0) {
			return null;
		}
		int aIndex = m.indexOf(":", sIndex);
		if (aIndex < 0 || aIndex > lIndex) {
			return null;
		}
		// Starts two characters after the colon instead of one; with "agi_dnid: 012\n" the colon
		// is at 8 and the substring starts at 10, giving "012".
		String s = m.substring(aIndex + 2, lIndex);
		return s.trim();
	}

	public static String getUniqueid(String m) {
		// Uniqueid: agi_uniqueid: return an unique call ID
		int sIndex = m.indexOf("agi_uniqueid");
		if (sIndex < 0) {
			return null;
		}
		int lIndex = m.indexOf("\n", sIndex + 12);
		if (lIndex < 0) {
			return null;
		}
		int aIndex = m.indexOf(":", sIndex);
		if (aIndex < 0 || aIndex > lIndex) {
			return null;
		}
		String s = m.substring(aIndex + 1, lIndex);
		return s.trim();
	}
}
