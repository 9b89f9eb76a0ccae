// Stand-in for the JAX-RS auto-discovery switch of a hardened fastjson build, which no served package provides.
package com.alibaba.securitysdk.fastjson.support.jaxrs;

public final class FastJsonAutoDiscoverable {

    public static volatile boolean autoDiscover = true;

    private FastJsonAutoDiscoverable() {}
}
