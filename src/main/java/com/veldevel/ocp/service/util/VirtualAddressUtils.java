package com.veldevel.ocp.service.util;

/**
 * Addresses of hosts in a VPC as the IC host's SOCKS proxy reaches them.
 */
public final class VirtualAddressUtils {

    private VirtualAddressUtils() {}

    /**
     * The address under which the IC host reaches the host at address in the VPC vpcName. The IC host routes into
     * every VPC it serves, so that is the host's own inner address; it goes to the proxy as a name, unresolved on
     * this side (SocksSocketFactory), and the proxy resolves it inside the VPC.
     */
    public static String getVirtualAddress(String vpcName, String address) {
        return address;
    }
}
