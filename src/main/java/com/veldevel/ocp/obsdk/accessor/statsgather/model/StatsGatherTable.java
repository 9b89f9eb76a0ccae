package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import java.time.LocalDateTime;

import lombok.Data;

/** A table's statistics (DBA_TAB_STATISTICS): rows when last analyzed, whether stale ("YES") or locked ("ALL"). */
@Data
public class StatsGatherTable {

    private String owner;

    private String tableName;

    private Long numRows;

    private LocalDateTime lastAnalyzed;

    private String staleStats;

    private String stattypeLocked;
}
