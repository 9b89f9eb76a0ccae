/*
 * Hands the cluster name and new proxyro password straight to the proxy link service and wraps the
 * names it returns in the result.
 */
package com.veldevel.ocp.service.odpclient;

import com.veldevel.ocp.obproxyops.ObproxyLinkService;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdResult;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** For ODP clients and peers: a database cluster's proxyro password changed elsewhere. */
@Service
@RequiredArgsConstructor
public class OdpClientOperationServiceImpl implements OdpClientOperationService {

    private final ObproxyLinkService linkService;

    @Override
    public UpdateProxyroPasswdResult updateLocalProxyroPasswd(UpdateProxyroPasswdParam param) {
        // No other work is done here; the name list comes back as the link service gave it.
        return new UpdateProxyroPasswdResult(linkService.updateProxyroPassword(param.getObClusterName(),
                param.getProxyroPassword()));
    }
}
