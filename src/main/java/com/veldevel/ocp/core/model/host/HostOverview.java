/*
 * Data holder for the shortest view of a host: its id and inner IP.
 */
package com.veldevel.ocp.core.model.host;

import lombok.Data;

@Data
public class HostOverview {

    private Long id;

    private String innerIpAddress;
}
