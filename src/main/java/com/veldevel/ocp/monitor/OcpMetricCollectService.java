package com.veldevel.ocp.monitor;

/** Collects the platform's own metrics; only the oas environment names it, with an empty one. */
public interface OcpMetricCollectService {
}
