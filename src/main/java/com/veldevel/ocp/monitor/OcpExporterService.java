package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;

/** The exporters the platform knows of on its hosts. */
public interface OcpExporterService {

    List<OcpExporterAddr> fetchAll();

    /**
     * Only the exporters of the given type.
     */
    List<OcpExporterAddr> fetchAllByType(ExporterType type);
}
