package com.veldevel.ocp.server.common.config.security.integration.cas;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Where the CAS server and this service are, under ocp.auth.cas (cas mode only reads them).
 */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.auth.cas")
public class CasProperties {

    /** The CAS server's base URL, under which /serviceValidate checks tickets, e.g. https://cas.example/cas. */
    private String serverUrl;

    /** The page that signs users in, e.g. https://cas.example/cas/login. */
    private String loginUrl;

    /** Where the browser goes after signing out here, e.g. https://cas.example/cas/logout. */
    private String logoutUrl;

    /** This service's ticket receiver as the browser reaches it; it must end in /login/cas. */
    private String serviceUrl;
}
