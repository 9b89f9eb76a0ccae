package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import java.time.LocalDateTime;

import lombok.Data;

/** A table's statistics: rows when last analyzed, whether stale or locked. */
@Data
public class StatsGatherTable {

    private String owner;

    private String tableName;

    private Long numRows;

    private LocalDateTime lastAnalyzed;

    /**
     * Kept as the server's text rather than a boolean; compare it as a string.
     */
    private String staleStats;

    private String stattypeLocked;
}
