package com.veldevel.ocp.perf.sql.tuning.enums;

/** INDEX: an index the SQL's filter lacks; REWRITE: a change of the SQL's text. */
public enum AdviceType {
    INDEX, REWRITE
}
