package com.veldevel.ocp.service.bindcpucore.model;

import lombok.Data;

/**
 * The CPU cores servers are bound to.
 */
@Data
public class BindCpuCoreConfigInfo {
}
