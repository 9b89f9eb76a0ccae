package com.veldevel.ocp.service.odpclient;

import com.veldevel.ocp.obproxyops.ObproxyLinkService;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdResult;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The platform's side of ODP clients and peers: the proxyro password of a database cluster changed elsewhere. */
@Service
@RequiredArgsConstructor
public class OdpClientOperationServiceImpl implements OdpClientOperationService {

    private final ObproxyLinkService linkService;

    /** Gives the local proxy clusters linked to the database cluster named the new proxyro password. */
    @Override
    public UpdateProxyroPasswdResult updateLocalProxyroPasswd(UpdateProxyroPasswdParam param) {
        return new UpdateProxyroPasswdResult(linkService.updateProxyroPassword(param.getObClusterName(),
                param.getProxyroPassword()));
    }
}
