package com.veldevel.ocp.backup.enums;

/**
 * Kinds of backup agent components.
 */
public enum AgentType {
}
