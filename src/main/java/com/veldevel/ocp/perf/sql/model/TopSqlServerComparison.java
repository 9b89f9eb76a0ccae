package com.veldevel.ocp.perf.sql.model;

import java.util.List;

import lombok.Data;

/** The SQLs of the servers against those of the baseline servers. */
@Data
public class TopSqlServerComparison {

    /**
     * One entry per SQL; either side is null where the SQL did not run on those servers.
     */
    private List<SqlAuditStatComparison> contents;
}
