/*
 * Splits a string on a single character and returns the tokens one at a time, including empty ones
 * between adjacent delimiters.
 */
package com.zenratix.utils;

public class CharTokenizer {

    String original;
    int length;
    int start = -1;
    int end = -1;
    char delemeter;

    public CharTokenizer(String org, char del) {
        original = org;
        delemeter = del;
        length = original.length();
    }

    /**
     * start and end track the last delimiter used. For example, "a,,b" on ',' yields "a", "", "b",
     * then null, and an empty string yields one "" before null.
     */
    public String nextToken() {
        int pos = original.indexOf(delemeter, end + 1);
        if (pos == -1) {
            if (start < length) {
                int oldStart = start;
                start = length;
                return original.substring(oldStart + 1, length);
            }
            return null;
        } else {
            end = pos;
            int oldStart = start;
            start = end;
            return original.substring(oldStart + 1, end);
        }


    }
}
