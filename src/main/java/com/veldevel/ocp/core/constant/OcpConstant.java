package com.veldevel.ocp.core.constant;

import java.util.Set;

/**
 * INNER_URIS matches whole paths only, so "/error/x" is not in it; Set.of's contains(null) throws.
 */
public final class OcpConstant {

    /** Paths open before sign-in, never counted by the login attempt limit. */
    public static final Set<String> INNER_URIS = Set.of("/", "/error");

    private OcpConstant() {}
}
