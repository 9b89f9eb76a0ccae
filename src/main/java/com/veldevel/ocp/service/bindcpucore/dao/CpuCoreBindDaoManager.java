/*
 * Thin layer over two repositories: binding configs, looked up by cluster id and resource type,
 * and per-server states that point at a config by configId. Only listStates combines the two,
 * reaching a cluster's states through its configs' ids. The other methods pass straight through to
 * one repository.
 */
package com.veldevel.ocp.service.bindcpucore.dao;

import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigRepository;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Reads and writes CPU bindings and the servers' states under them in the metadb. */
@Component
@RequiredArgsConstructor
public class CpuCoreBindDaoManager {

    private final CpuBindCoreConfigRepository configRepository;

    private final CpuBindCoreServerStateRepository stateRepository;

    public List<CpuBindCoreServerStateEntity> findStatesAll() {
        return stateRepository.findAll();
    }

    public List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByIdIn(List<Long> ids) {
        return configRepository.findAllById(ids);
    }

    public List<CpuBindCoreConfigEntity> listConfigs(Long clusterId, String resourceType) {
        // The service passes null for OB server bindings and "OB_PROXY" for obproxy ones; for
        // obproxy bindings clusterId holds the obproxy cluster id.
        return configRepository.findByObClusterIdAndResourceType(clusterId, resourceType);
    }

    public List<CpuBindCoreServerStateEntity> listStates(Long clusterId, String resourceType) {
        // Two queries run in turn: the config ids first, then the states under them. A cluster
        // with no bindings yields an empty id list here.
        return stateRepository.findByConfigIdIn(listConfigs(clusterId, resourceType).stream()
                .map(CpuBindCoreConfigEntity::getId).toList());
    }

    public CpuBindCoreConfigEntity saveConfig(CpuBindCoreConfigEntity config) {
        // The returned entity carries the generated id that new server states are linked to.
        return configRepository.save(config);
    }

    public void deleteState(CpuBindCoreServerStateEntity state) {
        stateRepository.delete(state);
    }

    public CpuBindCoreServerStateEntity saveState(CpuBindCoreServerStateEntity state) {
        return stateRepository.save(state);
    }
}
