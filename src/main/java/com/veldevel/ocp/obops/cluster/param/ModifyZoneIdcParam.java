/*
 * Zone and IDC names for modifyZoneIdc; both must be non-blank.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ModifyZoneIdcParam {

    @NotBlank
    private String zoneName;

    @NotBlank
    private String idcName;
}
