package com.veldevel.ocp.core.constant.parameter;

/** Whether a collection pipeline runs on the agents. */
public enum PipelineStatus {
    ENABLED,
    DISABLED
}
