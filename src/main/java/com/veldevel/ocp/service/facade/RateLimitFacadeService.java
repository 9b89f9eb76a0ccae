package com.veldevel.ocp.service.facade;

import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/** Limits the API calls that rate-limit policies name. */
public interface RateLimitFacadeService extends WebMvcConfigurer {
}
