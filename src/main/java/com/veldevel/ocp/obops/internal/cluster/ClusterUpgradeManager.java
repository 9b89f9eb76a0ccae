/*
 * Checks an upgrade request and turns it into a direct path from the current version to the target
 * version. Every zone of the cluster must belong to exactly one zone group, and each group gets a
 * server RPM resolved from the metadb packages. upgradeCluster builds the path again, requires a
 * RUNNING cluster, saves it as UPGRADING and submits a task with four subtasks in order: install
 * package, restart server, run upgrade job, sync. The context carries each zone's package as JSON.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.model.UpgradePath;
import com.veldevel.ocp.obops.common.model.UpgradePath.ZonePackage;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam.ZoneRpm;
import com.veldevel.ocp.obops.internal.cluster.task.InstallObPackageSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.RestartObServerSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.RunUpgradeJobSubtask;
import com.veldevel.ocp.obops.internal.cluster.task.SyncClusterSubtask;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageServiceImpl;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Upgrades a cluster straight to a newer version: each zone's server package, then the upgrade task. */
@Slf4j
@Component
@RequiredArgsConstructor
public class ClusterUpgradeManager {

    /**
     * This package name selects the server RPMs among the stored software packages.
     */
    public static final String SERVER_PACKAGE_NAME = "observer";

    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterRepository clusterRepository;
    private final SoftwarePackageRepository packageRepository;
    private final TaskInstanceManager taskInstanceManager;

