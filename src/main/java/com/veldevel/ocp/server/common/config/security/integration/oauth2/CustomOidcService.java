/*
 * Loads the signed-in user for an OIDC registration. Spring's OidcUserService builds the OIDC user
 * with its ID token and any user info. The shared signIn step then finds or creates the platform
 * user from those under the registration's mapping.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.server.common.config.security.integration.helper.MappingHelper;
import com.veldevel.ocp.server.common.config.security.integration.helper.MappingHelper.MappingConfig;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CustomOidcService implements OAuth2UserService<OidcUserRequest, OidcUser> {

    private final MappingHelper mappingHelper;

    private final Oauth2UserDetailService oauth2UserDetailService;

    /**
     * One shared instance, unlike the OAuth2 path, because no per-registration attribute converter
     * is set on it.
     */
    private final OidcUserService oidcUserService = new OidcUserService();

    @Override
    public OidcUser loadUser(OidcUserRequest userRequest) throws OAuth2AuthenticationException {
        SsoIntegrationConfig integration =
                mappingHelper.findSsoIntegration(userRequest.getClientRegistration().getRegistrationId());
        MappingConfig config = mappingHelper.getMappingConfig(integration);
        OidcUser oidcUser = oidcUserService.loadUser(userRequest);
        // getClaims is the map a test login reports as JSON.
        return CustomOauth2Service.signIn(integration, oidcUser.getClaims(),
                () -> oauth2UserDetailService.getOrCreateOidcUser(oidcUser.getIdToken(), oidcUser.getUserInfo(),
                        config));
    }

    /** Merges the claims of the ID token and of the user info, the user's attributes. */
    public static Map<String, Object> collectClaims(OidcIdToken oidcIdToken, OidcUserInfo oidcUserInfo) {
        Map<String, Object> claims = new HashMap<>(oidcIdToken.getClaims());
        // Without user info, only the ID token's claims are returned.
        if (oidcUserInfo != null) {
            // Where both hold a claim, such as email, the user-info value replaces the ID token's.
            claims.putAll(oidcUserInfo.getClaims());
        }
        return claims;
    }
}
