/*
 * Contract for taking in a cluster's new proxyro password and answering proxy cluster names.
 */
package com.veldevel.ocp.service.odpclient;

import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdResult;

public interface OdpClientOperationService {

    UpdateProxyroPasswdResult updateLocalProxyroPasswd(UpdateProxyroPasswdParam param);
}
