package com.veldevel.ocp.server.common.config.security.integration.cas;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Where the CAS server and this service are, under ocp.auth.cas. */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.auth.cas")
public class CasProperties {

    /**
     * All four are bound from the ocp.auth.cas keys; a key left unset leaves its field null.
     */
    private String serverUrl;

    private String loginUrl;

    private String logoutUrl;

    private String serviceUrl;
}
