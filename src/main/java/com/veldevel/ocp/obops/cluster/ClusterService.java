package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.obops.cluster.model.ClusterAlarmSummaries;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.OcpMetaCluster;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObClusterStatusAnalyzeParam;
import com.veldevel.ocp.obops.cluster.param.QueryServerParam;
import com.veldevel.ocp.obops.common.model.ClusterPerformanceConfig;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

/**
 * Operations on managed clusters: paged listings, several levels of detail for one cluster, its
 * zones and servers, its performance settings, status changes, tagging, alarm summaries and a
 * streamed status analysis.
 */
public interface ClusterService {

    /**
     * Both listings take the same filter and page request and return a page of cluster info.
     */
    Page<ClusterInfo> listClusters(ListClusterParam param, Pageable pageable);

    Page<ClusterInfo> listClustersView(ListClusterParam param, Pageable pageable);

    ClusterInfo getBasicClusterInfo(Long id);

    ClusterInfo getClusterInfo(Long id);

    ClusterInfo getClusterSummary(Long id);

    ClusterInfo getClusterTopo(Long id);

    ClusterPerformanceConfig getPerfConfig(Long id);

    List<Zone> listZone(Long id);

    /**
     * Servers of one cluster, narrowed by the query parameter.
     */
    List<Server> listServer(Long id, QueryServerParam param);

    OcpMetaCluster markMetaCluster();

    /**
     * The target status is passed as free text rather than an enum.
     */
    ClusterInfo updateClusterStatus(Long id, String status);

    /**
     * Applies a list of tag requests to one cluster and returns that cluster's info.
     */
    ClusterInfo tagResource(Long id, List<ResourceTagRequest> requests);

    /**
     * Takes the same filter as the listings but returns a plain list, not a page.
     */
    List<ClusterAlarmSummaries> listClusterAlarmSummaries(ListClusterParam param);

    ClusterAlarmSummaries getClusterAlarmSummaries(Long id);

    /**
     * Results arrive as a reactive stream of server-sent events with string payloads, so a client
     * can receive them as they are produced.
     */
    Flux<ServerSentEvent<String>> analyzeClusterStatus(Long id, ObClusterStatusAnalyzeParam param);
}
