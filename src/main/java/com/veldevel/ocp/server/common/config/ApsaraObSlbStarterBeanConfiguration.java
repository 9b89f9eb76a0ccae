/*
 * Pulls the two imported bean configurations into the application context so their beans are
 * registered alongside this application's own.
 */
package com.veldevel.ocp.server.common.config;

import com.veldevel.apsara.oblb.OblbBeanConfiguration;
import com.veldevel.apsara.slb.SlbBeanConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ OblbBeanConfiguration.class, SlbBeanConfiguration.class })
public class ApsaraObSlbStarterBeanConfiguration {

}
