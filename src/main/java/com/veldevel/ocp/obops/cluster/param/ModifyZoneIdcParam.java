package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Moves a zone to an IDC (a managed one, by name), and so to the IDC's region.
 */
@Data
public class ModifyZoneIdcParam {

    @NotBlank
    private String zoneName;

    @NotBlank
    private String idcName;
}
