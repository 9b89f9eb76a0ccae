package com.veldevel.ocp.compute.host.manager.apsara;

import com.veldevel.ocp.compute.host.model.PreCreateHostCheckResult;

import java.util.List;

/**
 * The pre-create check of hosts that an outside cloud provides. No implementation ships with the program,
 * so ComputeController answers the pre-create check with an empty list.
 */
public interface ApsaraHostCheckService {

    List<PreCreateHostCheckResult> resultHost(List<String> innerIpAddressList);
}
