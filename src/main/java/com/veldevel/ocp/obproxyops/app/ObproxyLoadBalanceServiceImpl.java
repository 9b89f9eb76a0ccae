/*
 * Keeps load-balance app records, each tied to one proxy cluster by clusterId and given a name
 * that is checked free at creation. It also serves clients the proxies they should balance over.
 * Creation and listing check the cluster through ObproxyServersSubtask. The client lookup reads
 * the cluster's servers and weighs them by stored status, which checkObproxyServers writes.
 */
package com.veldevel.ocp.obproxyops.app;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLoadBalanceAppEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyLoadBalanceAppRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.ObproxyServersSubtask;
import com.veldevel.ocp.obproxyops.app.model.LoadBalanceAppInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.app.param.UpdateLoadBalanceAppParam;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.ServletWebRequest;

@Service
@RequiredArgsConstructor
public class ObproxyLoadBalanceServiceImpl implements ObproxyLoadBalanceService {

    private final ObproxyLoadBalanceAppRepository apps;
    private final ObproxyServerRepository servers;
    private final ObproxyServersSubtask proxies;

    @Override
    public List<ObproxyLoadBalanceApp> listAllLoadBalanceApps() {
        return apps.findAll().stream().map(this::toModel).toList();
    }

    @Override
    public List<ObproxyLoadBalanceApp> listLoadBalanceApps(Long id) {
        // The cluster lookup comes before the query, so an unknown id goes through
        // nullSafeGetCluster instead of simply matching no app.
        return apps.findByClusterId(proxies.nullSafeGetCluster(id).getId()).stream().map(this::toModel)
                .toList();
    }

    @Override
    public ObproxyLoadBalanceApp createLoadBalanceApp(Long id, CreateLoadBalanceAppParam param) {
        proxies.nullSafeGetCluster(id);
        // Names are checked against the apps of every cluster, because clients look apps up by
        // name alone.
        ExceptionUtils.illegalArgs(apps.findByName(param.getName()).isEmpty(), param.getName() + " exists");
        ObproxyLoadBalanceAppEntity app = copy(param, new ObproxyLoadBalanceAppEntity());
        // The cluster comes from the path id, not from param.
        app.setClusterId(id);
        return toModel(apps.save(app));
    }

    @Override
    public ObproxyLoadBalanceApp updateLoadBalanceApp(Long loadBalanceAppId, UpdateLoadBalanceAppParam param) {
        ObproxyLoadBalanceAppEntity app = find(loadBalanceAppId);
        // Copies every matching property of param, which is only settings, so a null settings
        // value clears it; name and cluster stay.
        BeanUtils.copyProperties(param, app);
        return toModel(apps.save(app));
    }

    @Override
    public void deleteLoadBalanceApp(Long loadBalanceAppId) {
        apps.delete(find(loadBalanceAppId));
    }

    @Override
    public LoadBalanceAppInfo getClientSideLoadBalanceInfo(ServletWebRequest request, String appName) {
        // String.valueOf turns a null name into the text null, which is then looked up as a name.
        ObproxyLoadBalanceAppEntity app = apps.findByName(String.valueOf(appName)).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "load balance app " + appName));
        LoadBalanceAppInfo info = new LoadBalanceAppInfo();
        info.setAppName(app.getName());
        info.setClusterName(proxies.nullSafeGetCluster(app.getClusterId()).getName());
        info.setSettings(app.getSettings());
        // Every server of the cluster is listed in id order. RUNNING servers weigh 100 and all
        // others 0, so stopped or unavailable proxies stay listed with no weight.
        info.setProxies(servers.findByClusterIdOrderById(app.getClusterId()).stream()
                .map(s -> new LoadBalanceAppInfo.Proxy(s.getIp(), s.getSqlPort(),
                        s.getStatus() == ObproxyServerStatus.RUNNING ? 100 : 0)).toList());
        return info;
    }

    private ObproxyLoadBalanceAppEntity find(Long id) {
        return apps.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "load balance app " + id));
    }

    private ObproxyLoadBalanceApp toModel(ObproxyLoadBalanceAppEntity entity) {
        return copy(entity, new ObproxyLoadBalanceApp());
    }
}
