package com.veldevel.ocp.service.iam.user;

/**
 * The platform's users, kept in the metadb.
 */
public interface UserService {

    /** Origin of users created in the platform itself, who sign in with a local password. */
    String ORIGIN_LOCAL = "LOCAL";

    /**
     * Tells whether the local password of the user was last changed more than expireDays ago.
     * Users from SSO, whose passwords are never used, don't expire.
     */
    boolean isPasswordExpired(Long userId, int expireDays);
}
