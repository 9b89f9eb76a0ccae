package com.veldevel.ocp.obops.common.param;

import java.util.List;

import lombok.Data;

/**
 * The version to upgrade a cluster to, and for each group of zones the operating system (and package) of the new
 * server package. The older form names one package (rpmName, operatingSystem) for every zone.
 */
@Data
public class UpgradeObClusterParam {

    private String destVersion;

    private String rpmName;

    private String operatingSystem;

    private List<ZoneRpm> zoneRpmList;

    /**
     * The package of some zones.
     */
    @Data
    public static class ZoneRpm {

        private List<String> zoneNameList;

        private String packageOperatingSystem;

        private String rpmName;
    }
}