    /** The path and each zone group's package; refuses an old destVersion, unknown, twice or missing zones. */
    public UpgradePath getUpgradePath(Long id, UpgradeObClusterParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        String destVersion = param.getDestVersion();
        // The target must be non-blank and compare strictly newer than the current version. For
        // example, current 4.2.1 with target 4.2.1 compares as 0 and is refused.
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(destVersion)
                && SoftwarePackageServiceImpl.compareVersions(destVersion, cluster.getObVersion()) > 0,
                ErrorCodes.OB_CLUSTER_UPGRADE_VERSION_INVALID, cluster.getName(), cluster.getObVersion(), destVersion);
        // Removing a name from this set checks that the zone belongs to the cluster and also
        // catches a repeat, because a second remove of the same name returns false.
        Set<String> zones = new TreeSet<>(clusterDaoManager.listZones(id).stream().map(ObZoneEntity::getName).toList());
        List<ZonePackage> zonePackages = new ArrayList<>();
        // With zones z1, z2, z3: groups [z1,z2] and [z3] pass. Groups [z1] and [z1,z2] fail on the
        // second z1. A single group [z1] leaves {z2,z3}, which the check after the loop refuses.
        for (ZoneRpm zoneRpm : param.getZoneRpmList()) {
            for (String zone : zoneRpm.getZoneNameList()) {
                ExceptionUtils.illegalArgs(zones.remove(zone), ErrorCodes.OB_CLUSTER_UPGRADE_PARAM_INVALID,
                        "zone " + zone + " is not a zone of cluster " + cluster.getName() + " or is named twice");
            }
            // A group with a blank operating system uses the cluster's.
            String operatingSystem = StringUtils.defaultIfBlank(zoneRpm.getPackageOperatingSystem(),
                    cluster.getPackageOperatingSystem());
            // The resolved package's own name and operating system are stored, so the path shows
            // the RPM that was actually chosen, even when the request named none.
            SoftwarePackageEntity rpm = findServerPackage(destVersion, operatingSystem, zoneRpm.getRpmName());
            ZonePackage zonePackage = new ZonePackage();
            zonePackage.setZoneNameList(zoneRpm.getZoneNameList());
            zonePackage.setPackageOperatingSystem(rpm.getOperatingSystem());
            zonePackage.setRpmName(rpm.getName());
            zonePackage.setPackageId(rpm.getId());
            zonePackages.add(zonePackage);
        }
        ExceptionUtils.illegalArgs(zones.isEmpty(), ErrorCodes.OB_CLUSTER_UPGRADE_PARAM_INVALID,
                "zones " + zones + " are in no zone group");
        UpgradePath path = new UpgradePath();
        path.setClusterId(id);
        path.setCurrentVersion(cluster.getObVersion());
        path.setDestVersion(destVersion);
        // The path holds only the start and target versions; it has no intermediate steps.
        path.setVersions(List.of(cluster.getObVersion(), destVersion));
        path.setZonePackages(zonePackages);
        return path;
    }

    /** Starts the upgrade of a running cluster along its path; the cluster is UPGRADING until the task ends. */
    @Transactional
    public TaskInstance upgradeCluster(Long id, UpgradeObClusterParam param) {
        // All path checks run before the status check and before any change is saved.
        UpgradePath path = getUpgradePath(id, param);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ExceptionUtils.illegalArgs(cluster.getStatus() == ObClusterStatus.RUNNING,
                ErrorCodes.OB_CLUSTER_STATUS_INVALID, cluster.getName(), cluster.getStatus(),
                "only a running cluster can be upgraded");
        // The LinkedHashMap keeps zones in group order. The path has already ruled out duplicates,
        // so each zone is put once.
        Map<String, Map<String, String>> packageByZone = new LinkedHashMap<>();
        for (ZonePackage zonePackage : path.getZonePackages()) {
            // orElseThrow raises NoSuchElementException if the package row is gone after the path
            // was resolved.
            SoftwarePackageEntity rpm = packageRepository.findById(zonePackage.getPackageId()).orElseThrow();
            zonePackage.getZoneNameList().forEach(zone -> packageByZone.put(zone, Map.of("bucket",
                    rpm.getBucketName(), "fileName", rpm.getName())));
        }
        // packageOperatingSystem is filled only when every group uses the same system; with
        // several systems it is an empty string. defaultString turns a single null system into "".
        List<String> systems = path.getZonePackages().stream().map(ZonePackage::getPackageOperatingSystem).distinct()
                .toList();
        // The status is saved inside the transaction, so a runtime exception from submit rolls
        // UPGRADING back.
        cluster.setStatus(ObClusterStatus.UPGRADING);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
        log.info("Upgrading cluster {} from {} to {} with {}", cluster.getName(), path.getCurrentVersion(),
                path.getDestVersion(), packageByZone);
        return taskInstanceManager.submit("Upgrade cluster " + cluster.getName() + " to " + path.getDestVersion(),
                Map.of("clusterId", id, "destVersion", path.getDestVersion(), "rolling", true,
                        "packageByZone", JsonUtils.toJsonString(packageByZone),
                        "packageOperatingSystem", systems.size() == 1 ? StringUtils.defaultString(systems.get(0)) : ""),
                List.of(InstallObPackageSubtask.class, RestartObServerSubtask.class, RunUpgradeJobSubtask.class,
                        SyncClusterSubtask.class));
    }

    private SoftwarePackageEntity findServerPackage(String version, String operatingSystem, String rpmName) {
        // If rpmName is given, only that exact name matches and the operating system is ignored.
        // Otherwise the operating system must match, or any package matches when it is null. Among
        // matches the highest release version wins; with none, the error names the RPM, else the
        // system, else "any operating system".
        return packageRepository.findByTypeAndPackageNameAndVersion(FileType.RPM, SERVER_PACKAGE_NAME, version)
                .stream()
                .filter(p -> rpmName != null ? rpmName.equals(p.getName())
                        : operatingSystem == null || operatingSystem.equals(p.getOperatingSystem()))
                .max(Comparator.comparing(SoftwarePackageEntity::getReleaseVersion,
                        SoftwarePackageServiceImpl::compareVersions))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_UPGRADE_PACKAGE_NOT_FOUND, version,
                        StringUtils.firstNonBlank(rpmName, operatingSystem, "any operating system")));
    }
}
