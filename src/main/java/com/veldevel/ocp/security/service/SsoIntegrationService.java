package com.veldevel.ocp.security.service;

import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoTestResult;

/** The SSO integrations of the composite mode, and the results of their test logins. */
public interface SsoIntegrationService {

    /** Returns the integration of that name, or null. */
    SsoIntegrationConfig findByName(String name);

    /** Keeps the result of a test login for a while under its test login id. */
    void cacheTestSsoInfo(String testLoginId, SsoTestResult ssoTestResult);
}
