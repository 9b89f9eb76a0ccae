/*
 * Lets each principal type hand back the platform user it wraps.
 */
package com.veldevel.ocp.core.security.model;

public interface OcpAuthenticatedUser {

    AuthenticatedUser obtainAuthenticatedUser();
}
