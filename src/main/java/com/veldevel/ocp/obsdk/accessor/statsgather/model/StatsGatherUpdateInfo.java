package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import lombok.Data;

/** A table's row changes since its statistics were last gathered. */
@Data
public class StatsGatherUpdateInfo {

    private String owner;

    private String tableName;

    /**
     * Boxed counts, so a missing value stays null rather than zero.
     */
    private Long inserts;

    private Long updates;

    private Long deletes;
}
