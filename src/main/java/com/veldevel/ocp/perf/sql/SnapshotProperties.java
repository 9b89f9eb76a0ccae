package com.veldevel.ocp.perf.sql;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Which clusters have statistics snapshots taken (ocp.perf.snapshot.clusters: names, or * for all). */
@Component
public class SnapshotProperties {

    /**
     * Bound from a comma-separated value; "*" anywhere in it enables every cluster, and it is the
     * default.
     */
    @Value("${ocp.perf.snapshot.clusters:*}")
    private List<String> clusters;

    public boolean enableGenerateSnapshot(String clusterName) {
        return clusters.contains("*") || clusters.contains(clusterName);
    }
}
