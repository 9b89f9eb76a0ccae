/*
 * Request body naming the stored credentials to delete; at least one id is required.
 */
package com.veldevel.ocp.service.credential.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class DeleteCredentialParam {

    @NotEmpty
    private List<Long> credentialIds;
}
