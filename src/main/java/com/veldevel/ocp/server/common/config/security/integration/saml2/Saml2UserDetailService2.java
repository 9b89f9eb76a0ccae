/*
 * Maps a SAML 2.0 login to a local user, and creates that user on first login; it is active when
 * ocp.iam.auth is composite in any letter case. The attribute names and default roles are read on
 * each login from the SsoIntegrationConfig whose name equals the principal's relying-party
 * registration id. getOrCreateSaml2User resolves that config and derives the username. It then
 * either loads the existing user or passes the config values to createUser, which builds the new
 * entity, assigns its roles and saves it.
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
import com.veldevel.ocp.security.model.Saml2SsoParameter;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoType;
import com.veldevel.ocp.security.service.SsoIntegrationService;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Service;

@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('composite')")
@Service
public class Saml2UserDetailService2 {

    /**
     * Fallback role name, used only when the config lists no default role names.
     */
    private static final String DEFAULT_ROLE = "PROFILE";
    private static final Logger log = LoggerFactory.getLogger(Saml2UserDetailService2.class);
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private BCryptPasswordEncoder customPasswordEncoder;

    @Autowired
    private SsoIntegrationService ssoIntegrationService;

    public AuthenticatedSaml2User getOrCreateSaml2User(Saml2Authentication authentication) {
        if (authentication == null) {
            throw new RuntimeException("Saml2.0 Auth failed, authentication is null");
        }
        Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) authentication.getPrincipal();
        // The registration id carried on the principal selects the integration config, and so
        // decides which attribute names apply to this login.
        SsoIntegrationConfig config = getSaml2SsoIntegrationConfig(principal.getRelyingPartyRegistrationId());
        Saml2SsoParameter ssoParameter = (Saml2SsoParameter) config.getSsoParameter();
        String username = obtainUsername(principal, ssoParameter.getUsernameAttributeName());
        // The username is null only when its attribute is absent and the principal name is also
        // null; checkNotNull then throws a NullPointerException before any lookup.
        Preconditions.checkNotNull(username, "Username can't be null");
        Optional<UserEntity> userOpt = userRepository.findByUsername(username);
        // The config values are passed into createUser as arguments and not looked up again. An
        // existing user is returned unchanged.
        AuthenticatedUser user = userOpt.map(AuthenticatedUser::new)
                .orElseGet(() -> new AuthenticatedUser(createUser(principal, ssoParameter.getUsernameAttributeName(),
                        ssoParameter.getEmailAttributeName(), ssoParameter.getRoleAttributeName(),
                        config.getDefaultRoleNames())));
        return new AuthenticatedSaml2User(user, principal);
    }

    public UserEntity createUser(Saml2AuthenticatedPrincipal principal, String usernameAttributeName,
            String emailAttributeName, String roleAttributeName, List<String> defaultRoleNames) {
        String username = obtainUsername(principal, usernameAttributeName);
        String email = obtainEmail(principal, emailAttributeName);
        UserEntity entity = new UserEntity();
        entity.setUsername(username);
        // Stores the BCrypt hash of a 12-character random alphanumeric string drawn from
        // SecureRandom; the plain value is neither kept nor returned.
        entity.setPassword(customPasswordEncoder
                .encode(RandomStringUtils.random(12, 0, 0, true, true, null, new SecureRandom())));
        entity.setEnabled(true);
        entity.setCredentialsExpired(false);
        entity.setAccountExpired(false);
        entity.setAccountLocked(false);
        // Because obtainEmail falls back to the principal name, this generated unique address
        // applies only when that name is null as well.
        entity.setEmail(MoreObjects.firstNonNull(email, "saml2Generate" + UUID.randomUUID()));
        entity.setDepartment(null);
        entity.setOrganization(null);
        entity.setDescription("Auto generated when login from saml2 sso");
        entity.setOrigin("SAML2.0");
        entity.setHidden(false);
        entity.setLastPasswordChangeTime(OffsetDateTime.now());

        List<RoleEntity> roles = obtainRole(principal, roleAttributeName, defaultRoleNames);
        entity.setRoles(roles);
        // Flushes at once, so insert failures such as constraint violations surface here and not
        // at commit.
        return userRepository.saveAndFlush(entity);
    }

    /**
     * Uses the first value of the named attribute, so uid = [jdoe] gives jdoe; an absent attribute
     * or a null first value falls back as noted below.
     */
    private String obtainUsername(Saml2AuthenticatedPrincipal principal, String usernameAttributedName) {
        return Optional.ofNullable(principal.getAttribute(usernameAttributedName))
                .map(objects -> objects.get(0))
                .map(String::valueOf)
                // when obtain username failed by the attribute, use the principal as username
                .orElse(principal.getName());
    }

    /**
     * Follows the same first-value rule as obtainUsername, with the principal name as fallback, so
     * the email can end up equal to the username.
     */
    private String obtainEmail(Saml2AuthenticatedPrincipal principal, String emailAttributeName) {
        return Optional.ofNullable(principal.getAttribute(emailAttributeName))
                .map(objects -> objects.get(0))
                .map(String::valueOf)
                .orElse(principal.getName());
    }

    private List<RoleEntity> obtainRole(Saml2AuthenticatedPrincipal principal, String roleAttributeName,
            List<String> defaultRoleNames) {
        // Roles resolve in three tiers: matched IdP groups first, then the config's default role
        // names, then PROFILE. For example, groups [unknown] with defaults [VIEWER] give VIEWER,
        // and with no defaults give PROFILE. Default names that are not stored are not replaced by
        // PROFILE, so a config listing only missing roles yields an empty role list.
        List<String> groups = principal.getAttribute(roleAttributeName);
        List<RoleEntity> byNameIn;
        if (CollectionUtils.isNotEmpty(groups)) {
            List<RoleEntity> roleList = roleRepository.findByNameIn(groups);
            // idp group names are matched directly against ocp role names
            if (!roleList.isEmpty()) {
                return roleList;
            }
        }
        // when role is empty, get default role from metadb
        if (CollectionUtils.isEmpty(defaultRoleNames)) {
            byNameIn = roleRepository.findByNameIn(Collections.singletonList(DEFAULT_ROLE));
        } else {
            byNameIn = roleRepository.findByNameIn(defaultRoleNames);
        }
        return byNameIn;
    }

    private SsoIntegrationConfig getSaml2SsoIntegrationConfig(String registrationId) {
        // The registration id doubles as the integration name, and a config of any other SSO type
        // is rejected with a RuntimeException.
        SsoIntegrationConfig config = ssoIntegrationService.findByName(registrationId);
        if (config.getType() != SsoType.SAML2) {
            throw new RuntimeException("Illegal registration id");
        }
        return config;
    }

}
