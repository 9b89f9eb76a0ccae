package com.veldevel.ocp.security.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An SSO integration kept to try an identity provider out: a sign-in through it ends with the
 * test result, recorded under the test login id, instead of a session.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TestSsoIntegrationConfig extends SsoIntegrationConfig {

    private String testLoginId;
}
