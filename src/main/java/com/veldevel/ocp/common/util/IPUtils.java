package com.veldevel.ocp.common.util;

import com.google.common.net.InetAddresses;

/**
 * IP address helpers.
 */
public final class IPUtils {

    private IPUtils() {}

    /**
     * Tells whether the text is an IPv6 literal (without brackets), so callers can bracket it in
     * URLs where a colon would otherwise read as the port separator. Host names give false.
     */
    public static boolean isIPV6(String address) {
        return address != null && address.contains(":") && InetAddresses.isInetAddress(address);
    }
}
