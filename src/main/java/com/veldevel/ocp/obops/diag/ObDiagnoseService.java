/*
 * Declares the connection check that reports which sign-ins to a cluster succeed.
 */
package com.veldevel.ocp.obops.diag;

import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;

public interface ObDiagnoseService {

    ClusterConnectResult tryConnect(Long id);
}
