/*
 * Goes through every stored software package and, for an obproxy package with no operating system,
 * looks up the hosts of proxy servers of the same version, maps them to dist tags and saves the
 * tag when exactly one remains.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/** Fills a proxy package's missing operating system from the hosts of its version's proxies when they agree. */
@Slf4j
public class SyncObProxyPackageOsJob {

    public void run() {
        SoftwarePackageRepository packages = BeanUtils.getBean(SoftwarePackageRepository.class);
        List<ObproxyServerEntity> servers = BeanUtils.getBean(ObproxyServerRepository.class).findAll();
        for (SoftwarePackageEntity rpm : packages.findAll()) {
            // The host lookup runs for every package, including those the condition below then
            // skips; versions are matched with Objects.equals, so a null version matches servers
            // with a null version.
            Set<String> systems = BeanUtils.getBean(HostRepository.class).findAllById(servers.stream().filter(
                    s -> Objects.equals(s.getVersion(), rpm.getVersion())).map(ObproxyServerEntity::getHostId)
                    .toList()).stream().map(host -> SyncObPackageOsJob.distTag(host.getOperatingSystem()))
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            // Packages with a saved operating system are never changed; disagreeing or unknown
            // hosts leave the field empty.
            if ("obproxy".equals(rpm.getPackageName()) && rpm.getOperatingSystem() == null && systems.size() == 1) {
                rpm.setOperatingSystem(systems.iterator().next());
                // The log uses the name of the entity returned by save.
                log.info("Proxy package {} is for {}", packages.save(rpm).getName(), rpm.getOperatingSystem());
            }
        }
    }
}
