package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.core.property.PropertyManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Single-zone deployment: the effective monitordb is the one configured under ocp.monitordb. */
@Service
@RequiredArgsConstructor
public class OcpMultiAzoneServiceImpl implements OcpMultiAzoneService {

    private final PropertyManager.MonitorDbProperties monitorDbProperties;

    @Override
    public PropertyManager.MonitorDbProperties getEffectiveMonitorDbProperties() {
        // Always the injected bean: with one zone there is no other monitordb to choose.
        return monitorDbProperties;
    }
}
