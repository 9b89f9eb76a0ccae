package com.veldevel.ocp.obops.cluster.param;

import lombok.Builder;
import lombok.Data;

/**
 * Starts a server.
 */
@Data
@Builder
public class StartObServerRequest {

    private Long serverId;

    private String clientToken;
}
