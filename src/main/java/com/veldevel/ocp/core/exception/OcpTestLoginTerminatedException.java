package com.veldevel.ocp.core.exception;

import lombok.Getter;

import org.springframework.security.core.AuthenticationException;

/**
 * Ends a test login through an SSO integration before any session is made. Thrown as an
 * authentication failure so that it reaches the failure handler, which answers with the result:
 * success when no authentication error is carried, failure otherwise.
 */
@Getter
public class OcpTestLoginTerminatedException extends AuthenticationException {

    private final String testLoginId;

    /** What the identity provider answered (the user's attributes), on success. */
    private final String loginResponse;

    /** Why the test login failed, or null when it succeeded. */
    private final Throwable authException;

    private OcpTestLoginTerminatedException(String testLoginId, String loginResponse, Throwable authException) {
        super("Test login " + testLoginId + " terminated", authException);
        this.testLoginId = testLoginId;
        this.loginResponse = loginResponse;
        this.authException = authException;
    }

    public static OcpTestLoginTerminatedException testLoginOk(String testLoginId, String loginResponse) {
        return new OcpTestLoginTerminatedException(testLoginId, loginResponse, null);
    }

    public static OcpTestLoginTerminatedException testLoginFailed(String testLoginId, Throwable authException) {
        return new OcpTestLoginTerminatedException(testLoginId, null, authException);
    }
}
