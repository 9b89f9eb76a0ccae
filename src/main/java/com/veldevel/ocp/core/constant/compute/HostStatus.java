package com.veldevel.ocp.core.constant.compute;

/**
 * Life cycle of a managed host: INSTALLING while its agent is set up, ONLINE while the agent answers,
 * OFFLINE when it stops answering, STOPPED after a stop through its agent, DELETING while it is removed.
 * AVAILABLE is an imported host whose agent answered when it was imported.
 */
public enum HostStatus {
    INSTALLING,
    AVAILABLE,
    ONLINE,
    OFFLINE,
    STOPPED,
    DELETING
}
