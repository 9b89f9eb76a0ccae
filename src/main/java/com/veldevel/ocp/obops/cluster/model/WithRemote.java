/*
 * Option type used by ListClusterParam; NONE is its only constant.
 */
package com.veldevel.ocp.obops.cluster.model;

public enum WithRemote {
    NONE
}
