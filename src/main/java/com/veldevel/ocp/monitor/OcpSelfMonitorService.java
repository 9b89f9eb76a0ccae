package com.veldevel.ocp.monitor;

import java.util.Map;

/** The platform watching itself: its own samples (memory, CPU, database connections) saved while switched on. */
public interface OcpSelfMonitorService {

    /** enabled, interval (seconds) and series (the latest value of each series collected). */
    Map<String, Object> selfMonitorInfo();

    /** Stores the switch in the metadb property ocp.monitor.self.enabled. */
    void switchSelfMonitor(Boolean switchEnable);

    /** server (address, version, startTime), metadb and monitordb (url, available) and the platform metrics. */
    Map<String, Object> getPlatformMonitorInfo();
}
