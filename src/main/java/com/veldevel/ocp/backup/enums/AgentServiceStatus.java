package com.veldevel.ocp.backup.enums;

/**
 * States of a backup agent service.
 */
public enum AgentServiceStatus {
}
