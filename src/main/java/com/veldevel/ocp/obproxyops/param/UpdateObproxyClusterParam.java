package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/** The address and port that clients reach a proxy cluster at. */
@Data
public class UpdateObproxyClusterParam {

    private String address;

    /**
     * Neither field is validated, so either may arrive null.
     */
    private Integer port;
}
