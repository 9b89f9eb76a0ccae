/*
 * Binds the settings under ocp.iam: extra path patterns that are open without sign-in, whether
 * HTTP Basic sign-in is on, and a CSRF flag read from ocp.iam.csrf.enabled, which defaults to
 * false.
 */
package com.veldevel.ocp.server.common.config.security.conf;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Security switches shared by all sign-in modes, under ocp.iam. */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.iam")
public class CommonSecurityProperties {

    private List<String> authWhitelist = new ArrayList<>();

    private boolean basicAuthEnabled;

    @Value("${ocp.iam.csrf.enabled:false}")
    private boolean csrfEnabled;
}
