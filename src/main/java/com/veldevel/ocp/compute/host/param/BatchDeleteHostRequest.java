package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Hosts to delete (one task each).
 */
@Data
public class BatchDeleteHostRequest {

    @NotEmpty
    private List<Long> hostIds;
    private Boolean forceDelete;
}
