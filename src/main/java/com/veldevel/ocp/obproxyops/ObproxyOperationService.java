/*
 * Declares the operations on proxy clusters and their servers: creating and deleting clusters;
 * adding, starting, stopping, restarting, deleting and upgrading servers; taking proxies over or
 * moving them out; linking clusters to database clusters; changing the proxysys and proxyro
 * passwords; and switching SSL on, renewing it or switching it off. Most methods return a
 * TaskInstance, the task engine's model, rather than a finished result. The takeover precheck, the
 * two link checks and the proxyro relation lookup return their data directly.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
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

public interface ObproxyOperationService {

    TaskInstance createObproxyCluster(CreateObproxyClusterParam param);

    TaskInstance deleteObproxyCluster(Long id, DeleteObproxyClusterParam param);

    TaskInstance addObproxyServer(Long id, InstallObproxyParam param);

    TaskInstance startObproxyServer(Long id, StartObproxyServerParam param);

    TaskInstance stopObproxyServer(Long id, StopObproxyServerParam param);

    TaskInstance restartObproxyServer(Long id, RestartObproxyServerParam param);

    TaskInstance deleteObproxyServer(Long id, DeleteObproxyServerParam param);

    TaskInstance upgradeObproxyServer(Long id, UpgradeObproxyServerParam param);

    TaskInstance takeOverObproxies(Long id, ObproxyTakeOverParam param);

    /**
     * Unlike takeOverObproxies, this returns one ObproxyHostPrecheckInfo per checked host and
     * submits nothing.
     */
    List<ObproxyHostPrecheckInfo> takeOverPreCheck(Long id, ObproxyTakeOverPreCheckParam param);

    TaskInstance moveOutObproxyCluster(Long id, ObproxyMoveOutParam param);

    /**
     * addObLinks takes an id plus a list of links, while batchAddObLink carries everything in its
     * single parameter and takes no id.
     */
    TaskInstance addObLinks(Long id, List<ObLinkParam> links);

    TaskInstance batchAddObLink(AddObLinkParam param);

    /**
     * Of the two link checks, only checkObLinkForObproxy takes an id; checkObLinksWhenCreate is
     * given only the check parameter.
     */
    CheckObLinkResult<ClusterInfo> checkObLinksWhenCreate(CheckObLinkParam param);

    CheckObLinkResult<ClusterInfo> checkObLinkForObproxy(Long id, CheckObLinkParam param);

    ProxyroRelationResource getProxyroRelations(Long id);

    TaskInstance changeProxysysPassword(Long id, ChangeObproxyPasswordParam param);

    TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param);

    /**
     * Enabling SSL and updating certificates take the same EnableObproxySSLParam type, while
     * disableSSL needs only the id.
     */
    TaskInstance enableSSL(Long id, EnableObproxySSLParam param);

    TaskInstance updateSSLCertificates(Long id, EnableObproxySSLParam param);

    TaskInstance disableSSL(Long id);
}
