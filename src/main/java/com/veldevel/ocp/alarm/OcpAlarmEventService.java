package com.veldevel.ocp.alarm;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.List;

/** Raises and resolves alarm events from what the clusters' tenants show. */
public interface OcpAlarmEventService {

    /**
     * Each collect raises what it finds and ends the active alarms of its type no longer found.
     */
    void collectMViewRefreshErrorForAlarm(List<ObClusterOverviewEntity> clusters);

    void collectMViewRefreshDelayForAlarm(List<ObClusterOverviewEntity> clusters);

    void collectSessionKillDelay(List<ObClusterOverviewEntity> clusters);
}
