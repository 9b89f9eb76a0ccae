package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** The password of a tenant's keystore (transparent data encryption). */
@Data
public class KeystoreCredentialProperty {

    private String clusterName;

    private String tenantName;

    /**
     * Write-only: read from requests, never written to responses.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
}
