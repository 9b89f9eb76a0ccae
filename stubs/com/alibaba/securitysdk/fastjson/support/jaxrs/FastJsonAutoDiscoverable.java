// Stand-in for the JAX-RS auto-discovery switch of a security-hardened fastjson build, which no served
// package provides. BeanConfiguration clears this flag next to the public fastjson one so that neither
// registers itself with a JAX-RS (Jersey) client; nothing here registers anything, so the flag only
// records that it was cleared.
package com.alibaba.securitysdk.fastjson.support.jaxrs;

/**
 * The switch that would let the hardened fastjson register its JAX-RS provider by itself.
 */
public final class FastJsonAutoDiscoverable {

    public static volatile boolean autoDiscover = true;

    private FastJsonAutoDiscoverable() {}
}
