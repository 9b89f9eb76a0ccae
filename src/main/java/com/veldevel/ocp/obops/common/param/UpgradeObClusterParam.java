/*
 * Upgrade request in either form: one package given by rpmName and operatingSystem, or groups in
 * zoneRpmList.
 */
package com.veldevel.ocp.obops.common.param;

import java.util.List;

import lombok.Data;

@Data
public class UpgradeObClusterParam {

    private String destVersion;

    private String rpmName;

    private String operatingSystem;

    private List<ZoneRpm> zoneRpmList;

    /**
     * One group: the zones that share one package and its operating system.
     */
    @Data
    public static class ZoneRpm {

        private List<String> zoneNameList;

        private String packageOperatingSystem;

        private String rpmName;
    }
}
