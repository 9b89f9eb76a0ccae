package com.veldevel.ocp.monitor.constants;

/** Kinds of resources whose metrics a server exports. */
public enum ExporterType {
    OB_PROXY, AGENT_MONITOR, INNER_EXPORTER
}
