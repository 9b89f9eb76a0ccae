package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The metrics the monitoring pages offer. */
public interface MetricMetaService {

    /** The NORMAL metric items of the scopes (comma-separated MetricScope names; null for all). */
    Page<RealtimeMonitorMeta> listMetricMetasForRealtimeMonitor(String scopes, Long clusterId, Pageable pageable);
}
