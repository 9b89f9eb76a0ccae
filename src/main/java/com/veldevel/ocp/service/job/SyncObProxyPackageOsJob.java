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

/**
 * Gives each proxy package recorded without an operating system (its name carries no dist tag) the one that the
 * hosts of the proxies of its version report, when they agree. Made with new by ObproxySchedules, so it takes its
 * beans from BeanUtils.
 */
@Slf4j
public class SyncObProxyPackageOsJob {

    public void run() {
        SoftwarePackageRepository packageRepository = BeanUtils.getBean(SoftwarePackageRepository.class);
        HostRepository hostRepository = BeanUtils.getBean(HostRepository.class);
        List<ObproxyServerEntity> servers = BeanUtils.getBean(ObproxyServerRepository.class).findAll();
        for (SoftwarePackageEntity rpm : packageRepository.findAll()) {
            if (rpm.getOperatingSystem() != null || !"obproxy".equals(rpm.getPackageName())) {
                continue;
            }
            Set<String> systems = hostRepository.findAllById(servers.stream()
                    .filter(s -> Objects.equals(s.getVersion(), rpm.getVersion())).map(ObproxyServerEntity::getHostId)
                    .toList()).stream().map(host -> SyncObPackageOsJob.distTag(host.getOperatingSystem()))
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            if (systems.size() == 1) {
                rpm.setOperatingSystem(systems.iterator().next());
                packageRepository.save(rpm);
                log.info("Proxy package {} is for {}", rpm.getName(), rpm.getOperatingSystem());
            }
        }
    }
}
