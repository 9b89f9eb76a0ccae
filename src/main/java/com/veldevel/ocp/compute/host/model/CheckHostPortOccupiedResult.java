package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Data;

/**
 * The ports of the request that are taken on one host.
 */
@Data
public class CheckHostPortOccupiedResult {

    private Long hostId;
    private String innerIpAddress;
    private boolean occupied;
    private List<Integer> occupiedPorts;
}
