/*
 * Decides whether the binlog clusters serving an OB cluster's instances can work with an OB
 * version taken from the request. The OB cluster is only looked up; its binlog instance rows are
 * reduced to their distinct binlog cluster ids. Each of those binlog clusters is then loaded and
 * checked separately, and the results come back in the order the ids first appear among the
 * instance rows.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.internal.BinlogClusterServiceImpl;
import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.util.Version;
import org.springframework.stereotype.Service;

/** Compatible when the binlog version is 1.0.0 or newer and the cluster version 4.0.0 or newer. */
@Service
@RequiredArgsConstructor
public class BinlogObCompatibilityServiceImpl implements BinlogObCompatibilityService {

    private final ClusterDaoManager clusterDaoManager;
    private final BinlogInstanceRepository instanceRepository;
    private final BinlogClusterServiceImpl clusterService;

    @Override
    public List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(Long id,
            CheckBinlogCompatibilityRequest request) {
        // This call runs only for its lookup of the id, and its return value is discarded.
        clusterDaoManager.nullSafeGetCluster(id);
        // distinct yields one result per binlog cluster even when several of its instances serve
        // this OB cluster; an OB cluster with no instances produces an empty list.
        return instanceRepository.findByObClusterId(id).stream().map(BinlogInstanceEntity::getClusterId).distinct()
                .map(clusterService::nullSafeGet).map(c -> check(c, request.getObVersion())).toList();
    }

    private static BinlogObCompatibilityCheckResult check(BinlogClusterEntity cluster, String obVersion) {
        BinlogObCompatibilityCheckResult result = new BinlogObCompatibilityCheckResult();
        result.setBinlogClusterId(cluster.getId());
        result.setBinlogClusterName(cluster.getName());
        result.setObVersion(obVersion);
        // The binlog version is tested first, so a cluster failing both tests records only the
        // binlog reason. For example, binlog version 0.9.2 paired with OB version 3.2.1 reports
        // that 0.9.2 is older than 1.0.0.
        if (Version.parse(cluster.getVersion()).isLessThan(Version.parse("1.0.0"))) {
            result.setReason("binlog version " + cluster.getVersion() + " is older than 1.0.0");
        } else if (Version.parse(obVersion).isLessThan(Version.parse("4.0.0"))) {
            result.setReason("OB version " + obVersion + " is older than 4.0.0");
        }
        // The result is compatible exactly when neither branch set a reason.
        result.setCompatible(result.getReason() == null);
        return result;
    }
}
