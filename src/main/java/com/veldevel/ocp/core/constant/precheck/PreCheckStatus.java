package com.veldevel.ocp.core.constant.precheck;

/** Result of a pre-check item, and of a run: a run FAILED when one of its items failed and was not skipped. */
public enum PreCheckStatus {
    PASSED,
    FAILED,
    SKIPPED
}
