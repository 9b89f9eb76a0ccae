package com.veldevel.ocp.obops.cluster.param;

/**
 * A new zone and its servers, one on each host, from the server package.
 */
public class AddZoneParam extends AddServerParam {
}
