package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** A plan of a SQL on a server; planUid is serverId_planId. */
@Data
public class PlanStatDetail {

    /**
     * The uid differs per server, so one planId can give several details, as PlanStatGroup
     * collects them.
     */
    private String planUid;

    private Long planId;

    private String sqlId;

    private Long serverId;

    private long executions;

    private double avgElapsedTime;

    private long maxElapsedTime;

    private OffsetDateTime firstSeen;

    private OffsetDateTime lastSeen;
}
