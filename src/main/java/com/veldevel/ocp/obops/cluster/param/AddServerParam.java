/*
 * Servers to add to one zone: a zone name, at least one host id and a package name, all required
 * by validation.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class AddServerParam {

    @NotBlank
    private String zoneName;

    @NotEmpty
    private List<Long> hostIds;

    @NotBlank
    private String rpmName;
}
