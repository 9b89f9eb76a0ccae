/*
 * Loads the signed-in user for a plain OAuth2 registration. It finds the registration's SSO
 * integration and attribute mapping, then reads the provider's user info with an optional
 * unnesting step. Last, it finds or creates the platform user through Oauth2UserDetailService.
 * signIn wraps that final step for both this class and the OIDC service: it turns platform errors
 * into OAuth2 sign-in failures and ends integration test logins with an exception that carries
 * their outcome.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.OcpTestLoginTerminatedException;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.TestSsoIntegrationConfig;
import com.veldevel.ocp.server.common.config.security.integration.helper.MappingHelper;
import com.veldevel.ocp.server.common.config.security.integration.helper.MappingHelper.MappingConfig;

import java.util.Map;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CustomOauth2Service implements OAuth2UserService<OAuth2UserRequest, OAuth2User> {

    private final MappingHelper mappingHelper;

    private final Oauth2UserDetailService oauth2UserDetailService;

    @Override
    public OAuth2User loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        SsoIntegrationConfig integration =
                mappingHelper.findSsoIntegration(userRequest.getClientRegistration().getRegistrationId());
        MappingConfig config = mappingHelper.getMappingConfig(integration);
        // A new reader per sign-in, as its attribute converter depends on this registration's mapping.
        DefaultOAuth2UserService userInfoService = new DefaultOAuth2UserService();
        userInfoService.setAttributesConverter(request -> attributes -> unnest(attributes, config));
        // userInfo is the converted map, so when a nested field is set, the mapping's attribute
        // names apply to the unnested object.
        Map<String, Object> userInfo = userInfoService.loadUser(userRequest).getAttributes();
        return signIn(integration, userInfo, () -> oauth2UserDetailService.getOrCreateOauthUser(userInfo, config));
    }

    /** Finds or creates the platform user. */
    static <T extends OAuth2User> T signIn(SsoIntegrationConfig integration, Map<String, Object> userInfo,
            Supplier<T> getOrCreateUser) {
        T user;
        try {
            user = getOrCreateUser.get();
        } catch (OcpException e) {
            // A test login never becomes a real sign-in: a failure ends it with testLoginFailed
            // under its test login id.
            if (integration instanceof TestSsoIntegrationConfig testConfig) {
                throw OcpTestLoginTerminatedException.testLoginFailed(testConfig.getTestLoginId(), e);
            }
            // The OcpException's error code becomes the OAuth2 error code, and its message and
            // cause are kept.
            throw new OAuth2AuthenticationException(new OAuth2Error(e.getErrorCode().getCode()), e.getMessage(), e);
        }
        // Even a successful test login throws, carrying the user info as JSON, so the user found
        // or created is not returned.
        if (integration instanceof TestSsoIntegrationConfig testConfig) {
            throw OcpTestLoginTerminatedException.testLoginOk(testConfig.getTestLoginId(),
                    JsonUtils.toJsonString(userInfo));
        }
        return user;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> unnest(Map<String, Object> attributes, MappingConfig config) {
        // A null or empty nested field means the provider's attributes are used as they are.
        if (StringUtils.isEmpty(config.getNestedAttributeField())) {
            return attributes;
        }
        Object nested = attributes.get(config.getNestedAttributeField());
        if (!(nested instanceof Map)) {
            log.warn("User info has no object under {}: {}", config.getNestedAttributeField(), attributes.keySet());
            return attributes;
        }
        // For example, with nested field data, {code=0, data={name=ann}} becomes {name=ann}. A
        // missing or non-object value falls back to the whole map above.
        return (Map<String, Object>) nested;
    }
}
