package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.monitor.OcpMetricCollectService;

/** The oas environment collects no platform metrics. */
public class EmptyOcpMetricCollectServiceImpl implements OcpMetricCollectService {
}
