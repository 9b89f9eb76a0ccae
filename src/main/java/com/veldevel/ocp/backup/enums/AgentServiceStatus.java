/*
 * Four agent service states: running, installing, failed and stopped.
 */
package com.veldevel.ocp.backup.enums;

public enum AgentServiceStatus {
    RUNNING,
    INSTALLING,
    FAILED,
    STOPPED
}
