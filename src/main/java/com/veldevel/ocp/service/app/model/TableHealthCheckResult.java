package com.veldevel.ocp.service.app.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The tables of a database as checked at checkTime; unhealthy ones hold more free space than data and indexes. */
@Data
@AllArgsConstructor
public class TableHealthCheckResult {

    private String serverId;
    private String database;
    private OffsetDateTime checkTime;
    /**
     * The number of tables in the list whose healthy flag is false, counted when the check was
     * built.
     */
    private long unhealthyCount;
    private List<TableHealth> tables;

    @Data
    @NoArgsConstructor
    public static class TableHealth {

        private String tableName;
        /**
         * The sizes are boxed because they are filled from query columns.
         */
        private Long tableRows;
        private Long dataLength;
        private Long indexLength;
        private Long dataFree;
        /**
         * Set after mapping; it is not a query column.
         */
        private boolean healthy;
    }
}
