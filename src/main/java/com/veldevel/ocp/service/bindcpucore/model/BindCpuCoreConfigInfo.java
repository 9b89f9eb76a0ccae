package com.veldevel.ocp.service.bindcpucore.model;

import java.util.List;

import lombok.Data;

/** A CPU binding of a cluster: the cores and the servers bound to them. */
@Data
public class BindCpuCoreConfigInfo {

    private Long id;

    private String cpuCores;

    private List<Long> serverIds;
}
