package com.veldevel.ocp.service.dataclean;

import lombok.Builder;
import lombok.Data;

/**
 * Rows of a table to delete now and then: those that match the SQL condition. Definitions of a lower priority are
 * cleaned first (rows that refer to others go before them).
 */
@Data
@Builder
public class TableCleaningDefinition {

    private String tableName;

    @Builder.Default
    private DataSourceType dataSourceType = DataSourceType.METADB;

    private String condition;

    private int priority;
}
