package com.veldevel.ocp.obproxyops.param;

/** Proxy servers to take out of their load balancers. */
public class OfflineObproxyServerParam extends ObproxyServersParam {
}
