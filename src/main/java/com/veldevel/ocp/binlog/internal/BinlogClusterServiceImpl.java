package com.veldevel.ocp.binlog.internal;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogServer;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParam;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Reads binlog clusters with their servers; helpers the other binlog services share. */
@Service
@RequiredArgsConstructor
public class BinlogClusterServiceImpl {

    private final BinlogClusterRepository clusterRepository;
    private final BinlogServerRepository serverRepository;
    private final BinlogInstanceRepository instanceRepository;
    private final CredentialService credentialService;

    /** The clusters in the statuses named (all when none is), paged and sorted as asked. */
    public Page<BinlogCluster> listBinlogClustersView(QueryBinlogClusterParam param, Pageable pageable) {
        List<String> names = param.getStatusList();
        // A null or empty list means all clusters. Names that match no status are ignored.
        Page<BinlogClusterEntity> page = names == null || names.isEmpty() ? clusterRepository.findAll(pageable)
                : clusterRepository.findByStatusIn(Arrays.stream(BinlogClusterStatus.values())
                        .filter(s -> names.contains(s.name())).toList(), pageable);
        return page.map(this::toModel);
    }

    public Page<BinlogCluster> listBinlogClusters(QueryBinlogClusterParam param, Pageable pageable) {
        // Same result as listBinlogClustersView.
        return listBinlogClustersView(param, pageable);
    }

    public BinlogCluster getBinlogCluster(Long clusterId) {
        return toModel(nullSafeGet(clusterId));
    }

    public BinlogClusterEntity nullSafeGet(Long clusterId) {
        return clusterRepository.findById(clusterId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "binlog cluster " + clusterId));
    }

    /** The cluster's admin password in plain text, for BinlogServerClient and the servers' config. */
    public String password(BinlogClusterEntity cluster) {
        return credentialService.decrypt(cluster.getPassword());
    }

    public BinlogCluster toModel(BinlogClusterEntity entity) {
        BinlogCluster cluster = copy(entity, new BinlogCluster());
        // Each cluster costs two more queries, for its servers in id order and its instance count.
        cluster.setServers(serverRepository.findByClusterIdOrderById(entity.getId()).stream()
                .map(s -> copy(s, new BinlogServer())).toList());
        cluster.setInstanceCount(instanceRepository.countByClusterId(entity.getId()));
        return cluster;
    }
}
