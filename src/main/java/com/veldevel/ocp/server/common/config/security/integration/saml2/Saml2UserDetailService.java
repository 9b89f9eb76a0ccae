/*
 * Maps a successful SAML 2.0 login to a local user, and creates and saves that user on first
 * login; it is active when ocp.iam.auth is saml2 in any letter case. getOrCreateSaml2User reads
 * the username from the assertion and looks it up in UserRepository. If no user is found, it calls
 * createUser, which fills a new entity from the username, email and role attributes. The names of
 * all three attributes come from the custom section of the injected
 * OcpSaml2RelyingPartyRegistration, which every login shares.
 */
package com.veldevel.ocp.server.common.config.security.integration.saml2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedSaml2User;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Service;

@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('saml2')")
@Service
public class Saml2UserDetailService {
    /**
     * Role name used when the role attribute is missing or empty, or when it matches no stored
     * role.
     */
    private static final String DEFAULT_ROLE = "PROFILE";
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private BCryptPasswordEncoder customPasswordEncoder;

    @Autowired
    private OcpSaml2RelyingPartyRegistration registration;

    public AuthenticatedSaml2User getOrCreateSaml2User(Saml2Authentication authentication) {
        if (authentication == null) {
            throw new RuntimeException("Saml2.0 Auth failed, authentication is null");
        }
        Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) authentication.getPrincipal();
        String username = obtainUsername(principal);
        // obtainUsername returns null only when the attribute is absent and the principal name is
        // also null; in that case checkNotNull throws a NullPointerException before any lookup.
        Preconditions.checkNotNull(username, "Username can't be null");
        Optional<UserEntity> userOpt = userRepository.findByUsername(username);
        // An existing user is reused as stored, so its roles and email are not refreshed from the
        // assertion.
        AuthenticatedUser user = userOpt.map(AuthenticatedUser::new)
                .orElseGet(() -> new AuthenticatedUser(createUser(principal)));
        return new AuthenticatedSaml2User(user, principal);
    }

    public UserEntity createUser(Saml2AuthenticatedPrincipal principal) {
        String username = obtainUsername(principal);
        String email = obtainEmail(principal);
        UserEntity entity = new UserEntity();
        // Every auto-created user gets this fixed organization id, while the organization object
        // itself is set to null below.
        entity.setOrganizationId(10000000L);
        entity.setUsername(username);
        // Stores the BCrypt hash of 12 random letters and digits drawn from SecureRandom; the
        // plain value is neither kept nor returned.
        entity.setPassword(customPasswordEncoder
                .encode(RandomStringUtils.random(12, 0, 0, true, true, null, new SecureRandom())));
        entity.setEnabled(true);
        entity.setCredentialsExpired(false);
        entity.setAccountExpired(false);
        entity.setAccountLocked(false);
        // obtainEmail falls back to the principal name, so this generated unique address is used
        // only when that name is null as well.
        entity.setEmail(MoreObjects.firstNonNull(email, "saml2Generate" + UUID.randomUUID()));
        entity.setDepartment(null);
        entity.setOrganization(null);
        entity.setDescription("Auto generated when login from saml2 sso");
        entity.setOrigin("SAML2.0");
        entity.setHidden(false);
        entity.setLastPasswordChangeTime(OffsetDateTime.now());

        List<RoleEntity> roles = obtainRole(principal);
        entity.setRoles(roles);
        // saveAndFlush writes at once, so insert errors such as constraint violations surface here
        // and not at commit.
        return userRepository.saveAndFlush(entity);
    }

    /**
     * Takes the first value of the configured attribute, so uid = [jdoe, j.doe] gives jdoe. An
     * absent attribute, or a null first value, falls back to the principal name.
     */
    private String obtainUsername(Saml2AuthenticatedPrincipal principal) {
        String usernameAttributedName = registration.getCustom().getUsernameAttributeName();
        return Optional.ofNullable(principal.getAttribute(usernameAttributedName))
                .map(objects -> objects.get(0))
                .map(String::valueOf)
                .orElse(principal.getName());
    }

    private String obtainEmail(Saml2AuthenticatedPrincipal principal) {
        String emailAttributedName = registration.getCustom().getEmailAttributeName();
        return Optional.ofNullable(principal.getAttribute(emailAttributedName))
                .map(objects -> objects.get(0))
                .map(String::valueOf)
                .orElse(principal.getName());
    }

    /**
     * Group names from the role attribute are matched against stored role names, and only the
     * matches are returned. For example, [ADMIN, unknown] gives just ADMIN, while [unknown] or a
     * missing attribute gives the PROFILE role.
     */
    private List<RoleEntity> obtainRole(Saml2AuthenticatedPrincipal principal) {
        List<String> groups = principal.getAttribute(registration.getCustom().getRoleAttributeName());
        if (CollectionUtils.isNotEmpty(groups)) {
            List<RoleEntity> byNameIn = roleRepository.findByNameIn(groups);
            if (!byNameIn.isEmpty()) {
                return byNameIn;
            }
        }
        return roleRepository.findByNameIn(Collections.singletonList(DEFAULT_ROLE));
    }
}
