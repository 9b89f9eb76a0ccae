/*
 * Host id and port for adding an arbitration service.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

@Data
public class AddArbitrationParam {

    private Long hostId;

    private Integer port;
}
