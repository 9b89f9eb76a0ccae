/*
 * Server groups to add in one request; @Valid also applies each group's own rules.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class BatchAddServerRequest {

    @Valid
    @NotEmpty
    private List<AddServerParam> zones;
}
