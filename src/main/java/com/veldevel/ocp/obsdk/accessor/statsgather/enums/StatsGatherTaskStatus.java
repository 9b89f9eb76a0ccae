package com.veldevel.ocp.obsdk.accessor.statsgather.enums;

/** The status of a statistics gathering task in the cluster's task history. */
public enum StatsGatherTaskStatus {
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELED
}
