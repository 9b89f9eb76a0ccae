package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/** Force deletes the records even when servers cannot be stopped. */
@Data
public class DeleteObproxyClusterParam {

    /**
     * A Boolean, so it may be absent as well as false.
     */
    private Boolean force;

    private String clientToken;
}
