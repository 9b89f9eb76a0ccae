package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/** Checks a stored SSH credential against hosts, e.g. before adding them with it. */
@Data
public class BatchSshValidateProperty {

    @NotNull
    private Long credentialId;

    /**
     * Write-only, like every secret here: accepted in requests, never serialized back.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String passphrase;

    /**
     * At least one host is required.
     */
    @NotEmpty
    private List<String> targets;
}
