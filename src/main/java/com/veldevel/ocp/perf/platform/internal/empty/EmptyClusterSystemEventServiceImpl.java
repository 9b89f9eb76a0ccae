/*
 * Implements the cluster system event service with no events: any query gets an empty page, and
 * any cluster gets metadata over an empty map, whatever the filters.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The oas environment keeps no cluster system events. */
public class EmptyClusterSystemEventServiceImpl implements ClusterSystemEventService {

    @Override
    public Page<ClusterSystemEvent> findSystemEvents(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            List<String> modules, List<String> events, Pageable pageable) {
        // Page.empty keeps the caller's Pageable, so the page number and size echo the request
        // with zero elements.
        return Page.empty(pageable);
    }

    @Override
    public ClusterSystemEventMeta findSystemEventMeta(Long clusterId) {
        // Map.of() is immutable and empty.
        return new ClusterSystemEventMeta(Map.of());
    }
}
