package com.veldevel.ocp.core.constant.audit;

/** Status of an audit event: EXECUTING while the tasks it started run. */
public enum EventStatus {
    EXECUTING,
    SUCCESS,
    FAILED
}
