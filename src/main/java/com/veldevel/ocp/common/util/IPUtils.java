package com.veldevel.ocp.common.util;

import com.google.common.net.InetAddresses;

public final class IPUtils {

    private IPUtils() {}

    /** Tells whether the text is an IPv6 literal, which URLs must bracket. */
    public static boolean isIPV6(String address) {
        // The colon check keeps IPv4 addresses and host names out of parsing. Bracketed text such
        // as [::1] is not matched.
        return address != null && address.contains(":") && InetAddresses.isInetAddress(address);
    }

    /** host:port, an IPv6 address bracketed. */
    public static String serverName(String address, int port) {
        // For example, ::1 and 8080 give [::1]:8080.
        return (isIPV6(address) ? "[" + address + "]" : address) + ":" + port;
    }
}
