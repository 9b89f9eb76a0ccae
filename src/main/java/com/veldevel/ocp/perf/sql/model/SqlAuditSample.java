/*
 * Each sample belongs to one server and SQL id; the slow SQL alarm groups samples by sqlId and
 * reports the largest elapsedTime.
 */
package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** One execution kept as a sample: cause SLOW or FAIL. */
@Data
public class SqlAuditSample {

    private Long id;

    private String sqlId;

    private Long serverId;

    private String dbName;

    private String userName;

    private String traceId;

    private String cause;

    private OffsetDateTime requestTime;

    /**
     * Microseconds, as the alarm message labels it.
     */
    private long elapsedTime;

    private int retCode;

    private long affectedRows;

    private long returnRows;

    private String sqlText;
}
