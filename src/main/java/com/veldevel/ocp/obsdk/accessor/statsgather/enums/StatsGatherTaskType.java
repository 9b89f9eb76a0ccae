package com.veldevel.ocp.obsdk.accessor.statsgather.enums;

/** How a statistics gathering task started; the cluster writes the name with a space ('MANUAL GATHER'). */
public enum StatsGatherTaskType {
    MANUAL_GATHER,
    AUTO_GATHER
}
