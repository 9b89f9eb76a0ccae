package com.veldevel.ocp.service.dataclean;

import lombok.Builder;
import lombok.Data;

/** Rows of a table to delete now and then. */
@Data
@Builder
public class TableCleaningDefinition {

    private String tableName;

    @Builder.Default
    private DataSourceType dataSourceType = DataSourceType.METADB;

    /**
     * The body of the WHERE clause, inserted into the DELETE as written.
     */
    private String condition;

    private int priority;
}
