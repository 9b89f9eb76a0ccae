package com.veldevel.ocp.backup.enums;

/** States of a backup agent service on a host; a service is in the first one of its hosts'. */
public enum AgentServiceStatus {
    RUNNING,
    INSTALLING,
    FAILED,
    STOPPED
}
