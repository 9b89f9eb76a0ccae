package com.veldevel.ocp.obproxyops.param;

/** Proxy servers to put back into their load balancers. */
public class OnlineObproxyServerParam extends ObproxyServersParam {
}
