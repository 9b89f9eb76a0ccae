package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The events of a cluster's root service, as its event view shows them. */
public interface ClusterSystemEventService {

    /** The events in the time range (open ends when null) of the modules and events (any when empty), newest first. */
    Page<ClusterSystemEvent> findSystemEvents(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            List<String> modules, List<String> events, Pageable pageable);

    /**
     * The modules of the cluster's events, each mapped to its distinct event names, as the modules
     * and events filters of findSystemEvents take them.
     */
    ClusterSystemEventMeta findSystemEventMeta(Long clusterId);
}
