package com.veldevel.ocp.core.constant.ob.cluster;

/** A parameter's scope as the cluster reports it (SCOPE): of the whole cluster or of each tenant. */
public enum ClusterParameterType {
    CLUSTER,
    TENANT
}
