package com.veldevel.ocp.compute.host.param;

import lombok.Builder;
import lombok.Data;

/**
 * Hosts running OB servers of a cluster, optionally only the one at an address.
 */
@Data
@Builder
public class FindHostParams {

    private String clusterName;
    private String innerIpAddress;
}
