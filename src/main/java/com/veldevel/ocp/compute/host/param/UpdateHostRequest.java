/*
 * Request body for editing a host; Bean Validation rejects it when the IDC id or type id is null.
 */
package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class UpdateHostRequest {

    private String alias;
    private String description;
    @NotNull
    private Long idcId;
    @NotNull
    private Long typeId;
    private Long credentialId;
}
