package com.veldevel.ocp.service.util;

/** Addresses of hosts in a VPC as the IC host's SOCKS proxy reaches them. */
public final class VirtualAddressUtils {

    private VirtualAddressUtils() {}

    /** The address under which the IC host reaches the host at address in the VPC vpcName. */
    public static String getVirtualAddress(String vpcName, String address) {
        // The address is returned as given; vpcName does not change it.
        return address;
    }
}
