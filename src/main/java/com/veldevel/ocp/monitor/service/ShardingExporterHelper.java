/*
 * Maps each exporter kind to the resource ids this server handles. Only proxy clusters are listed.
 */
package com.veldevel.ocp.monitor.service;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.monitor.constants.ExporterType;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** The resources whose metrics this server exports: as the only server, all of them. */
@Component
@RequiredArgsConstructor
public class ShardingExporterHelper {

    private final ObproxyClusterRepository obproxyClusterRepository;

    /**
     * Each call returns a new immutable map with one entry, OB_PROXY to the id of every proxy
     * cluster in the metadb. Other kinds are absent, so looking one up returns null.
     */
    public Map<ExporterType, List<Long>> findAllocatedResourceMap() {
        return Map.of(ExporterType.OB_PROXY,
                obproxyClusterRepository.findAll().stream().map(ObproxyClusterEntity::getId).toList());
    }
}
