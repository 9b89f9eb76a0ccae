/*
 * The proxy servers to stop, at least one, identified by server id.
 */
package com.veldevel.ocp.obproxyops.param;

public class StopObproxyServerParam extends ObproxyServersParam {
}
