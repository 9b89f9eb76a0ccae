/*
 * Brings the two ways of asking for a cluster upgrade into one shape: a list of zone groups, each
 * with its own package. The JSON form is parsed and then checked group by group. The older form,
 * one package for the whole cluster, is turned into a single group holding all of the cluster's
 * zones. Both paths produce the same UpgradeObClusterParam with a filled zoneRpmList.
 */
package com.veldevel.ocp.obops.cluster.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam.ZoneRpm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/** Reads the two forms of upgrade parameters into one list of zone groups. */
public final class ClusterOperationUtils {

    /**
     * Shared by all calls; a Jackson mapper can be used from many threads once configured, and
     * this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ClusterOperationUtils() {}

    /** Parses the JSON form; each zone group must name its zones and operating system. */
    public static UpgradeObClusterParam validateAndParseUpgradeParam(String upgradeParam) {
        UpgradeObClusterParam param;
        try {
            // The default mapper fails on unknown properties, and any parse error becomes
            // OB_CLUSTER_UPGRADE_PARAM_INVALID carrying Jackson's message without its location
            // details.
            param = MAPPER.readValue(upgradeParam, UpgradeObClusterParam.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(ErrorCodes.OB_CLUSTER_UPGRADE_PARAM_INVALID, e.getOriginalMessage());
        }
        // A null or empty zoneRpmList is rejected, so the JSON form must list its groups
        // explicitly.
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(param.getZoneRpmList()),
                ErrorCodes.OB_CLUSTER_UPGRADE_PARAM_INVALID, "zoneRpmList is empty");
        for (ZoneRpm zoneRpm : param.getZoneRpmList()) {
            // Each group needs a non-empty zone list and a non-blank operating system; rpmName is
            // not checked here.
            ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(zoneRpm.getZoneNameList()),
                    ErrorCodes.OB_CLUSTER_UPGRADE_PARAM_INVALID, "zoneNameList is required in each zoneRpmList entry");
            ExceptionUtils.illegalArgs(StringUtils.isNotBlank(zoneRpm.getPackageOperatingSystem()),
                    ErrorCodes.OB_CLUSTER_UPGRADE_PARAM_INVALID,
                    "packageOperatingSystem is required in each zoneRpmList entry");
        }
        return param;
    }

    /** The older form: one package (rpmName, or the one of operatingSystem) for all the cluster's zones. */
    public static UpgradeObClusterParam fitOldUpgradePathParam(String destVersion, Long id, String rpmName,
            String operatingSystem) {
        UpgradeObClusterParam param = new UpgradeObClusterParam();
        param.setDestVersion(destVersion);
        param.setRpmName(rpmName);
        param.setOperatingSystem(operatingSystem);
        // The new param has no zoneRpmList yet, so this call adds the one group.
        fitOldUpgradePathParam(param, id);
        return param;
    }

    /** Fills an empty zoneRpmList with one group of all the cluster's zones and the older form's package. */
    public static void fitOldUpgradePathParam(UpgradeObClusterParam param, Long id) {
        // A list that was already given takes priority: the older rpmName and operatingSystem are
        // then left unused and nothing is added.
        if (CollectionUtils.isNotEmpty(param.getZoneRpmList())) {
            return;
        }
        ZoneRpm zoneRpm = new ZoneRpm();
        // Takes every zone of the cluster through BeanUtils.getBean; with zones z1 and z2 and
        // package r, the result is one group [z1, z2] with r.
        zoneRpm.setZoneNameList(BeanUtils.getBean(ClusterDaoManager.class).listZones(id).stream()
                .map(ObZoneEntity::getName).toList());
        zoneRpm.setPackageOperatingSystem(param.getOperatingSystem());
        zoneRpm.setRpmName(param.getRpmName());
        // A mutable ArrayList, unlike the List.of it copies.
        param.setZoneRpmList(new ArrayList<>(List.of(zoneRpm)));
    }
}
