package com.veldevel.ocp.service.facade;

import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Limits the API calls that rate-limit policies name. It is a WebMvcConfigurer so that the bean,
 * declared with this type, puts its check into the API calls without anyone registering it.
 */
public interface RateLimitFacadeService extends WebMvcConfigurer {
}
