/*
 * Resolves the platform user behind an OIDC or plain OAuth2 login, and creates one the first time
 * a username is seen. Both public methods read the username from the claim map under the attribute
 * named by the MappingConfig and look it up in the user repository. The found or newly created
 * entity is wrapped in an AuthenticatedUser, which then goes into the OIDC or OAuth2 principal
 * type. createUser is the shared provisioning step, and it flushes the insert before the principal
 * is built.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedOAuth2User;
import com.veldevel.ocp.core.security.model.AuthenticatedOidcUser;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.server.common.config.security.integration.helper.MappingHelper.MappingConfig;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class Oauth2UserDetailService {

    /**
     * Role name used when the mapping config names no roles, so an auto-created user always has at
     * least this role name to look up.
     */
    private static final String DEFAULT_ROLE = "PROFILE";

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private BCryptPasswordEncoder customPasswordEncoder;

    public AuthenticatedOidcUser getOrCreateOidcUser(OidcIdToken oidcIdToken, OidcUserInfo oidcUserInfo,
            MappingConfig config) {
        // Merges the ID-token and user-info claims into one map through CustomOidcService, and
        // every attribute below is read from that combined result.
        Map<String, Object> userInfo = CustomOidcService.collectClaims(oidcIdToken, oidcUserInfo);

        // The claim must be a String or this cast throws ClassCastException; only a missing claim
        // is rejected here, so an empty or blank name goes on to the lookup.
        String name = (String) userInfo.get(config.getUsernameAttribute());
        Preconditions.checkNotNull(name, "username can't be null");
        Optional<UserEntity> db = userRepository.findByUsername(name);
        // An existing user is used as stored: this method does not update its roles, email or
        // department from the claims, which are set only by createUser.
        AuthenticatedUser authenticatedUser =
                db.map(AuthenticatedUser::new)
                        .orElseGet(() -> new AuthenticatedUser(createUser(userInfo, config)));

        return new AuthenticatedOidcUser(authenticatedUser, oidcIdToken, oidcUserInfo);
    }

    public AuthenticatedOAuth2User getOrCreateOauthUser(Map<String, Object> userInfo, MappingConfig c) {
        String name = (String) userInfo.get(c.getUsernameAttribute());

        // Unlike the OIDC path, a blank name is rejected here too. The log records the attribute
        // name and the full claim map as JSON before the invalid-attribute error is reported with
        // the available claim keys.
        if (name == null || name.trim().isEmpty()) {
            log.error("Failed to extract username attribute from user info. " +
                            "userNameAttribute='{}' is not found. userInfo: {}",
                    c.getUsernameAttribute(), JsonUtils.toJsonString(userInfo));
            ExceptionUtils.illegalArgs(false, ErrorCodes.IAM_SSO_USERNAME_ATTRIBUTE_INVALID,
                    c.getUsernameAttribute(), userInfo.keySet());
        }

        Optional<UserEntity> db = userRepository.findByUsername(name);
        AuthenticatedUser authenticatedUser =
                db.map(AuthenticatedUser::new)
                        .orElseGet(() -> new AuthenticatedUser(createUser(userInfo, c)));

        return new AuthenticatedOAuth2User(authenticatedUser);
    }

    /**
     * Builds and saves a new enabled account from the claims. The username is read from the map
     * again, and the email and department claims must each be a String or null.
     */
    private UserEntity createUser(Map<String, Object> userInfo, MappingConfig c) {
        String name = (String) userInfo.get(c.getUsernameAttribute());
        String email = (String) userInfo.get(c.getEmailAttribute());
        String department = (String) userInfo.get(c.getDepartmentAttribute());

        UserEntity entity = new UserEntity();

        // Every auto-created user is placed in this fixed organization id.
        entity.setOrganizationId(10000000L);
        entity.setUsername(name);
        // The password is 12 random letters and digits from SecureRandom, encoded with bcrypt; the
        // plaintext is not kept, so no one knows the account's password.
        entity.setPassword(customPasswordEncoder.encode(
                RandomStringUtils.random(12, 0, 0, true, true, null, new SecureRandom())));
        entity.setEnabled(true);
        entity.setCredentialsExpired(false);
        entity.setAccountExpired(false);
        entity.setAccountLocked(false);
        // A missing email claim is replaced with oauth2Generate followed by a random UUID, which
        // gives each such user a distinct placeholder.
        entity.setEmail(MoreObjects.firstNonNull(email, "oauth2Generate" + UUID.randomUUID()));
        entity.setDepartment(department);
        entity.setDescription("Auto generated when login from oauth2 sso");
        entity.setOrigin("OAuth2");
        entity.setHidden(false);
        entity.setLastPasswordChangeTime(OffsetDateTime.now());

        List<String> roles = c.getRoles();
        // A null or empty role list falls back to the single role PROFILE.
        if (CollectionUtils.isEmpty(roles)) {
            roles = Collections.singletonList(DEFAULT_ROLE);
        }

        // Roles are looked up by name, so the user gets the stored RoleEntity rows that match
        // these names.
        List<RoleEntity> roleEntities = roleRepository.findByNameIn(roles);
        entity.setRoles(roleEntities);

        // saveAndFlush writes the insert at once and returns the saved entity, which the callers
        // wrap in AuthenticatedUser.
        return userRepository.saveAndFlush(entity);
    }

}
