package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/** Reads proxy clusters and changes their records; checks and collects their servers. */
@Service
@RequiredArgsConstructor
public class ObproxyServiceImpl implements ObproxyService {

    private final ObproxyLinkService linkService;

    @Override
    public Page<ObproxyCluster> listObproxyClusters(ListObproxyClusterParam param, Pageable pageable) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyCluster getObproxyClusterWithoutObConnections(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyCluster updateObproxyCluster(Long id, UpdateObproxyClusterParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void lockObproxyCluster(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void unlockObproxyCluster(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyCluster tagResource(Long id, List<ResourceTagRequest> requests) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void checkObproxyServers(List<ObproxyServerEntity> servers) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void collectObproxyMetrics(List<ObproxyServerEntity> servers) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void deleteObLinks(Long id, String obClusterName) {
        linkService.deleteObLinks(id, obClusterName);
    }

    @Override
    public void batchDeleteObLinks(DeleteObLinkParam param) {
        linkService.batchDeleteObLinks(param);
    }

    @Override
    public Flux<ServerSentEvent<String>> analyzeObProxyClusterStatus(Long id, ObProxyStatusAnalyzeParam param) {
        return linkService.analyzeObProxyClusterStatus(id, param);
    }
}
