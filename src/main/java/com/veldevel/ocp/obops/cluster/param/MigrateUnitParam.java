package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/** A unit and the server (RPC port) it moves to. */
@Data
public class MigrateUnitParam {

    private Long obUnitId;

    private String serverIp;

    private Integer serverPort;
}
