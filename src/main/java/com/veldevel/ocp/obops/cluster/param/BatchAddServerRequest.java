package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Servers to add to existing zones of a cluster, in one task.
 */
@Data
public class BatchAddServerRequest {

    @Valid
    @NotEmpty
    private List<AddServerParam> zones;
}
