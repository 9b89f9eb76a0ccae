/*
 * Same fields and checks as AddServerParam, under its own type for adding zones.
 */
package com.veldevel.ocp.obops.cluster.param;

public class AddZoneParam extends AddServerParam {
}
