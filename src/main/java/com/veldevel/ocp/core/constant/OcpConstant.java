package com.veldevel.ocp.core.constant;

import java.util.Set;

/**
 * Constants shared across the server.
 */
public final class OcpConstant {

    /**
     * Paths every visitor reaches before signing in (the app page and the error page): open in the
     * security chain and never counted by the login attempt limit.
     */
    public static final Set<String> INNER_URIS = Set.of("/", "/error");

    private OcpConstant() {}
}
