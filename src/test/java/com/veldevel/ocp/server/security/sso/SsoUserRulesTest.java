/*
 * Calls the user-detail services directly, without a browser flow, to test how first-login users
 * are built from provider attributes. The blank-username case goes through the OAuth2 service with
 * a mapping config. The SAML2 cases save an integration row and set its name as the relying-party
 * registration id on the principal, which ties the principal to that integration's attribute names
 * and default roles. Created users go into usernames for the base class's cleanup.
 */
package com.veldevel.ocp.server.security.sso;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.security.model.Saml2SsoParameter;
import com.veldevel.ocp.security.model.SsoType;
import com.veldevel.ocp.server.common.config.security.integration.helper.MappingHelper.MappingConfig;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.Oauth2UserDetailService;
import com.veldevel.ocp.server.common.config.security.integration.saml2.Saml2UserDetailService2;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml2.provider.service.authentication.DefaultSaml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules of first-login user creation. */
class SsoUserRulesTest extends CompositeTestBase {

    @Autowired
    private Oauth2UserDetailService oauth2UserDetailService;
    @Autowired
    private Saml2UserDetailService2 saml2UserDetailService;

    @Test
    void blankUsernameAttributeIsRefused() {
        // Only the username attribute is configured, and its value is a single space, so the
        // whitespace-only username is refused with IAM_SSO_USERNAME_ATTRIBUTE_INVALID.
        MappingConfig config = MappingConfig.builder().usernameAttribute("preferred_username").build();
        IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                () -> oauth2UserDetailService.getOrCreateOauthUser(Map.of("preferred_username", " "), config));
        assertEquals(ErrorCodes.IAM_SSO_USERNAME_ATTRIBUTE_INVALID, refusal.getErrorCode());
    }

    @Test
    void saml2UserGetsItsGroupsElseTheDefaultRolesElseProfile() {
        // Three cases of role choice. A known group in groups wins and unknown names are dropped,
        // and when no group matches, the default VIEWER applies. With no groups and no default
        // roles the user gets PROFILE.
        String withDefaults = saml2Integration("VIEWER");
        assertEquals(List.of("ADMIN"), saml2User(withDefaults, List.of("ADMIN", "no-such-role")));
        assertEquals(List.of("VIEWER"), saml2User(withDefaults, List.of("no-such-role")));
        assertEquals(List.of("PROFILE"), saml2User(saml2Integration(null), List.of()));
    }

    /**
     * Saves a SAML2 integration mapping username, email and roles to the uid, mail and groups
     * attributes that saml2User puts on the principal.
     */
    private String saml2Integration(String defaultRoleNames) {
        Saml2SsoParameter parameter = new Saml2SsoParameter();
        parameter.setUsernameAttributeName("uid");
        parameter.setEmailAttributeName("mail");
        parameter.setRoleAttributeName("groups");
        return save(SsoType.SAML2, JsonUtils.toJsonString(parameter), defaultRoleNames, null);
    }

    /**
     * Builds a principal with every attribute given as a list, runs first-login creation and
     * returns the stored user's role names.
     */
    private List<String> saml2User(String integration, List<Object> groups) {
        String username = "saml-" + UUID.randomUUID();
        usernames.add(username);
        DefaultSaml2AuthenticatedPrincipal principal = new DefaultSaml2AuthenticatedPrincipal("subject-" + username,
                Map.of("uid", List.of(username), "mail", List.of(username + "@example.com"), "groups", groups));
        // Ties the principal to the integration through the integration's saved name.
        principal.setRelyingPartyRegistrationId(integration);
        saml2UserDetailService.getOrCreateSaml2User(
                new Saml2Authentication(principal, "<samlp:Response/>", Collections.emptyList()));
        assertTrue(userRepository.findByUsername(username).isPresent());
        return userRepository.findByUsername(username).orElseThrow().getRoles().stream().map(RoleEntity::getName)
                .toList();
    }
}
