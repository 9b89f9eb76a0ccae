package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

/** The secret that encrypts the export file, and the credentials to export. */
@Data
public class ExportCredentialParam {

    /**
     * Required and write-only, so the secret never appears in a serialized response.
     */
    @NotBlank
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String secret;

    private List<Long> credentialIds;
}
