package com.veldevel.ocp.obops.resource.model;

import lombok.Data;

/** A server's CPU cores and memory, its host's and its units' share. */
@Data
public class ClusterUnitViewOfUnit {

    private UnitInfo unit;

    private String serverIp;

    private Integer serverPort;

    private String zoneName;

    /**
     * CPU is in cores and memory in bytes, for the server holding the unit.
     */
    private Double cpuCapacity;

    private Double cpuAssigned;

    private Long memoryCapacity;

    private Long memoryAssigned;
}
