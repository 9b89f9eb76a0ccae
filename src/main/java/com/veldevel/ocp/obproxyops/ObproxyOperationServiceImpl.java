package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyPasswordParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.CreateObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.EnableObproxySSLParam;
import com.veldevel.ocp.obproxyops.param.InstallObproxyParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverParam;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverPreCheckParam;
import com.veldevel.ocp.obproxyops.param.RestartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StopObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.UpgradeObproxyServerParam;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Proxy cluster operations on the hosts, each run as a task. */
@Service
@RequiredArgsConstructor
public class ObproxyOperationServiceImpl implements ObproxyOperationService {

    private final ObproxyLinkService linkService;

    @Override
    public TaskInstance createObproxyCluster(CreateObproxyClusterParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance deleteObproxyCluster(Long id, DeleteObproxyClusterParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance addObproxyServer(Long id, InstallObproxyParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance startObproxyServer(Long id, StartObproxyServerParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance stopObproxyServer(Long id, StopObproxyServerParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance restartObproxyServer(Long id, RestartObproxyServerParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance deleteObproxyServer(Long id, DeleteObproxyServerParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance upgradeObproxyServer(Long id, UpgradeObproxyServerParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance takeOverObproxies(Long id, ObproxyTakeOverParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<ObproxyHostPrecheckInfo> takeOverPreCheck(Long id, ObproxyTakeOverPreCheckParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance moveOutObproxyCluster(Long id, ObproxyMoveOutParam param) {
        return linkService.moveOutObproxyCluster(id, param);
    }

    @Override
    public TaskInstance addObLinks(Long id, List<ObLinkParam> links) {
        return linkService.addObLinks(id, links);
    }

    @Override
    public TaskInstance batchAddObLink(AddObLinkParam param) {
        return linkService.batchAddObLink(param);
    }

    @Override
    public CheckObLinkResult<ClusterInfo> checkObLinksWhenCreate(CheckObLinkParam param) {
        return linkService.checkObLinksWhenCreate(param);
    }

    @Override
    public CheckObLinkResult<ClusterInfo> checkObLinkForObproxy(Long id, CheckObLinkParam param) {
        return linkService.checkObLinkForObproxy(id, param);
    }

    @Override
    public ProxyroRelationResource getProxyroRelations(Long id) {
        return linkService.getProxyroRelations(id);
    }

    @Override
    public TaskInstance changeProxysysPassword(Long id, ChangeObproxyPasswordParam param) {
        return linkService.changeProxysysPassword(id, param);
    }

    @Override
    public TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param) {
        return linkService.changeProxyroPassword(id, param);
    }

    @Override
    public TaskInstance enableSSL(Long id, EnableObproxySSLParam param) {
        return linkService.enableSSL(id, param);
    }

    @Override
    public TaskInstance updateSSLCertificates(Long id, EnableObproxySSLParam param) {
        return linkService.updateSSLCertificates(id, param);
    }

    @Override
    public TaskInstance disableSSL(Long id) {
        return linkService.disableSSL(id);
    }
}
