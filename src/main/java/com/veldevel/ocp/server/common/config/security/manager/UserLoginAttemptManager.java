/*
 * Tracks failed password sign-ins on the user row. Each failure for a known name adds one to the
 * count, and reaching maxAttempts locks the account with an expiry lockoutMinutes ahead. An
 * expired lock is cleared when the next failure arrives, and a success clears the count and any
 * timed lock. Each call runs in a transaction and saves the changed row.
 */
package com.veldevel.ocp.server.common.config.security.manager;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Counts failed sign-ins per user and locks the account for a while at the limit. */
@Slf4j
@Component
public class UserLoginAttemptManager {

    private final UserRepository userRepository;

    private final int maxAttempts;

    private final int lockoutMinutes;

    public UserLoginAttemptManager(UserRepository userRepository,
            @Value("${ocp.iam.login.user.max-attempts:5}") int maxAttempts,
            @Value("${ocp.iam.login.user.lockout-minutes:30}") int lockoutMinutes) {
        this.userRepository = userRepository;
        this.maxAttempts = maxAttempts;
        this.lockoutMinutes = lockoutMinutes;
    }

    /** Counts a wrong password of an existing user. */
    @Transactional
    public void handleLoginFailure(String username) {
        userRepository.findByUsername(username).ifPresent(user -> {
            OffsetDateTime now = OffsetDateTime.now();
            // An expired lock restarts counting, so the failure below becomes attempt 1 rather
            // than one past the old count.
            if (user.getLockExpiredTime() != null && user.getLockExpiredTime().isBefore(now)) {
                clearLock(user);
            }
            user.setFailedLoginAttempts(user.getFailedLoginAttempts() + 1);
            // With the default of 5, the fifth failure locks the account for 30 minutes. Failures
            // during the lock keep counting but do not push the expiry back.
            if (user.getFailedLoginAttempts() >= maxAttempts && !user.isAccountLocked()) {
                user.setAccountLocked(true);
                user.setLockExpiredTime(now.plusMinutes(lockoutMinutes));
                log.warn("User {} locked for {} minutes after {} failed sign-ins", username, lockoutMinutes,
                        user.getFailedLoginAttempts());
            }
            userRepository.save(user);
        });
    }

    /** Clears the failed count and the lock left by failed sign-ins once the user got in. */
    @Transactional
    public void handleLoginSuccess(AuthenticatedUser authenticatedUser) {
        // The filter skips the write when there is neither a count nor a timed lock to clear.
        userRepository.findById(authenticatedUser.getId())
                .filter(user -> user.getFailedLoginAttempts() > 0 || user.getLockExpiredTime() != null)
                .ifPresent(user -> userRepository.save(clearLock(user)));
    }

    private UserEntity clearLock(UserEntity user) {
        user.setFailedLoginAttempts(0);
        // Only a lock with an expiry time is lifted; a lock with no expiry stays, while the count
        // still goes back to zero.
        if (user.getLockExpiredTime() != null) {
            user.setAccountLocked(false);
            user.setLockExpiredTime(null);
        }
        return user;
    }
}
