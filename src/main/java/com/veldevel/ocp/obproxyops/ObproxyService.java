/*
 * Declares the proxy-cluster operations that read and change cluster records, lock and tag them,
 * poll their servers and remove database-cluster links. ObproxyServiceImpl carries them out and
 * hands link removal and status analysis to its link service.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public interface ObproxyService {

    Page<ObproxyCluster> listObproxyClusters(ListObproxyClusterParam param, Pageable pageable);

    /**
     * Returns the cluster with its servers and tags, with its links to database clusters left
     * null.
     */
    ObproxyCluster getObproxyClusterWithoutObConnections(Long id);

    ObproxyCluster updateObproxyCluster(Long id, UpdateObproxyClusterParam param);

    void lockObproxyCluster(Long id);

    void unlockObproxyCluster(Long id);

    ObproxyCluster tagResource(Long id, List<ResourceTagRequest> requests);

    /**
     * Reads each server's state, stores any change, then rates the server's cluster.
     */
    void checkObproxyServers(List<ObproxyServerEntity> servers);

    void collectObproxyMetrics(List<ObproxyServerEntity> servers);

    void deleteObLinks(Long id, String obClusterName);

    void batchDeleteObLinks(DeleteObLinkParam param);

    /**
     * Streams the analysis as server-sent events.
     */
    Flux<ServerSentEvent<String>> analyzeObProxyClusterStatus(Long id, ObProxyStatusAnalyzeParam param);
}
