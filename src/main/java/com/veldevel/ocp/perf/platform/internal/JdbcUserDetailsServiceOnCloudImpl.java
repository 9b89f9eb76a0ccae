package com.veldevel.ocp.perf.platform.internal;

import com.veldevel.ocp.server.common.config.security.service.JdbcUserDetailsService;

/** Users of the oas environment: the metadb's, as on the platform. */
public class JdbcUserDetailsServiceOnCloudImpl extends JdbcUserDetailsService {
}
