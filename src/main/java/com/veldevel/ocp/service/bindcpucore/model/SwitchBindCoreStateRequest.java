package com.veldevel.ocp.service.bindcpucore.model;

import lombok.Data;

/**
 * Servers to bind to their cores, or to unbind.
 */
@Data
public class SwitchBindCoreStateRequest {
}
