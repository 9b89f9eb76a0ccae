package com.veldevel.ocp.perf.sql.diag.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A schema issue of a table: type REDUNDANT_INDEX (its columns lead another index) or NO_PRIMARY_KEY. */
@Data
@AllArgsConstructor
public class SchemaAdvice {

    private Long tenantId;

    private String databaseName;

    private String tableName;

    private String type;

    /**
     * The redundant index, for REDUNDANT_INDEX.
     */
    private String indexName;

    private String advice;
}
