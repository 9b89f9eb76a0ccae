/*
 * Servers to delete, at least one, and whether to skip the work on their hosts; that flag defaults
 * to false.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class BatchDeleteObServerRequest {

    @NotEmpty
    private List<Long> serverIds;

    private boolean skipHostOperation;
}
