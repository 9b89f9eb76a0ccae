/*
 * Carries the result of a test login out through Spring Security's authentication flow as an
 * AuthenticationException. It is built only through two factories: testLoginOk keeps the login
 * response and has no cause, and testLoginFailed keeps the failure both as authException and as
 * the superclass cause.
 */
package com.veldevel.ocp.core.exception;

import lombok.Getter;

import org.springframework.security.core.AuthenticationException;

/** Ends a test login through an SSO integration before any session is made. */
@Getter
public class OcpTestLoginTerminatedException extends AuthenticationException {

    private final String testLoginId;

    private final String loginResponse;

    private final Throwable authException;

    private OcpTestLoginTerminatedException(String testLoginId, String loginResponse, Throwable authException) {
        // The message embeds the id, so the id "t1" gives "Test login t1 terminated".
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
