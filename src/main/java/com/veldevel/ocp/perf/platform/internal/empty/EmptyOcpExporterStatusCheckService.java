package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.service.facade.OcpExporterStatusCheckService;

/** The oas environment checks no exporters. */
public class EmptyOcpExporterStatusCheckService implements OcpExporterStatusCheckService {
}
