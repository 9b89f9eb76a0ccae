/*
 * Converts the token endpoint's JSON map into Spring's token response through the default
 * converter. When the map lacks token_type or holds null for it, a Bearer type is added first.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.endpoint.DefaultMapOAuth2AccessTokenResponseConverter;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;

/** Reads a token response leniently: a missing token_type is taken as Bearer instead of failing the sign-in. */
public class CustomMapOAuth2AccessTokenResponseConverter
        implements Converter<Map<String, Object>, OAuth2AccessTokenResponse> {

    private final DefaultMapOAuth2AccessTokenResponseConverter delegate =
            new DefaultMapOAuth2AccessTokenResponseConverter();

    @Override
    public OAuth2AccessTokenResponse convert(Map<String, Object> source) {
        // A type that is present passes through untouched, even when it is not Bearer.
        if (source.get(OAuth2ParameterNames.TOKEN_TYPE) != null) {
            return delegate.convert(source);
        }
        // Works on a copy, so the caller's map is left unchanged.
        Map<String, Object> parameters = new HashMap<>(source);
        parameters.put(OAuth2ParameterNames.TOKEN_TYPE, OAuth2AccessToken.TokenType.BEARER.getValue());
        return delegate.convert(parameters);
    }
}
