/*
 * Describes one table of a database by its names, with each column's type, nullability and
 * default, and the table's indexes, as plain Lombok data.
 */
package com.veldevel.ocp.obops.database.model;

import java.util.List;

import lombok.Data;

/** A table's columns and indexes. */
@Data
public class ObTableSchema {

    private String databaseName;

    private String tableName;

    private List<Column> columns;

    private List<TableIndex> indexes;

    @Data
    public static class Column {

        private String columnName;

        private String dataType;

        private Boolean nullable;

        private String columnDefault;
    }
}
