/*
 * Turns a CAS-validated user name into the platform's authenticated user. It takes the stored user
 * when one exists; otherwise it saves a new enabled, unlocked account with the default role and
 * wraps that instead. The lookup checks no password at all.
 */
package com.veldevel.ocp.server.common.config.security.integration.cas;

import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/** Loads the user whose name a CAS ticket was validated for, creating it on its first sign-in. */
@Slf4j
public class CasUserDetailService implements UserDetailsService {

    /**
     * Role name looked up for each user created here.
     */
    private static final String DEFAULT_ROLE = "PROFILE";

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private BCryptPasswordEncoder customPasswordEncoder;

    @Override
    public UserDetails loadUserByUsername(String username) {
        // The lookup never fails for an unknown name: a missing user is created, so every name
        // that reaches this method ends with an account.
        return userRepository.findByUsername(username).map(AuthenticatedUser::new)
                .orElseGet(() -> new AuthenticatedUser(createUser(username)));
    }

    private UserEntity createUser(String username) {
        UserEntity entity = new UserEntity();
        entity.setOrganizationId(10000000L);
        entity.setUsername(username);
        // Only a random password's hash is stored: the user signs in through CAS.
        entity.setPassword(customPasswordEncoder.encode(
                RandomStringUtils.random(12, 0, 0, true, true, null, new SecureRandom())));
        entity.setEnabled(true);
        entity.setCredentialsExpired(false);
        entity.setAccountExpired(false);
        entity.setAccountLocked(false);
        // The UUID suffix gives each created user a distinct email value, because no real address
        // is known at this point.
        entity.setEmail("casGenerate" + UUID.randomUUID());
        entity.setDescription("Auto generated when login from cas sso");
        entity.setOrigin("CAS");
        entity.setHidden(false);
        entity.setLastPasswordChangeTime(OffsetDateTime.now());
        entity.setRoles(roleRepository.findByNameIn(Collections.singletonList(DEFAULT_ROLE)));
        log.info("Creating user {} at its first CAS sign-in", username);
        // saveAndFlush writes the row now rather than at commit, and the saved entity is what gets
        // wrapped as the authenticated user.
        return userRepository.saveAndFlush(entity);
    }
}
