package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Servers to add to a zone: one on each host, from the server package (rpmName, a software package).
 */
@Data
public class AddServerParam {

    @NotBlank
    private String zoneName;

    @NotEmpty
    private List<Long> hostIds;

    @NotBlank
    private String rpmName;
}
