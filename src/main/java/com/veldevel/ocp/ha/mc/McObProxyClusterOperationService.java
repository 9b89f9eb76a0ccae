/*
 * Proxy cluster link operations and the proxyro password change in multi-cluster mode. Adding
 * links and changing the password return submitted tasks; deletion returns nothing.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;

import java.util.List;

public interface McObProxyClusterOperationService {

    void batchDeleteObLinks(DeleteObLinkParam param);

    TaskInstance addObLinks(Long id, List<ObLinkParam> links);

    TaskInstance batchAddObLink(AddObLinkParam param);

    TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param);
}
