package com.veldevel.ocp.service.bindcpucore.model;

import lombok.Data;

/**
 * Whether a server is bound to its cores.
 */
@Data
public class ServerBindCoreState {
}
