package com.veldevel.ocp.obops.diag;

import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;

/** Diagnoses how the platform reaches a cluster. */
public interface ObDiagnoseService {

    ClusterConnectResult tryConnect(Long id);
}
