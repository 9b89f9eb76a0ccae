package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.obops.cluster.model.ClusterAlarmSummaries;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.OcpMetaCluster;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObClusterStatusAnalyzeParam;
import com.veldevel.ocp.obops.common.model.ClusterPerformanceConfig;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * Implements ClusterService.
 */
@Slf4j
@Service
public class ClusterServiceImpl implements ClusterService {

    @Override
    public Page<ClusterInfo> listClusters(ListClusterParam param, Pageable pageable) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public Page<ClusterInfo> listClustersView(ListClusterParam param, Pageable pageable) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterInfo getBasicClusterInfo(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterInfo getClusterInfo(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterInfo getClusterSummary(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterInfo getClusterTopo(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterPerformanceConfig getPerfConfig(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public OcpMetaCluster markMetaCluster() {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterInfo updateClusterStatus(Long id, String status) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterInfo tagResource(Long id, List<ResourceTagRequest> requests) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public List<ClusterAlarmSummaries> listClusterAlarmSummaries(ListClusterParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public ClusterAlarmSummaries getClusterAlarmSummaries(Long id) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }

    @Override
    public Flux<ServerSentEvent<String>> analyzeClusterStatus(Long id, ObClusterStatusAnalyzeParam param) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
