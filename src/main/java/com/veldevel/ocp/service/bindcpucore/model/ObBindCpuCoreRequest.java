package com.veldevel.ocp.service.bindcpucore.model;

import lombok.Data;

/**
 * The CPU cores to bind a cluster's servers to.
 */
@Data
public class ObBindCpuCoreRequest {
}
