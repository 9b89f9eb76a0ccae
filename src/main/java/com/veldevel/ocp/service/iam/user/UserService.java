package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.service.iam.user.model.UserAccessKey;

import java.util.List;
import java.util.Optional;

public interface UserService {

    /**
     * Origin of users with a local password; only they can have an expired password.
     */
    String ORIGIN_LOCAL = "LOCAL";

    /** Tells whether the local password of the user was last changed more than expireDays ago. */
    boolean isPasswordExpired(Long userId, int expireDays);

    /** Loads the user as a signed-in principal, or empty when there is no such user. */
    Optional<AuthenticatedUser> findAuthenticatedUser(Long userId);

    /** Creates an enabled access key for the user. */
    UserAccessKey createAccessKey(Long userId);

    /** Lists the user's access keys, without their secrets. */
    List<UserAccessKey> listAccessKeys(Long userId);

    /**
     * Acts only on a key the user owns; another user's key is reported as not found.
     */
    void setAccessKeyEnabled(Long userId, Long id, boolean enabled);

    void deleteAccessKey(Long userId, Long id);

    /** Finds a key by the id that signed calls carry, with its secret, to check a signature. */
    Optional<UserAccessKey> findAccessKeyByAccessKeyId(String accessKeyId);
}
