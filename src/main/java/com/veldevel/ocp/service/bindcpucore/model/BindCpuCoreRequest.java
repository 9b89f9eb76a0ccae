package com.veldevel.ocp.service.bindcpucore.model;

import lombok.Data;

@Data
public class BindCpuCoreRequest {
}
