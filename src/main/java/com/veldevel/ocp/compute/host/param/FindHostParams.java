/*
 * Host search criteria by cluster name and inner address, built through Lombok's builder.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class FindHostParams {

    private String clusterName;
    private String innerIpAddress;
}
