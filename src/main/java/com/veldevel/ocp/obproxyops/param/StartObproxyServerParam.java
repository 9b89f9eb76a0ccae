/*
 * The proxy servers to start, at least one, identified by server id.
 */
package com.veldevel.ocp.obproxyops.param;

public class StartObproxyServerParam extends ObproxyServersParam {
}
