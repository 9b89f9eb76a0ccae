package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

/**
 * The hosts to check and the resources a server on each asks for: CPU cores and memory ("16G").
 */
@Data
public class CheckServerResourceParam {

    private List<Long> hostIds;

    private Integer cpuCount;

    private String memorySize;
}
