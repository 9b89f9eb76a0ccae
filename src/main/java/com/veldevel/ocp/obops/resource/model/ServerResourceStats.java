/*
 * One server's capacity and assignment, identified by its IP, port and zone.
 */
package com.veldevel.ocp.obops.resource.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ServerResourceStats extends ResourceStats {

    private String ip;

    private Integer port;

    private String zone;
}
