/*
 * Maps SSO integration rows to configs and holds test-login results. findByName turns a row into a
 * config whose class depends on whether the row has a test login id. The config's parameter object
 * is parsed from JSON into the protocol's class, and its role names are split from one string.
 * Test results live only in this instance's in-memory cache.
 */
package com.veldevel.ocp.security.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.ocp.security.entity.SsoIntegrationEntity;
import com.veldevel.ocp.security.model.Oauth2SsoParameter;
import com.veldevel.ocp.security.model.OidcSsoParameter;
import com.veldevel.ocp.security.model.Saml2SsoParameter;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoTestResult;
import com.veldevel.ocp.security.model.TestSsoIntegrationConfig;
import com.veldevel.ocp.security.repository.SsoIntegrationRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/** Reads the SSO integrations from the metadb on every call, so an edited row applies at the next sign-in. */
@Slf4j
@Service
@RequiredArgsConstructor
public class SsoIntegrationServiceImpl implements SsoIntegrationService {

    private final SsoIntegrationRepository ssoIntegrationRepository;

    private final ObjectMapper objectMapper;

    /**
     * At most 1000 results, each dropped 30 minutes after it was written; a second put under the
     * same id replaces the first.
     */
    private final Cache<String, SsoTestResult> testResults = Caffeine.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build();

    @Override
    public SsoIntegrationConfig findByName(String name) {
        return ssoIntegrationRepository.findByName(name).map(this::toConfig).orElse(null);
    }

    @Override
    public void cacheTestSsoInfo(String testLoginId, SsoTestResult ssoTestResult) {
        log.info("Test login {} ended, success={}", testLoginId, ssoTestResult.isSuccess());
        testResults.put(testLoginId, ssoTestResult);
    }

    private SsoIntegrationConfig toConfig(SsoIntegrationEntity entity) {
        SsoIntegrationConfig config;
        // A row with a test login id yields the TestSsoIntegrationConfig subtype, so callers can
        // tell test integrations apart by type.
        if (entity.getTestLoginId() == null) {
            config = new SsoIntegrationConfig();
        } else {
            TestSsoIntegrationConfig testConfig = new TestSsoIntegrationConfig();
            testConfig.setTestLoginId(entity.getTestLoginId());
            config = testConfig;
        }
        config.setName(entity.getName());
        config.setType(entity.getType());
        config.setSsoParameter(readParameter(entity));
        // Blank or null gives an empty list; otherwise "admin, viewer" becomes [admin, viewer]
        // after trimming.
        config.setDefaultRoleNames(StringUtils.isBlank(entity.getDefaultRoleNames()) ? Collections.emptyList()
                : Arrays.stream(entity.getDefaultRoleNames().split(",")).map(String::trim).toList());
        return config;
    }

    private Object readParameter(SsoIntegrationEntity entity) {
        // The switch over the enum has no default, so a new SsoType does not compile until it gets
        // a class here.
        Class<?> parameterType = switch (entity.getType()) {
            case OAuth2 -> Oauth2SsoParameter.class;
            case OIDC -> OidcSsoParameter.class;
            case SAML2 -> Saml2SsoParameter.class;
        };
        try {
            return objectMapper.readValue(entity.getSsoParameter(), parameterType);
        } catch (JsonProcessingException e) {
            // Bad JSON becomes an unchecked exception naming the integration, so findByName
            // callers see a runtime failure.
            throw new IllegalStateException("Invalid parameters of SSO integration " + entity.getName(), e);
        }
    }
}
