package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A partition's or subpartition's statistics, with its place in the table. */
@Data
@EqualsAndHashCode(callSuper = true)
public class StatsGatherPartition extends StatsGatherTable {

    /**
     * Owner and table name are inherited, so each row also names its table.
     */
    private String partitionName;

    private Long partitionPosition;

    private String subpartitionName;

    private Long subpartitionPosition;
}
