package com.veldevel.ocp.obsdk.accessor.statsgather.enums;

/** How a statistics gathering task started. */
public enum StatsGatherTaskType {
    MANUAL_GATHER,
    AUTO_GATHER
}
