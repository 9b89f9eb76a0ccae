/*
 * Per-host result of a port check: whether ports are occupied, and which ones.
 */
package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Data;

@Data
public class CheckHostPortOccupiedResult {

    private Long hostId;
    private String innerIpAddress;
    private boolean occupied;
    private List<Integer> occupiedPorts;
}
