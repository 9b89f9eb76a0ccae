/*
 * A zone, with its IDC, region, status and servers.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.Data;

@Data
public class Zone {

    private String name;

    private String idcName;

    private String regionName;

    private String status;

    private List<Server> servers;
}
