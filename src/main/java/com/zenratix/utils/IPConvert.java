/*
 * Converts dotted-decimal IPv4 text to a long and back.
 */
package com.zenratix.utils;

public class IPConvert {

    /**
     * Each '.' shifts the running value left 8 bits and ORs in the digits read so far, so "1.2"
     * gives 1<<8|2 = 258. The input is assumed to hold only digits and dots, with each part from 0
     * to 255.
     */
    public static long stringToLong(String ip) {
        long ipAddress = 0;
        int byteSegment = 0;

        for (int i = 0; i < ip.length(); i++) {
            char ch = ip.charAt(i);
            if (ch == '.') {
                ipAddress <<= 8;
                ipAddress |= byteSegment;
                byteSegment = 0;
            } else {
                byteSegment = byteSegment * 10 + (ch - '0');
            }
        }

        ipAddress <<= 8;
        ipAddress |= byteSegment;

        return ipAddress;
    }

    /**
     * Reads bits 31–24, 23–16, 15–8 and 7–0 in that order; any higher bits of the long are
     * ignored.
     */
    public static String longToString(long ip) {
        StringBuffer ipAddress = new StringBuffer(16);

        for (int i = 24; i > 0; i -= 8) {
            int n = (int) (ip >> i & 0xFF);
            ipAddress.append(n);
            ipAddress.append('.');
        }
        ipAddress.append(ip & 0xFF);

        return ipAddress.toString();
    }

    public static void main(String args[]) {
        System.out.println(IPConvert.longToString(stringToLong("128.0.255.254")));

    }
}
