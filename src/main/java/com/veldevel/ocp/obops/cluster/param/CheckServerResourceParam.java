/*
 * Hosts to check, and the CPU count and memory size they should have, with memory given as text.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

@Data
public class CheckServerResourceParam {

    private List<Long> hostIds;

    private Integer cpuCount;

    private String memorySize;
}
