package com.veldevel.ocp.perf.sql.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** One execution as the cluster tells it. */
@Data
@EqualsAndHashCode(callSuper = true)
public class SqlExecutionDetailsInfo extends SqlAuditSample {

    /**
     * The address of the sample's serverId.
     */
    private String serverIp;
}
