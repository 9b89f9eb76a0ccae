/*
 * Implements the exporter service with no exporters: both lookups return an immutable empty list,
 * whatever the type.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;

/** The oas environment has no exporters. */
public class EmptyOcpExporterServiceImpl implements OcpExporterService {

    @Override
    public List<OcpExporterAddr> fetchAll() {
        return List.of();
    }

    @Override
    public List<OcpExporterAddr> fetchAllByType(ExporterType type) {
        return List.of();
    }
}
