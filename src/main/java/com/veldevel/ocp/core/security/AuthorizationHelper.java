package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.util.BeanUtils;

/** Who the platform acts as when no person is behind a call. */
public final class AuthorizationHelper {

    /** The hidden built-in ADMIN user (metadb/iam-seed.sql) that KMS-signed calls run as. */
    public static final String INTERNAL_USERNAME = "ocp_internal";

    private AuthorizationHelper() {}

    /** Loads the internal user from the metadb, with its roles as authorities. */
    public static AuthenticatedUser getInternalUser() {
        // Looked up through the bean lookup on every call, so it works from static code; throws
        // when the user row is missing.
        return BeanUtils.getBean(UserRepository.class).findByUsername(INTERNAL_USERNAME)
                .map(AuthenticatedUser::new)
                .orElseThrow(() -> new IllegalStateException("Internal user " + INTERNAL_USERNAME + " is missing"));
    }
}
