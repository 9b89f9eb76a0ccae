package com.veldevel.ocp.obproxyops.param;

/** Proxy servers to start. */
public class StartObproxyServerParam extends ObproxyServersParam {
}
