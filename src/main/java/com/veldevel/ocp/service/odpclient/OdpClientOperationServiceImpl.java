package com.veldevel.ocp.service.odpclient;

import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdResult;

import org.springframework.stereotype.Service;

/** The local ODP client. */
@Service
public class OdpClientOperationServiceImpl implements OdpClientOperationService {

    @Override
    public UpdateProxyroPasswdResult updateLocalProxyroPasswd(UpdateProxyroPasswdParam param) {
        throw new UnsupportedOperationException("not yet");
    }
}
