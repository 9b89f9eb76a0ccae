package com.veldevel.ocp.perf.sql.model;

/** Whether a list answers the SQL texts (FULL, the default) or not (NONE). */
public enum RequestingSqlText {
    NONE, FULL
}
