/*
 * Declares the load-balance app operations that ObproxyLoadBalanceServiceImpl carries out: app
 * records tied to a proxy cluster, and a lookup by app name that returns the cluster's proxies
 * with weights.
 */
package com.veldevel.ocp.obproxyops.app;

import com.veldevel.ocp.obproxyops.app.model.LoadBalanceAppInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.app.param.UpdateLoadBalanceAppParam;

import java.util.List;

import org.springframework.web.context.request.ServletWebRequest;

/** Client-side load-balance apps of proxy clusters. */
public interface ObproxyLoadBalanceService {

    List<ObproxyLoadBalanceApp> listAllLoadBalanceApps();

    List<ObproxyLoadBalanceApp> listLoadBalanceApps(Long id);

    ObproxyLoadBalanceApp createLoadBalanceApp(Long id, CreateLoadBalanceAppParam param);

    ObproxyLoadBalanceApp updateLoadBalanceApp(Long loadBalanceAppId, UpdateLoadBalanceAppParam param);

    void deleteLoadBalanceApp(Long loadBalanceAppId);

    /**
     * Looks the app up by name and lists every proxy of its cluster.
     */
    LoadBalanceAppInfo getClientSideLoadBalanceInfo(ServletWebRequest request, String appName);
}
