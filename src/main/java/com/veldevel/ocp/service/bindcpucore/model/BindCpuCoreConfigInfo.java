/*
 * One binding as returned: its id, its core list and the ids of its servers.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import java.util.List;

import lombok.Data;

@Data
public class BindCpuCoreConfigInfo {

    private Long id;

    private String cpuCores;

    private List<Long> serverIds;
}
