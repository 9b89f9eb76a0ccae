package com.veldevel.ocp.core.constant.audit;

/** Kinds of resources that audited operations act on; NONE when an operation names none. */
public enum ResourceType {
    /**
     * Saved by name in varchar(64) audit columns; renaming a constant leaves old rows without a
     * matching value.
     */
    NONE,
    BINLOG_SERVICE,
    CERTIFICATE,
    COMPUTE_HOST,
    CREDENTIAL,
    INTEGRATION,
    LARGE_MODEL,
    MONITOR_DASHBOARD,
    OB_CLUSTER,
    OB_PROXY_CLUSTER,
    OB_TENANT,
    ORGANIZATION,
    PLATFORM_MONITOR,
    REPORT_CENTER,
    SCHEDULE_TASK,
    SOFTWARE_PACKAGE,
    TAG,
    TASK
}
