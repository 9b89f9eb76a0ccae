package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** How far the collection of a server's SQL audit got. */
@Data
public class SqlAuditStatRollupServerProgress {

    private String serverIp;

    private Integer serverPort;

    /**
     * The last audit request read from this server; later requests are not yet collected.
     */
    private Long lastRequestId;

    private OffsetDateTime lastCollectTime;

    private OffsetDateTime lastRollupTime;
}
