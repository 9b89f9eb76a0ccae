/*
 * Hosts to delete, at least one; forceDelete is an optional Boolean that may be null.
 */
package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class BatchDeleteHostRequest {

    @NotEmpty
    private List<Long> hostIds;
    private Boolean forceDelete;
}
