/*
 * Builds a lookup table from SIP status code to status-line text, indexed directly by the numeric
 * code. init must run before any lookup, because until then every slot is null. It first gives
 * every code from 0 to 799 a generic text, then overwrites the known codes with their reason
 * phrases.
 */
package factory;

public class Responses {
    /**
     * The index is the status code itself, so valid lookups run from 0 to 799, and a code of 800
     * or more throws ArrayIndexOutOfBoundsException. The table is public, static and mutable, so
     * every caller shares it.
     */
    public static byte [] [] response = new byte [800] [];
    static String FAILURE = " Failure";
    static String EMPTY_STRING ="";
    
    /**
     * Calling init again stores fresh arrays in every slot, while arrays that callers fetched
     * earlier keep their old contents.
     */
    public static void init() {
        // The default pass gives every slot the code followed by " Failure"; for example, 209
        // becomes "209 Failure". A code with no specific phrase therefore still yields text
        // instead of null.
        for (int i = 0; i < 800; i++) {
            response[i] = new StringBuilder(EMPTY_STRING).append(i).append(FAILURE).toString().getBytes();
        }
        // The specific phrases overwrite the defaults, so they must come after the loop. getBytes
        // uses the platform default charset, and on any ASCII-compatible charset this plain text
        // encodes as one byte per character.
        response[100] = "100 Trying".getBytes();
        response[180] = "180 Ringing".getBytes();
        response[181] = "181 Call Is Being Forwarded".getBytes();
        response[182] = "182 Queued".getBytes();
        response[183] = "183 Session Progress".getBytes();

        response[200] = "200 OK".getBytes();
        response[202] = "202 Accepted".getBytes();

        response[300] = "300 Multiple Choices".getBytes();
        response[301] = "301 Moved Permanently".getBytes();
        response[302] = "302 Moved Temporarily".getBytes();
        response[305] = "305 Use Proxy".getBytes();
        response[380] = "380 Alternative Service".getBytes();

        response[400] = "400 Bad Request".getBytes();
        response[401] = "401 Unauthorized".getBytes();
        response[402] = "402 Payment Required".getBytes();
        response[403] = "403 Forbidden".getBytes();
        response[404] = "404 Not Found".getBytes();
        response[405] = "405 Method Not Allowed".getBytes();
        response[406] = "406 Not Acceptable".getBytes();
        response[407] = "407 Proxy Authentication Required".getBytes();
        response[408] = "408 Request Timeout".getBytes();
        response[410] = "410 Gone".getBytes();
        response[412] = "412 Conditional Request Failed".getBytes();
        response[413] = "413 Request Entity Too Large".getBytes();
        response[414] = "414 Request-URI Too Large".getBytes();
        response[415] = "415 Unsupported Media Type".getBytes();
        response[416] = "416 Unsupported URI Scheme".getBytes();
        response[420] = "420 Bad Extension".getBytes();
        response[421] = "421 Extension Required".getBytes();
        response[423]="423 Interval Too Brief".getBytes();
        response[480] = "480 Temporarily not available".getBytes();
        response[481] = "481 Call Leg/Transaction Does Not Exist".getBytes();
        response[482] = "482 Loop Detected".getBytes();
        response[483] = "483 Too Many Hops".getBytes();
        response[484] = "484 Address Incomplete".getBytes();
        response[485] = "485 Ambiguous".getBytes();
        response[486] = "486 Busy Here".getBytes();
        response[487] = "487 Request Terminated".getBytes();
        response[488] = "488 Not Acceptable Here".getBytes();
        response[489] = "489 Bad Event".getBytes();
        response[491] = "491 Request Pending".getBytes();
        response[493] = "493 Undecipherable".getBytes();
        response[500] = "500 Internal Server Error".getBytes();
        response[501] = "501 Not Implemented".getBytes();
        response[502] = "502 Bad Gateway".getBytes();
        response[503] = "503 Service Unavailable".getBytes();
        response[504] = "504 Server Time-out".getBytes();
        response[505] = "505 SIP Version not supported".getBytes();
        response[513] = "513 Message Too Large".getBytes();

        response[600] = "600 Busy Everywhere".getBytes();
        response[603] = "603 Decline".getBytes();
        response[604] = "604 Does not exist anywhere".getBytes();
        response[606] = "606 Not Acceptable".getBytes();
        response[202] = "202 Accepted".getBytes();
    }
}
