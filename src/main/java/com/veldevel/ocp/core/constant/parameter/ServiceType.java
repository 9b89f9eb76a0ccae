package com.veldevel.ocp.core.constant.parameter;

/** The kind of service whose host agents hold the config properties. */
public enum ServiceType {
    OBCLUSTER
}
