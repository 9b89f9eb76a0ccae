package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.Data;

/**
 * The versions a cluster goes through to reach a version, and the server package each group of its zones
 * installs for it.
 */
@Data
public class UpgradePath {

    private Long clusterId;

    private String currentVersion;

    private String destVersion;

    /** From the current version to destVersion; the platform knows no intermediate versions, so it is direct. */
    private List<String> versions;

    private List<ZonePackage> zonePackages;

    /**
     * The package that some zones install: its file name (rpmName), id and operating system.
     */
    @Data
    public static class ZonePackage {

        private List<String> zoneNameList;

        private String packageOperatingSystem;

        private String rpmName;

        private Long packageId;
    }
}
