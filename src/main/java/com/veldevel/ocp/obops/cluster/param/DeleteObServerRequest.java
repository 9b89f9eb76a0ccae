/*
 * One server to delete, whether to skip its host work, and a client token.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DeleteObServerRequest {

    private Long serverId;

    private boolean skipHostOperation;

    private String clientToken;
}
