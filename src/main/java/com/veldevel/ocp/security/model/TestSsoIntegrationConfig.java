package com.veldevel.ocp.security.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** An SSO integration kept to try an identity provider out. */
@Data
@EqualsAndHashCode(callSuper = true)
public class TestSsoIntegrationConfig extends SsoIntegrationConfig {

    /**
     * Taken from the entity; always set on instances that toConfig builds.
     */
    private String testLoginId;
}
