package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyPasswordParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.EnableObproxySSLParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;

import java.util.List;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/** Links of proxy clusters to database clusters, their passwords and SSL. */
@Service
public class ObproxyLinkService {

    public void deleteObLinks(Long id, String obClusterName) {
        throw new UnsupportedOperationException("not yet");
    }

    public void batchDeleteObLinks(DeleteObLinkParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public Flux<ServerSentEvent<String>> analyzeObProxyClusterStatus(Long id, ObProxyStatusAnalyzeParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance moveOutObproxyCluster(Long id, ObproxyMoveOutParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance addObLinks(Long id, List<ObLinkParam> links) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance batchAddObLink(AddObLinkParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public CheckObLinkResult<ClusterInfo> checkObLinksWhenCreate(CheckObLinkParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public CheckObLinkResult<ClusterInfo> checkObLinkForObproxy(Long id, CheckObLinkParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public ProxyroRelationResource getProxyroRelations(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance changeProxysysPassword(Long id, ChangeObproxyPasswordParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance enableSSL(Long id, EnableObproxySSLParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance updateSSLCertificates(Long id, EnableObproxySSLParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance disableSSL(Long id) {
        throw new UnsupportedOperationException("not yet");
    }
}
