package com.veldevel.ocp.obops.tenant;

/** The resource pools and unit configs of a managed cluster. */
public interface ResourcePoolService {

    /** Drops the resource pools no tenant uses, then the unit configs no pool uses. */
    void tryDeleteUnusedUnit(Long clusterId);
}
