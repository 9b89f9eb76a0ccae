package com.veldevel.ocp.obproxyops.param;

/** Proxy servers of a deprecated route. */
public class HotRestartObproxyParam extends ObproxyIdsParam {
}
