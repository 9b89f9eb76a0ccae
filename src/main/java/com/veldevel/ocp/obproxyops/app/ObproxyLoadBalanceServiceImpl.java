package com.veldevel.ocp.obproxyops.app;

import com.veldevel.ocp.obproxyops.app.model.LoadBalanceAppInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.app.param.UpdateLoadBalanceAppParam;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.ServletWebRequest;

/** Client-side load-balance apps of proxy clusters. */
@Service
public class ObproxyLoadBalanceServiceImpl implements ObproxyLoadBalanceService {

    @Override
    public List<ObproxyLoadBalanceApp> listAllLoadBalanceApps() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<ObproxyLoadBalanceApp> listLoadBalanceApps(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyLoadBalanceApp createLoadBalanceApp(Long id, CreateLoadBalanceAppParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public ObproxyLoadBalanceApp updateLoadBalanceApp(Long loadBalanceAppId, UpdateLoadBalanceAppParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void deleteLoadBalanceApp(Long loadBalanceAppId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public LoadBalanceAppInfo getClientSideLoadBalanceInfo(ServletWebRequest request, String appName) {
        throw new UnsupportedOperationException("not yet");
    }
}
