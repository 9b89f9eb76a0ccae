package com.veldevel.ocp.common.util;

import com.google.common.net.InetAddresses;

public final class IPUtils {

    private IPUtils() {}

    /** Tells whether the text is an IPv6 literal, which URLs must bracket. */
    public static boolean isIPV6(String address) {
        return address != null && address.contains(":") && InetAddresses.isInetAddress(address);
    }
}
