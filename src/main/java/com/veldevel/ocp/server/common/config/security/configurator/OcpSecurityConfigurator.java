/*
 * Contract each login-method configurator implements to add its settings to the shared
 * HttpSecurity.
 */
package com.veldevel.ocp.server.common.config.security.configurator;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

public interface OcpSecurityConfigurator {

    void configure(HttpSecurity security) throws Exception;

}
