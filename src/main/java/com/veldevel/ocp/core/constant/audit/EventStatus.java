/*
 * Progress of an audited event: executing, succeeded or failed.
 */
package com.veldevel.ocp.core.constant.audit;

public enum EventStatus {
    EXECUTING,
    SUCCESS,
    FAILED
}
