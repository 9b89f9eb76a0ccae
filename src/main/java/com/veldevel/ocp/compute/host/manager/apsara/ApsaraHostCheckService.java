package com.veldevel.ocp.compute.host.manager.apsara;

import com.veldevel.ocp.compute.host.model.PreCreateHostCheckResult;

import java.util.List;

/** The pre-create check of hosts an outside cloud provides; no implementation ships with the program. */
public interface ApsaraHostCheckService {

    /**
     * Each result names its host by innerIpAddress and tells whether it passed, with a message.
     */
    List<PreCreateHostCheckResult> resultHost(List<String> innerIpAddressList);
}
