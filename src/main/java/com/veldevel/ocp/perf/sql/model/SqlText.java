package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** A SQL's text; SQLs of the same digest (literals aside) are one dynamic SQL. */
@Data
public class SqlText {

    private String sqlId;

    private String dbName;

    private String sqlText;

    /**
     * SQL ids with equal digests are one dynamic SQL; merging groups them by this.
     */
    private String digest;

    private OffsetDateTime firstSeen;
}
