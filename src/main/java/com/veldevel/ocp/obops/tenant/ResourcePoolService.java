package com.veldevel.ocp.obops.tenant;

/** The resource pools and unit configs of a managed cluster. */
public interface ResourcePoolService {

    /** Drops the resource pools no tenant uses. */
    void tryDeleteUnusedUnit(Long clusterId);
}
