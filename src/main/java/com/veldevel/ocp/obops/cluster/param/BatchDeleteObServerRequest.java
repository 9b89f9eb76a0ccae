package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Servers to delete in one task; with skipHostOperation their hosts are left alone (broken hosts).
 */
@Data
public class BatchDeleteObServerRequest {

    @NotEmpty
    private List<Long> serverIds;

    private boolean skipHostOperation;
}
