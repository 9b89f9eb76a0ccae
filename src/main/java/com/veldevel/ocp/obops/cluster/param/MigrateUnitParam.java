/*
 * One unit, and the server it should move to, by address and port.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

@Data
public class MigrateUnitParam {

    private Long obUnitId;

    private String serverIp;

    private Integer serverPort;
}
