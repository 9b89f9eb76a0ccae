/*
 * Decides, for each cluster with a known version, which operating system its server packages are
 * built for, and saves that on the cluster when it changes. The candidates are the operating
 * systems of the stored server RPMs of that version; the hosts of the cluster's servers are mapped
 * to dist tags and kept only when they match a candidate. A single matching host tag wins;
 * otherwise the package set is used, and nothing is written unless exactly one value remains.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.cluster.ClusterUpgradeManager;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/** Keeps, for each cluster, the operating system of the server package it runs. */
@Slf4j
public class SyncObPackageOsJob {

    /**
     * Matches the listed distribution names case-insensitively and captures the first run of
     * digits after them.
     */
    private static final Pattern EL = Pattern.compile("(?i)(?:centos|red hat|rocky|almalinux|oracle linux)\\D*(\\d+)");
    private static final Pattern AN = Pattern.compile("(?i)anolis\\D*(\\d+)");
    private static final Pattern AL = Pattern.compile("(?i)alibaba cloud linux\\D*(\\d+)");

    public void run() {
        ObClusterRepository clusterRepository = BeanUtils.getBean(ObClusterRepository.class);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        SoftwarePackageRepository packageRepository = BeanUtils.getBean(SoftwarePackageRepository.class);
        HostRepository hostRepository = BeanUtils.getBean(HostRepository.class);
        for (ObClusterEntity cluster : clusterDaoManager.allCluster()) {
            if (cluster.getObVersion() == null) {
                continue;
            }
            Set<String> packageSystems = packageRepository.findByTypeAndPackageNameAndVersion(FileType.RPM,
                    ClusterUpgradeManager.SERVER_PACKAGE_NAME, cluster.getObVersion()).stream()
                    .map(SoftwarePackageEntity::getOperatingSystem).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            List<Long> hostIds = clusterDaoManager.listServers(cluster.getId()).stream()
                    .map(ObServerEntity::getHostId).filter(Objects::nonNull).distinct().toList();
            Set<String> hostSystems = hostRepository.findAllById(hostIds).stream()
                    .map(host -> distTag(host.getOperatingSystem())).filter(packageSystems::contains)
                    .collect(Collectors.toSet());
            // E.g. packages for {el7, el8} and hosts all reporting el7 give {el7}; hosts with no
            // match give an empty set, so the package set decides, and two packages leave the
            // cluster undecided.
            Set<String> decided = hostSystems.size() == 1 ? hostSystems : packageSystems;
            // A cluster with no saved value is written as soon as one value is decided.
            if (decided.size() == 1 && !decided.contains(cluster.getPackageOperatingSystem())) {
                cluster.setPackageOperatingSystem(decided.iterator().next());
                clusterRepository.save(cluster);
                log.info("Cluster {} runs server packages for {}", cluster.getName(),
                        cluster.getPackageOperatingSystem());
            }
        }
    }

    /** The dist tag of packages for the operating system a host reports (as "CentOS Linux 7"), or null. */
    static String distTag(String operatingSystem) {
        if (operatingSystem == null) {
            return null;
        }
        Matcher matcher;
        // The first pattern to match wins, so a string naming two families gets the earlier tag.
        if ((matcher = EL.matcher(operatingSystem)).find()) {
            return "el" + matcher.group(1);
        }
        if ((matcher = AN.matcher(operatingSystem)).find()) {
            return "an" + matcher.group(1);
        }
        if ((matcher = AL.matcher(operatingSystem)).find()) {
            // Adds 5 to the captured number: e.g. a host reporting version 3 gives al8.
            return "al" + (Integer.parseInt(matcher.group(1)) + 5);
        }
        // Unknown systems yield null, which both callers filter out.
        return null;
    }
}
