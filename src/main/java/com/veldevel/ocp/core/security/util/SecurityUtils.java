package com.veldevel.ocp.core.security.util;

import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.model.OcpAuthenticatedUser;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public final class SecurityUtils {

    private SecurityUtils() {}

    /** Returns the signed-in user's details; SSO principals give the platform user behind them. */
    public static Optional<UserDetails> getCurrentUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication == null ? null : authentication.getPrincipal();
        // Checked before UserDetails so SSO principals give the platform user behind them.
        if (principal instanceof OcpAuthenticatedUser ocpUser) {
            return Optional.of(ocpUser.obtainAuthenticatedUser());
        }
        return principal instanceof UserDetails details ? Optional.of(details) : Optional.empty();
    }

    public static Optional<Long> getCurrentUserId() {
        // Empty when nobody is signed in or the principal is not a platform user.
        return getCurrentUserDetails().filter(AuthenticatedUser.class::isInstance)
                .map(details -> ((AuthenticatedUser) details).getId());
    }
}
