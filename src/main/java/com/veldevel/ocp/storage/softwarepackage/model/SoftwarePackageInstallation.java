package com.veldevel.ocp.storage.softwarepackage.model;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import lombok.Data;

/** A service installed from a package on a host. */
@Data
public class SoftwarePackageInstallation {

    /**
     * Copied by property name from an agent monitor target row.
     */
    private Long hostId;

    private HostServiceType serviceType;

    private String serviceName;

    private String version;
}
