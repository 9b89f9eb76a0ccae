/*
 * Kinds of endpoint that a scrape target can name. OcpExporterServiceImpl produces AGENT_MONITOR
 * and OB_PROXY.
 */
package com.veldevel.ocp.monitor.constants;

public enum ExporterType {
    OB_PROXY, AGENT_MONITOR, INNER_EXPORTER
}
