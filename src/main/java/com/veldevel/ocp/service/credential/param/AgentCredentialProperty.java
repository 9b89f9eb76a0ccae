package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/** The HTTP Basic user and password of host agents. */
@Data
public class AgentCredentialProperty {

    private String username;

    /**
     * Write-only: read from request JSON, never written into response JSON.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    private List<String> targets;
}
