/*
 * Server to start, and a client token.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class StartObServerRequest {

    private Long serverId;

    private String clientToken;
}
