/*
 * Row counts of one database, in total and per table; each TableCapacity holds one table's name
 * and row count.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DatabaseTablesCapacityInfo {

    private String database;

    private Long totalRowCount;

    private List<TableCapacity> tables;

    @Data
    public static class TableCapacity {

        private String tableName;

        private Long rowCount;
    }
}
