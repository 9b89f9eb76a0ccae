package com.veldevel.ocp.diagnosis.enums;

/** Anomalies found in the collected SQL statistics: slow executions, failed executions. */
public enum AnomalyEvent {
    /**
     * SQL_FAIL ranks SQL by failures; SLOW_SQL ranks them by total elapsed time.
     */
    SLOW_SQL, SQL_FAIL
}
