package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.service.facade.RateLimitFacadeService;

/** The oas environment limits no request rates: it adds no interceptor. */
public class EmptyRateLimitFacadeServiceImpl implements RateLimitFacadeService {
}
