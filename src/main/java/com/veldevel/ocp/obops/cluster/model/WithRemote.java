package com.veldevel.ocp.obops.cluster.model;

/**
 * Which clusters of other platforms a list includes: NONE, only this platform's.
 */
public enum WithRemote {
    NONE
}
