package com.veldevel.ocp.obproxyops.param;

/** Proxy servers to stop. */
public class StopObproxyServerParam extends ObproxyServersParam {
}
