package com.veldevel.ocp.obops.cluster.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** The tables of a tenant's database with their row counts, largest first, and the database's total. */
@Data
@AllArgsConstructor
public class DatabaseTablesCapacityInfo {

    private String database;

    private Long totalRowCount;

    private List<TableCapacity> tables;

    /** A table and its (estimated) row count. */
    @Data
    public static class TableCapacity {

        private String tableName;

        private Long rowCount;
    }
}
