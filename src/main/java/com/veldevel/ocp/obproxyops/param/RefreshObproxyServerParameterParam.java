package com.veldevel.ocp.obproxyops.param;

/** Proxy servers to give the cluster parameters again. */
public class RefreshObproxyServerParameterParam extends ObproxyServersParam {
}
