/*
 * Upgrade of a cluster from its current version to a target version, with the package each zone
 * group gets.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.Data;

@Data
public class UpgradePath {

    private Long clusterId;

    private String currentVersion;

    private String destVersion;

    /** Direct: the platform knows no intermediate versions. */
    private List<String> versions;

    private List<ZonePackage> zonePackages;

    /**
     * Same as ZoneRpm, plus the package id.
     */
    @Data
    public static class ZonePackage {

        private List<String> zoneNameList;

        private String packageOperatingSystem;

        private String rpmName;

        private Long packageId;
    }
}
