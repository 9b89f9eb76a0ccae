package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.core.property.PropertyManager;

/** Chooses the databases this server uses when OCP spans several availability zones. */
public interface OcpMultiAzoneService {

    /**
     * The monitordb settings this server should connect to.
     */
    PropertyManager.MonitorDbProperties getEffectiveMonitorDbProperties();
}
