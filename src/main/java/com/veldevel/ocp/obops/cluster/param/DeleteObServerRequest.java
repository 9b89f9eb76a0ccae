package com.veldevel.ocp.obops.cluster.param;

import lombok.Builder;
import lombok.Data;

/**
 * Deletes a server; with skipHostOperation its host is left alone (a broken host).
 */
@Data
@Builder
public class DeleteObServerRequest {

    private Long serverId;

    private boolean skipHostOperation;

    private String clientToken;
}
