package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The arbitration service to add to a cluster: the managed host it runs on and its port. The platform starts it
 * there unless it already runs there.
 */
@Data
public class AddArbitrationParam {

    private Long hostId;

    private Integer port;
}
